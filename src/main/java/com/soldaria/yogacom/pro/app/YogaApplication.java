package com.soldaria.yogacom.pro.app;

import android.app.Application;
import android.content.Context;

import com.soldaria.yogacom.pro.download.Downloader;
import com.yoga.pro.google.paid.R;

import calligraphy.CalligraphyConfig;

/**
 * Hands out the app-wide objects. The PurchaseManager serves as both the billing session and the
 * purchase helper.
 */
public class YogaApplication extends Application {

    private PurchaseSettings settings;
    private PurchaseManager purchaseManager;
    private AnalyticsTracker analyticsTracker;
    private Downloader downloader;

    public static YogaApplication from(Context context) {
        return (YogaApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CalligraphyConfig.setFontPath(getString(R.string.font_roboto_light));
        settings = new PurchaseSettings(this);
        purchaseManager = new PurchaseManager(this);
        analyticsTracker = new AnalyticsTracker();
    }

    public PurchaseManager getAppSession() {
        return purchaseManager;
    }

    public PurchaseManager getPurchaseHelper() {
        return purchaseManager;
    }

    public PurchaseSettings getSettings() {
        return settings;
    }

    public AnalyticsTracker getAnalyticsTracker() {
        return analyticsTracker;
    }

    // Created on first use (on the main thread): it registers a receiver and queries DownloadManager.
    public Downloader getDownloader() {
        if (downloader == null) {
            downloader = new Downloader(this);
        }
        return downloader;
    }
}
