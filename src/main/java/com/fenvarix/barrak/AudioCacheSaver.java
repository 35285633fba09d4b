/*
 * Runs as a foreground IntentService that writes one registered map per request to app-private
 * storage, replacing the file's earlier content, and reports the outcome with the filename.
 * onCreate posts the notification before any work, because the service is started in the
 * foreground. The write holds the map's lock, so setters on that map from other threads wait until
 * it is done.
 */
package com.fenvarix.barrak;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes AudioCacheService.getCacheMap(filename) to that file of the app's files and broadcasts
 * SAVED, or ERROR when there is no map or the write fails. It is started with
 * startForegroundService, so it stays in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_PREFIX = "com.fenvarix.barrak.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.fenvarix.barrak.extra.FILENAME";
    /**
     * Differs from AudioCacheUpdater's 2, so the two services' foreground notifications don't
     * share an id.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that a service started with startForegroundService must post, on the
     * channel that AudioCacheService creates.
     */
    static void showForegroundNotification(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        showForegroundNotification(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a missing map and a failed write share one path to the broadcast.
        String result = "ERROR";

        if (map != null) {
            // IllegalArgumentException comes from a filename containing a path separator.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                // reported as ERROR
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
