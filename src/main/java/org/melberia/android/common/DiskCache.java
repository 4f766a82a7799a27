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

/**
 * Each key is a subdirectory holding N.png frames and intv.txt, a comma-separated list of frame
 * delays. The total size is kept under maxSize by evicting the oldest directory.
 */
public class DiskCache {

	public class CacheEntry {

		private String key;
		private int intervals[];

		public int getInterval(int i) {
			return intervals[i];
		}

		/**
		 * Returns null if the frame file is missing or cannot be decoded.
		 */
		public Bitmap getFrame(int i) {
			String s = pathFor(key) + "/" + i + ".png";
			Bitmap bitmap = null;
			FileInputStream fileinputstream = null;
			try {
				fileinputstream = new FileInputStream(s);
				bitmap = BitmapFactory.decodeStream(fileinputstream, null, null);
			} catch (Exception exception) {
			} finally {
				try {
					fileinputstream.close();
				} catch (Exception exception) {
				}
			}
			return bitmap;
		}

		public int frameCount() {
			return intervals.length;
		}

		/**
		 * Always 0, so players loop forever.
		 */
		public int loopCount() {
			return 0;
		}

		/**
		 * Lines are joined with no separator, so the delays must sit on one line; "100,80,100"
		 * gives three frames. A missing file throws, and an empty one fails in parseInt("").
		 */
		public void readIntervals(String s) throws IOException {
			String path = s + "/intv.txt";
			StringBuffer buffer = new StringBuffer();
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(path));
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
			for (int i = 0;; i++) {
				if (i >= parts.length)
					return;
				intervals[i] = Integer.parseInt(parts[i]);
			}
		}

		public CacheEntry(String s) throws IOException {
			key = s;
			readIntervals(pathFor(s));
		}

		/**
		 * Every frame is written as a lossless PNG before intv.txt. A new entry has no intv.txt,
		 * so get() returns null for it until all frames are written.
		 */
		public CacheEntry(String s, FrameSource framesource) throws IOException {
			key = s;
			String dirPath = pathFor(s);
			File file = new File(dirPath);
			// A plain file at the entry path is replaced by a directory.
			if (file.exists() && file.isFile())
				file.delete();
			if (!file.exists())
				file.mkdirs();
			StringBuffer buffer = new StringBuffer();
			int count = framesource.getFrameCount();
			intervals = new int[count];
			for (int j = 0; j < count; j++) {
				intervals[j] = framesource.getDelay(j);
				buffer.append(Integer.toString(intervals[j]));
				if (j < count - 1)
					buffer.append(",");
				String framePath = dirPath + "/" + j + ".png";
				Bitmap bitmap = framesource.getFrame(j);
				FileOutputStream fileoutputstream = null;
				try {
					fileoutputstream = new FileOutputStream(framePath);
					bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG,
							100, fileoutputstream);
					fileoutputstream.flush();
				} finally {
					try {
						fileoutputstream.close();
					} catch (Exception exception1) {
					}
				}
			}

			BufferedWriter bufferedwriter = null;

			String intervalPath = dirPath + "/intv.txt";
			try {
				FileOutputStream fileoutputstream1 = new FileOutputStream(intervalPath, false);
				OutputStreamWriter outputstreamwriter1 = new OutputStreamWriter(
						fileoutputstream1, "UTF-8");
				bufferedwriter = new BufferedWriter(outputstreamwriter1);
				bufferedwriter.write(buffer.toString());
				bufferedwriter.flush();
				bufferedwriter.close();
			} finally {
				try {
					bufferedwriter.close();
				} catch (Exception exception) {
				}
			}

			long l = System.currentTimeMillis();
			Long long1 = Long.valueOf(l);

			// Stamps the directory as the newest entry, so eviction takes it last.
			file.setLastModified(l);
			index.put(file, long1);
		}
	}

	private static DiskCache instance;
	/**
	 * 100 MiB: 100 × 1024 × 1024 = 104857600 bytes.
	 */
	private final int maxSize = 104857600;
	/**
	 * Maps each entry directory to its last-modified time; eviction picks the smallest value.
	 */
	private final Map index = Collections.synchronizedMap(new HashMap());
	private final File root;
	
	public DiskCache(File file) {
		size = new AtomicLong();
		root = file;
		ensureDirectory();
		// .nomedia keeps the Android media scanner from indexing cached frames.
		String s = root.getAbsolutePath() + "/.nomedia";
		File marker = new File(s);
		if (!marker.exists())
			try {
				marker.createNewFile();
			} catch (IOException ignored) {
			}
		// The index and size fill in on a background thread, so right after construction they can
		// be empty and zero.
		scanExisting();
	}

	private final AtomicLong size;

	/**
	 * Sums only the direct children. Returns 0 for a plain file or an unreadable directory.
	 */
	private long dirSize(File file) {
		long l = 0L;
		File files[] = file.listFiles();
		if (files != null) {
			int i = files.length;
			int j;
			for (j = 0; j < i; j++)
				l += files[j].length();

		}
		return l;
	}

	private void ensureDirectory() {
		if (!root.exists())
			root.mkdirs();
	}

	/**
	 * Returns the bytes freed, or 0 when the index is empty. The entry leaves the index only if
	 * every file in it was deleted.
	 */
	private long evictOldest() {
		if (index.isEmpty())
			return 0L;
		Set set = index.entrySet();
		File file;
		// Iterating a synchronizedMap view requires holding the map's lock.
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
		long l = dirSize(file);
		if (deleteRecursive(file))
			index.remove(file);
		return l;
	}

	private void scanExisting() {
		(new Thread(new Runnable() {

			@Override
			public void run() {
				File files[] = root.listFiles();
				if (files != null) {
					int i = files.length;
					long l = 0L;
					for (int j = 0; j < i; j++) {
						long entrySize = dirSize(files[j]);
						l += entrySize;
						// Only entries holding frames are indexed: not .nomedia, nor emptied directories.
						if (entrySize > 0)
							index.put(files[j], Long.valueOf(files[j].lastModified()));
					}

					size.set(l);
					return;
				} else
					return;
			}
		})).start();
	}

	public static DiskCache getInstance() {
		return instance;
	}

	/**
	 * getInstance() returns null until this has run.
	 */
	public static void init(String s) {
		instance = new DiskCache(new File(s));
	}

	// deletes the files below a directory; the directories themselves are left in place
	private boolean deleteRecursive(File file) {
		// Stops at the first file that cannot be deleted and returns false.
		synchronized (this) {
			if (file.isDirectory()) {
				File files[] = file.listFiles();
				if (files != null) {
					int k = files.length;
					for (int j = 0; j < k; j++) {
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

	/**
	 * Writes the entry, then evicts the oldest entries until the total fits or nothing more can be
	 * freed. At 95 MiB used, a 10 MiB entry evicts until at most 90 MiB remain.
	 */
	public void put(String s, FrameSource framesource) throws IOException {
		ensureDirectory();
		synchronized (this) {
			new CacheEntry(s, framesource);
		}
		long l = dirSize(new File(pathFor(s)));
		for (long l1 = size.get();;) {
			Log.d("gif_cache", new StringBuilder().append("").append(l1)
					.append(" / ").append(maxSize).toString());
			if (l1 + l <= (long) maxSize)
				break;
			long evicted = evictOldest();
			if (evicted == 0L)
				break;
			l1 = size.addAndGet(-evicted);
		}
		// The new entry's bytes are added only after eviction has finished.
		Log.d("gif_cache", new StringBuilder()
				.append(size.addAndGet(l)).append(" / ")
				.append(maxSize).toString());
	}

	/**
	 * Any failure, including a missing entry, yields null.
	 */
	public CacheEntry get(String s) {
		try {
			synchronized (this) {
				CacheEntry cacheentry = new CacheEntry(s);
				return cacheentry;
			}
		} catch (Exception exception1) {
			return null;
		}
		
	}

	public String pathFor(String s) {
		return root + "/" + s;
	}

}
