/*
 * Shows a promotional banner: a background image with an inflated ad layout stacked on top. The
 * variant comes from an XML attribute or is picked at random the first time the view is attached.
 * The chosen index survives state save and restore, so the same banner comes back. Tapping the
 * layout's buy button starts a purchase of the configured unlock target.
 */
package com.soldaria.yogacom.pro.ads;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.text.Html;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldaria.yogacom.pro.app.YogaApplication;
import com.yoga.pro.google.paid.R;

import java.util.Random;

public class BannerViewContainer extends FrameLayout implements View.OnClickListener {
    private ViewGroup container;
    private ImageView imageView;
    private String unlockTarget;
    /**
     * Index into AdPlacement.values(). A value of -1 means none is chosen yet, and
     * onAttachedToWindow then picks one.
     */
    private int adIndex = -1;

    public BannerViewContainer(final Context context) {
        this(context, null, -1);
    }

    public BannerViewContainer(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public BannerViewContainer(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        if (attrs != null) {
            // Reads the unlock target and a placement index from the Banner styleable. The
            // TypedArray is recycled in finally even if a read throws.
            final TypedArray attrValues = context.obtainStyledAttributes(attrs, R.styleable.Banner);
            if (attrValues != null) {
                try {
                    unlockTarget = attrValues.getString(R.styleable.Banner_unlockTarget);
                    adIndex = attrValues.getInt(R.styleable.Banner_adPlacement, -1);
                } finally {
                    attrValues.recycle();
                }
            }
        }
        // A missing or empty attribute falls back to the default unlock product.
        if (TextUtils.isEmpty(unlockTarget)) {
            unlockTarget = "com.sport.yoga.unlock_all_content";
        }

        setupViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (adIndex == -1) {
            // the first four placements are never picked at random
            adIndex = new Random().nextInt(AdPlacement.values().length - 4) + 4;
        }

        final AdPlacement adPlacement = AdPlacement.values()[adIndex];
        if (adPlacement.backgroundRes != -1) {
            imageView.setImageResource(adPlacement.backgroundRes);
        } else {
            imageView.setImageResource(R.drawable.ad_gradient);
        }
        // Inflated with attachToRoot false. The old children are removed before adding, so
        // repeated attaches replace the banner rather than stacking copies.
        final View popupView = LayoutInflater.from(getContext()).inflate(adPlacement.layoutRes, container, false);
        // When a title is set, the layout must contain a TextView with id android.R.id.title, or
        // this throws. The string is parsed as HTML.
        if (adPlacement.titleRes != -1) {
            TextView textView = popupView.findViewById(android.R.id.title);
            textView.setText(Html.fromHtml(getResources().getString(adPlacement.titleRes)));
        }

        // The buy button is optional; layouts without android.R.id.button1 are simply not
        // clickable for purchase.
        final View buyButton = popupView.findViewById(android.R.id.button1);
        if (buyButton != null) {
            buyButton.setOnClickListener(this);
        }
        container.removeAllViews();
        container.addView(popupView);
        container.requestLayout();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        final SavedState myState = new SavedState(superState);
        myState.adIndex = adIndex;
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Assumes the state is the SavedState built in onSaveInstanceState. The restored index is
        // used by the next attach.
        final SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        adIndex = savedState.adIndex;
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == android.R.id.button1) {
            YogaApplication.from(getContext()).getPurchaseHelper().purchase(getContext(), unlockTarget);
        }
    }

    /**
     * The image is added before the container, so the ad layout is drawn over the background.
     */
    private void setupViews() {
        // The image and the container share this params object.
        final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.BOTTOM;
        imageView = createImageView();
        imageView.setLayoutParams(layoutParams);

        container = new FrameLayout(getContext());
        container.setLayoutParams(layoutParams);

        addView(imageView);
        addView(container);
    }

    /**
     * Assigns the imageView field as well as returning it.
     */
    private ImageView createImageView() {
        imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    /**
     * Writes adIndex after the parent's state, and the Parcel constructor reads it back in the
     * same order. The two must stay in step.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int adIndex;

        public SavedState(final Parcel source) {
            super(source);
            adIndex = source.readInt();
        }

        public SavedState(final Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(adIndex);
        }

        public static final Creator<SavedState> CREATOR =
                new Creator<SavedState>() {
                    public SavedState createFromParcel(final Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                };
    }
}
