/*
 * Receives DownloadManager completion broadcasts and hands them to DownloadCompleteService under a
 * wake lock, so the device stays awake until the service finishes. Static helpers turn this
 * receiver component on and off, so broadcasts are only delivered while the app has downloads to
 * track.
 */
package com.soldaria.yogacom.pro.app;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.soldaria.yogacom.pro.utils.Logger;

public class DownloadCompleteReceiver extends WakefulBroadcastReceiver {
    /**
     * Returns true for any other action, including a null one.
     */
    public static boolean isNotDownloadComplete(final String action) {
        return !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action);
    }

    public static void enableReceiver(final Context context) {
        Logger.debug("DownloadCompleteReceiver", "setEnabledState()");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disableReceiver(final Context context) {
        Logger.debug("DownloadCompleteReceiver", "setDisabledState()");
        setComponentState(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * Changes the component's enabled state through PackageManager. While disabled, the system
     * does not deliver the broadcast to this receiver at all. DONT_KILL_APP keeps the running
     * process alive across the change.
     */
    private static void setComponentState(final Context context, final int enabledState) {
        final ComponentName componentName = new ComponentName(context, DownloadCompleteReceiver.class);
        final PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(componentName, enabledState, PackageManager.DONT_KILL_APP);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Logger.debug("DownloadCompleteReceiver", "onReceive(" + (intent == null ? "null" : intent.toUri(0)) + ")");

        if (intent != null) {
            // Filter out all unnecessary downloads.
            if (isNotDownloadComplete(intent.getAction())) {
                Logger.debug("DownloadCompleteReceiver", "Unknown intent, bail.");
                return;
            }
            // Reuses the incoming intent with only its component rewritten, so the action and
            // download id extra reach the service unchanged. The wake lock is held until the
            // service calls completeWakefulIntent.
            startWakefulService(context, intent.setComponent(DownloadCompleteService.getComponentName(context)));
        }
    }
}
