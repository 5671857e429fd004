/*
 * Promo screen that shows a promoted app and opens its store page when the user taps either the
 * image or the button. Both views share one click handler, which fires a view intent for the URL
 * in the smart_alarm_url string and logs the failure when no app can handle it. Opening the screen
 * reports an analytics event, and Firebase start-time tracing runs before onCreate, onStart and
 * onResume.
 */
package com.soldaria.yogacom.pro.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.utils.Logger;
import com.yoga.pro.google.paid.R;

public class PromoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.soldaria.yogacom.pro.ui.PromoActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        findViewById(R.id.openMarketButton).setOnClickListener(this);
        findViewById(R.id.promoImage).setOnClickListener(this);
        setTitle(R.string.promo_alarm_title);
        // Reported on every onCreate, so a recreated screen is counted again.
        YogaApplication.from(this).getAnalyticsTracker().trackAppsBySportScreen();
    }

    @Override
    public void onClick(View v) {
        // The clicked view is not checked, so the button and the image behave the same.
        try {
            String marketUrl = getString(R.string.smart_alarm_url);
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(marketUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Logger.error(null, "Error viewing app", e);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.soldaria.yogacom.pro.ui.PromoActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.soldaria.yogacom.pro.ui.PromoActivity");
        super.onStart();
    }
}
