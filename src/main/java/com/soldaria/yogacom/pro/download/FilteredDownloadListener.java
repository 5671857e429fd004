/*
 * Follows one main URL plus a set of others. isTracking accepts any of them, but only updates for
 * the main URL reach onProgress, as that entry's own fraction. Completion handling is left to
 * subclasses.
 */
package com.soldaria.yogacom.pro.download;

import com.soldaria.yogacom.pro.utils.Preconditions;

import java.util.Collection;

@Deprecated
public abstract class FilteredDownloadListener implements DownloadListener {
    private final String url;
    private final Collection<String> urls;

    protected FilteredDownloadListener(final String url, final Collection<String> urls) {
        this.urls = Preconditions.checkNotNull(urls);
        this.url = Preconditions.checkNotNull(url);
    }

    @Override
    public boolean isTracking(String url) {
        return this.url.equals(url) || urls.contains(url);
    }

    @Override
    public void update(final DownloadEntry entry) {
        // Updates for the other URLs are dropped here.
        if (url.equals(entry.uri)) {
            onProgress(entry.getProgress());
        }
    }

    protected void onProgress(float progress) {
    }
}
