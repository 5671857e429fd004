/*
 * Gathers every owned purchase of one item type by paging through getPurchases. Each page's Bundle
 * is parsed and signature-checked by OwnedItemsResponse, and its purchases are appended. Its
 * continuation token is fed into the next call until the token is null or empty. Any remote or
 * parsing error aborts the whole query, so no partial list is returned.
 */
package com.app.billing.iab.v3.request;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.Purchase;
import com.app.billing.iab.v3.SignatureVerifier;
import com.app.billing.iab.v3.response.OwnedItemsResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@link BillingRequest} for
 * {@link IInAppBillingService#getPurchases(int, String, String, String)}.
 */
public class PurchaseInventoryRequest extends BillingRequest {

    public PurchaseInventoryRequest(String packageName, String itemType) {
        super(packageName, itemType);
    }

    public Purchase[] queryPurchases(IInAppBillingService billingService, SignatureVerifier base64Decoder) throws BillingException {
        final List<Purchase> outPurchases = new ArrayList<>();
        // keep querying while the service returns a continuation token
        String continueToken = null;

        do {
            Bundle ownedItems;
            try {
                // The first call passes a null token to start from the beginning; later calls pass
                // the token taken from the previous page.
                ownedItems = billingService.getPurchases(3, packageName, itemType, continueToken);
            } catch (RemoteException e) {
                throw new BillingException(-1001,
                        "Remote exception while refreshing inventory.", e);
            }

            final OwnedItemsResponse response = new OwnedItemsResponse(itemType, ownedItems, base64Decoder);
            // Assigned before the loop condition reads it: a page carrying token "t" triggers
            // another call with "t", while a page without a token ends the loop.
            continueToken = response.continuationToken;

            final List<Purchase> purchaseData = Arrays.asList(response.purchases);

            outPurchases.addAll(purchaseData);
        } while (!TextUtils.isEmpty(continueToken));

        return outPurchases.toArray(new Purchase[outPurchases.size()]);
    }

}
