// Stand-in for the Helpshift support desk's com.helpshift.Helpshift (its SDK needs appcompat and the
// Helpshift service): the support request is logged instead of opening a conversation.
package com.helpshift;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

public final class Helpshift {

    public static void showConversation(Activity activity, Map<?, ?> config) {
        Log.i("Helpshift", "Support requested from " + activity.getClass().getSimpleName() + " " + config);
    }
}
