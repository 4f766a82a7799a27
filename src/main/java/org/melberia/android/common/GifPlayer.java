/*
 * Decodes GIF files into DiskCache entries in the background and plays an entry by passing frames
 * to a FrameListener. load queues a FrameLoader; one of eight worker threads reads the entry from
 * the cache or decodes and stores it, then posts the loader to a shared Handler that notifies its
 * callbacks. A player instance shows one frame, schedules a one-shot Timer for that frame's delay,
 * and the timer posts back to the player's Handler to advance to the next frame. stop breaks this
 * chain, and the target is held weakly, so a collected listener also ends playback.
 */
package org.melberia.android.common;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import decoder.FrameSource;
import app.tumblr.timeline.PhotoSize;

public class GifPlayer {

	private static class FrameLoader {
		private ArrayList callbacks;
		private DiskCache.CacheEntry entry;
		private File file;
		private String key;

		public void addCallback(LoadCallback loadCallback) {
			// A callback that is already registered is not added again.
			if (!callbacks.contains(loadCallback))
				callbacks.add(loadCallback);
		}

		public void notifyCallbacks() {
			for (Iterator iterator = callbacks.iterator(); iterator.hasNext();)
				((LoadCallback) iterator.next()).onLoaded(entry);
		}

		public void fetch() {
			// A cache hit returns at once; otherwise the file is decoded with FrameSource, stored
			// and reread. A decode or store failure leaves the entry null, and the callbacks
			// receive that null.
			entry = DiskCache.getInstance().get(key);
			if (entry != null)
				return;
			FrameSource frameSource;
			try {
				frameSource = new FrameSource();
				frameSource.read(new FileInputStream(file));
			} catch (Throwable throwable) {
				frameSource = null;
			}
			if (frameSource != null) {
				try {
					DiskCache.getInstance().put(key, frameSource);
				} catch (Exception exception) {
				}
				entry = DiskCache.getInstance().get(key);
			}
		}

		public FrameLoader(File sourceFile) {
			file = sourceFile;
			// the cache key is the file name
			String parts[] = sourceFile.getAbsolutePath().split("\\/");
			// For example, a file at /cache/abc gives the key abc, so files with the same name in
			// different folders share one entry.
			key = parts[parts.length - 1];
			callbacks = new ArrayList();
		}
	}

	public static interface LoadCallback {

		public abstract void onLoaded(DiskCache.CacheEntry cacheEntry);
	}

	public static interface FrameListener {

		public abstract void onFrame(Bitmap bitmap);
	}

	/**
	 * Unbounded queue shared by all workers; take blocks until a request arrives.
	 */
	private static BlockingQueue loaderQueue;
	private static Handler uiHandler = null;
	static {
		loaderQueue = new LinkedBlockingQueue();
		// worker threads that decode queued files and hand the result to the UI handler
		for (int i = 0; i < 8; i++)
			(new Thread(new Runnable() {

				@Override
				public void run() {
					do {
						FrameLoader frameLoader;
						try {
							frameLoader = (FrameLoader) loaderQueue.take();
						} catch (Exception exception) {
							// An interrupted take just retries, so the workers never exit.
							continue;
						}
						frameLoader.fetch();
						Message message = new Message();
						message.obj = frameLoader;
						// uiHandler is created by the first load call before anything is queued,
						// so it is set before any worker reaches this line.
						uiHandler.sendMessage(message);
					} while (true);
				}
			})).start();
	}

	public static void load(File file, LoadCallback loadCallback) {
		// A no-argument Handler binds to the looper of the calling thread, so the first load must
		// come from the UI thread for callbacks to run there.
		if (uiHandler == null)
			uiHandler = new Handler() {

				@Override
				public void handleMessage(Message message) {
					((FrameLoader) message.obj).notifyCallbacks();
				}
			};
		FrameLoader frameLoader = new FrameLoader(file);
		if (uiHandler != null)
			frameLoader.addCallback(loadCallback);
		loaderQueue.offer(frameLoader);
	}

	/**
	 * Builds an HTML page that shows the photo's cached file at full width with zero margins.
	 */
	public static String buildHtml(PhotoSize photoSize) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<html>");
		stringbuffer.append("<head>");
		stringbuffer
				.append("<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, user-scalable=no\" />");
		stringbuffer.append("<style type=\"text/css\"><!--\n");
		stringbuffer.append("body {margin: 0;padding: 0;}\n");
		stringbuffer.append("//-->\n");
		stringbuffer.append("</style>");
		stringbuffer.append("</head>");
		stringbuffer.append("<body>");
		stringbuffer.append("<center>");
		stringbuffer.append("<p>");
		stringbuffer.append("<img src=\"file://" + photoSize.getCachePath()
				+ "\" width=100%\">");
		stringbuffer.append("</p>");
		stringbuffer.append("</center>");
		stringbuffer.append("</body>");
		stringbuffer.append("</html>");
		return stringbuffer.toString();
	}

	/**
	 * Decoded frames indexed like the entry; showFrame fills them lazily and stop clears them.
	 */
	private Bitmap frameCache[];
	private int frameIndex;
	private DiskCache.CacheEntry frames;
	private Handler handler;
	private Timer timer;
	private WeakReference target;

	public GifPlayer(DiskCache.CacheEntry cacheEntry) {
		frames = cacheEntry;
		frameCache = new Bitmap[cacheEntry.frameCount()];
		// Bound to the constructing thread; timer ticks post here, so frames advance on that
		// thread.
		handler = new Handler();
	}

	private void showFrame() {
		Bitmap frame = frameCache[frameIndex];
		if (frame == null) {
			frame = frames.getFrame(frameIndex);
			frameCache[frameIndex] = frame;
		}
		// A cleared or collected target ends playback instead of scheduling another frame.
		if (target == null || target.get() == null) {
			stop();
			return;
		} else {
			((FrameListener) target.get()).onFrame(frame);
			int delay = frames.getInterval(frameIndex);
			// Delays of 100 ms or less are raised to 100, so a 20 ms delay plays as 100 ms.
			if (delay <= 100)
				delay = 100;
			timer = new Timer(true);
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// A null timer means stop or restart ran after this tick was posted,
							// so the stale tick is dropped.
							if (timer == null)
								return;
							timer.cancel();
							timer.purge();
							timer = null;
							frameIndex++;
							// Past the last frame, playback wraps to 0 while loopCount is 0, which
							// DiskCache entries always return.
							if (frameIndex >= frames.frameCount()) {
								if (frames.loopCount() != 0)
									return;
								frameIndex = 0;
							}
							showFrame();
							return;
						}
					});
				}
			}, delay);
			return;
		}
	}

	/**
	 * setTarget must have been called first; otherwise showFrame stops playback at once.
	 */
	public void restart() {
		stop();
		frameIndex = 0;
		showFrame();
	}

	public void setTarget(FrameListener frameListener) {
		if (frameListener != null) {
			target = new WeakReference(frameListener);
		} else {
			target = null;
		}
	}

	public void stop() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
		// Releasing the cached bitmaps frees memory; a later restart reloads the frames from disk.
		for (int i = 0; i < frames.frameCount(); i++)
			frameCache[i] = null;
	}
}
