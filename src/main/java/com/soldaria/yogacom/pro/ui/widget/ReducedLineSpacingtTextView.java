/*
 * Text view that enlarges its measured height when its line height is smaller than the font's own
 * line spacing.
 */
package com.soldaria.yogacom.pro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ReducedLineSpacingtTextView extends TextView {

    public ReducedLineSpacingtTextView(final Context context) {
        this(context, null, -1);
    }

    public ReducedLineSpacingtTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public ReducedLineSpacingtTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Font spacing minus line height: 40 and 30 give 10, so the height grows by 10 + 10 px.
        // With default spacing the difference is zero and the measurement is kept.
        final int lineSpace = getPaint().getFontMetricsInt(null) - getLineHeight();
        if (lineSpace > 0) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() + lineSpace + 10);
        }
    }
}
