/*
 * Checks the GIF frame loader and the frame cache's eviction against files under the temporary
 * directory, and RemoteImage's caching rules against a server. writeGif puts the two-frame table
 * on disk; the loader test reads it back through GifPlayer, while the cache test decodes it with
 * FrameSource before putting it. Callbacks are awaited in bounded loops that sleep and idle the
 * main looper.
 */
package org.melberia.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GifPlayerTest {
    /** A 1x1 GIF: a white frame shown 200 ms, then a black frame shown 500 ms. */
    static final int[] TWO_FRAMES = {
        'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0x80, 0, 0, 0xff, 0xff, 0xff, 0, 0, 0,
        0x21, 0xf9, 4, 0, 20, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0,
        0x21, 0xf9, 4, 0, 50, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 1, 0,
        0x3b};

    static File writeGif(File dir, String name) throws Exception {
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        for (int b : TWO_FRAMES) {
            // FileOutputStream.write(int) keeps only the low eight bits, so each table value
            // becomes one byte.
            out.write(b);
        }
        out.close();
        return file;
    }

    @Test
    public void loaderCachesEveryFrameWithItsDelay() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "gifplayer-" + System.nanoTime());
        dir.mkdirs();
        final DiskCache.CacheEntry[] loaded = new DiskCache.CacheEntry[1];
        GifPlayer.load(writeGif(dir, "two-" + System.nanoTime() + ".gif"), new GifPlayer.LoadCallback() {
            @Override
            public void onLoaded(DiskCache.CacheEntry cacheEntry) {
                loaded[0] = cacheEntry;
            }
        });
        // Up to 200 waits of 20 ms, about four seconds, idling the main looper each time so that a
        // callback posted to it can run.
        for (int i = 0; i < 200 && loaded[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        DiskCache.CacheEntry entry = loaded[0];
        assertNotNull(entry);
        assertEquals(2, entry.frameCount());
        assertEquals(200, entry.getInterval(0));
        assertEquals(500, entry.getInterval(1));
        assertEquals(Color.WHITE, entry.getFrame(0).getPixel(0, 0));
        assertEquals(Color.BLACK, entry.getFrame(1).getPixel(0, 0));
    }

    static File sparseEntry(File dir, String name) throws Exception {
        File entry = new File(dir, name);
        entry.mkdirs();
        // setLength makes 0.png 100 MiB without writing data, so any further put brings the total
        // past 100 MiB.
        java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(entry, "0.png"), "rw");
        big.setLength(100L * 1024 * 1024);
        big.close();
        // Set after 0.png is created, because adding a file changes the directory's own
        // modification time.
        entry.setLastModified(System.currentTimeMillis() - 3600000);
        return entry;
    }

    @Test
    public void frameCacheEvictsTheOldestEntryPastItsCap() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "frames-" + System.nanoTime());
        File old = sparseEntry(dir, "old.gif");
        // Neither the media scanner's marker nor a directory emptied by an earlier eviction counts
        File marker = new File(dir, ".nomedia");
        marker.createNewFile();
        File emptied = new File(dir, "evicted.gif");
        emptied.mkdirs();
        // Both are dated an hour before old.gif, so by age they come first; the checks below show
        // that old.gif's files were deleted anyway and the marker was kept.
        marker.setLastModified(old.lastModified() - 3600000);
        emptied.setLastModified(old.lastModified() - 3600000);
        DiskCache cache = new DiskCache(dir);
        Thread.sleep(300);
        decoder.FrameSource frames = new decoder.FrameSource();
        // The GIF is written to the parent directory so that it is not itself a file inside the
        // cache.
        frames.read(new java.io.FileInputStream(writeGif(dir.getParentFile(), "new-" + System.nanoTime() + ".gif")));
        cache.put("new.gif", frames);
        // The evicted entry's directory stays, with no files left in it.
        assertEquals(0, old.listFiles().length);
        assertTrue(marker.exists());
        assertEquals(2, cache.get("new.gif").frameCount());
    }

    @Test
    public void onlyImageBytesAreCached() throws Exception {
        standin.TumblrStandIn server = standin.StandIn.start();
        try {
            RemoteImage[] images = {new RemoteImage("https://64.media.tumblr.com/missing.png"),
                new RemoteImage("https://64.media.tumblr.com/photo_100.png"), new RemoteImage("https://64.media.tumblr.com/dance_40.gif")};
            // A load with no listener only fetches
            RemoteImage prefetched = new RemoteImage("https://64.media.tumblr.com/photo_250.png");
            prefetched.load(null);
            final int[] results = new int[1];
            for (RemoteImage image : images) {
                image.load(new RemoteImage.LoadListener() {
                    @Override
                    public void onResult(RemoteImage loaded, Exception error) {
                        // A success adds 1 and a failure 100, so a total of exactly 3 means all
                        // three listeners reported no error.
                        results[0] += error == null ? 1 : 100;
                    }
                });
            }
            // Waits up to 500 times 10 ms for all three results and for the prefetch, which has no
            // listener, to land in the cache.
            for (int i = 0; i < 500 && (results[0] < 3 || !prefetched.isCached()); i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(3, results[0]);
            // missing.png reported no error, yet its bytes were not cached.
            assertEquals(false, images[0].isCached());
            assertEquals(true, images[1].isCached());
            assertEquals("png", images[1].getExtension());
            assertEquals(true, images[2].isGif());
            assertEquals(true, prefetched.isCached());
        } finally {
            server.close();
        }
    }
}
