/*
 * Drives AudioCacheService by hand: each whitespace-separated step becomes one intent, which is
 * sent and run to completion before the next step. At the end the final map is written to standard
 * output and the host is shut down.
 */
package com.fenvarix.barrak;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts AudioCacheService, which is sent START and then each intent named in
 * -Dsteps, for instance -Dsteps="LOAD_CACHE=list.json DOWNLOAD=http://127.0.0.1:8000/a.mp3 SAVE_CACHE".
 * A value goes in EXTRA_FILENAME for LOAD_CACHE and SAVE_CACHE, in EXTRA_FROM_URI otherwise. Every
 * local broadcast is printed, and at the end the current map.
 * Run it with: mvn test -Dtest=AudioCacheExample -Dsteps="..."
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {

    @Test
    public void run() throws Exception {
        AudioCacheHost host = AudioCacheHost.started();
        host.print = true;

        // With no steps property the split yields one empty string, which the isEmpty check skips,
        // so only START and the final print happen.
        for (String step : System.getProperty("steps", "").trim().split("\\s+")) {
            if (step.isEmpty()) {
                continue;
            }
            String[] parts = step.split("=", 2);
            Intent intent = AudioCacheHost.action(parts[0]);
            if (parts.length > 1) {
                // The split limit of 2 keeps any later '=' inside the value. For example,
                // LOAD_CACHE=list.json ends with _CACHE and so sets FILENAME, while DOWNLOAD=x
                // sets FROM_URI.
                intent.putExtra(AudioCacheHost.EXTRA + (parts[0].endsWith("_CACHE") ? "FILENAME" : "FROM_URI"), parts[1]);
            }
            System.out.println("> " + step);
            host.send(intent);
            host.run();
        }

        System.out.println("current map '" + host.service.currentFileName + "':");
        host.service.cacheMap.write(System.out);
        System.out.println();
        host.destroy();
    }
}
