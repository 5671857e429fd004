package com.app.billing.iab.v3.response;

import android.content.Intent;
import android.os.Bundle;

public abstract class BaseResponse {

    /**
     * A missing code counts as 0, meaning success. A Long is narrowed to int, so values beyond int
     * range wrap. Other types throw an unchecked RuntimeException, not BillingException.
     */
    int getResponseCodeFromBundle(Bundle bundle) {
        // The response code may be stored as an int or as a long
        final Object  responseCode = bundle.get("RESPONSE_CODE");

        if (responseCode == null) {
            // Null response code is interpreted as success
            return 0;
        } else if (responseCode instanceof Integer) {
            return ((Integer) responseCode);
        } else if (responseCode instanceof Long) {
            return (int) ((Long) responseCode).longValue();
        } else
            throw new RuntimeException("Unexpected type for bundle response code: " + responseCode.getClass().getName());
    }

    // An intent without extras is rejected as well
    int getResponseCodeFromIntent(Intent intent) {
        // Unlike the bundle variant, a non-numeric code falls through to the same RuntimeException
        // as missing extras.
        final Bundle extras = intent.getExtras();
        if (extras != null) {
            final Object responseCode = extras.get("RESPONSE_CODE");
            if (responseCode == null) {
                // Null response code is interpreted as success
                return 0;
            } else if (responseCode instanceof Integer) {
                return ((Integer) responseCode);
            } else if (responseCode instanceof Long) {
                return (int) ((Long) responseCode).longValue();
            }
        }
        throw new RuntimeException("Unexpected type for intent response code");
    }

}
