/*
 * Methods a bound client calls on the cache service: per-URI status, progress and downloaded flag,
 * starting and cancelling downloads, and deleting and merging cache files.
 */
package com.renrilin.guitarcoveralbummusic;

import android.app.PendingIntent;

/**
 * What AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setStatus calls it after each status change, outside the map's lock, with the
     * item's URI as the first argument.
     */
    interface StatusListener {
        void onStatusChanged(String filename, CacheItem.Status status);
    }

    void setCurrentFilename(String filename);

    void setItemStatus(String fromUri, CacheItem.Status status);

    void setItemProgress(String fromUri, int progress);

    void setItemDownloaded(String fromUri, boolean downloaded);

    boolean downloadItem(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCacheItem(String filename);

    void mergeCache(String filename);

    CacheItem getCacheItem(String fromUri);

    boolean isItemTracked(String fromUri);

    boolean isInCache(String fromUri);

    String getCachePath(String fromUri);
}
