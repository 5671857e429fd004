/*
 * Queues file downloads with the Android DownloadManager and moves each finished file into place.
 * submitAll records a placeholder per source URI, and SubmitTask enqueues each one under a ".tmp"
 * path. A query of running downloads is re-run whenever its cursor reports a change, and it feeds
 * progress to listeners. The completion broadcast starts CompletionTask, which checks the result,
 * renames the temp file to its final name and tells listeners. All these steps share the entries
 * map, keyed by source URI, where downloadId 0 marks an entry not yet enqueued.
 */
package com.soldaria.yogacom.pro.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.soldaria.yogacom.pro.utils.FileUtils;
import com.soldaria.yogacom.pro.utils.Logger;
import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Android depended downloader
 */
@Deprecated
public class Downloader {

    /**
     * Static, so every Downloader instance shares it. SubmitTask holds it while checking and
     * replacing an entry, so two submit tasks of one instance running at once on the pool cannot
     * both enqueue the same URI.
     */
    private static final Object LOCK = new Object();

    private final Context context;

    /**
     * Runs SubmitTask and CompletionTask, up to three at a time; QueryTask uses AsyncTask's
     * default executor instead.
     */
    private final Executor executor = Executors.newFixedThreadPool(3);
    private final DownloadManager downloadManager;
    private final List<DownloadListener> listeners;
    private final ContentObserver observer;
    /**
     * Written both from pool threads and from the main thread, hence the concurrent map.
     */
    private final Map<String/*URI*/, DownloadEntry/*Entry*/> entries;
    /**
     * The current running-downloads query; it carries the change observer and is replaced on each
     * refresh.
     */
    private Cursor cursor;
    /**
     * True while a QueryTask is in flight, so a burst of changes starts at most one query;
     * setCursor clears it.
     */
    private boolean refreshing = false;

    public Downloader(Context context) {
        this.context = context.getApplicationContext();
        this.listeners = new ArrayList<>();
        this.downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
        // The Handler binds onChange callbacks to the constructing thread's looper, so the
        // constructor must run on a thread that has one.
        this.observer = new ChangeObserver(new Handler());
        this.entries = new ConcurrentHashMap<>();

        // Loads the downloads DownloadManager still has paused, pending or running, so they are
        // known by URI and are not enqueued again.
        restoreQueue();

        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.setPriority(-10);

        // Registered on the application context and never unregistered in this class, so it stays
        // registered for that context's life.
        this.context.registerReceiver(new CompleteReceiver(), intentFilter);
    }

    public void submitAll(final Map<String, String> requests, final String title) {
        Preconditions.checkNotNull(requests, "Requests must be not null!");

        for (Map.Entry<String, String> entry : requests.entrySet()) {
            String sourceUrl = Preconditions.checkNotNull(entry.getKey(), "Source url must be not null!");
            String targetPath = Preconditions.checkNotNull(entry.getValue(), "Target file path must be not null!");

            Logger.info("Downloader", "Submit [" + sourceUrl + "] to [" + targetPath + "]");

            // An existing target is reported done right away, on the caller's thread, with id 0
            // and no title, and is not added to entries.
            if (FileUtils.fileExists(targetPath)) {
                Logger.info("Downloader", "Already downloaded [" + targetPath + "]");
                // Notify listeners that the file is already there.
                notifyCompleted(new DownloadEntry(0, sourceUrl, new File(targetPath), null));
            } else if (!entries.containsKey(sourceUrl)) {
                Logger.info("Downloader", "Start download [" + sourceUrl + "]");
                // Placeholder with id 0 and the final target path; SubmitTask later swaps it for
                // one with the real id and the ".tmp" path.
                entries.put(sourceUrl, new DownloadEntry(0, sourceUrl, new File(targetPath), title));
            } else {
                Logger.info("Downloader", "Already downloading [" + sourceUrl + "]");
            }
        }

        // Runs once for the whole batch even if nothing new was added, because it scans every
        // entry anyway.
        new SubmitTask().executeOnExecutor(executor);
    }

    public void submit(final String sourceUrl, final String targetPath, final String title) {
        Preconditions.checkNotNull(sourceUrl, "Source url must be not null!");
        Preconditions.checkNotNull(targetPath, "Target file path must be not null!");

        Map<String, String> requests = new HashMap<>();
        requests.put(sourceUrl, targetPath);
        submitAll(requests, title);
    }

    public void cancelAll(final Collection<String> paths) {
        // Each item is looked up as an entries key, which is the source URI.
        long[] ids = removeEntries(paths);

        // Only enqueued downloads are removed from DownloadManager; a refresh then re-reads the
        // running downloads.
        if (ids.length > 0) {
            downloadManager.remove(ids);
            refresh();
        }
    }

    public void addListener(final DownloadListener listener) {
        // A listener already present is ignored, so it gets each callback once.
        if (!listeners.contains(listener)) {
            listeners.add(Preconditions.checkNotNull(listener));
        }
    }

    public void removeListener(final DownloadListener listener) {
        listeners.remove(listener);
    }

    private void restoreQueue() {
        DownloadManager.Query query = new DownloadManager.Query()
                .setFilterByStatus(DownloadManager.STATUS_PAUSED |
                        DownloadManager.STATUS_PENDING |
                        DownloadManager.STATUS_RUNNING);

        Cursor rows = downloadManager.query(query);
        if (rows != null) {
            while (rows.moveToNext()) {
                DownloadEntry entry = new DownloadEntry(rows);
                entries.put(entry.uri, entry);
            }
            rows.close();
        }
    }

    private void refresh() {
        if (!refreshing) {
            refreshing = true;
            new QueryTask().execute();
        }
    }

    private void setCursor(Cursor cursor) {
        refreshing = false;
        // The observer moves from the old cursor to the new one before the old one is closed, so
        // changes are watched on one cursor only.
        if (this.cursor != null) {
            this.cursor.unregisterContentObserver(observer);
            this.cursor.close();
        }
        this.cursor = cursor;
        if (this.cursor != null) {
            this.cursor.registerContentObserver(observer);
            drainCursor();
        }
    }

    private void drainCursor() {
        // Each row of the fresh query becomes the stored entry for its URI, replacing the
        // placeholder or earlier snapshot, and is sent to the listeners tracking that URI.
        while (cursor != null && cursor.moveToNext()) {
            DownloadEntry entry = new DownloadEntry(cursor);
            this.entries.put(entry.uri, entry);
            notifyUpdated(entry);
        }
    }

    private void notifyUpdated(DownloadEntry entry) {
        // Iterates over a copy so a listener may add or remove listeners from inside its callback
        // without breaking the loop.
        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
            if (listener.isTracking(entry.uri)) {
                listener.update(entry);
            }
        }
    }

    private void notifyCompleted(DownloadEntry entry) {
        for (DownloadListener listener : new ArrayList<DownloadListener>(listeners)) {
            if (listener.isTracking(entry.uri)) {
                listener.complete(entry);
            }
        }
    }

    private void scheduleCompletion(long downloadId) {
       new CompletionTask(downloadId).executeOnExecutor(executor);
    }

    @SuppressLint("NewApi")
    private DownloadManager.Request buildRequest(final String sourceUrl, final File targetFile,
                                 final String title) {
        final Uri uri = Uri.parse(sourceUrl);
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        // Keeps the download out of the system downloads list and writes it straight to the given
        // file URI.
        request.setVisibleInDownloadsUi(false);

        final Uri destinationUri = Uri.fromFile(targetFile);
        request.setDestinationUri(destinationUri);

        if (!TextUtils.isEmpty(title)) {
            // The type label is looked up for the final path without ".tmp". The title then reads
            // "title (label)", or just the title if there is no label.
            String typeName = PoseResources.getFileTypeName(context, stripTempSuffix(targetFile));
            String fullTitle = !TextUtils.isEmpty(typeName) ? String.format("%s (%s)", title, typeName) : title;
            request.setTitle(fullTitle);
        }

        return request;
    }

    private long[] removeEntries(final Collection<String> paths) {
        // Sized for the worst case, then trimmed to the ids actually found. Example: keys A (id
        // 42), B (id 0, not enqueued) and an unknown C give [42], and both A and B leave entries.
        long[] removed = new long[paths.size()];

        int count = 0;

        for (String path : paths) {
            DownloadEntry entry = entries.get(path);

            if (entry != null) {
                if (entry.downloadId != 0) {
                    removed[count] = entry.downloadId;
                    count += 1;
                }

                entries.remove(path);
            }
        }

        return Arrays.copyOfRange(removed, 0, count);
    }

    /**
     * Returns null when DownloadManager has no row for the id.
     */
    private DownloadEntry queryEntry(long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor rows = downloadManager.query(query);
        DownloadEntry entry = null;
        if (rows != null) {
            if (rows.moveToFirst()) {
                entry = new DownloadEntry(rows);
            }
            rows.close();
        }
        return entry;
    }

    private File stripTempSuffix(final File targetFile) {
        final String absolutePath = targetFile.getAbsolutePath();
        // Drops the last four characters without checking them, so the path must end in ".tmp";
        // for example, "/x/pose.mp4.tmp" becomes "/x/pose.mp4".
        final String realPath = absolutePath.substring(0, absolutePath.length() - ".tmp".length());
        return new File(realPath);
    }

    private final class SubmitTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Iterating the concurrent map's keys tolerates entries changing meanwhile; each entry
            // is re-read under the lock before it is used.
            for (String path : entries.keySet()) {
                synchronized (LOCK) {
                    final DownloadEntry entry = entries.get(path);

                    // Only placeholders with id 0 whose target is not yet on disk are enqueued;
                    // entries restored from DownloadManager or already enqueued carry a real id.
                    if (entry != null && entry.downloadId == 0 && !FileUtils.fileExists(entry.localFilename)) {
                        try {
                            final File tempFile = new File(entry.localFilename + ".tmp");
                            if (FileUtils.prepareFile(tempFile)) {

                                long downloadId = downloadManager.enqueue(buildRequest(path, tempFile, entry.title));

                                DownloadEntry entryWithId = new DownloadEntry(
                                        downloadId,
                                        path,
                                        tempFile,
                                        entry.title);

                                // The new entry's non-zero id keeps later submit tasks from
                                // enqueuing this URI again.
                                entries.put(path, entryWithId);
                            } else {
                                Logger.warning("Downloader", "Failure prepare [" + tempFile + "]");
                            }
                        } catch (final Exception e) {
                            // A failure for one entry is logged, and the loop goes on with the
                            // rest.
                            Logger.error("Downloader", "AsyncSubmitter", e);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Starts watching the newly enqueued downloads, on the main thread.
            refresh();
        }
    }

    private final class CompletionTask extends AsyncTask<Void, Void, DownloadEntry> {
        private final long downloadId;

        private CompletionTask(final long downloadId) {
            this.downloadId = downloadId;
        }

        @Override
        protected DownloadEntry doInBackground(Void... params) {
            DownloadEntry entry = queryEntry(downloadId);

            DownloadEntry result = null;

            if (entry != null) {
                if (!TextUtils.isEmpty(Uri.parse(entry.uri).getFragment())) {
                    // Requests with a URL fragment are handled by DownloadCompleteService
                    result = null;
                    // cancel(false) makes AsyncTask skip onPostExecute, so this download is
                    // neither removed from DownloadManager here nor reported to listeners.
                    cancel(false);
                    Logger.info("Downloader", String.format("Downloading[%d] skipped. File should be handled by DownloadCompleteService: %s", entry.downloadId, entry.uri));
                } else if (TextUtils.isEmpty(entry.localFilename)) {
                    //Something goes wrong.
                    Logger.warning("Downloader", "Error downloading file: target file is empty!");
                    entries.remove(entry.uri);
                } else if (entry.status != DownloadManager.STATUS_SUCCESSFUL) {
                    //Downloading not completed successfully
                    Logger.warning("Downloader", String.format("Downloading[%d] failed. Status is %d", downloadId, entry.status));
                    final File tempFile = new File(entry.localFilename);
                    tempFile.delete();
                    entries.remove(entry.uri);
                } else {
                    // The MIME type is the one DownloadManager recorded; an HTML page in place of
                    // the file counts as a failed download.
                    final String mimeType = downloadManager.getMimeTypeForDownloadedFile(downloadId);

                    if ("text/html".equalsIgnoreCase(mimeType)) {
                        Logger.warning("Downloader", String.format("Downloading[%d] failed. It has unexpected MIME type '%s'. May be Wi-fi network requires web authentication...", downloadId, mimeType));
                        final File tempFile = new File(entry.localFilename);
                        tempFile.delete();
                        entries.remove(entry.uri);
                    } else {
                        final File tempFile = new File(entry.localFilename);
                        final File targetFile = stripTempSuffix(tempFile);

                        boolean finalized = finalizeFile(entry, tempFile, targetFile);
                        entries.remove(entry.uri);
                        // Listeners get an entry built from the final file, so both its sizes are
                        // that file's length and its status is successful if the file exists.
                        result = finalized ? new DownloadEntry(downloadId, entry.uri, targetFile, null) : null;
                    }
                }
            }
            return result;
        }

        /**
         * Returns whether targetFile ends up holding the download. An existing target of exactly
         * totalSize wins, and the temp is deleted; a mismatched target is deleted first. The temp
         * is then renamed only if its length equals totalSize or totalSize is -1. Example:
         * totalSize 5000 with a 4096-byte temp deletes the temp and returns false.
         */
        private boolean finalizeFile(DownloadEntry entry, File tempFile, File targetFile) {
            boolean result = false;

            if (targetFile.exists()) {
                boolean sizeOk = entry.totalSize > 0 &&
                        entry.totalSize == targetFile.length();
                if (sizeOk) {
                    //Target file already downloaded and has right size
                    boolean deleted = tempFile.delete();
                    Logger.warning("Downloader", String.format("Downloading[%d] succeeded. Target file %s exist. Temp file %s was deleted with result %s", downloadId, targetFile, tempFile, deleted));
                    result = true;
                } else {
                    //Target file already downloaded but has wrong size
                    boolean deleted = targetFile.delete();
                    Logger.warning("Downloader", String.format("Downloading[%d] failed. Target file %s exist, but has incorrect size %d instead of expected %d. It was deleted with result %s", downloadId, targetFile, targetFile.length(), entry.totalSize, deleted));
                }
            }

            if (!result) {
                long tempLength = tempFile.length();
                boolean tempOk = entry.totalSize == tempLength || entry.totalSize == -1;
                if (tempOk) {
                    //Downloaded file ok
                    boolean renamed = tempFile.renameTo(targetFile);
                    if (renamed) {
                        //Rename succeeded
                        result = true;
                    } else {
                        //Rename failed
                        Logger.warning("Downloader", String.format("Downloading[%d] failed. Error renaming temp file %s to target file %s", downloadId, tempFile, targetFile));
                    }
                } else {
                    //Temp file not fully downloaded
                    boolean deleted = tempFile.delete();
                    Logger.warning("Downloader", String.format("Downloading[%d] failed. Temp file %s is not totally downloaded. It has incorrect size %d instead of expected %d. It was deleted with result '%s'", downloadId, tempFile, tempLength, entry.totalSize, deleted));
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(DownloadEntry result) {
            // Clears the DownloadManager row whatever the outcome once doInBackground has
            // finished; a cancelled task never reaches this line.
            downloadManager.remove(downloadId);

            if (result != null) {
                notifyCompleted(result);
            }
        }
    }

    private final class ChangeObserver extends ContentObserver {
        public ChangeObserver(Handler handler) { super(handler); }

        @Override
        public boolean deliverSelfNotifications() { return true; }

        @Override
        public void onChange(boolean selfChange) { refresh(); }

        @Override
        public void onChange(boolean selfChange, Uri uri) { refresh(); }
    }

    private final class QueryTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... params) {
            DownloadManager.Query query = new DownloadManager.Query();
            // Only running downloads are read, so a download's final state reaches listeners
            // through complete, not update.
            query.setFilterByStatus(DownloadManager.STATUS_RUNNING);
            return downloadManager.query(query);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // Runs on the main thread, as do refresh and every access to the stored cursor.
            setCursor(result);
        }
    }

    private final class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long downloadId = intent.getExtras().getLong(
                    DownloadManager.EXTRA_DOWNLOAD_ID);

            // Starts the completion check on the pool and also re-queries the running downloads.
            scheduleCompletion(downloadId);

            refresh();
        }
    }
}
