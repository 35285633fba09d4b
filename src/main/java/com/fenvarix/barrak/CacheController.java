/*
 * Exposes the cache service's per-key queries, download starts and state setters to bound clients.
 * In the tests, download answers false when there is no network and reports ALREADY_IN_CACHE for a
 * cached key, while startDownload with forceOverwrite fetches the file again.
 */
package com.fenvarix.barrak;

import android.app.PendingIntent;

/**
 * What a bound client can ask of AudioCacheService, through {@link ServiceBinder#getService()}.
 */
public interface CacheController {

    CacheItem getCacheItem(String key);

    String getFileName(String key);

    String getFilePath(String key);

    boolean isItemRegistered(String key);

    boolean hasCachedFile(String key);

    boolean download(String key);

    boolean startDownload(String key, boolean forceOverwrite, boolean autoPlay, PendingIntent autoplayPendingIntent);

    boolean deleteCachedFile(String key);

    void setItemFlag(String key, boolean cached);

    void setItemProgress(String key, int progress);

    void setItemProgress(String key, int progress, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    String getCacheDirectory();
}
