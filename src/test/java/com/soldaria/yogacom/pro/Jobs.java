package com.soldaria.yogacom.pro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandInService;
import com.facebook.Session;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh process's state, the billing stand-in bound, the launcher's start. */
public final class Jobs {
    private Jobs() {
    }

    /** Clears the process-wide state that a real process would not carry from one run to the next. */
    public static BillingStandInService.StandInBinder freshProcess() {
        ReflectionHelpers.setStaticField(DbProviderHelper.class, "instance", null);
        Session.setActiveSession(null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BillingStandInService.StandInBinder billing = new BillingStandInService.StandInBinder();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", BillingStandInService.class.getName()), billing);
        return billing;
    }

    /** The next intent the app sent to a service by class, past the billing service's bind; null for none. */
    public static Intent nextStartedService() {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    /** Resolves the MAIN/LAUNCHER activity from the manifest and creates, starts and resumes it. */
    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.activityInfo.name), intent).setup();
    }

    /** The texts of the shown TextViews and buttons, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
