/*
 * Catches DownloadManager notification clicks and forwards them under a wake lock to
 * DownloadNotificationClickedService. Any other action is dropped.
 */
package com.soldaria.yogacom.pro.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.soldaria.yogacom.pro.utils.Logger;

public class DownloadNotificationClickedReceiver extends WakefulBroadcastReceiver {
    public static boolean isNotNotificationClick(final String action) {
        return !DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug("DownloadNotificationClickedReceiver", "onReceive(" + (intent == null ? "null" : intent.toUri(0)) + ")");

        if (intent != null) {
            // Filter out all unnecessary notification clicks.
            if (isNotNotificationClick(intent.getAction())) {
                Logger.debug("DownloadNotificationClickedReceiver", "Unknown intent, bail.");
                return;
            }
            // The same intent is sent to the service with only its component changed. The service
            // releases the wake lock when it is done.
            startWakefulService(context, intent.setComponent(DownloadNotificationClickedService.getComponentName(context)));
        }
    }
}
