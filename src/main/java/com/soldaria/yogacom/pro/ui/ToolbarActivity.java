/*
 * Base activity for the app's screens that ties lifecycle events to billing, the options menu,
 * custom fonts and ad visibility. Every creation starts billing setup through the app session.
 * Menu inflation and item handling go through OptionsMenuHelper, falling back to the platform.
 * Between onResume and onPause the activity is registered with the purchase settings as a content
 * listener, so updateAdVisibility runs on resume and on each content change. Subclasses can
 * override applyAdVisibility to change which views react.
 */
package com.soldaria.yogacom.pro.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.soldaria.yogacom.pro.app.PurchaseSettings;
import com.soldaria.yogacom.pro.app.YogaApplication;
import com.soldaria.yogacom.pro.ui.menu.OptionsMenuHelper;
import com.soldaria.yogacom.pro.utils.ViewUtils;
import com.yoga.pro.google.paid.R;

public class ToolbarActivity extends Activity implements PurchaseSettings.ContentChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YogaApplication application = YogaApplication.from(this);
        // Runs in every subclass's onCreate before its own setup, so any screen can start billing
        // setup.
        application.getAppSession().startBillingSetup();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        OptionsMenuHelper.inflateMenu(menu, getMenuInflater());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The helper gets first claim on the item; only items it does not handle reach the
        // platform.
        return OptionsMenuHelper.onMenuItemSelected(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration is paired with removal in onPause, so only the resumed activity gets
        // content-change callbacks.
        YogaApplication.from(this).getSettings().addListener((PurchaseSettings.ContentChangeListener) this);

        // Recomputed on every resume so the ad area reflects changes that happened while this
        // screen was paused.
        updateAdVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();

        YogaApplication.from(this).getSettings().removeListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets inflated views take their font from the fontPath
        // attribute.
        super.attachBaseContext(new calligraphy.CalligraphyContextWrapper(newBase, R.attr.fontPath));
    }

    @Override
    public void onContentChanged() {
        updateAdVisibility();
    }

    private void updateAdVisibility() {
        PurchaseSettings settings = PurchaseSettings.getInstance(this);
        // The visibility passed on is exactly settings.isContentUnlocked().
        final boolean adsVisible = settings.isContentUnlocked();
        applyAdVisibility(adsVisible);
    }

    protected void applyAdVisibility(boolean adsVisible) {
        // The ad container is shown or set to gone, then banner padding is applied to the content
        // padding view and the list.
        ViewUtils.setVisibleOrGone(adsVisible, new View[]{findViewById(R.id.ad_container)});
        ViewUtils.applyBannerPaddingToIds(this, new int[]{R.id.banners_content_padding, android.R.id.list});
    }
}
