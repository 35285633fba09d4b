/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named app-private
 * file into a fresh map sized by AudioCacheService, and hands that map to AudioCacheService only
 * when the whole parse succeeds. It then reports the outcome in one local broadcast whose action
 * suffix names it.
 */
package com.fenvarix.barrak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file of the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 * EXTRA_MERGE_AND_DELETE is handed back unchanged.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.fenvarix.barrak.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "com.fenvarix.barrak.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.fenvarix.barrak.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";

        try (InputStream in = openFileInput(filename)) {
            // A null delete listener means evictions made while reading are reported to no one.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.read(in);
            AudioCacheService.registerCacheMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // When the request lacks the flag, it goes back as false.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
