/*
 * Checks how the service moves its map to and from app-private files: loading by LOAD_CACHE,
 * saving by SAVE_CACHE with ONLY_IF_CHANGED, merging an old file through AudioCacheLoader, and
 * saving on shutdown. Each test gets a fresh started host from start() and tears it down in
 * stop(). Cache files are built independently with writeCacheFile and read back through the host,
 * so each check compares the service against a plain AudioCacheMap. Broadcast counts are taken
 * from the host's record, which spans the whole test.
 */
package com.fenvarix.barrak;

import static com.fenvarix.barrak.AudioCacheHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {

    private static final String KEY = "http://127.0.0.1/a.mp3";
    private static final String OTHER = "http://127.0.0.1/b.mp3";

    private AudioCacheHost host;

    @Before
    public void start() throws Exception {
        host = AudioCacheHost.started();
    }

    @After
    public void stop() throws Exception {
        host.destroy();
    }

    /**
     * Builds a file in the saved format without going through the service: each key gets path
     * /music/ plus its last segment (KEY gives /music/a.mp3), the cached flag, and progress 100 as
     * DOWNLOADED.
     */
    private void writeCacheFile(String name, String... keys) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        for (String key : keys) {
            map.setPath(key, "/music/" + Uri.parse(key).getLastPathSegment());
            map.setFlag(key, true);
            map.setProgress(key, 100, CacheItem.Status.DOWNLOADED);
        }
        try (OutputStream out = host.application.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void loadsACacheFile() throws Exception {
        writeCacheFile("load.json", KEY);
        host.send(AudioCacheHost.action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load.json"));
        // This change is made after LOAD_CACHE is handed over but before run() carries it out. The
        // later QUEUED check therefore expects a change made in memory to survive a load that does
        // not mention OTHER.
        host.bind().setItemStatus(OTHER, CacheItem.Status.QUEUED);
        host.run();

        CacheController cache = host.bind();
        assertTrue(cache.hasCachedFile(KEY));
        assertEquals("/music/a.mp3", cache.getFilePath(KEY));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(KEY).getStatus());
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(OTHER).getStatus());
        assertEquals("load.json", host.received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // A load of a file that does not exist is expected to broadcast ERROR. It should still
        // register the current map under that name, a map that no longer holds KEY from the
        // earlier load.
        host.load("missing.json");
        assertEquals(1, host.received("AudioCache.broadcast.ERROR").size());
        assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("missing.json"));
        assertFalse(host.bind().isItemRegistered(KEY));
    }

    @Test
    public void savesOnlyWhatChanged() throws Exception {
        CacheController cache = host.bind();
        cache.setItemProgress(KEY, 30, CacheItem.Status.DOWNLOADING);
        cache.setItemFlag(KEY, true);
        Intent onlyIfChanged = AudioCacheHost.action("SAVE_CACHE")
                .putExtra(EXTRA + "FILENAME", "save.json").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.send(onlyIfChanged);
        host.run();
        assertEquals("save.json", host.received("AudioCache.broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

        // The same request with nothing changed in between must not reach the saver again, so the
        // saver's SAVED count stays at 1. The status change below raises it to 2.
        host.send(onlyIfChanged);
        host.run();
        assertEquals(1, host.received("AudioCacheSaver.broadcast.SAVED").size());

        cache.setItemStatus(KEY, CacheItem.Status.DOWNLOADED);
        host.send(onlyIfChanged);
        host.run();
        assertEquals(2, host.received("AudioCacheSaver.broadcast.SAVED").size());

        // a new service reads back what was saved
        host.destroy();
        // Puts null under save.json in the service's static registry, so the new service cannot
        // reuse the old map and its load has to read the file back.
        AudioCacheService.registerCacheMap("save.json", null);
        host = AudioCacheHost.started();
        host.load("save.json");
        CacheItem item = host.bind().getCacheItem(KEY);
        assertTrue(item.isCached());
        assertEquals(30, item.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
    }

    @Test
    public void mergesAnOldCacheFile() throws Exception {
        host.load("current.json");
        host.bind().setItemStatus(KEY, CacheItem.Status.QUEUED);
        writeCacheFile("old.json", KEY, OTHER);

        // The loader is started directly, as a worker service. The test expects the merge to add
        // OTHER from the old file, to keep KEY's in-memory QUEUED over the file's DOWNLOADED, and
        // to leave the current map registered under current.json.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();

        CacheController cache = host.bind();
        assertTrue(cache.hasCachedFile(OTHER));
        assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem(KEY).getStatus());
        assertFalse(host.application.getFileStreamPath("old.json").exists());
        assertNull(AudioCacheService.getCacheMap("old.json"));
        assertSame(host.service.cacheMap, AudioCacheService.getCacheMap("current.json"));
        assertEquals("old.json", host.received("AudioCache.broadcast.LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheService.isNotFound(host.application, "old.json"));

        // Merging a file that does not exist is expected to be recorded as not found.
        host.application.startService(new Intent(host.application, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "gone.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        assertTrue(AudioCacheService.isNotFound(host.application, "gone.json"));
    }

    @Test
    public void savesUnsavedChangesWhenStopped() throws Exception {
        host.load("stop.json");
        host.bind().setItemStatus(KEY, CacheItem.Status.QUEUED);
        // destroy() runs the host until idle after stopping the service, so the save triggered on
        // shutdown has finished before the file is read.
        host.destroy();

        assertEquals(CacheItem.Status.QUEUED, host.readCacheFile("stop.json").getItem(KEY).getStatus());
    }
}
