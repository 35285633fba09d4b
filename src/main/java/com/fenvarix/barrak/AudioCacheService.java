/*
 * Keeps one in-memory AudioCacheMap for the current cache file and coordinates separate loader,
 * saver, updater and downloader services through intents and local broadcasts. Callers drive it
 * with action intents through onStartCommand or bind to it and call the CacheController methods;
 * each outcome is reported back as a broadcast under BROADCAST_PREFIX. A download starts in
 * startDownload, which raises a foreground notification and a counter and records the key in
 * pendingDownloads; the FileDownloader and AudioCacheUpdater receivers lower the counter when that
 * download ends, save unsaved changes and drop the notification. Loads and saves are tracked by
 * pendingLoadFile and pendingSaveFile, and a static registry keyed by filename holds the maps that
 * the loader and saver work on. Unsaved changes are detected by comparing lastChangeTime with
 * lastSaveTime.
 */
package com.fenvarix.barrak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {

    /**
     * Capacity argument given to every AudioCacheMap this class creates, and returned by
     * getDefaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Actions accepted by onStartCommand; LOAD and SAVE take an optional EXTRA_FILENAME and fall
     * back to currentFileName.
     */
    private static final String ACTION_LOAD_CACHE = "com.fenvarix.barrak.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.fenvarix.barrak.AudioCache.action.SAVE_CACHE";

    /**
     * Outgoing broadcast actions are built from this prefix and sent only through
     * localBroadcastManager, so they reach receivers in this process only.
     */
    private static final String BROADCAST_PREFIX = "com.fenvarix.barrak.AudioCache.broadcast.";
    private static final String ACTION_DOWNLOAD = "com.fenvarix.barrak.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.fenvarix.barrak.AudioCache.action.DELETE";
    private static final String ACTION_START = "com.fenvarix.barrak.AudioCache.action.START";

    /**
     * SET_ITEM is accepted by onStartCommand but changes nothing.
     */
    private static final String ACTION_SET_ITEM = "com.fenvarix.barrak.AudioCache.action.SET_ITEM";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    private static final String BROADCAST_DELETED = BROADCAST_PREFIX + "DELETED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
    private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "SAVED";
    private static final String BROADCAST_STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE";
    private static final String BROADCAST_ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE";

    /**
     * Extra keys shared with the downloader, loader, saver and updater services; their prefix
     * differs from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.fenvarix.barrak.extra.";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_PREFIX + "AUTOPLAY_INTENT";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_AUTOPLAY = EXTRA_PREFIX + "AUTOPLAY";
    private static final String EXTRA_ONLY_IF_CHANGED = EXTRA_PREFIX + "ONLY_IF_CHANGED";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_PREFIX + "MERGE_AND_DELETE";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILE = EXTRA_PREFIX + "FILE";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    /**
     * Tags a download with the cache file that asked for it, which FileDownloaderReceiver compares
     * with currentFileName.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";


    /**
     * Static registry of maps by cache filename, shared across service instances; it stays null
     * until the first registerCacheMap, and getCacheMap treats null as an empty registry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Add or remove a cache map for a given file.
     * If the map is null, the cache map for the given file is removed, if any.
     *
     * @param filename the file associated to the map
     * @param map      the map to register
     * @see #getCacheMap(String)
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {

        // A null or empty filename is ignored, so no entry can be stored under "".
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // The registry is created lazily on the first register, whether it adds or removes.
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        // Passing null removes the entry, so callers can unregister through the same method.
        if (map == null) {
            cacheMaps.remove(filename);
        } else {
            cacheMaps.put(filename, map);
        }
    }

    /**
     * Get the {@link AudioCacheMap map} for the given file.
     *
     * @param filename the file associated to the map
     * @return the map for the given file or null if there's no map for that file
     * @see #registerCacheMap(String, AudioCacheMap)
     */
    public static AudioCacheMap getCacheMap(String filename) {


        // Null or empty names never match, the same rule registerCacheMap applies.
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            // the cache is empty
            return null;
        }

        // ConcurrentHashMap returns null for an absent key, which callers such as loadCache read
        // as "not loaded yet".
        return cacheMaps.get(filename);

    }

    /**
     * Name of the private SharedPreferences file that holds the not-found flags.
     */
    private static final String SHARED_PREFS_KEY = "AudioCacheService";

    /**
     * Each flag key is this prefix plus the cache filename, for example "notfound_" +
     * "list.cache".
     */
    private static final String NOT_FOUND_PREFS_PREFIX = "notfound_";

    /**
     * Filename handed to the saver and not yet confirmed, or "" when idle; startSaver refuses a
     * second save of the same name while it is set, and AudioCacheSaverReceiver ignores results
     * for other names.
     */
    private String pendingSaveFile;
    /**
     * Filename handed to the loader and not yet answered, or "" when idle; it blocks duplicate
     * startLoader calls and filters CANCELLED, FILE_NOT_FOUND and ERROR results.
     */
    private String pendingLoadFile;
    private AudioCacheUpdaterReceiver audioCacheUpdaterReceiver;
    /**
     * A load to run once the pending save ends: each of the saver's SAVED, CANCELLED and ERROR
     * branches starts it and clears it.
     */
    private String queuedLoadFile;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver audioCacheSaverReceiver;
    private AudioCacheLoaderReceiver audioCacheLoaderReceiver;
    /**
     * Built once and reused, so every progress update reposts the same notification instead of
     * building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate and used for the channel and for progress updates.
     */
    private NotificationManager notificationManager;
    /**
     * Assigned in onCreate; every broadcast helper and receiver sends through it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Raised once per startDownload that passes the pending check and lowered when one of this
     * service's downloads finishes, is cancelled or fails, or when startDownload starts none. It
     * is clamped at 0, and reaching 0 saves unsaved changes and removes the foreground
     * notification.
     */
    private int activeDownloadCount;

    /**
     * Set whenever an item status changes or a map is loaded or merged; hasUnsavedChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms a save of pendingSaveFile.
     */
    private long lastSaveTime;

    /**
     * Name of the file whose map is in cacheMap; it stays "" until loadCache runs, and it is the
     * default for save and load and the tag on new downloads.
     */
    String currentFileName = "";

    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private CacheStatusListener externalStatusListener;

    /**
     * Field initializers run before this body, so deleteListener already exists when the default
     * map is built; statusListener is attached only in onCreate.
     */
    public AudioCacheService() {

        queuedLoadFile = "";

        cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    }

    /**
     * Bound clients get a binder wrapping this instance and call its public methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver passed on
     * because they were tagged with another cache file. SAVED is re-broadcast as DOWNLOADED for
     * any key, with the autoplay intent sent first when requested; only keys in pendingDownloads
     * also lower activeDownloadCount.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.barrak.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String key =
                        intent.getStringExtra(EXTRA_KEY);

                // Without a key there is nothing to report or untrack.
                if (key == null || key.length() <= 0) {
                    return;
                }

                String path =
                        intent.getStringExtra(EXTRA_PATH);

                boolean autoPlay =
                        intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

                if (autoPlay) {

                    PendingIntent pendingIntent =
                            intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                    // A cancelled PendingIntent is dropped silently so the DOWNLOADED broadcast
                    // below still goes out.
                    if (pendingIntent != null) {
                        try {
                            pendingIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // Only downloads this service tracks may lower activeDownloadCount, so updater
                // results for foreign downloads leave the foreground state alone.
                if (isPendingDownload(key)) {

                    // it's one of our own downloads => stop the foreground state once no download is left

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        // The set is nulled when empty, the same rule every removal site in this
                        // class applies.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, path);

                    --activeDownloadCount;

                    // Example: a count of 1 drops to 0, so unsaved changes go to the saver and the
                    // notification is removed; a count already at 0 would go to -1 and is clamped
                    // back to 0.
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                } else {

                    broadcastDownloaded(key, path);
                }

            } else if ("com.fenvarix.barrak.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String key =
                        intent.getStringExtra(EXTRA_KEY);

                if (key == null || key.length() <= 0) {
                    return;
                }

                // Cancellation only undoes bookkeeping; nothing is broadcast.
                if (isPendingDownload(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }


            } else if ("com.fenvarix.barrak.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String key =
                        intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) {
                    return;
                }

                // Errors from the updater are not re-broadcast; they only release the download
                // slot.
                if (isPendingDownload(key)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }

            }

        }


    }

    /**
     * Handles FileDownloader broadcasts for downloads tagged with the current cache file or for
     * keys present in the current map; others are ignored except DOWNLOADED, which is also passed
     * on to AudioCacheUpdater when tagged with another file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String ACTION_DOWNLOADED = "com.fenvarix.barrak.FileDownloader.broadcast.DOWNLOADED";
            final String ACTION_CANCELLED = "com.fenvarix.barrak.FileDownloader.broadcast.CANCELLED";
            final String ACTION_ERROR = "com.fenvarix.barrak.FileDownloader.broadcast.ERROR";
            final String ACTION_DOWNLOADING = "com.fenvarix.barrak.FileDownloader.broadcast.DOWNLOADING";
            final String ACTION_PROGRESS = "com.fenvarix.barrak.FileDownloader.broadcast.PROGRESS";

            String action = intent.getAction();


            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);

            // The tag and currentFileName are compared as strings, so a download started while
            // both are "" still counts as this cache's own.
            boolean thisCache = filename != null && filename.equals(currentFileName);

            if (ACTION_DOWNLOADING.equals(action)) {

                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromPath == null || fromPath.length() <= 0) {
                    return;
                }

                // Downloads for other files are ignored unless the current map also holds the key.
                if (!thisCache && !cacheMap.contains(fromPath)) {
                    // ignore
                    return;
                }

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);

                // Recording the key here makes a later DOWNLOADED, CANCELLED or ERROR lower
                // activeDownloadCount, even for a download this instance did not start; the set
                // ignores a key that startDownload already added.
                addPendingDownload(fromPath);

                Intent intentToBroadcast = new Intent();

                intentToBroadcast.setAction(BROADCAST_DOWNLOADING);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                intentToBroadcast.putExtra(EXTRA_FROM_URI, fromPath);
                intentToBroadcast.putExtra(EXTRA_TO_PATH, toPath);

                localBroadcastManager.sendBroadcast(intentToBroadcast);

            } else if (ACTION_DOWNLOADED.equals(action)) {

                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);

                if (fromPath == null || fromPath.length() <= 0) {
                    return;
                }

                // The current map is updated when the download is ours or when the same key also
                // lives in this map.
                boolean processCacheUpdates =
                        thisCache || cacheMap.contains(fromPath);

                if (processCacheUpdates) {

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // The flag is set before the status so the item is already marked cached when
                    // DOWNLOADED is recorded.
                    cacheMap.setFlag(fromPath, true);

                    cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

                    // The autoplay intent travels with the downloader's broadcast, so playback can
                    // start without the caller listening for DOWNLOADED.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                        PendingIntent pendingIntent =
                                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the removal below, because once the key is removed
                    // isPendingDownload would return false and the slot would never be released.
                    boolean decrementDownloadCount =
                            thisCache || isPendingDownload(fromPath);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromPath);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // Listeners get the key and the local path of the file that was written.
                    broadcastDownloaded(fromPath, toPath);


                    // Example: two of our downloads leave the count at 2; the first DOWNLOADED
                    // brings it to 1 and keeps the notification, the second brings it to 0, saves
                    // and removes it.
                    if (decrementDownloadCount) {

                        // this is one of our own downloads
                        // so let's stop the foreground state if there are no more active downloads

                        --activeDownloadCount;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }

                    }

                }

                // This branch can run after the one above when a foreign download's key also
                // exists in the current map, so both maps get updated.
                if (!thisCache) {
                    // the download belongs to another cache file, so that file is updated by AudioCacheUpdater

                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                    // Without a target file name or a written path there is nothing the updater
                    // could record.
                    if (filename != null && !filename.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {

                        String ACTION = "com.fenvarix.barrak.AudioCacheUpdater.action.SET_DOWNLOADED";

                        Intent updaterIntent = new Intent(ACTION, null, getApplicationContext(), AudioCacheUpdater.class);
                        // All downloader extras, including the autoplay flag and PendingIntent,
                        // are copied before the explicit key, path and filename are written over
                        // them.
                        updaterIntent.putExtras(intent.getExtras());

                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra(EXTRA_KEY, fromPath);
                        updaterIntent.putExtra(EXTRA_PATH, toPath);
                        // On API 26 and later this uses startForegroundService, so the updater has
                        // to call startForeground soon after it starts.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);

                    }

                }

            } else if (ACTION_PROGRESS.equals(action)) {

                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);


                if (fromPath == null || fromPath.length() <= 0) {
                    return;
                }

                boolean processCacheUpdates = thisCache || cacheMap.contains(fromPath);

                if (!processCacheUpdates) {
                    return;
                }

                // Both counts default to 0 when the downloader leaves them out.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);

                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                String filenameOnly = "";

                if (toPath != null) {

                    filenameOnly = toPath;

                    // Keeps only the last path element, for example "/data/cache/a.mp3" becomes
                    // "a.mp3"; a backslash is tried only when no forward slash exists.
                    int slashIndex = filenameOnly.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = filenameOnly.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        filenameOnly =
                                filenameOnly.substring(slashIndex + 1);
                    }
                }


                Notification notification =
                        getNotificationBuilder()
                                .setContentText(filenameOnly)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                // The same id that startForeground used, so this updates the foreground
                // notification in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

            } else if (ACTION_CANCELLED.equals(action)) {

                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath == null || fromPath.length() <= 0) {
                    return;
                }

                // Cancellations of unrelated downloads do not touch the map or the counter.
                if (!thisCache && !cacheMap.contains(fromPath)) {
                    // ignore
                    return;
                }

                cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);

                // Releases the slot only for downloads tagged with this file or tracked in
                // pendingDownloads.
                if (thisCache || isPendingDownload(fromPath)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromPath);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }


            } else if (ACTION_ERROR.equals(action)) {

                String fromPath = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromPath == null || fromPath.length() <= 0) {
                    return;
                }

                if (!thisCache && !cacheMap.contains(fromPath)) {
                    // ignore
                    return;
                }

                // The item is marked ERROR before any listener is told, so status reads during the
                // broadcast already see it.
                cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

                String errorMessage =
                        intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                // When a message is present it goes out under EXTRA_ERROR_MESSAGE with the key in
                // EXTRA_FILE; otherwise broadcastError sends an empty EXTRA_FILE.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_ERROR);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                    intentToBroadcast.putExtra(EXTRA_FILE, fromPath);
                    localBroadcastManager.sendBroadcast(intentToBroadcast);
                } else {
                    broadcastError();
                }

                // As with cancellation, the slot is released only for our own or tracked
                // downloads.
                if (thisCache || isPendingDownload(fromPath)) {

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromPath);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeDownloadCount;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results; only the file in pendingSaveFile is acted on, so late
     * results for another file are ignored. Each branch ends by starting queuedLoadFile if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.barrak.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {

                    // Recording the confirmation time makes hasUnsavedChanges false until the next
                    // change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_SAVED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(intentToBroadcast);

                    // Cleared before the queued load starts, so a save requested by that load is
                    // not blocked by the duplicate check in startSaver.
                    pendingSaveFile = "";

                    // if another cache was requested while we were saving,
                    // now we can load the newly requested one
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }

                }

            } else if ("com.fenvarix.barrak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {

                    // The saver gave up, so listeners get CANCELLED for the file and lastSaveTime
                    // is left alone, keeping the changes marked unsaved.
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }

                }

            } else if ("com.fenvarix.barrak.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename != null && filename.equals(pendingSaveFile)) {

                    // lastSaveTime is not updated, so the next saveIfChanged tries again.
                    broadcastError();

                    pendingSaveFile = "";

                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoader(queuedLoadFile);
                        queuedLoadFile = "";
                    }

                }

            }

        }
    }

    /**
     * Handles AudioCacheLoader results: merge-and-delete loads fold another file's map into the
     * current one, while normal loads install the map for currentFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.fenvarix.barrak.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                if (filename == null || filename.length() <= 0) {
                    return;
                }

                // Set on merge-and-delete loads, which read another cache file to fold into the
                // current map.
                boolean externalLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (externalLoad) {

                    // merge the loaded map with the current one, then delete its file

                    boolean save = false;

                    // Merging the current file into itself would lose nothing and delete its own
                    // file, so it is skipped.
                    if (!filename.equals(currentFileName)) {

                        // Uses the map registered under that filename; if none is registered
                        // nothing is merged, deleted or broadcast.
                        AudioCacheMap savedCacheMap = getCacheMap(filename);

                        if (savedCacheMap != null) {

                            save = true;

                            // The listeners move with the map, so deletes and status changes on
                            // the merged map still reach this service.
                            savedCacheMap.deleteListener = deleteListener;
                            savedCacheMap.statusListener = statusListener;

                            // The current map's entries are merged into the loaded one, which then
                            // becomes the current map.
                            if (savedCacheMap != cacheMap && cacheMap != null) {

                                savedCacheMap.mergeFrom(cacheMap);

                            }

                            // The merged map is registered under the current file name so a save
                            // writes the combined entries.
                            cacheMap = savedCacheMap;

                            // replace the previous map in the global registry
                            registerCacheMap(currentFileName, cacheMap);

                            // delete the cache file

                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();

                            // Deletion runs asynchronously and its result is ignored; the
                            // not-found mark below is written either way.
                            if (file.exists()) {
                                FileDeleteTask fileDeleteTask =
                                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                            @Override
                                            public void onComplete(boolean success) {
                                            }
                                        });

                                fileDeleteTask.execute(filePath);
                            }

                            // Records the merged file as gone so isNotFound reports it.
                            markNotFound(AudioCacheService.this, filename);

                            // unregister the cache map since its file was deleted
                            // Drops the registry entry for the deleted file; the merged map
                            // stays registered under currentFileName.
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }

                        }

                    }

                    // Bumping lastChangeTime makes the next saveIfChanged write the merged map;
                    // LOADED carries the name of the file that was merged in.
                    if (save) {

                        // the cache was modified and must be saved
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                    }

                    // Merge loads never touch pendingLoadFile or currentFileName.
                    return;

                }

                // check that it's the one we requested in case more than one request comes at the same time

                if (filename.equals(currentFileName)) {

                    // Re-reads the registry; if the loader left a map there that differs from
                    // cacheMap, the entries gathered in the interim map are merged into it before
                    // it becomes current.
                    loadCache(filename, true);

                    if (filename.equals(queuedLoadFile)) {
                        queuedLoadFile = "";
                    }

                    // A freshly loaded map is marked changed, so the next saveIfChanged writes it
                    // back.
                    lastChangeTime = System.currentTimeMillis();

                    broadcastLoaded(filename);

                    // Cleared last, after LOADED has gone out, so a duplicate load of this file
                    // stays blocked until then.
                    pendingLoadFile = "";

                }

            } else if ("com.fenvarix.barrak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Only a cancellation of the load this service is waiting for is reported.
                if (filename != null && filename.equals(pendingLoadFile)) {

                    broadcastCancelled(filename);

                    pendingLoadFile = "";

                }

            } else if ("com.fenvarix.barrak.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean externalLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                // A missing merge source is recorded in preferences and not reported as an error.
                if (externalLoad) {

                    // mark as not found in the preferences
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // A missing file for the pending load is reported with the generic error broadcast
                // and releases the pending slot.
                if (filename != null && filename.equals(pendingLoadFile)) {

                    broadcastError();
                    pendingLoadFile = "";

                }

            } else if ("com.fenvarix.barrak.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean externalLoad = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);

                if (externalLoad) {
                    // errors of merge loads are ignored
                    return;
                }

                // only bother if it's for the pending operation
                if (filename != null && filename.equals(pendingLoadFile)) {

                    broadcastError();
                    pendingLoadFile = "";

                }

            }

        }
    }

    /**
     * Lets other classes build maps with the same capacity as this service.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * The active map; onDestroy sets it to null, which is why the public accessors check it first.
     */
    AudioCacheMap cacheMap;

    // this listener receives a notification whenever a file is deleted or an error occurs while deleting a file
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String filename, boolean success) {
            if (success) {
                broadcastDeleted(key, filename);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };


    /**
     * Installed on every map this service makes current: it marks the cache as changed, broadcasts
     * the item key and status name, then forwards to externalStatusListener.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();

            Intent intentToBroadcast = new Intent();
            intentToBroadcast.setAction(BROADCAST_STATUS_CHANGE);
            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            intentToBroadcast.putExtra(EXTRA_STATUS, newStatus.name());
            intentToBroadcast.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intentToBroadcast);

            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Creates the broadcast manager before anything that sends, sets up the notification channel,
     * attaches the status listener and registers four receivers.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            // Low importance with no badge, lights or vibration, and hidden on the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // if the map is null or empty, replace with a new one with a deleteListener
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }

        // Attached here rather than in the constructor, since the listener sends through
        // localBroadcastManager, which exists only from this point.
        cacheMap.statusListener = statusListener;


        // Each receiver is registered only when its field is null, so a second onCreate on this
        // instance would not register it twice.
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.barrak.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.fenvarix.barrak.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.fenvarix.barrak.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.fenvarix.barrak.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.barrak.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }

        if (audioCacheSaverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.barrak.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.fenvarix.barrak.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.barrak.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheSaverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(audioCacheSaverReceiver, filter);
            // A new saver receiver starts with no save outstanding.
            pendingSaveFile = "";
        }
        if (audioCacheLoaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.barrak.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.fenvarix.barrak.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.fenvarix.barrak.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.barrak.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheLoaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(audioCacheLoaderReceiver, filter);
            // A new loader receiver starts with no load outstanding.
            pendingLoadFile = "";
        }
        if (audioCacheUpdaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenvarix.barrak.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.fenvarix.barrak.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.fenvarix.barrak.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheUpdaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(audioCacheUpdaterReceiver, filter);
        }
    }

    /**
     * Receivers are removed first so no broadcast can run against a half-torn-down service.
     */
    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheSaverReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheSaverReceiver);
            audioCacheSaverReceiver = null;
            pendingSaveFile = "";
        }

        if (audioCacheLoaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheLoaderReceiver);
            audioCacheLoaderReceiver = null;
            pendingLoadFile = "";
        }

        if (audioCacheUpdaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheUpdaterReceiver);
            audioCacheUpdaterReceiver = null;
        }

        // Must run before cacheMap is cleared, because startSaver returns without saving when the
        // map is null; pendingSaveFile was reset above, so its duplicate check cannot block this
        // save.
        saveIfChanged();

        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Returning true makes the platform call onRebind, not onBind, for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; intents with other actions are ignored, and each call
     * returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // do nothing, but keep the service started
        } else if (action.equals(ACTION_SAVE_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An explicit filename wins; otherwise the current file is saved, and with neither the
            // call reaches startSaver with an empty name, which it ignores.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);

            // With EXTRA_ONLY_IF_CHANGED set, the save runs only when lastChangeTime is newer than
            // lastSaveTime.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals(ACTION_LOAD_CACHE)) {

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // A load runs only when some filename is known, from the intent or from
            // currentFileName.
            if (filename != null && filename.length() > 0) {
                loadCache(filename, false);
            }

        } else if (action.equals(ACTION_SET_ITEM)) {

            // nothing to do

        } else if (action.equals(ACTION_DOWNLOAD)) {

            String key = intent.getStringExtra(EXTRA_FROM_URI);

            // EXTRA_OVERWRITE is read here and passed to startDownload as forceOverwrite.
            final boolean overwrite =
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false);

            final boolean autoPlay =
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            final PendingIntent autoplayPendingIntent =
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            startDownload(key, overwrite, autoPlay, autoplayPendingIntent);

        } else if (action.equals(ACTION_DELETE)) {

            String key = intent.getStringExtra(EXTRA_FROM_URI);

            // The result is ignored here; listeners learn the outcome through DELETED or ERROR.
            deleteCachedFile(key);
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Each call must be matched by one decrement, in a receiver or in startDownload when it starts
     * no download, before stopForeground is reached.
     * Calls repost under the same id, so only one notification shows.
     */
    private void startForegroundNotification(Notification notification) {
        // Each call must be balanced by one decrement, either in a receiver when the download ends
        // or in endDownload, before the notification can be removed.
        ++activeDownloadCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * filename must not be null because its length is read; an empty name is reported as found.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(NOT_FOUND_PREFS_PREFIX + filename, false);
            }
        }

        return notFound;
    }

    /**
     * Null or empty names are ignored, so no flag is stored under the bare prefix.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences prefs =
                context.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {

                editor.putBoolean(NOT_FOUND_PREFS_PREFIX + filename, true);
                // apply writes in the background, so the flag is visible in memory right away but
                // may reach disk later.
                editor.apply();

            }

        }

    }

    /**
     * Saves under currentFileName, so nothing is written while no file has been loaded.
     */
    private void saveIfChanged() {

        if (hasUnsavedChanges()) {
            saveCache(currentFileName);
        }
    }

    /**
     * The map passed on is whatever cacheMap holds now; startSaver registers it under filename
     * before starting the saver.
     */
    void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * Carries the download key under EXTRA_FROM_URI and the local path under EXTRA_TO_PATH.
     */
    void broadcastDownloaded(String key, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for normal loads and for merge-and-delete loads.
     */
    void broadcastLoaded(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);

    }

    void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the same extras as DOWNLOADED, so listeners can treat both broadcasts alike.
     */
    private void broadcastAlreadyInCache(String key, String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, so listeners cannot tell which item failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError but names the key and includes a message.
     */
    void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms returns true; with both still
     * at 0 it returns false.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built lazily on first use; setOnlyAlertOnce keeps the frequent progress reposts from
     * alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Null-safe for both the set and the key, so callers need no checks.
     */
    boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created on demand because removals null it when it empties.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Keys of downloads this service counts in activeDownloadCount; null whenever empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Starts the loader for filename unless that file is already pending; pendingLoadFile is set
     * before the start so a repeated request is dropped.
     */
    void startLoader(String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(pendingLoadFile)) {
            // nothing to load or already processing it
            return;
        }

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, filename);

        pendingLoadFile = filename;
        startService(loaderIntent);
        // Starting the queued file directly also clears the queue, so the saver receiver will not
        // start it twice.
        if (filename.equals(queuedLoadFile)) {
            queuedLoadFile = "";
        }

    }

    /**
     * Starts the saver for filename unless that name is already being saved; the saver's intent
     * carries only the filename, so the map is registered under that name first.
     */
    private void startSaver(String filename, AudioCacheMap map) {

        if (filename == null || filename.length() <= 0 || map == null || filename.equals(pendingSaveFile)) {
            // can't save without a filename or a map
            // already processing the file
            return;
        }

        Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        registerCacheMap(filename, map);

        saverIntent.putExtra(EXTRA_FILENAME, filename);

        pendingSaveFile = filename;

        // On API 26 and later this uses startForegroundService, so the saver has to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
    }

    /**
     * With no map, as after onDestroy, an empty item is returned instead of null.
     */
    public CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    public String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    public boolean isItemRegistered(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public boolean hasCachedFile(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    /**
     * A plain download with no forced overwrite and no autoplay.
     */
    public boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already downloading, already cached with its file present, or
     * now queued; returns false when there is no map, no key or no network. The notification goes
     * up before these checks, so each path that starts nothing calls endDownload to balance the
     * counter.
     */
    public boolean startDownload(String key, boolean forceOverwrite, boolean autoPlay, PendingIntent
            autoplayPendingIntent) {

        // Returns before the notification and counter change, so a repeated request costs nothing.
        if (isPendingDownload(key)) {
            return true;
        }

        Notification notification =
                getNotificationBuilder()
                        .setContentText("")
                        .build();
        // Example: with the count at 0 this makes it 1; if the file is then found cached,
        // endDownload brings it back to 0, saves and removes the notification.
        startForegroundNotification(notification);

        if (cacheMap != null &&
                key != null && key.length() > 0) {

            if (!forceOverwrite && cacheMap.isCached(key)) {

                String filePath = cacheMap.getFilePath(key);

                // A cached flag whose file no longer exists falls through and downloads again.
                if (new File(filePath).exists()) {

                    cacheMap.setStatus(key, CacheItem.Status.READY);

                    broadcastAlreadyInCache(key, filePath);
                    endDownload();
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {

                // QUEUED marks the request until the downloader broadcasts DOWNLOADING.
                cacheMap.setStatus(key, CacheItem.Status.QUEUED);

                // make sure the directory exists
                File dir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();

                // Stores the download target as the item path, so getFilePath below returns the
                // path sent to the downloader.
                String filename = cacheMap.getDownloadPath(key);
                cacheMap.setPath(key, filename);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(key));
                intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                // Lets FileDownloaderReceiver recognise this download even if the current file
                // changes before it ends.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());

                if (autoplayPendingIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayPendingIntent);
                }

                intent.putExtra(EXTRA_OVERWRITE, false);

                // Responses of type text/html are listed as unacceptable to the downloader.
                ArrayList<String> invalidTypes = new ArrayList<>();
                invalidTypes.add("text/html");
                intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, invalidTypes);

                startService(intent);
                // Recorded as ours so the downloader's final broadcast releases the slot this call
                // raised.
                addPendingDownload(key);

                return true;

            }
        }

        endDownload();
        return false;
    }

    /**
     * Lowers activeDownloadCount for a startDownload that returns without starting a download.
     */
    private void endDownload() {
        // Decrements before comparing; example: 1 becomes 0, which saves unsaved changes and
        // removes the notification.
        if (--activeDownloadCount <= 0) {
            activeDownloadCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Requires a map, a key, network availability and a cached item, otherwise returns false; once
     * accepted it returns true before any file is deleted.
     */
    public boolean deleteCachedFile(final String key) {

        if (cacheMap != null && key != null && key.length() > 0 && NetworkChecker.isAvailable()
                && cacheMap.isCached(key)) {

            final String filePath = cacheMap.getFilePath(key);
            // The callback uses the map current at call time, even if cacheMap is replaced before
            // the delete completes.
            final AudioCacheMap map = cacheMap;

            // With an empty path nothing changes, yet the call still returns true.
            if (filePath != null && filePath.length() > 0) {

                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                map.setFlag(key, false);
                                map.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setFlag(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Item setters do nothing once the map is gone, as after onDestroy.
     */
    public void setItemFlag(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, cached);
        }
    }

    public void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public void setItemProgress(String key, int progress, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Returns "" when no map is active.
     */
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /*
     * Load the cache in the service's memory, replacing any existing cache.
     * If no map is registered for the file yet, an empty one is registered and the loader is started.
     */

    void loadCache(String filename, boolean replacePrevious) {

        // retrieve the map
        AudioCacheMap newMap = getCacheMap(filename);

        // No registered map: a fresh empty one becomes current and is registered before the loader
        // starts, and the previous map is replaced without merging.
        if (newMap == null) {

            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;

            registerCacheMap(filename, cacheMap);

            startLoader(filename);

        } else {

            // A map taken from the registry gets this service's listeners before it becomes
            // current.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            // Only a reload after LOADED merges; a plain switch to an already registered map drops
            // the previous one.
            if (replacePrevious && cacheMap != null && newMap != cacheMap) {
                // merge the previous map into the new one
                newMap.mergeFrom(cacheMap);

            }

            cacheMap = newMap;

        }

        // Set in both branches, so downloads started during an asynchronous load are already
        // tagged with the new file.
        currentFileName = filename;

    }

}
