/*
 * Loading panel with a circular progress bar, a percentage caption and a close button. Its child
 * views are looked up in onFinishInflate, so setProgress and reset do nothing before inflation
 * completes. setOnCloseListener needs the close button to have been found by then.
 */
package com.soldaria.yogacom.pro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.yoga.pro.google.paid.R;

import de.passsy.holocircularprogressbar.HoloCircularProgressBar;

import java.util.Locale;

public class LoadingView extends RelativeLayout {

    public interface OnCloseListener {
        void onClose();
    }
    /**
     * progress view
     */
    private HoloCircularProgressBar progressBar;
    /**
     * progress percent
     */
    private TextView percentText;

    private View closeButton;

    public LoadingView(final Context context) {
        super(context);
    }

    public LoadingView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /**
         * find all view in layout
         */
        progressBar = findViewById(R.id.holoCircularProgressBar);
        // The caption and the close button are found by the platform ids title and closeButton
        // inside the inflated layout.
        percentText = findViewById(android.R.id.title);
        closeButton = findViewById(android.R.id.closeButton);
    }

    public void setOnCloseListener(final OnCloseListener listener){
        // The close button must exist in the layout, since it is used here without a null check.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });
    }

    public void setProgress(final float progress) {
        if (progressBar != null && percentText != null) {
            // NaN becomes 0. The bar takes the fraction, while the caption shows it times 100 with
            // two decimals in the default locale, so 0.5 shows as 50.00 % or 50,00 %.
            final float p = Float.isNaN(progress) ? 0.f : progress;
            progressBar.setProgress(p);
            final String percent = String.format(Locale.getDefault(), "%.02f %%", p * 100.f);
            percentText.setText(percent);
        }
    }

    public boolean isHidden() {
        final int visibility = getVisibility();
        // Both INVISIBLE and GONE count as hidden.
        return visibility == View.INVISIBLE || visibility == View.GONE;
    }

    public void setVisible(final boolean visible) {
        ViewUtils.setVisibleOrGone(visible, this);
    }

    public void reset() {
        if (progressBar != null && percentText != null) {
            progressBar.setProgress(0.f);
            percentText.setText("");
        }
    }
}
