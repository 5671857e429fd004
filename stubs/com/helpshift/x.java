// Stand-in for the Helpshift support desk entry com.helpshift.x (not served): the support request
// is logged instead of opening a conversation.
package com.helpshift;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;

public final class x {

    public static void a(Activity activity, HashMap<?, ?> config) {
        Log.i("Helpshift", "Support requested from " + activity.getClass().getSimpleName() + " " + config);
    }
}
