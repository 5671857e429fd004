/*
 * Fetches product details for a fixed list of SKUs in a single call. querySkuDetails packs the
 * list into a Bundle under ITEM_ID_LIST and calls getSkuDetails with API version 3. It then lets
 * SkuDetailsResponse check the result and parse each JSON entry into a SkuDetails.
 */
package com.app.billing.iab.v3.request;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.SkuDetails;
import com.app.billing.iab.v3.response.SkuDetailsResponse;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * {@link BillingRequest} for
 * {@link IInAppBillingService#getSkuDetails(int, String, String, Bundle)}.
 */
public class SkuDetailsRequest extends BillingRequest {

    /**
     * The SKU list of the products for which to return prices.
     */
    private final String[] skuList;

    public SkuDetailsRequest(String packageName, String itemType, String[] skuList) {
        super(packageName, itemType);
        this.skuList = skuList;
    }

    public SkuDetails[] querySkuDetails(IInAppBillingService billingService) throws BillingException {
        final Bundle querySkus = new Bundle();
        // Bundle.putStringArrayList takes an ArrayList, hence the copy of the array; a null
        // skuList throws NullPointerException here.
        querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(skuList)));

        Bundle skuDetails;
        try {
            skuDetails = billingService.getSkuDetails(3, packageName, itemType, querySkus);
        } catch (RemoteException e) {
            // Remote failures become code -1001, with the RemoteException kept as the cause.
            throw new BillingException(-1001,
                    "Remote exception while refreshing inventory.", e);
        }

        return new SkuDetailsResponse(itemType, skuDetails).skuDetails;
    }

}
