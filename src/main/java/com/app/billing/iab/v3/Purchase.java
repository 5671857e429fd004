/*
 * Keeps the purchase JSON and signature exactly as received and parses the JSON once in the
 * constructor. Fields are then read from the parsed object on demand, and malformed JSON makes the
 * constructor throw JSONException.
 */
package com.app.billing.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {

    public final String itemType;
    /**
     * The verbatim text is kept because the signature covers these exact bytes, and re-serialised
     * JSON could differ.
     */
    public final String originalJson;
    public final String signature;
    private final JSONObject json;

    public Purchase(String itemType, String purchaseJson, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = purchaseJson;
        this.signature = signature;
        this.json = new JSONObject(purchaseJson);
    }

    public String getSku() {
        // A missing productId yields an empty string rather than null.
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

}
