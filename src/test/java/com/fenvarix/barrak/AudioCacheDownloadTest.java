/*
 * Runs the cache service under Robolectric against a local HTTP server. It drives the service
 * through AudioCacheHost intents and a bound CacheController, then checks the resulting
 * broadcasts, notification, files and saved cache files. The server's path rules make each failure
 * reproducible, and each test ends by checking that no foreground notification is left.
 */
package com.fenvarix.barrak;

import static com.fenvarix.barrak.AudioCacheHost.EXTRA;
import static com.fenvarix.barrak.AudioCacheHost.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {

    /**
     * 100000 bytes: enough for one PROGRESS step of 65536, but not two.
     */
    private static final byte[] AUDIO = new byte[100000];

    private HttpServer server;
    /**
     * Counts server hits, to tell a fresh fetch from one answered out of the cache.
     */
    private int requests;
    private AudioCacheHost host;
    private NotificationManager notifications;
    /**
     * slowStarted opens once a /slow response has sent its first bytes; slowReleased lets that
     * response finish.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowReleased = new CountDownLatch(1);

    /**
     * Serves AUDIO as audio/mpeg, a page for paths ending in .html, 404 for paths starting with
     * /missing, a transfer cut off before its end for paths starting with /broken, and one that
     * waits after its first bytes until released for paths starting with /slow.
     */
    @Before
    public void start() throws Exception {
        // Seeded, so the body is the same on every run.
        new Random(1).nextBytes(AUDIO);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean page = path.endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : AUDIO;
            requests++;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            boolean broken = path.startsWith("/broken");
            // A length of 0 makes the server send a body of unstated length. Throwing afterward
            // then leaves the client with a truncated stream and an IOException.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, broken ? 0 : body.length);
            if (path.startsWith("/slow")) {
                exchange.getResponseBody().write(body, 0, 1000);
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                awaitRelease(slowReleased);
            }
            exchange.getResponseBody().write(body);
            if (broken) {
                exchange.getResponseBody().flush();
                // Throwing aborts the exchange before close, so the chunked body is never
                // terminated.
                throw new IOException("cut off");
            }
            exchange.close();
        });
        server.start();

        host = AudioCacheHost.started();
        notifications = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void stop() throws Exception {
        // Released first, so a handler still blocked in awaitRelease can return before the host
        // and the server go down.
        slowReleased.countDown();
        host.destroy();
        server.stop(0);
    }

    private static void awaitRelease(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean foregroundShown() {
        // True while the service is still in the foreground or the download notification is still
        // posted, so false means the work left neither behind.
        return !shadowOf(host.service).isForegroundStopped()
                || shadowOf(notifications).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        host.load("download.json");
        String key = url("/a.mp3");
        final List<Integer> progress = new ArrayList<>();
        // Reads the notification at each PROGRESS broadcast, to check that it tracks the
        // downloader's byte counts.
        BroadcastReceiver progressReader = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                progress.add(shown.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        };
        IntentFilter filter = new IntentFilter(PACKAGE + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.application).registerReceiver(progressReader, filter);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.application, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

        host.send(AudioCacheHost.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.run();
        LocalBroadcastManager.getInstance(host.application).unregisterReceiver(progressReader);

        List<String> statuses = new ArrayList<>();
        for (Intent change : host.received("AudioCache.broadcast.STATUS_CHANGE")) {
            statuses.add(change.getStringExtra(EXTRA + "STATUS"));
        }
        // The item passes through exactly these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        String path = host.bind().getFilePath(key);
        // The service re-broadcasts the downloader's start and finish with the key as FROM_URI and
        // the assigned cache path as TO_PATH.
        for (String result : new String[]{"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED"}) {
            assertEquals(key, host.received(result).get(0).getStringExtra(EXTRA + "FROM_URI"));
            assertEquals(path, host.received(result).get(0).getStringExtra(EXTRA + "TO_PATH"));
        }
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.bind().hasCachedFile(key));
        // The autoplay PendingIntent fired: its broadcast is the first one the application sent.
        assertEquals("play", shadowOf(host.application).getBroadcastIntents().get(0).getAction());
        assertEquals(65536, (int) progress.get(0));
        assertFalse(foregroundShown());
        assertTrue(host.readCacheFile("download.json").isCached(key));
    }

    @Test
    public void fetchesACachedFileOnlyWhenOverwriting() throws Exception {
        CacheController cache = host.bind();
        String key = url("/a.mp3");
        assertTrue(cache.download(key));
        host.run();

        // A second download of a cached key makes no request and answers ALREADY_IN_CACHE.
        assertTrue(cache.download(key));
        host.run();
        assertEquals(key, host.received("AudioCache.broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(1, requests);
        assertFalse(foregroundShown());

        // forceOverwrite fetches again even though the file is cached.
        assertTrue(cache.startDownload(key, true, false, null));
        host.run();
        assertEquals(2, requests);
        assertEquals(2, host.received("AudioCache.broadcast.DOWNLOADED").size());
    }

    @Test
    public void refusesPagesErrorsAndDownloadsWithoutNetwork() throws Exception {
        CacheController cache = host.bind();
        // A page, a 404 and a transfer cut off midway each end in ERROR, with no file left at the
        // item's path.
        for (String path : new String[]{"/page.html", "/missing.mp3", "/broken.mp3"}) {
            assertTrue(cache.download(url(path)));
            host.run();
            assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(url(path)).getStatus());
            assertFalse(new File(cache.getFilePath(url(path))).exists());
        }
        List<Intent> errors = host.received("AudioCache.broadcast.ERROR");
        // Errors arrive in the order the paths were tried; the cut-off transfer's message is not
        // checked.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

        ConnectivityManager connectivity = (ConnectivityManager) host.application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/a.mp3")));
        assertNull(shadowOf(host.application).peekNextStartedService());
        assertFalse(foregroundShown());
    }

    @Test
    public void recordsADownloadInTheFileItWasStartedFor() throws Exception {
        host.load("first.json");
        String key = url("/a.mp3");
        // The download is queued while first.json is the current cache file, then LOAD_CACHE
        // switches to second.json before any work runs.
        host.send(AudioCacheHost.action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", key));
        host.send(AudioCacheHost.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.json"));
        host.run();

        // The key is absent from second.json's map, so the finished download was recorded in
        // first.json by AudioCacheUpdater.
        assertFalse(host.bind().isItemRegistered(key));
        assertEquals(1, host.received("AudioCacheUpdater.broadcast.SAVED").size());
        assertEquals(key, host.received("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap first = host.readCacheFile("first.json");
        assertTrue(first.isCached(key));
        assertEquals(CacheItem.Status.DOWNLOADED, first.getItem(key).getStatus());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(first.getFilePath(key)).toPath()));
        assertFalse(foregroundShown());
    }

    @Test
    public void cancelsUnfinishedDownloadsWhenTheDownloaderIsDestroyed() throws Exception {
        CacheController cache = host.bind();
        String[] keys = {url("/slow/1.mp3"), url("/slow/2.mp3")};
        // A downloader of the test's own, fed each started intent through startCommand, so
        // onStartCommand puts both requests on its waiting list.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        for (String key : keys) {
            assertTrue(cache.download(key));
            downloader.withIntent(shadowOf(host.application).getNextStartedService()).startCommand(0, 1);
        }
        // Waits until the first transfer is inside its read loop; the second request is still
        // waiting.
        slowStarted.await();
        Thread worker = null;
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // IntentService names its worker thread after the service, which is how the worker to
            // join is found.
            if (looper.getThread().getName().equals("IntentService[FileDownloader]")) {
                worker = looper.getThread();
            }
        }
        // Destroying marks the running transfer cancelled and reports the waiting one at once.
        // Releasing the server then lets the blocked read return, so the loop sees the flag.
        downloader.destroy();
        slowReleased.countDown();
        // Joining makes sure the running transfer's CANCELLED broadcast has been sent before
        // host.run and the assertions.
        worker.join();
        host.run();

        // One CANCELLED comes from onDestroy for the waiting request, and one from the worker for
        // the running one.
        assertEquals(2, host.received("FileDownloader.broadcast.CANCELLED").size());
        for (String key : keys) {
            assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(key).getStatus());
            assertFalse(new File(cache.getFilePath(key)).exists());
        }
        assertFalse(foregroundShown());
    }
}
