/*
 * Opens a screen when a download notification is tapped, then releases the receiver's wake lock.
 * When exactly one program is processing, its detail screen opens; with none or several, the
 * program list opens instead.
 */
package com.soldaria.yogacom.pro.app;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.ui.ProgramInfoActivity;
import com.soldaria.yogacom.pro.ui.ProgramsActivity;
import com.soldaria.yogacom.pro.utils.Logger;

import java.util.List;

public class DownloadNotificationClickedService extends IntentService {
    public DownloadNotificationClickedService() {
        super("DownloadNotificationClickedService");
    }

    public static ComponentName getComponentName(final Context context) {
        return new ComponentName(context.getPackageName(), DownloadNotificationClickedService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.debug("DownloadNotificationClickedService", "onHandleIntent(" + (intent == null ? "null" : intent.toUri(0)) + ")");

        if (intent != null) {
            if (!DownloadNotificationClickedReceiver.isNotNotificationClick(intent.getAction())) {
                openProgramScreen();
            }
        }
        // Called whatever the intent was, so the wake lock from the receiver is always released.
        DownloadNotificationClickedReceiver.completeWakefulIntent(intent);
    }

    private void openProgramScreen() {
        final DbProviderHelper programStore = DbProviderHelper.getInstance(this);
        final List<Program> downloadInProgress = programStore.getProgramsByProcessing(true);
        final Intent intent;
        // Zero or more than one processing program falls through to the list screen.
        if (downloadInProgress.size() == 1) {
            intent = ProgramInfoActivity.createIntent(this, downloadInProgress.get(0).id);
        } else {
            intent = ProgramsActivity.createIntent(this);
        }
        intent.putExtra("EXTRA_USE_BACK_AS_HOME", true);
        intent.putExtra("EXTRA_FORCE_UP_TASK_STACK", true);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Service context.
        // CLEAR_TOP removes activities above an existing instance of the target.
        startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
}
