/*
 * Builds the Google Play purchase launcher for one SKU. getBuyIntent calls the billing service
 * with API version 3 and the stored package, SKU, item type and payload. It then hands the
 * returned Bundle to BuyIntentResponse, which checks the response code and pulls out the
 * IntentSender.
 */
package com.app.billing.iab.v3.request;

import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.response.BuyIntentResponse;

/**
 * {@link BillingRequest} for
 * {@link IInAppBillingService#getBuyIntent(int, String, String, String, String)}.
 */
public class PurchaseIntentRequest extends BillingRequest {

    /**
     * The SKU of the product.
     */
    private final String sku;

    /**
     * Passed unchanged to the billing service as the last argument of getBuyIntent.
     */
    private final String developerPayload;

    public PurchaseIntentRequest(String packageName, String itemType, String sku, final String developerPayload) {
        super(packageName, itemType);
        this.sku = sku;
        this.developerPayload = developerPayload;
    }

    /**
     * Returns an intent sender that launches the purchase flow.
     */
    public IntentSender getBuyIntent(IInAppBillingService billingService) throws BillingException {
        Bundle response = null;
        try {
            response = billingService.getBuyIntent(3, packageName, sku, itemType, developerPayload);
        } catch (RemoteException e) {
            // A remote failure surfaces as BillingException code -1001, so callers of this method
            // deal with one exception type.
            throw new BillingException(-1001,
                    "Remote exception while starting purchase flow");
        }

        // Throws BillingException, rather than returning null, when the response code is nonzero
        // or the Bundle has no BUY_INTENT.
        return new BuyIntentResponse(response).buyIntentSender;
    }

}
