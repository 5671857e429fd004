package com.app.billing.iab.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One DETAILS_LIST entry (productId, type, price, title, description).
 */
public class SkuDetails {

    public final String itemType;
    public final JSONObject json;

    public SkuDetails(String itemType, String json) throws JSONException {
        this.itemType = itemType;
        this.json = new JSONObject(json);
    }

}
