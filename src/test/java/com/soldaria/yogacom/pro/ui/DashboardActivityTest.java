/*
 * Drives the launcher start into DashboardActivity and checks which of the login and dashboard
 * panels is shown, and that the skip choice carries over to the next launch. It also covers the
 * support and promo menu items, and how an inventory answer rewrites the stored unlocked flag and
 * the per-program purchased flags. setUp replaces the AsyncTask executor with one that runs each
 * task on the calling thread, so background work has finished before assertions run.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.soldaria.yogacom.pro.Jobs;
import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.yoga.pro.google.paid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Before
    public void setUp() {
        Jobs.freshProcess();
        // Runs AsyncTask work on the calling thread, so tasks the activity starts are done by the
        // time an assertion reads their results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The two layouts are exclusive: when one is VISIBLE the other must be GONE.
     */
    private static void assertLoginShown(Activity activity, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, activity.findViewById(R.id.login_layout).getVisibility());
        assertEquals(shown ? View.GONE : View.VISIBLE, activity.findViewById(R.id.dashboard_layout).getVisibility());
    }

    @Test
    public void launcherStartShowsLoginAndEachInventoryAnswerLocksContent() throws Exception {
        // A purchase state left from an earlier run; the stand-in's empty inventory takes it back.
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the stored flag is in place before the launch reads
        // it.
        app.getSharedPreferences("purchase_settings", Context.MODE_PRIVATE).edit().putBoolean("content_unlocked", true).commit();
        Activity activity = Jobs.launch().get();
        // Runs the main-thread work posted during launch before the panels and purchase state are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity instanceof DashboardActivity);
        assertLoginShown(activity, true);
        // Read by the screens as "show the upgrade banners": true while the content is locked.
        assertTrue(PurchaseSettings.getInstance(activity).isContentUnlocked());

        // Flags that disagree with an unchanged stored state, as in a database built later, follow the next answer.
        DbProviderHelper db = DbProviderHelper.getInstance(app);
        // Sets every program to purchased while the stored purchase state stays as it was, so the
        // relaunch has to restore program 1 as purchased and program 2 as not purchased.
        db.setAllPurchased(true);
        Jobs.launch();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(db.getProgram(1).purchased);
        assertFalse(db.getProgram(2).purchased);
    }

    @Test
    public void facebookLoginShowsDashboard() throws Exception {
        Activity activity = Jobs.launch().get();
        // The click alone switches panels; no looper idling is needed before the assertion.
        activity.findViewById(R.id.facebook_login).performClick();
        assertLoginShown(activity, false);
    }

    @Test
    public void skipShowsDashboardAndIsRememberedOnNextLaunch() throws Exception {
        Activity activity = Jobs.launch().get();
        activity.findViewById(R.id.facebook_skip).performClick();
        assertLoginShown(activity, false);

        // A second launch builds a new activity, so opening straight on the dashboard shows the
        // skip choice was stored and not only applied to the first instance.
        assertLoginShown(Jobs.launch().get(), false);
    }

    @Test
    public void supportMenuCallsSupportDesk() throws Exception {
        Activity activity = Jobs.launch().get();
        // clickMenuItem returns true when the activity handled the item; the support call is
        // observed only through entries logged under its tag.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.supportMenuItem));
        assertFalse(ShadowLog.getLogsForTag("Helpshift").isEmpty());
    }

    @Test
    public void promoMenuOpensPromoWhoseButtonOpensMarketLink() throws Exception {
        Activity activity = Jobs.launch().get();
        shadowOf(activity).clickMenuItem(R.id.promoMenuItem);
        Intent promoIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PromoActivity.class.getName(), promoIntent.getComponent().getClassName());

        // Replays the recorded promo intent into a real PromoActivity so its button is tested with
        // the same extras.
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class, promoIntent).setup().get();
        promo.findViewById(R.id.openMarketButton).performClick();
        Intent market = shadowOf(promo).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market intent must use ACTION_VIEW with exactly the URI from the smart_alarm_url
        // string resource.
        assertEquals(Uri.parse(promo.getString(R.string.smart_alarm_url)), market.getData());
    }
}
