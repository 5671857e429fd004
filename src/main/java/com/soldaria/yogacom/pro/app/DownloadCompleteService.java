/*
 * Finishes a completed download on the worker thread. It looks up the DownloadManager row for the
 * broadcast id and skips HTML responses. For a success, it finds poses by the URI's fragment and
 * marks their matching resource files downloaded. Failed entries are removed and enqueued again to
 * a freshly prepared temp file. After updating poses, it disables the completion receiver once no
 * program is still processing.
 */
package com.soldaria.yogacom.pro.app;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.download.DownloadEntry;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadCompleteService extends IntentService {
    public DownloadCompleteService() {
        super("DownloadCompleteService");
    }

    public static ComponentName getComponentName(final Context context) {
        return new ComponentName(context.getPackageName(), DownloadCompleteService.class.getName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.debug("DownloadCompleteService", "onHandleIntent(" + (intent == null ? "null" : intent.toUri(0)) + ")");
        if (intent != null) {
            if (!DownloadCompleteReceiver.isNotDownloadComplete(intent.getAction())) {
                // 0 is the default when the extra is absent, so an id of 0 is treated as unknown.
                final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                if (downloadId == 0) {
                    Logger.debug("DownloadCompleteService", "Unknown downloadId, bail.");
                } else {
                    handleDownloadComplete(downloadId);
                }
            }
        }
        // Runs even for null or unrelated intents, so the wake lock taken by the receiver is
        // always released.
        DownloadCompleteReceiver.completeWakefulIntent(intent);
    }

    private void handleDownloadComplete(final long downloadId) {
        final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        final Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            Logger.debug("DownloadCompleteService", "Empty cursor, bail.");
            return;
        }

        DownloadEntry readEntry = null;
        String uriString = null;
        String uriFragment = null;
        String mediaType = null;

        List<DownloadEntry> failedEntries = new ArrayList<DownloadEntry>();

        try {
            // Only the first row is read, since the query filters on a single id.
            if (cursor.moveToFirst()) {
                readEntry = new DownloadEntry(cursor);
                mediaType = readEntry.mediaType;
                if ("text/html".equalsIgnoreCase(mediaType)) {
                    // A Wi-Fi login page may be served instead of the file
                    Logger.warning("DownloadCompleteService", String.format("Downloading[%d] failed. Unexpected MIME type '%s'. May be Wi-Fi requires web authentication...", readEntry.downloadId, mediaType));
                } else {
                    Logger.info("DownloadCompleteService", String.format("Downloading[%d] entry: %s", readEntry.downloadId, readEntry.toString()));
                    if (DownloadManager.STATUS_SUCCESSFUL == readEntry.status) {
                        uriString = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI));
                        uriFragment = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString).getFragment();
                    } else {
                        Logger.warning("DownloadCompleteService", String.format("Downloading[%d] failed with status [%d.]", readEntry.downloadId, readEntry.status));
                        // Pending and paused downloads may still finish, so only other
                        // non-successful statuses, such as failed, are queued for retry.
                        if (DownloadManager.STATUS_PENDING != readEntry.status && DownloadManager.STATUS_PAUSED != readEntry.status) {
                            failedEntries.add(readEntry);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any error while reading the row clears the fragment, so the check below returns
            // before poses are touched. Retries collected before the error still run.
            uriFragment = null;
        } finally {
            cursor.close();
        }

        if (!failedEntries.isEmpty()) {
            retryFailedDownloads(downloadManager, failedEntries);
        }

        if (readEntry == null || TextUtils.isEmpty(uriFragment) || TextUtils.isEmpty(uriString)) {
            return;
        }

        final DbProviderHelper programStore = DbProviderHelper.getInstance(this);
        final List<Pose> poses = programStore.getPosesByAsana(uriFragment);
        final Gson gson = GsonFactory.createGson();
        updatePoses(poses, readEntry, programStore, gson);
    }

    /**
     * doneDownload is shared across all poses. The first file whose url equals the download URI is
     * moved into place by toTargetFile. Later matches, even in other poses, are just marked
     * downloaded, because the file was already moved. If a move fails, doneDownload stays false
     * and the next match tries again.
     */
    private void updatePoses(final List<Pose> poses, final DownloadEntry readEntry, final DbProviderHelper programStore, final Gson gson) {
        boolean doneDownload = false;
        for (final Pose pose : poses) {
            final Pose.PoseResourceFile[] files = pose.getResourceFiles(gson);
            if (files.length == 0) {
                Logger.debug("DownloadCompleteService", "Pose resourceFiles empty, bail.");
                continue;
            }
            boolean downloadComplete = true;
            for (final Pose.PoseResourceFile file : files) {
                if (readEntry.uri.equals(file.url)) {
                    if (!doneDownload) {
                        doneDownload = file.toTargetFile(pose, readEntry);
                        file.downloaded = doneDownload;
                    } else {
                        file.downloaded = true;
                    }
                    // Progress is set to full for every matching file, even when the move failed.
                    file.progress = 1;
                }
                // A pose counts as downloaded only if every one of its files is. Files flagged
                // [true, false] give false.
                downloadComplete &= file.downloaded;
            }
            programStore.updatePose(pose, new Pose.Builder(pose)//
                    .setResourceFiles(gson.toJson(files))//
                    .setDownloaded(downloadComplete)//
                    .build(), downloadComplete);
        }
        if (programStore.getProgramsByProcessing(true).isEmpty()) {
            DownloadCompleteReceiver.disableReceiver(this);
        }
    }

    @SuppressLint("NewApi")
    private void retryFailedDownloads(final DownloadManager downloadManager, final List<DownloadEntry> failedEntries) {
        for (DownloadEntry entry : failedEntries) {
            Logger.info("DownloadCompleteService", String.format("Downloading[%d] remove failed entry: [%s]", entry.downloadId, entry.toString()));
            downloadManager.remove(entry.downloadId);
            final String title = entry.title;
            final Uri entryUri = Uri.parse(entry.uri);
            final DbProviderHelper database = DbProviderHelper.getInstance(this);
            final List<Pose> posesByAsana = database.getPosesByAsana(entryUri.getFragment());
            Pose.PoseResourceFile file = null;
            Pose pose = null;
            // The break leaves only the inner loop, so when several poses match, the last matching
            // pose wins.
            for (final Pose candidate : posesByAsana) {
                Pose.PoseResourceFile[] resourceFiles = candidate.getResourceFiles(GsonFactory.createGson());
                for (Pose.PoseResourceFile resourceFile : resourceFiles) {
                    if (entry.uri != null && entry.uri.contains(resourceFile.url)) {
                        file = resourceFile;
                        pose = candidate;
                        break;
                    }
                }
            }
            // If no pose file matches, the failed download stays removed and nothing is enqueued.
            if (file != null) {
                final File tempFile = file.toTempFile(pose);
                if (!FileUtils.prepareFile(tempFile)) {
                    Logger.warning("DownloadCompleteService", "Failure prepare [" + tempFile + "]");
                    continue;
                }
                Logger.info("DownloadCompleteService", String.format("Downloading[%d] Force enqueue failed download file from url: [%s]", entry.downloadId, entryUri.toString()));
                downloadManager.enqueue(new DownloadManager.Request(entryUri)//
                        .setVisibleInDownloadsUi(false)//
                        .setDestinationUri(Uri.fromFile(tempFile))//
                        .setTitle(title));
            }
        }
    }
}
