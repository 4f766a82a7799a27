/*
 * Caches downloaded bytes as files in one directory, each named from a hash of its URL, and keeps
 * their total size under 100 MiB by deleting the least recently used file first. init must run
 * before getInstance returns anything. The constructor creates the directory and a .nomedia
 * marker, then starts a background thread that scans existing files to fill the size total and the
 * map of last-use times. put writes a file, then evicts through that map until the new file fits.
 * get and put both refresh a file's time, so eviction follows use.
 */
package app.core;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class DiskCache {
    private static DiskCache instance;
    private final File directory;
    /**
     * Maps each tracked File to its last-use time in milliseconds; evictOldest removes the entry
     * with the smallest time.
     */
    private final Map fileTimes = Collections.synchronizedMap(new HashMap());
    private final AtomicInteger currentSize = new AtomicInteger();
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes.
     */
    private final int maxSize = 100 * 1024 * 1024;

    public DiskCache(File directory) {
        this.directory = directory;
        ensureDirectory();
        // An empty .nomedia file tells the Android media scanner to skip this directory, so cached
        // images stay out of the gallery.
        File nomedia = new File(directory.getAbsolutePath() + "/.nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
            }
        }
        startScan();
    }

    private void startScan() {
        new Thread(new Runnable() {
            public void run() {
                int total = 0;
                File[] files = directory.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        File f = files[i];
                        int size = sizeOf(f);
                        total += size;
                        // Empty files, such as .nomedia, are not entries to evict.
                        if (size > 0) {
                            fileTimes.put(f, f.lastModified());
                        }
                    }
                    currentSize.set(total);
                }
            }
        }).start();
    }

    // Hash of the URL, followed by its extension when that is at most four characters
    private String toFileName(String url) {
        int idx = url.lastIndexOf(".");
        String ext = "";
        if (idx != -1) {
            ext =url.substring(idx);
        }

        if (ext.length() > 4) {
            ext = "";
        }

        // hashCode can be negative, so names may start with "-"; two URLs with equal hash codes
        // and extensions map to the same file.
        return "" + Integer.toString(url.hashCode()) + ext;
    }
    private void ensureDirectory() {
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static DiskCache getInstance() {
        return instance;
    }

    private int sizeOf(File file) {
        return (int) file.length();
    }
    public static void init(String root) {
        instance = new DiskCache(new File(root));
    }

    /**
     * Deletes the tracked file with the smallest time and returns its length in bytes; it returns
     * 0 when nothing is tracked, which is what ends put's eviction loop.
     */
    private int evictOldest() {
        if (fileTimes.isEmpty()) {
            return 0;
        }
        Set entries = fileTimes.entrySet();
        File oldest = null;
        Long oldestTime = null;
        // Iterating a synchronizedMap's entry set must hold the map's own lock, or a concurrent
        // put from get could break the walk.
        synchronized (fileTimes) {
            for (Object o : entries) {
                Map.Entry entry = (Map.Entry)o;
                if (oldest == null) {
                    oldest = (File)entry.getKey();
                    oldestTime = (Long)entry.getValue();
                } else {
                    Long time = (Long)entry.getValue();
                    if (time < oldestTime) {
                        oldest = (File)entry.getKey();
                        oldestTime = time;
                    }
                }
            }
        }
        int deletedSize = sizeOf(oldest);
        // A file that fails to delete stays tracked, and its size is still subtracted from the
        // total; one already gone is no longer tracked.
        if (oldest.delete() || !oldest.exists()) {
            fileTimes.remove(oldest);
        }
        return deletedSize;
    }

    public void put(String url, byte[] data) throws IOException, URISyntaxException {
        ensureDirectory();

        URI uri = new URI(url);
        File file = new File(directory, toFileName(uri.toString()));
        // A file put again leaves the index and the total before it is written anew.
        if (fileTimes.remove(file) != null) {
            currentSize.addAndGet(-sizeOf(file));
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(data);
        } finally {
            fos.close();
        }

        if (file.exists()) {
            int fileSize = sizeOf(file);

            int size = currentSize.get();
            Log.d("cache", size + " / " + maxSize);
            while (true) {
                // Example: with 104,000,000 bytes in use and a 1,000,000-byte file, oldest files
                // are evicted until the sum is at most 104,857,600.
                if (size + fileSize > maxSize) {
                    int deletedSize = evictOldest();
                    // Zero means nothing was left to evict or the evicted file was empty; without
                    // this break the loop would never end.
                    if (deletedSize == 0) {
                        break;
                    }
                    size = currentSize.addAndGet(-deletedSize);
                    Log.d("cache", size + " / " + maxSize);
                } else {
                    break;
                }
            }

            Log.d("cache", currentSize.addAndGet(fileSize) + " / " + maxSize);

            // The same time goes on the file and into the map, so a later startup scan rebuilds
            // the same eviction order.
            Long time = System.currentTimeMillis();
            file.setLastModified(time);
            fileTimes.put(file, time);

        }
    }

    public File get(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        File file = new File(directory, toFileName(uri.toString()));
        // The File is returned even when absent; the caller must check exists(). Only an existing
        // file counts as used.
        if (file.exists()) {
            Long time = System.currentTimeMillis();
            file.setLastModified(time);
            fileTimes.put(file, time);
        }
        return file;
    }

    public File getDirectory() {
        return directory;
    }

    /**
     * Builds the same path as get without marking the file used; null for a URL that does not
     * parse.
     */
    public String getPath(String url) {
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return null;
        }
        return directory + "/" + toFileName(uri.toString());
    }
}
