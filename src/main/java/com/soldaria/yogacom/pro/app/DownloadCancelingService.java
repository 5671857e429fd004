/*
 * Cancels unfinished downloads belonging to a program the user stopped, running on the
 * IntentService worker thread. It takes the pose resource ids of the canceled program and drops
 * any also used by other programs still processing, so shared files keep downloading. It then
 * matches the remaining ids against the URI fragment of each active DownloadManager entry and
 * removes the matches. If no program is left processing, it disables the download-complete
 * receiver.
 */
package com.soldaria.yogacom.pro.app;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.utils.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class DownloadCancelingService extends IntentService {
    private DownloadManager downloadManager;
    private DbProviderHelper programStore;

    public DownloadCancelingService() {
        super("DownloadCancelingService");
    }

    /**
     * The program travels as a Parcelable extra, and onHandleIntent reads it back under the same
     * key.
     */
    public static Intent createIntent(final Context context, final Program program) {
        return new Intent(context, DownloadCancelingService.class)//
                .putExtra(".extra.PROGRAM", program);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.debug("DownloadCancelingService", "onHandleIntent(" + (intent == null ? "null" : intent.toUri(0)) + ")");
        if (intent != null) {
            // The system download service and the store are fetched on each intent, before the
            // helper methods that use them run.
            this.downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            this.programStore = DbProviderHelper.getInstance(this);

            final Program canceledProgram = intent.getParcelableExtra(".extra.PROGRAM");
            if (canceledProgram != null) {
                cancelDownloads(collectStaleFiles(canceledProgram));
            } else {
                Logger.debug("DownloadCancelingService", "Unknown intent, bail.");
            }
        }
    }

    /**
     * Subtracts ids still needed elsewhere. For example, if the canceled program uses {a, b, c}
     * and another processing program uses {b}, the result is {a, c}. The canceled program is
     * removed from the exclude list so its own ids are not subtracted.
     */
    private Collection<String> collectStaleFiles(final Program program) {
        final Set<String> idsToRemove = programStore.getPoseResourceIds(program.id);
        final List<Program> excludes = programStore.getProgramsByProcessing(true);
        excludes.remove(program);
        for (Program exclude : excludes) {
            final Set<String> excludeIds = programStore.getPoseResourceIds(exclude.id);
            idsToRemove.removeAll(excludeIds);
        }
        return idsToRemove;
    }

    private void cancelDownloads(final Collection<String> removeResourceIds) {
        // Remove unfinished downloads of the given resources.
        final DownloadManager.Query query = new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_RUNNING//
                        | DownloadManager.STATUS_FAILED//
                        | DownloadManager.STATUS_PAUSED//
                        | DownloadManager.STATUS_PENDING);
        final Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            Logger.debug("DownloadCancelingService", "Empty cursor, bail.");
            return;
        }

        final ArrayList<Long> ids = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                // Each download's URI carries the resource id as its fragment; a URI ending in
                // #abc yields abc, which is compared against the ids to remove.
                final String uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                final long downloadId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                final String urlFragment;
                try {
                    urlFragment = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString).getFragment();
                    // Entries with an empty URI, no fragment, or a URI that fails to parse are
                    // skipped and never canceled.
                    if (urlFragment == null) {
                        Logger.warning("DownloadCancelingService", "Failure load [asanaId:" + urlFragment + "] from [" + downloadId + "], bail.");
                        continue;
                    }
                } catch (Throwable e) {
                    continue;
                }
                if (removeResourceIds.contains(urlFragment)) {
                    ids.add(downloadId);
                }
            }
        } finally {
            cursor.close();
        }
        if (ids.isEmpty()) {
            Logger.debug("DownloadCancelingService", "Empty list, bail.");
            return;
        }

        // A single remove call cancels every matched download and deletes its partial file.
        downloadManager.remove(toLongArray(ids));

        // Disable broadcast receiver only if there aren't any more active programs.
        if (programStore.getProgramsByProcessing(true).isEmpty()) {
            DownloadCompleteReceiver.disableReceiver(this);
        }
    }

    /**
     * Unboxes into the primitive array that DownloadManager.remove takes. The array keeps the
     * collection's iteration order.
     */
    private long[] toLongArray(final Collection<Long> ids) {
        long[] result = new long[ids.size()];
        int i = 0;
        for (final Long id : ids) {
            result[i] = id;
            i++;
        }
        return result;
    }
}
