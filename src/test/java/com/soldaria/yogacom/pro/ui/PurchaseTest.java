/*
 * Robolectric tests of the unlock flow for a user who has paid nothing, run against
 * BillingStandInService, whose binder Jobs.freshProcess hands back to setUp. The banner's button
 * on a program info screen or on the poses list starts PurchaseActivity, which finishes at once
 * here. The banners and their list padding stay in place afterwards. A missing product id closes
 * the purchase screen straight after onCreate. The last test seeds a purchase on the binder, feeds
 * PurchaseActivity a purchase result with the same data and signature by hand, and expects the
 * content to remain locked.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.BillingStandInService;
import com.soldaria.yogacom.pro.DownloadServiceStandIn;
import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.PurchaseManager;
import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Purchase data in the JSON form the billing API returns, naming the unlock-all product; the
     * same text goes into addPurchase and into the hand-made result.
     */
    private static final String DATA = "{\"productId\":\"" + PurchaseManager.UNLOCK_ALL_CONTENT + "\",\"purchaseToken\":\"token\"}";
    private static final String SIGNATURE = "c2lnbmF0dXJl";

    /**
     * Seeding this binder with addPurchase changes what its getPurchases reports when the app
     * asks.
     */
    private BillingStandInService.StandInBinder billing;

    @Before
    public void setUp() {
        billing = Jobs.freshProcess();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static PurchaseActivity startPurchase(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Resolving through the package manager checks that the intent targets PurchaseActivity as
        // declared, not just that some intent was started.
        assertEquals(PurchaseActivity.class.getName(),
                from.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
        // Idling lets results posted to the main thread reach the activity, so isFinishing is read
        // after the purchase screen has reacted.
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    @Test
    public void bannerBuyButtonRunsUnpaidPurchaseAndCloses() {
        Activity info = Robolectric.buildActivity(ProgramInfoActivity.class,
                ProgramInfoActivity.createIntent(RuntimeEnvironment.getApplication(), 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View ads = info.findViewById(R.id.ad_container);
        // An unpaid user sees the banner container on the program info screen.
        assertEquals(View.VISIBLE, ads.getVisibility());

        ((ViewGroup) ads).getChildAt(0).findViewById(android.R.id.button1).performClick();
        assertTrue(startPurchase(info).isFinishing());
        // The failed purchase does not hide the banner.
        assertEquals(View.VISIBLE, ads.getVisibility());
    }

    @Test
    @Config(shadows = DownloadServiceStandIn.class)
    public void unpaidUserSeesPaddedBannersWhoseUnlockIsRefused() throws Exception {
        Activity dashboard = Jobs.launch().get();
        dashboard.findViewById(R.id.facebook_skip).performClick();
        dashboard.findViewById(R.id.pose_layout).performClick();
        Activity poses = Robolectric.buildActivity(PosesActivity.class, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        int bannerHeight = poses.getResources().getDimensionPixelSize(R.dimen.default_banner_height);
        View ads = poses.findViewById(R.id.ad_container);
        assertEquals(View.VISIBLE, ads.getVisibility());
        // While the banner shows, the list's bottom padding equals the banner height read from
        // R.dimen.default_banner_height.
        assertEquals(bannerHeight, poses.findViewById(android.R.id.list).getPaddingBottom());
        Button unlock = (Button) ((ViewGroup) ads).getChildAt(0).findViewById(android.R.id.button1);
        // On the poses screen the banner's button carries the unlock text.
        assertEquals(poses.getString(R.string.unlock), unlock.getText().toString());

        unlock.performClick();
        assertTrue(startPurchase(poses).isFinishing());
        assertEquals(View.VISIBLE, ads.getVisibility());
        // The padding stays at the banner height after the refused unlock as well.
        assertEquals(bannerHeight, poses.findViewById(android.R.id.list).getPaddingBottom());

        // A single pose screen opened directly also shows the banner and pads its content by the
        // same height.
        Activity pose = Robolectric.buildActivity(PoseActivity.class, PoseActivity.intentByResourceId(poses, "1")).setup().get();
        assertEquals(View.VISIBLE, pose.findViewById(R.id.ad_container).getVisibility());
        assertEquals(bannerHeight, pose.findViewById(R.id.banners_content_padding).getPaddingBottom());
    }

    @Test
    public void startWithoutProductIdClosesAtOnce() throws Exception {
        Activity dashboard = Jobs.launch().get();
        PurchaseActivity.start(dashboard, null);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        // Only create() is run, because with a null product id the activity is already finishing
        // after onCreate.
        assertTrue(Robolectric.buildActivity(PurchaseActivity.class, intent).create().get().isFinishing());
    }

    @Test
    public void purchaseWithUnverifiedSignatureIsRefused() throws Exception {
        // Seeded before launch, so every getPurchases answer the app gets includes this purchase.
        billing.addPurchase(PurchaseManager.UNLOCK_ALL_CONTENT, DATA, SIGNATURE);
        Activity dashboard = Jobs.launch().get();
        PurchaseActivity.start(dashboard, PurchaseManager.UNLOCK_ALL_CONTENT);
        PurchaseActivity purchase = startPurchase(dashboard);

        // RESPONSE_CODE 0 means success in a billing v3 result; the data and signature are the
        // ones seeded above.
        purchase.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", DATA).putExtra("INAPP_DATA_SIGNATURE", SIGNATURE));
        shadowOf(Looper.getMainLooper()).idle();
        // Read by the screens as "show the upgrade banners": true while the content is locked.
        assertTrue(PurchaseSettings.getInstance(purchase).isContentUnlocked());
    }
}
