/*
 * Runs a download cache over a fresh temporary directory, building it three times. Sparse files
 * are sized so that each put lands just over or just under a 100 MiB total, and the checks show
 * which files age-ordered eviction removes or keeps.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {
    @Test
    public void downloadCacheEvictsTheLeastRecentlyUsedFilePastItsCap() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "downloads-" + System.nanoTime());
        dir.mkdirs();
        long now = System.currentTimeMillis();
        // 104857590 bytes, an hour old: with the 11 bytes put below, the total reaches 104857601,
        // one byte past 100 MiB, so this file has to go.
        File old = sparse(dir, "old.png", 100L * 1024 * 1024 - 10, now - 3600000);

        DiskCache cache = new DiskCache(dir);
        Thread.sleep(300);
        cache.put("https://64.media.tumblr.com/new.png", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        assertFalse(old.exists());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
                Files.readAllBytes(cache.get("https://64.media.tumblr.com/new.png").toPath()));

        // At the next start, the oldest file put again keeps its new bytes and makes room for them
        File other = sparse(dir, "other.png", 100L * 1024 * 1024 - 20, now + 60000);
        // other.png is 104857580 bytes and dated a minute ahead, so new.png is now the oldest.
        // With its 11 bytes replaced by 12, the total is 104857592 and fits; counting both would
        // reach 104857603 and force an eviction.
        cache = new DiskCache(dir);
        Thread.sleep(300);
        cache.put("https://64.media.tumblr.com/new.png", new byte[] {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22});
        assertArrayEquals(new byte[] {11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22},
                Files.readAllBytes(cache.get("https://64.media.tumblr.com/new.png").toPath()));
        assertTrue(other.exists());

        // A file removed behind the cache's back, and .nomedia, do not stop eviction for good
        File gone = sparse(dir, "gone.png", 10, now - 7200000);
        cache = new DiskCache(dir);
        Thread.sleep(300);
        // Deleted only after the cache is built, so the two-hour-old file may still be listed as
        // the oldest; the two puts must get past it and evict other.png.
        gone.delete();
        cache.put("https://64.media.tumblr.com/a.png", new byte[20]);
        cache.put("https://64.media.tumblr.com/b.png", new byte[20]);
        assertFalse(other.exists());
        // The test never creates .nomedia, so its presence shows that the cache writes it and that
        // it survives the evictions.
        assertTrue(new File(dir, ".nomedia").exists());
    }

    /**
     * setLength gives the file its length without writing its bytes, and the modification time
     * sets the file's place in the age order the test relies on.
     */
    private static File sparse(File dir, String name, long length, long modified) throws Exception {
        File file = new File(dir, name);
        RandomAccessFile big = new RandomAccessFile(file, "rw");
        big.setLength(length);
        big.close();
        file.setLastModified(modified);
        return file;
    }
}
