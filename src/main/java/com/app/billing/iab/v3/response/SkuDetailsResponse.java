/*
 * Converts the Bundle from getSkuDetails into an array of SkuDetails, one per JSON string in
 * DETAILS_LIST, each created with the requested item type.
 */
package com.app.billing.iab.v3.response;

import android.os.Bundle;

import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.SkuDetails;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SkuDetailsResponse extends BaseResponse {

    public final SkuDetails[] skuDetails;

    public SkuDetailsResponse(String itemType, Bundle skuDetails) throws BillingException {
        // The response code is read only when DETAILS_LIST is absent. A nonzero code is rethrown
        // as is, and a zero or missing code becomes -1002. When the list is present, the code is
        // not checked at all.
        if (!skuDetails.containsKey("DETAILS_LIST")) {
            final int response = getResponseCodeFromBundle(skuDetails);
            if (response != 0) {
                throw new BillingException(response, "Error querying prices of items.");
            } else {
                throw new BillingException(-1002, "Error querying prices of items.");
            }
        }

        final List<String> skuDetailsJsonList = skuDetails.getStringArrayList("DETAILS_LIST");

        if (skuDetailsJsonList != null) {
            try {
                final List<SkuDetails> skuDetailsList = new ArrayList<>();

                // One malformed JSON string fails the whole response with -1002 instead of
                // skipping that entry.
                for (String skuDetailsJson : skuDetailsJsonList) {
                    skuDetailsList.add(new SkuDetails(itemType, skuDetailsJson));
                }

                this.skuDetails = skuDetailsList.toArray(new SkuDetails[skuDetailsList.size()]);
            } catch (JSONException e) {
                throw new BillingException(-1002,
                        "Error parsing JSON response while refreshing inventory.", e);
            }
        }
        else {
            // A DETAILS_LIST key holding null gives an empty array rather than an error.
            this.skuDetails = new SkuDetails[0];
        }
    }

}
