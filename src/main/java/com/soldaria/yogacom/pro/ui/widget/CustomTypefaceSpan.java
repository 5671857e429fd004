package com.soldaria.yogacom.pro.ui.widget;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies the same typeface and flags when measuring and when drawing, so the measured width
 * matches what is painted.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    /**
     * Save the passed-in Typeface.
     */
    public CustomTypefaceSpan(final Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Update the TextPaint with the new Typeface.
     * Also enables subpixel text positioning.
     */
    @Override
    public void updateMeasureState(final TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    /**
     * Update the TextPaint with the new Typeface.
     * Also enables subpixel text positioning.
     */
    @Override
    public void updateDrawState(final TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
