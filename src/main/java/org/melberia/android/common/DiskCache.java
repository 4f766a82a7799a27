/*
 * Directory cache that stores each decoded GIF as a folder of numbered PNG frames plus an intv.txt
 * of comma-separated frame delays, at root/key. put writes an entry through the CacheEntry
 * constructor and then evicts the entries with the oldest timestamps until the running size fits
 * under maxSize. get rebuilds an entry by rereading intv.txt and returns null on any failure. A
 * background thread started by the constructor sums the existing entries and fills the index that
 * eviction scans. The shared instance exists only after init has been called.
 */
package org.melberia.android.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import decoder.FrameSource;

public class DiskCache {

	/**
	 * Holds only its key and frame delays; frames are decoded from disk on every getFrame call,
	 * and GifPlayer keeps its own per-frame cache.
	 */
	public class CacheEntry {

		private String key;
		private int intervals[];

		public int getInterval(int i) {
			return intervals[i];
		}

		public Bitmap getFrame(int i) {
			// Frame i is read from root/key/i.png; a missing or unreadable file yields null,
			// because the close failure on a null stream is swallowed.
			String framePath = pathFor(key) + "/" + i + ".png";
			Bitmap bitmap = null;
			FileInputStream in = null;
			try {
				in = new FileInputStream(framePath);
				bitmap = BitmapFactory.decodeStream(in, null, null);
			} catch (Exception exception) {
			} finally {
				try {
					in.close();
				} catch (Exception exception) {
				}
			}
			return bitmap;
		}

		public int frameCount() {
			return intervals.length;
		}

		public int loopCount() {
			// Fixed at 0, which GifPlayer treats as looping forever.
			return 0;
		}

		public void readIntervals(String dirPath) throws IOException {
			String path = dirPath + "/intv.txt";
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(path));
				// Lines are joined with no separator, so the delays must sit on one line, as the
				// writing constructor leaves them; for example "100,80,120" gives {100, 80, 120}.
				// An empty file splits into one empty string, so parseInt throws
				// NumberFormatException, and get turns that into null.
				while (reader.ready())
					buffer.append(reader.readLine());
			} finally {
				try {
					reader.close();
				} catch (Exception exception) {
				}
			}
			String parts[] = buffer.toString().split(",");
			intervals = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				intervals[i] = Integer.parseInt(parts[i]);
		}

		public CacheEntry(String key) throws IOException {
			this.key = key;
			readIntervals(pathFor(key));
		}

		public CacheEntry(String key, FrameSource frameSource) throws IOException {
			this.key = key;
			String dirPath = pathFor(key);
			File entryDir = new File(dirPath);
			// A plain file at the entry path is deleted so that the directory can be created in
			// its place.
			if (entryDir.exists() && entryDir.isFile())
				entryDir.delete();
			if (!entryDir.exists())
				entryDir.mkdirs();
			StringBuffer buffer = new StringBuffer();
			int count = frameSource.getFrameCount();
			intervals = new int[count];
			// Each delay is appended with commas between values (delays 100 and 80 give "100,80"),
			// and its bitmap is written as a PNG at quality 100.
			for (int j = 0; j < count; j++) {
				intervals[j] = frameSource.getDelay(j);
				buffer.append(Integer.toString(intervals[j]));
				if (j < count - 1)
					buffer.append(",");
				String framePath = dirPath + "/" + j + ".png";
				Bitmap bitmap = frameSource.getFrame(j);
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(framePath);
					bitmap.compress(Bitmap.CompressFormat.PNG,
							100, out);
					out.flush();
				} finally {
					try {
						out.close();
					} catch (Exception exception) {
					}
				}
			}

			BufferedWriter writer = null;

			String intervalPath = dirPath + "/intv.txt";
			try {
				writer = new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(intervalPath, false), "UTF-8"));
				writer.write(buffer.toString());
				writer.flush();
				writer.close();
			} finally {
				try {
					writer.close();
				} catch (Exception exception) {
				}
			}

			// The directory's modification time and the index entry share one timestamp, so the
			// startup scan on a later run orders the entries the same way eviction does now.
			long now = System.currentTimeMillis();

			entryDir.setLastModified(now);
			index.put(entryDir, Long.valueOf(now));
		}
	}

	private static DiskCache instance;
	/**
	 * Cap of 100 MiB (104857600 bytes) on the running size that put checks.
	 */
	private final int maxSize = 104857600;
	/**
	 * Maps each entry directory to its last-write time in milliseconds; the map is a synchronized
	 * wrapper, and iteration over it must also hold its lock, as evictOldest does.
	 */
	private final Map index = Collections.synchronizedMap(new HashMap());
	private final File root;
	
	public DiskCache(File directory) {
		size = new AtomicLong();
		root = directory;
		ensureDirectory();
		// The .nomedia marker tells the Android media scanner to skip the cache root; a failure to
		// create it is ignored.
		File marker = new File(root.getAbsolutePath() + "/.nomedia");
		if (!marker.exists())
			try {
				marker.createNewFile();
			} catch (IOException ignored) {
			}
		scanExisting();
	}

	/**
	 * Running byte total; the startup scan sets it, and put adds new entries and subtracts evicted
	 * ones.
	 */
	private final AtomicLong size;

	/**
	 * Adds the lengths of direct children only; a plain file or an unlistable path counts as 0
	 * because listFiles returns null.
	 */
	private long dirSize(File file) {
		long total = 0L;
		File files[] = file.listFiles();
		if (files != null) {
			for (int j = 0; j < files.length; j++)
				total += files[j].length();

		}
		return total;
	}

	private void ensureDirectory() {
		if (!root.exists())
			root.mkdirs();
	}

	/**
	 * Returns the bytes freed, or 0 when the index is empty, after removing the entry with the
	 * smallest timestamp; for example, {a: 1000, b: 500} evicts b. If any file fails to delete,
	 * the entry stays indexed.
	 */
	private long evictOldest() {
		if (index.isEmpty())
			return 0L;
		Set set = index.entrySet();
		File file;
		synchronized (index) {
			file = null;
			Long oldest = null;
			for (Iterator iterator = set.iterator(); iterator.hasNext();) {
				Map.Entry entry = (Map.Entry) iterator.next();
				if (file == null) {
					file = (File) entry.getKey();
					oldest = (Long) entry.getValue();
					continue;
				}
				Long value = (Long) entry.getValue();
				if (value.longValue() < oldest.longValue()) {
					file = (File) entry.getKey();
					oldest = value;
				}
			}
		}
		long freed = dirSize(file);
		if (deleteRecursive(file))
			index.remove(file);
		return freed;
	}

	/**
	 * Runs on its own thread, so until it finishes the size may read 0 and the index may be
	 * incomplete.
	 */
	private void scanExisting() {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				File files[] = root.listFiles();
				if (files != null) {
					long total = 0L;
					for (int j = 0; j < files.length; j++) {
						long entrySize = dirSize(files[j]);
						total += entrySize;
						// Only entries holding frames are indexed: not .nomedia, nor emptied directories.
						if (entrySize > 0)
							index.put(files[j], Long.valueOf(files[j].lastModified()));
					}

					size.set(total);
				}
			}
		})).start();
	}

	public static DiskCache getInstance() {
		return instance;
	}

	public static void init(String path) {
		instance = new DiskCache(new File(path));
	}

	// deletes the files below a directory; the directories themselves are left in place
	private boolean deleteRecursive(File file) {
		synchronized (this) {
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files != null) {
					for (int j = 0; j < files.length; j++) {
						if (!deleteRecursive(files[j]))
							return false;
					}
					return true;
				}
			} else if (!file.delete()) {
				return false;
			}
			return true;
		}
	}

	public void put(String key, FrameSource frameSource) throws IOException {
		ensureDirectory();
		synchronized (this) {
			new CacheEntry(key, frameSource);
		}
		// The entry's files are written under the instance lock, which get and deleteRecursive
		// also take.
		long entrySize = dirSize(new File(pathFor(key)));
		// For example, with 99 MiB used and a new 2 MiB entry, old entries are evicted until the
		// used size is at most 98 MiB; the loop also ends when eviction frees nothing.
		for (long usedSize = size.get();;) {
			Log.d("gif_cache", usedSize + " / " + maxSize);
			if (usedSize + entrySize <= maxSize)
				break;
			long evicted = evictOldest();
			if (evicted == 0L)
				break;
			usedSize = size.addAndGet(-evicted);
		}
		Log.d("gif_cache", size.addAndGet(entrySize) + " / " + maxSize);
	}

	public CacheEntry get(String key) {
		try {
			synchronized (this) {
				// Any failure, such as a missing intv.txt, returns null, which FrameLoader treats
				// as a cache miss.
				return new CacheEntry(key);
			}
		} catch (Exception e) {
			return null;
		}
		
	}

	/**
	 * The key is used as a raw path segment under the root.
	 */
	public String pathFor(String key) {
		return root + "/" + key;
	}

}
