// Stand-in for the Facebook SDK 3.x com.facebook.LoggingBehavior (see Session).
package com.facebook;

public enum LoggingBehavior {
    INCLUDE_ACCESS_TOKENS
}
