// Stand-in for the Facebook SDK 3.x com.facebook.Settings (see Session): the SDK logs nothing here.
package com.facebook;

public final class Settings {

    public static void addLoggingBehavior(LoggingBehavior behavior) {
    }
}
