/*
 * Interprets the activity result of the purchase flow. It rejects null data and, on failure, maps
 * the Activity result code and the intent's RESPONSE_CODE to a BillingException. On success it
 * reads the purchase data and signature extras, parses them into a Purchase, and finally checks
 * the signature. A caller only gets a parser object when every check passes.
 */
package com.app.billing.iab.v3.response;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.Purchase;
import com.app.billing.iab.v3.SignatureVerifier;

import org.json.JSONException;

public class PurchaseResultParser extends BaseResponse {

    public final Purchase purchase;

    public PurchaseResultParser(String itemType, int resultCode, Intent data, SignatureVerifier base64Decoder) throws BillingException {
        // The Intent returned by the purchase operation has a RESPONSE_CODE to indicate the
        // reason it succeeded/failed.
        if (data == null) {
            throw new BillingException(-1002, "Null data in IAB result");
        }

        // Throws RuntimeException, not BillingException, when the intent has no extras or the code
        // is neither Integer nor Long; a missing code counts as 0.
        int responseCode = getResponseCodeFromIntent(data);

        // For example, RESULT_OK with response code 7 throws code 7. RESULT_CANCELED throws -1005
        // whatever the response code. Any other result code throws -1006.
        if (resultCode != Activity.RESULT_OK || responseCode != 0) {
            if (resultCode == Activity.RESULT_OK) {
                throw new BillingException(responseCode, "Problem purchasing item.");
            } else if (resultCode == Activity.RESULT_CANCELED) {
                throw new BillingException(-1005, "User canceled.");
            } else {
                throw new BillingException(-1006, "Unknown purchase response.");
            }
        }

        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(dataSignature)) {
            throw new BillingException(-1008, "IAB returned null purchaseData or dataSignature");
        }

        try {
            this.purchase = new Purchase(itemType, purchaseData, dataSignature);
        } catch (JSONException e) {
            throw new BillingException(-1002, "Failed to parse purchase data.", e);
        }

        // The SKU is read here so that the verification failure message can name it.
        final String sku = this.purchase.getSku();

        // Verify signature
        if (!base64Decoder.verify(purchaseData, dataSignature)) {
            throw new BillingException(-1003, "Signature verification failed for sku " + sku);
        }
    }

}
