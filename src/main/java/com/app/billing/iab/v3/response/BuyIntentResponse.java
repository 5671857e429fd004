/*
 * Turns the Bundle from getBuyIntent into an IntentSender. It throws BillingException when the
 * response code is nonzero or no BUY_INTENT PendingIntent is present.
 */
package com.app.billing.iab.v3.response;

import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Bundle;

import com.app.billing.iab.v3.BillingException;

public class BuyIntentResponse extends BaseResponse {

    public final IntentSender buyIntentSender;

    public BuyIntentResponse(Bundle response) throws BillingException {
        // A missing RESPONSE_CODE counts as 0, meaning success, and a Long code is narrowed to
        // int.
        final int responseCode = getResponseCodeFromBundle(response);

        if (responseCode != 0) {
            throw new BillingException(responseCode, "Unable to buy item");
        }

        final PendingIntent pendingIntent = response.getParcelable("BUY_INTENT");

        if (pendingIntent == null) {
            // responseCode is always 0 at this point, so this failure carries code 0.
            throw new BillingException(responseCode, "Unable to buy item");
        }

        this.buyIntentSender = pendingIntent.getIntentSender();
    }

}
