/*
 * Purchase screen that starts a billing flow for one product id and closes itself when that flow
 * reports back. start launches it through an implicit intent with a custom action and the product
 * id as an extra, and onCreate finishes at once unless both are present. The purchase flow object
 * comes from the app session, receives this activity as its callback, and gets request-code 10001
 * activity results forwarded to it. onPurchaseResult finishes the activity on the UI thread. The
 * purchaseStarted flag is saved to and read back from instance state.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.app.billing.iab.v3.Purchase;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.PurchaseManager;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.yoga.pro.google.paid.R;

public class PurchaseActivity extends ToolbarActivity implements PurchaseManager.PurchaseCallback {

    private static final String STATE_PURCHASE_STARTED = "state_purchase_started";
    private PurchaseManager.PurchaseFlowListener purchaseHelper;
    // Prevents the purchase flow from being started again after the activity is recreated
    private boolean purchaseStarted = false;

    public static void start(Context context, String productId) {
        // The activity is reached through this action and the default category rather than by
        // class name, so it must declare a matching intent filter.
        Intent intent = new Intent("com.yoga.pro.google.paid.action.PURCHASE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.yoga.pro.google.paid.extras.PURCHASE_ID", productId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.PurchaseActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        Intent intent = getIntent();
        String productId = intent.getStringExtra("com.yoga.pro.google.paid.extras.PURCHASE_ID");
        // A missing action, a different action or an empty or null product id closes the screen
        // before any purchase flow is created.
        if (!"com.yoga.pro.google.paid.action.PURCHASE".equals(intent.getAction()) || TextUtils.isEmpty(productId)) {
            finish();
            return;
        }

        purchaseHelper = YogaApplication.from(this).getAppSession().createPurchaseFlow(productId);
        if (!purchaseStarted) {
            purchaseStarted = true;
            purchaseHelper.startPurchase(this, this);
        } else {
            purchaseHelper.setCallback(this);
        }
    }

    @Override
    public void onPurchaseResult(int resultCode, Purchase purchase) {
        // The callback may come from a non-UI thread, so finish is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result code and purchase are not checked, so the screen closes on success,
                // failure and cancel alike.
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // purchaseHelper stays null when onCreate finished early, so results are forwarded only
        // after a flow was created.
        if (requestCode == 10001 && purchaseHelper != null) {
            purchaseHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_PURCHASE_STARTED, purchaseStarted);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys read as false.
        purchaseStarted = savedInstanceState.getBoolean(STATE_PURCHASE_STARTED, false);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.PurchaseActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.PurchaseActivity");
        super.onStart();
    }
}
