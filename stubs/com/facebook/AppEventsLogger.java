// Stand-in for the Facebook SDK 3.x com.facebook.AppEventsLogger (see Session): the events service
// can't be reached, so activation reports nothing.
package com.facebook;

import android.content.Context;

public final class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
