package com.soldaria.yogacom.pro.app;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.soldaria.yogacom.pro.db.domain.Pose;
import com.soldaria.yogacom.pro.db.domain.Program;
import com.soldaria.yogacom.pro.provider.DbProviderHelper;
import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.PoseResources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Starts a program download: stores each pose's resource files, then enqueues the missing ones
 * with DownloadManager. The URI fragment of every request is the pose's asana identifier.
 */
public class DownloadPrepareService extends IntentService {
    private volatile boolean stopped;

    public DownloadPrepareService() {
        super("DownloadPrepareService");
    }

    public static Intent createIntent(final Context context) {
        return new Intent(context, DownloadPrepareService.class);
    }

    public static Intent createIntent(final Context context, final Program program) {
        return createIntent(context).putExtra(".extra.PROGRAM", program);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        Logger.debug("DownloadPrepareService", "onHandleIntent(" + (intent == null ? "null" : intent.toUri(0)) + ")");
        final Program program = intent == null ? null : intent.<Program>getParcelableExtra(".extra.PROGRAM");
        if (program == null) {
            return;
        }
        final DbProviderHelper programStore = DbProviderHelper.getInstance(this);
        final Gson gson = GsonFactory.createGson();
        final List<Pose> poses = programStore.getPosesByProgram(program.id);
        final List<Pose.PoseResourceFile[]> poseFiles = new ArrayList<Pose.PoseResourceFile[]>();
        boolean programDownloaded = true;
        // The files are stored before anything is enqueued, because DownloadCompleteService
        // matches each completion against them.
        for (final Pose pose : poses) {
            final Pose.PoseResourceFile[] files = PoseResources.getResourceFiles(this, pose);
            boolean downloaded = true;
            for (final Pose.PoseResourceFile file : files) {
                file.url = file.url + "#" + pose.resourceId;
                file.downloaded = FileUtils.fileExists(file.localPath);
                file.progress = file.downloaded ? 1 : 0;
                downloaded &= file.downloaded;
            }
            poseFiles.add(files);
            programDownloaded &= downloaded;
            programStore.updatePose(pose, new Pose.Builder(pose)//
                    .setResourceFiles(gson.toJson(files))//
                    .setDownloaded(downloaded)//
                    .build(), false);
        }
        DownloadCompleteReceiver.enableReceiver(this);

        // A file shared by several poses, or still downloading for another program, is enqueued
        // once.
        final DownloadManager downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        final Set<String> enqueued = activeUris(downloadManager);
        for (int i = 0; i < poses.size(); i++) {
            for (final Pose.PoseResourceFile file : poseFiles.get(i)) {
                if (stopped) {
                    return;
                }
                if (file.downloaded || !enqueued.add(file.url)) {
                    continue;
                }
                final File temp = file.toTempFile(poses.get(i));
                if (!FileUtils.prepareFile(temp)) {
                    Logger.warning("DownloadPrepareService", "Failure prepare [" + temp + "]");
                    continue;
                }
                downloadManager.enqueue(new DownloadManager.Request(Uri.parse(file.url))//
                        .setVisibleInDownloadsUi(false)//
                        .setDestinationUri(Uri.fromFile(temp))//
                        .setTitle(poses.get(i).name));
            }
        }
        // Cleared only now: while pending, the loading screen does not treat an empty download
        // list as finished. A program with every file on disk is done at once: no pose changes, so
        // the trigger that ends a download never fires for it.
        programStore.updateProgram(program, new Program.Builder(program).setPending(false)
                .setDownloading(!programDownloaded).build());
        // Same rule as on completion and cancel.
        if (programStore.getProgramsByProcessing(true).isEmpty()) {
            DownloadCompleteReceiver.disableReceiver(this);
        }
    }

    private Set<String> activeUris(final DownloadManager downloadManager) {
        final Set<String> uris = new HashSet<String>();
        final Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterByStatus(
                DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED));
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uris.add(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)));
            }
            cursor.close();
        }
        return uris;
    }
}
