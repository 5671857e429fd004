package com.app.billing.iab.v3.request;

/**
 * Base request object for making calls to Google Play.
 */
public abstract class BillingRequest {

    /**
     * The name of your app's package.
     */
    public final String packageName;

    /**
     * The item's type sent to the Google Play Billing service.
     */
    public final String itemType;

    /**
     * Both values are stored as given, without null checks, and sent unchanged with each request.
     */
    public BillingRequest(String packageName, String itemType) {
        this.packageName = packageName;
        this.itemType = itemType;
    }

}
