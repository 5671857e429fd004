// Stand-in for com.sdk.SdkInitializer (an outside SDK's set-up call, not served): nothing to set up.
package com.sdk;

import android.content.Context;

public final class SdkInitializer {

    public static void initialize(Context context) {
    }
}
