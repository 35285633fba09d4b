/*
 * Holds one key's cache state as plain fields that AudioCacheMap writes under its lock; the
 * getters add no locking of their own.
 */
package com.fenvarix.barrak;

/**
 * One entry of an AudioCacheMap: where its file is, whether that file is cached, and how far its
 * download has come.
 */
public class CacheItem {

    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    /**
     * Empty means no file has been assigned, and eviction then deletes nothing.
     */
    String path = "";
    boolean cached;
    int progress;
    Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public boolean isCached() {
        return cached;
    }

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }
}
