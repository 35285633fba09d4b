/*
 * Receives each status change AudioCacheMap records, while that map is locked.
 */
package com.fenvarix.barrak;

public interface CacheStatusListener {

    void onStatusChanged(String key, CacheItem.Status newStatus);
}
