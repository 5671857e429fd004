/*
 * Queues tasks until the billing service connection is answered, then runs them in order.
 * startBillingSetup queues an inventory query, and PurchaseFlowListener queues the buy-intent
 * launch. The inventory result and a verified unlock purchase both end in setContentUnlocked,
 * which writes the flag to PurchaseSettings and the purchased flags to the database. The service,
 * bound and connected fields are shared by every queued task, which reads the service as it stands
 * when the task runs.
 */
package com.soldaria.yogacom.pro.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;
import com.app.billing.iab.v3.BillingException;
import com.app.billing.iab.v3.Purchase;
import com.app.billing.iab.v3.SignatureVerifier;
import com.app.billing.iab.v3.request.PurchaseIntentRequest;
import com.app.billing.iab.v3.request.PurchaseInventoryRequest;
import com.app.billing.iab.v3.response.PurchaseResultParser;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.PurchaseActivity;
import com.soldaria.yogacom.pro.utils.Logger;
import com.yoga.pro.google.paid.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's session with the Play in-app billing v3 service: inventory queries and purchase flows,
 * whose outcome is kept in PurchaseSettings and the programs' purchased flags.
 */
public class PurchaseManager implements ServiceConnection {

    public interface PurchaseCallback {
        void onPurchaseResult(int resultCode, Purchase purchase);
    }

    /**
     * The only SKU whose purchase changes the stored state; other products just reach the
     * callback.
     */
    public static final String UNLOCK_ALL_CONTENT = "com.sport.yoga.unlock_all_content";
    private static final String TAG = PurchaseManager.class.getSimpleName();
    private static final String ITEM_TYPE = "inapp";
    /**
     * Must match the request code the caller forwards to handleActivityResult, or the result is
     * ignored.
     */
    private static final int REQUEST_PURCHASE = 10001;
    // The app's base64 RSA public key. None is shipped, so no purchase verifies.
    private static final String PUBLIC_KEY = "";

    private final Context context;
    private final List<Runnable> pending = new ArrayList<>();
    private IInAppBillingService service;
    private boolean bound;
    private boolean connected;

    public PurchaseManager(Context context) {
        // The application context is used, so the binding held here outlives any single activity.
        this.context = context.getApplicationContext();
    }

    public void startBillingSetup() {
        whenConnected(new Runnable() {
            @Override
            public void run() {
                queryInventory();
            }
        });
    }

    public PurchaseFlowListener createPurchaseFlow(String productId) {
        return new PurchaseFlowListener(productId);
    }

    public void purchase(Context context, String productId) {
        // Delegates the whole flow to PurchaseActivity; this manager keeps no record of it.
        PurchaseActivity.start(context, productId);
    }

    /**
     * Runs the task once the service connection is answered. If the service cannot be bound, it
     * runs at once without a service, and the next task tries to bind again.
     */
    private void whenConnected(Runnable task) {
        // Tasks are queued first, so a binding still in progress keeps them until
        // onServiceConnected drains the queue.
        pending.add(task);
        if (connected) {
            runPending();
        } else if (!bound) {
            Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                    .setPackage("com.android.vending");
            bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            if (!bound) {
                runPending();
            }
        }
    }

    private void runPending() {
        while (!pending.isEmpty()) {
            // Each task is removed before it runs, so it runs once even if it queues another task.
            pending.remove(0).run();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IInAppBillingService.Stub.asInterface(binder);
        // connected stays true after a disconnect, so later tasks run at once and find service
        // null.
        connected = true;
        runPending();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private SignatureVerifier verifier() {
        return new SignatureVerifier(PUBLIC_KEY);
    }

    private void queryInventory() {
        // The service is captured once, so the background call uses the binder seen at queue time.
        final IInAppBillingService billingService = service;
        if (billingService == null) {
            return;
        }
        new ResultAsyncTask<Void, Purchase[]>() {
            @Override
            public Purchase[] runInBackground(Void param) {
                try {
                    return new PurchaseInventoryRequest(context.getPackageName(), ITEM_TYPE)
                            .queryPurchases(billingService, verifier());
                } catch (BillingException e) {
                    // The stored state is kept when the inventory cannot be read or verified.
                    Logger.error(TAG, "Inventory query failed", e);
                    return null;
                }
            }

            @Override
            public void onResult(Purchase[] purchases) {
                if (purchases != null) {
                    boolean unlocked = false;
                    for (Purchase purchase : purchases) {
                        // Any matching SKU unlocks. An empty inventory leaves unlocked false and
                        // so locks the content.
                        unlocked |= UNLOCK_ALL_CONTENT.equals(purchase.getSku());
                    }
                    setContentUnlocked(unlocked);
                }
            }
        }.execute();
    }

    // Unlocking marks every program purchased; locking leaves only the free ones.
    private void setContentUnlocked(boolean unlocked) {
        YogaApplication.from(context).getSettings().setContentUnlocked(unlocked);
        DbProviderHelper db = DbProviderHelper.getInstance(context);
        db.setAllPurchased(unlocked);
        if (!unlocked) {
            // The free list is applied after the blanket reset, so the reset does not clear it.
            db.setPurchased(true, context.getResources().getIntArray(R.array.free_programs));
        }
    }

    /**
     * An inner class: it shares the manager's queue, service and context. setCallback lets a
     * recreated screen take over the reply.
     */
    public class PurchaseFlowListener {
        private final String productId;
        private PurchaseCallback callback;

        PurchaseFlowListener(String productId) {
            this.productId = productId;
        }

        public void startPurchase(final Activity activity, PurchaseCallback callback) {
            this.callback = callback;
            whenConnected(new Runnable() {
                @Override
                public void run() {
                    launch(activity);
                }
            });
        }

        public void setCallback(PurchaseCallback callback) {
            this.callback = callback;
        }

        private void launch(Activity activity) {
            try {
                if (service == null) {
                    // Reported to the callback as response code 3, like a billing error.
                    throw new BillingException(3, "Billing service unavailable");
                }
                IntentSender sender = new PurchaseIntentRequest(context.getPackageName(), ITEM_TYPE, productId, "")
                        .getBuyIntent(service);
                activity.startIntentSenderForResult(sender, REQUEST_PURCHASE, new Intent(), 0, 0, 0);
            } catch (BillingException e) {
                Logger.error(TAG, "Purchase not started", e);
                callback.onPurchaseResult(e.getResponseCode(), null);
            } catch (IntentSender.SendIntentException e) {
                Logger.error(TAG, "Purchase not started", e);
                // A failed launch is reported with the local code -1004.
                callback.onPurchaseResult(-1004, null);
            }
        }

        /**
         * Returns false for a request code that is not the purchase's. A result that fails to
         * parse or verify reaches the callback as its error code with no purchase.
         */
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PURCHASE) {
                return false;
            }
            try {
                Purchase purchase = new PurchaseResultParser(ITEM_TYPE, resultCode, data, verifier()).purchase;
                // The unlock is stored before the callback runs, so the callback already sees the
                // new state.
                if (UNLOCK_ALL_CONTENT.equals(purchase.getSku())) {
                    setContentUnlocked(true);
                }
                callback.onPurchaseResult(0, purchase);
            } catch (BillingException e) {
                Logger.error(TAG, "Purchase failed", e);
                callback.onPurchaseResult(e.getResponseCode(), null);
            }
            // True even on failure, since the request code shows this flow owned the result.
            return true;
        }
    }
}
