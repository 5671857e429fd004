package com.soldaria.yogacom.pro;

import com.yoga.pro.google.paid.R;

public final class AppResources {

    public static final class StyleableIds {
        // index 0: placement (AdPlacement ordinal), index 1: product id to unlock
        public static final int[] Banner = R.styleable.Banner;
    }
}
