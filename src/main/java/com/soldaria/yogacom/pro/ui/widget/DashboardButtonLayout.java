/*
 * Focusable, clickable relative layout that pushes its pressed state down to its children, so the
 * whole button highlights together.
 */
package com.soldaria.yogacom.pro.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class DashboardButtonLayout extends RelativeLayout {

    public DashboardButtonLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        setFocusable(true);
        setClickable(true);
    }

    @Override
    protected void dispatchSetPressed(final boolean pressed) {
        for(int i=0;i<getChildCount();i++){
            getChildAt(i).setPressed(pressed);
            // Only children whose class is exactly LinearLayout, not a subclass, also pass the
            // state one level further to their own children.
            if(getChildAt(i).getClass().equals(LinearLayout.class)){
                LinearLayout layout = (LinearLayout)getChildAt(i);
                for(int j=0;j<layout.getChildCount();j++){
                    layout.getChildAt(j).setPressed(pressed);
                }
            }
        }
    }
}
