package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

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
        File old = new File(dir, "old.png");
        RandomAccessFile big = new RandomAccessFile(old, "rw");
        big.setLength(100L * 1024 * 1024 - 10);
        big.close();
        old.setLastModified(System.currentTimeMillis() - 3600000);

        DiskCache cache = new DiskCache(dir);
        Thread.sleep(300);
        cache.put("https://64.media.tumblr.com/new.png", new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11});
        assertFalse(old.exists());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11},
                Files.readAllBytes(cache.get("https://64.media.tumblr.com/new.png").toPath()));
    }
}
