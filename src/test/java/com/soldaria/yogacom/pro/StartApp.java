/*
 * Resets process state, launches the manifest's launcher activity and prints its class name and
 * visible texts. Nothing is asserted, so the test passes whenever launching succeeds.
 */
package com.soldaria.yogacom.pro;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: the launcher's part, then what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Jobs.freshProcess();
        Activity activity = Jobs.launch().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Jobs.visibleTexts(activity.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
