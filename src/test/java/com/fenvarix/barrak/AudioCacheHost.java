/*
 * Tests build a host with started(), then alternate send() and run(), and end with destroy().
 * Between those steps they inspect state through bind(), the service's fields, readCacheFile() and
 * received(). The recorder is registered before the service is created, so broadcasts sent during
 * onCreate and START are kept. One startId counter numbers the start commands of both the service
 * and its workers. The workers map holds each worker's controller from first start until
 * destroy().
 */
package com.fenvarix.barrak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part for AudioCacheService under Robolectric: creates the service, hands it
 * intents, starts each worker service that it asks for as Android would (created once, then handed
 * each intent), and runs the main looper, the workers' threads and AsyncTasks until no work is
 * left. Every local broadcast is recorded, and printed when asked.
 */
class AudioCacheHost {

    static final String PACKAGE = "com.fenvarix.barrak.";
    static final String EXTRA = PACKAGE + "extra.";

    private static final String[] BROADCASTS = {
            "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR",
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.CANCELLED",
            "AudioCache.broadcast.SAVED", "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.ALREADY_IN_CACHE",
            "FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
            "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED",
            "AudioCacheLoader.broadcast.LOADED", "AudioCacheLoader.broadcast.FILE_NOT_FOUND",
            "AudioCacheLoader.broadcast.ERROR", "AudioCacheSaver.broadcast.SAVED", "AudioCacheSaver.broadcast.ERROR",
            "AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.ERROR"};

    final Application application = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    final ServiceController<AudioCacheService> controller;
    final AudioCacheService service;
    boolean print;

    /**
     * Keyed by worker class name, so a second start of the same worker reuses its created
     * instance, as Android does for a running service.
     */
    private final Map<String, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Only ever incremented, so every start command across the service and all workers gets a
     * distinct, increasing id.
     */
    private int startId;
    private boolean destroyed;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (print) {
                StringBuilder line = new StringBuilder(intent.getAction());
                Bundle extras = intent.getExtras();
                // Intents without extras give a null bundle and print the action alone. Each key
                // is printed without the shared EXTRA prefix, so FROM_URI appears instead of its
                // full name.
                for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                    line.append(' ').append(key.replace(EXTRA, "")).append('=').append(extras.get(key));
                }
                System.out.println(line);
            }
        }
    };

    AudioCacheHost() {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : BROADCASTS) {
            filter.addAction(PACKAGE + action);
        }
        LocalBroadcastManager.getInstance(application).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    /**
     * A host whose service has been sent START.
     */
    static AudioCacheHost started() throws Exception {
        AudioCacheHost host = new AudioCacheHost();
        host.send(action("START"));
        host.run();
        return host;
    }

    static Intent action(String name) {
        return new Intent(PACKAGE + "AudioCache.action." + name);
    }

    CacheController bind() {
        // onBind returns a ServiceBinder whose getService() is cast to CacheController;
        // startsAndBinds expects that object to be the service itself.
        return (CacheController) ((ServiceBinder<?>) service.onBind(new Intent(application, AudioCacheService.class))).getService();
    }

    /**
     * Hands the service an intent as startService does; run() then carries out what it started.
     */
    void send(Intent intent) {
        // Flags are 0, as for a first delivery, and the id comes from the shared counter.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    void run() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // One pass can queue more work: looper messages can start services, workers can post to
        // the main looper, and AsyncTasks can broadcast. The loop repeats until the main looper is
        // idle and no started service is waiting.
        do {
            main.idle();
            Intent started;
            while ((started = shadowOf(application).getNextStartedService()) != null) {
                String name = started.getComponent().getClassName();
                // Class.forName needs the class name from the started intent's component;
                // asSubclass fails fast if that class is not a Service.
                if (!workers.containsKey(name)) {
                    workers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
                }
                workers.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // Background loopers are idled only while their thread is alive; loopers of threads
            // that have ended are skipped.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // AsyncTasks run one after another, so a task queued behind them ends after them
            FutureTask<Void> marker = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(marker);
            marker.get();
        } while (!main.isIdle() || shadowOf(application).peekNextStartedService() != null);
        // the service tells changes from saves by System.currentTimeMillis(): let it move on before
        // the next step, as it would on a device
        Thread.sleep(2);
    }

    void load(String filename) throws Exception {
        send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", filename));
        run();
    }

    AudioCacheMap readCacheFile(String filename) throws Exception {
        // Reads with the default size and no delete listener, so reading a file back never deletes
        // cached files or touches the service's map.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = application.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    void destroy() throws Exception {
        if (destroyed) {
            return;
        }
        destroyed = true;
        controller.destroy();
        // Stopping the service can start more work, such as a save of unsaved changes. run()
        // finishes that work before the workers are destroyed and the receiver is removed, so it
        // still happens and its broadcasts are recorded.
        run();
        for (ServiceController<? extends Service> worker : workers.values()) {
            worker.destroy();
        }
        LocalBroadcastManager.getInstance(application).unregisterReceiver(recorder);
    }
}
