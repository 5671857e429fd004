// Stands in for the Play Store's in-app billing service (package com.android.vending), which is
// not available here. It answers as for a user who has bought nothing; only a test's own
// StandInBinder.addPurchase call makes it report a purchase.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;

public class BillingStandInService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new StandInBinder();
    }

    public static class StandInBinder extends IInAppBillingService.Stub {
        private final ArrayList<String> skus = new ArrayList<>();
        private final ArrayList<String> purchaseData = new ArrayList<>();
        private final ArrayList<String> signatures = new ArrayList<>();

        public synchronized void addPurchase(String sku, String data, String signature) {
            skus.add(sku);
            purchaseData.add(data);
            signatures.add(signature);
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(skus));
            response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(signatures));
            return response;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return response;
        }

        // No payment can be made here: 3 is BILLING_UNAVAILABLE.
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 3);
            return response;
        }
    }
}
