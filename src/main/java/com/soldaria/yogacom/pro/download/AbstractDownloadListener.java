/*
 * Combines the byte counts of a fixed set of downloads into one overall fraction. The constructor
 * seeds each source key from its target path. update overwrites that key's counts with the latest
 * DownloadEntry and reports total done bytes over total size. complete drops the key from the
 * pending set and calls onFinished once that set is empty.
 */
package com.soldaria.yogacom.pro.download;

import com.soldaria.yogacom.pro.utils.PoseResources;
import com.soldaria.yogacom.pro.utils.Preconditions;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@Deprecated
public abstract class AbstractDownloadListener implements DownloadListener {
    /**
     * Last value passed to onProgress, starting at 0; later reports must not fall below it.
     */
    private float progress;
    private final Set<String> pending;
    private final Map<String, Entry> entries;

    public AbstractDownloadListener(final Map<String, String> sources) {
        Preconditions.checkNotNull(sources);

        this.entries = new HashMap<>();

        for (Map.Entry<String, String> entry : sources.entrySet()) {
            File targetFile = new File(entry.getValue());

            long totalBytes = 0;
            long downloadedBytes = 0;

            // An existing file counts as fully downloaded; otherwise no bytes are done and the
            // total comes from PoseResources.getFileSize.
            if (targetFile.exists()) {
                totalBytes = targetFile.length();
                downloadedBytes = totalBytes;
            } else {
                totalBytes = PoseResources.getFileSize(targetFile);
            }

            entries.put(
                    entry.getKey(),
                    new Entry(downloadedBytes, totalBytes)
            );
        }

        this.pending = new HashSet<>(entries.keySet());
    }

    @Override
    public void update(final DownloadEntry entry) {
        recordEntry(entry);

        long totalBytes = 0;
        long downloadedBytes = 0;

        for (Entry tracked : entries.values()) {
            totalBytes += tracked.totalBytes;
            downloadedBytes += tracked.bytesDone;
        }

        // Example: totals 100 and 300 with the first finished give 100 / 400 = 0.25. If all totals
        // are 0, 0/0 is NaN and the check below skips it.
        float progress = (float) downloadedBytes / totalBytes;

        // Only values that do not go backwards and do not pass 1.0 are reported, and only those
        // become the baseline.
        if (progress >= this.progress && progress <= 1.0f) {
            onProgress(progress);
            this.progress = progress;
        }
    }

    private void recordEntry(DownloadEntry entry) {
        // The uri must be one of the constructor's keys, or tracked is null; Downloader only calls
        // update after isTracking accepts the uri.
        Entry tracked = entries.get(entry.uri);
        tracked.bytesDone = entry.bytesSoFar;
        tracked.totalBytes = entry.totalSize;
    }

    @Override
    public void complete(final DownloadEntry entry) {
        pending.remove(entry.uri);

        // With pending empty, every further complete call, even for an unknown uri, fires
        // onFinished again.
        if (pending.isEmpty()) {
            onFinished();
        }
    }

    @Override
    public boolean isTracking(final String path) {
        return entries.containsKey(path);
    }

    protected void onProgress(float total) {
    }

    protected void onFinished() {
    }

    private final class Entry {
        private long bytesDone;
        private long totalBytes;

        private Entry(long done, long total) {
            this.bytesDone = done;
            this.totalBytes = total;
        }
    }
}
