/*
 * Downloads one URL to one file per request on the IntentService worker, in 8 KiB reads, and
 * broadcasts each stage with the request's URI, path and cache filename. The waiting list is
 * filled in onStartCommand and drained by onHandleIntent or by onDestroy. Because of it, a request
 * cut short by teardown is reported once, either by onDestroy or by the worker. The volatile
 * cancelled flag stops the transfer already running, and a partly written file is deleted on error
 * or cancel.
 */
package com.fenvarix.barrak;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches EXTRA_FROM_URI into EXTRA_TO_PATH, one intent at a time off the main thread, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED through local broadcasts. Destroying the
 * service cancels the download in progress and those waiting.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.fenvarix.barrak.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.fenvarix.barrak.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * PROGRESS goes out each time this many more bytes have arrived.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Set on the main thread in onDestroy and checked by the worker before every read, so a
     * running transfer stops within one buffer.
     */
    private volatile boolean cancelled;

    /**
     * Intents whose download has not begun; destroying the service cancels them too.
     */
    private final List<Intent> waiting = Collections.synchronizedList(new ArrayList<Intent>());

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Added before super queues it, so onDestroy can see every request the worker hasn't taken
        // yet.
        waiting.add(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set first so the running transfer stops. super.onDestroy then quits the worker's looper,
        // which drops the requests still queued.
        cancelled = true;
        super.onDestroy();
        synchronized (waiting) {
            // Each request still waiting gets its CANCELLED here. The running one was already
            // removed from the list and reports for itself.
            for (Intent intent : waiting) {
                send(result(intent, "CANCELLED"));
            }
            waiting.clear();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // removed by whichever comes first, this download or onDestroy
        if (!waiting.remove(intent)) {
            // False means onDestroy has already reported this request as CANCELLED.
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        boolean writing = false;

        try {
            URLConnection connection = new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));

            String error = null;
            // Reading the content type opens the connection, so the response code below comes from
            // the same request.
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

            if (connection instanceof HttpURLConnection && ((HttpURLConnection) connection).getResponseCode() >= 400) {
                HttpURLConnection http = (HttpURLConnection) connection;
                error = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
            } else if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                error = "Unacceptable content type " + type;
            }

            if (error != null) {
                send(result(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, error));
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged with each
            // PROGRESS.
            long total = connection.getContentLengthLong();
            long bytes = 0;
            long reported = 0;

            send(result(intent, "DOWNLOADING"));
            // From here the file may exist in a partial state, so an IOException must delete it.
            // Earlier failures leave the path untouched.
            writing = true;

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // With full 8192-byte reads, the eighth read makes bytes 65536, which reaches
                    // the step. PROGRESS then goes out with 65536, and the next one comes at
                    // 131072, so a 100000-byte body sends just one.
                    if (bytes - reported >= PROGRESS_STEP) {
                        reported = bytes;
                        send(result(intent, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }

            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                send(result(intent, "CANCELLED"));
            } else {
                // DOWNLOADED also carries every extra of the request, so a receiver gets back
                // whatever the starter attached.
                send(result(intent, "DOWNLOADED").putExtras(intent));
            }

        } catch (IOException e) {
            if (writing) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
            // e.toString() gives the exception's class and message.
            send(result(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        }
    }

    private Intent result(Intent request, String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // These three extras let receivers match any broadcast to its request.
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
