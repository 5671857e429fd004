/*
 * Callbacks Downloader uses to report progress and completion per source URI.
 */
package com.soldaria.yogacom.pro.download;

@Deprecated
public interface DownloadListener {
    void update(final DownloadEntry entry);
    void complete(final DownloadEntry entry);
    boolean isTracking(final String path);
}
