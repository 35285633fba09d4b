/*
 * Checks the service through its binder and its map: start-up, per-item updates and their status
 * broadcasts, file deletion, least-recently-used eviction past capacity, and download paths. Each
 * test starts a fresh host and destroys it afterwards. Real files are created in the app cache
 * directory and registered directly in the map with cachedFile. The tests then assert both the
 * file system and the recorded broadcasts.
 */
package com.fenvarix.barrak;

import static com.fenvarix.barrak.AudioCacheHost.EXTRA;
import static com.fenvarix.barrak.AudioCacheHost.PACKAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String KEY = "http://127.0.0.1/music/a.mp3";

    private AudioCacheHost host;

    @Before
    public void start() throws Exception {
        host = AudioCacheHost.started();
    }

    @After
    public void stop() throws Exception {
        host.destroy();
    }

    private File cachedFile(String key, String name) throws Exception {
        File file = new File(host.application.getCacheDir(), name);
        // createNewFile returns false if the file already exists, so a file left over from a
        // previous test fails here rather than later.
        assertTrue(file.createNewFile());
        // Setting the path and flag on the map directly bypasses the binder, so no status
        // broadcast is sent for this setup.
        host.service.cacheMap.setPath(key, file.getPath());
        host.service.cacheMap.setFlag(key, true);
        return file;
    }

    @Test
    public void startsAndBinds() throws Exception {
        NotificationManager manager = (NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("audio_cache"));
        // Also proves that START created the notification channel above before any download was
        // requested.
        assertSame(host.service, host.bind());

        // the downloader's receiver is registered: its DOWNLOADING result is handed on
        LocalBroadcastManager.getInstance(host.application).sendBroadcast(
                new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                        .putExtra(EXTRA + "FROM_URI", KEY).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", ""));
        host.run();
        assertEquals(KEY, host.received("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(CacheItem.Status.DOWNLOADING, host.bind().getCacheItem(KEY).getStatus());
    }

    @Test
    public void updatesItemsThroughTheBinder() throws Exception {
        CacheController cache = host.bind();
        assertFalse(cache.isItemRegistered(KEY));
        // Asking about an unknown key is expected to give an item in status READY without
        // throwing.
        assertEquals(CacheItem.Status.READY, cache.getCacheItem(KEY).getStatus());

        cache.setItemStatus(KEY, CacheItem.Status.QUEUED);
        // The repeated QUEUED and the progress-only update below are expected to add no broadcast.
        // Only the change to QUEUED and the change to DOWNLOADING count, which gives the 2 checked
        // later.
        cache.setItemStatus(KEY, CacheItem.Status.QUEUED);
        cache.setItemFlag(KEY, true);
        cache.setItemProgress(KEY, 40);
        cache.setItemProgress(KEY, 50, CacheItem.Status.DOWNLOADING);
        host.service.cacheMap.setPath(KEY, "/music/a.mp3");
        host.run();

        CacheItem item = cache.getCacheItem(KEY);
        assertTrue(cache.isItemRegistered(KEY));
        assertTrue(cache.hasCachedFile(KEY));
        assertEquals(50, item.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals("/music/a.mp3", cache.getFilePath(KEY));
        assertEquals("a.mp3", cache.getFileName(KEY));

        // one broadcast per change of status, none for a repeat
        assertEquals(2, host.received("AudioCache.broadcast.STATUS_CHANGE").size());
        Intent last = host.received("AudioCache.broadcast.STATUS_CHANGE").get(1);
        assertEquals("DOWNLOADING", last.getStringExtra(EXTRA + "STATUS"));
        assertEquals(KEY, last.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void deletesACachedFile() throws Exception {
        File file = cachedFile(KEY, "a.mp3");
        host.bind().setItemStatus(KEY, CacheItem.Status.DOWNLOADED);

        host.send(AudioCacheHost.action("DELETE").putExtra(EXTRA + "FROM_URI", KEY));
        host.run();

        assertFalse(file.exists());
        assertFalse(host.bind().hasCachedFile(KEY));
        assertEquals(CacheItem.Status.READY, host.bind().getCacheItem(KEY).getStatus());
        Intent deleted = host.received("AudioCache.broadcast.DELETED").get(0);
        assertEquals(KEY, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));

        // a key with no cached file
        host.bind().setItemStatus("http://127.0.0.1/b.mp3", CacheItem.Status.QUEUED);
        // For a key that has only a status and no cached file, deleteCachedFile returns false. The
        // test expects the status to stay QUEUED and no second DELETED broadcast.
        assertFalse(host.bind().deleteCachedFile("http://127.0.0.1/b.mp3"));
        host.run();
        assertEquals(CacheItem.Status.QUEUED, host.bind().getCacheItem("http://127.0.0.1/b.mp3").getStatus());
        assertEquals(1, host.received("AudioCache.broadcast.DELETED").size());
    }

    @Test
    public void dropsTheLeastRecentlyUsedEntryPastCapacity() throws Exception {
        // A capacity of 2 with the service's own delete listener, so an evicted entry's file is
        // removed and DELETED is broadcast as in normal use.
        host.service.cacheMap = new AudioCacheMap(2, host.service.cacheMap.deleteListener);
        File first = cachedFile("http://127.0.0.1/1.mp3", "1.mp3");
        File second = cachedFile("http://127.0.0.1/2.mp3", "2.mp3");
        // Reading entry 1 makes entry 2 the least recently used. Order after this line, oldest
        // first: 2, then 1.
        host.bind().getCacheItem("http://127.0.0.1/1.mp3");

        // Adding entry 3 brings the map to 3 entries past its capacity of 2. Entry 2 is dropped
        // and its file deleted, while entry 1 and its file stay.
        host.bind().setItemStatus("http://127.0.0.1/3.mp3", CacheItem.Status.QUEUED);
        host.run();

        assertTrue(first.exists());
        assertFalse(second.exists());
        assertFalse(host.bind().isItemRegistered("http://127.0.0.1/2.mp3"));
        assertTrue(host.bind().isItemRegistered("http://127.0.0.1/1.mp3"));
        assertEquals(second.getPath(), host.received("AudioCache.broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void givesEachKeyItsOwnDownloadPath() {
        AudioCacheMap map = host.service.cacheMap;
        String path = map.getDownloadPath(KEY);
        // An unstored key's download path is the map directory plus the URI's last segment, so KEY
        // gives a.mp3 there.
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), path);
        map.setPath(KEY, path);
        assertEquals(path, map.getDownloadPath(KEY));
        // The file a.mp3 is now claimed by KEY, so another host with the same file name must be
        // given a different path.
        assertNotEquals(path, map.getDownloadPath("http://127.0.0.2/a.mp3"));
    }
}
