/*
 * Handles only SET_DOWNLOADED requests, one at a time and in the foreground like AudioCacheSaver;
 * other actions get no broadcast. It prefers the map AudioCacheService has registered for the
 * filename, so that live map is updated in place. Otherwise it reads the file into a throwaway
 * map. Any failure to read, parse or write turns the whole request into an ERROR broadcast.
 */
package com.fenvarix.barrak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in the cache file it was started for, when that file is no longer
 * the service's current one: the item is marked cached and DOWNLOADED with its path, in the
 * registered map or else the one read from the file, and the file is written. Broadcasts SAVED
 * with every extra it was given, or ERROR with EXTRA_KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.fenvarix.barrak.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.fenvarix.barrak.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.fenvarix.barrak.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.fenvarix.barrak.extra.KEY";
    private static final String EXTRA_PATH = "com.fenvarix.barrak.extra.PATH";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcast = new Intent(BROADCAST_PREFIX + "ERROR");

        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // Built with no delete listener, so evictions made while reading are reported to
                // no one.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file throws FileNotFoundException, an IOException, and the request
                // ends as ERROR.
                try (InputStream in = openFileInput(filename)) {
                    map.read(in);
                }
            }

            map.setPath(key, intent.getStringExtra(EXTRA_PATH));
            map.setFlag(key, true);
            // Status goes last, so a status listener on a registered map already sees the path and
            // the cached flag.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);

            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }

            // Copies the request's extras, so the receiver gets back the filename, key and path.
            broadcast = new Intent(BROADCAST_PREFIX + "SAVED").putExtras(intent);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // For ERROR this is the only extra.
        broadcast.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
