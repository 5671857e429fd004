/*
 * Parses one page of getPurchases results. After checking the response code and that all three
 * list keys exist, it records the continuation token. It then walks the purchase-data and
 * signature lists in parallel, verifying each pair and building a Purchase from it. Entries with
 * empty data or signature are skipped. A failed verification, bad JSON or a missing purchase token
 * aborts the whole page with a BillingException.
 */
package com.app.billing.iab.v3.response;

import android.os.Bundle;
import android.text.TextUtils;

import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.Purchase;
import com.app.billing.iab.v3.SignatureVerifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OwnedItemsResponse extends BaseResponse {

    /**
     * Stays null when the Bundle has no INAPP_CONTINUATION_TOKEN, which makes
     * PurchaseInventoryRequest stop paging.
     */
    public String continuationToken = null;
    public final Purchase[] purchases;

    public OwnedItemsResponse(String itemType, Bundle ownedItems, SignatureVerifier base64Decoder) throws BillingException {
        final int response = getResponseCodeFromBundle(ownedItems);

        if (response != 0) {
            throw new BillingException(response, "Error querying owned items.");
        }

        // Only key presence is checked here: a key present with a null value passes and leads to
        // the empty result below.
        if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST")
                || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
                || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
            throw new BillingException(-1002, "Error querying owned items.");
        }

        this.continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

        final ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        final ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        final ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

        if (purchaseDataList == null || signatureList == null || items == null) {
            this.purchases = new Purchase[0];
            return;
        }

        final List<Purchase> outPurchases = new ArrayList<>();

        // The purchase-data list drives the loop, and the signature at the same index is paired
        // with it, so entry i of one list belongs to entry i of the other.
        for (int i = 0; i < purchaseDataList.size(); ++i) {
            final String purchaseData = purchaseDataList.get(i);
            final String signature = signatureList.get(i);

            // skip incomplete entries, verify the signature of the rest
            if (TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
                continue;
            }
            // Verification comes before parsing, so no entry becomes a Purchase unless
            // base64Decoder.verify accepts its data and signature.
            if (!base64Decoder.verify(purchaseData, signature)) {
                throw new BillingException(-1003, "Error querying owned items.");
            }

            final Purchase purchase;
            try {
                purchase = new Purchase(itemType, purchaseData, signature);
            } catch (JSONException e) {
                throw new BillingException(-1002, "Error parsing JSON response while refreshing inventory.", e);
            }

            if (TextUtils.isEmpty(purchase.getPurchaseToken())) {
                throw new BillingException(-1002, "Error parsing JSON response while refreshing inventory.");
            }

            outPurchases.add(purchase);
        }

        this.purchases = outPurchases.toArray(new Purchase[outPurchases.size()]);
    }

}
