/*
 * Declares one method that shows content for an activity on a given view at an x, y position.
 */
package com.soldaria.yogacom.pro.model;

import android.app.Activity;
import android.view.View;

/**
 * Interface for visualizer
 */
public interface IVizualizer {
    public void showTo(Activity activity, View canvas, int x, int y);
}
