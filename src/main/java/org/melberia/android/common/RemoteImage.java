/*
 * Downloads images by URL into a shared disk cache and reads them back as bitmaps, sizes and file
 * extensions. load either reports an already cached image at once or queues a LoadRequest. One of
 * sixteen worker threads takes it, fetch downloads through the shared OkHttpClient and stores the
 * bytes only if they decode as an image, and the UI handler then calls each listener with any
 * caught exception. An image counts as cached only when no request for its URL is waiting in the
 * queue and its cache file exists, so the read methods return null or defaults until then.
 */
package org.melberia.android.common;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import app.core.DiskCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RemoteImage implements Parcelable {
    /**
     * Shared by every worker thread; each download is a blocking call on it.
     */
    static OkHttpClient httpClient;
    /**
     * Holds LoadRequest objects; workers block in take, and isQueued scans it to see whether a
     * request for the same URL is still waiting.
     */
    private static BlockingQueue pendingRequests;
    /**
     * Created by the first enqueue on the calling thread's Looper, so listeners run on the thread
     * that first queued a load.
     */
    private static Handler uiHandler;
    /**
     * Sent as the Referer header when not null, and kept through parcelling.
     */
    public String referer;
    /**
     * Identity of the image: equals, the cache key and the download address all use it.
     */
    public String url;

    /**
     * The exception is null when the image was already cached or the fetch threw nothing;
     * otherwise it is whatever the download threw.
     */
    public interface LoadListener {
        public void onResult(RemoteImage image, Exception exception);
    }

    static {
        httpClient = new OkHttpClient();
        pendingRequests = new LinkedBlockingQueue();
        // Worker threads download queued images and hand each finished request to the UI handler.
        for (int i = 0; i < 16; i++) {
            new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        LoadRequest request;
                        try {
                            // take removes the request, so from here on isQueued no longer sees it
                            // and the isCached check in fetch can succeed.
                            request = (LoadRequest) RemoteImage.pendingRequests.take();
                        } catch (Exception e) {
                            // A failed take just waits again, so workers never exit.
                            continue;
                        }
                        request.fetch();
                        Message doneMessage = new Message();
                        doneMessage.obj = request;
                        // Hands the request to the UI thread, where notifyListeners runs.
                        RemoteImage.uiHandler.sendMessage(doneMessage);
                    }
                }
            }).start();
        }
    }

    private static void enqueue(RemoteImage image, LoadListener listener) {
        if (uiHandler == null) {
            // new Handler() binds to the Looper of the calling thread, so the first call must come
            // from a thread that has one.
            uiHandler = new Handler() {
                public void handleMessage(Message msg) {
                    ((LoadRequest) msg.obj).notifyListeners();
                }
            };
        }
        LoadRequest request = new LoadRequest(image);
        // A null listener is not attached, so load(null) only fetches.
        if (RemoteImage.uiHandler != null && listener != null) {
            request.addListener(listener);
        }
        // offer on an unbounded LinkedBlockingQueue always succeeds, and two loads of the same URL
        // queue two requests, each with its own listener.
        pendingRequests.offer(request);
    }

    /**
     * Finds the file's real type by decoding only its header, so no pixels are allocated. Missing
     * files, undecodable data and any type other than PNG or GIF map to jpg; for example a WebP
     * file gives jpg.
     */
    public static String detectExtension(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (file != null && file.exists()) {
            try {
                FileInputStream istream = new FileInputStream(file);
                try {
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(istream, null, options);
                } catch (Throwable th) {
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                    throw th;
                }
                try {
                    istream.close();
                } catch (IOException e) {
                }
            } catch (FileNotFoundException e) {
                // A file removed between the exists check and the open falls through to the jpg
                // default.
                e.printStackTrace();
            }
        }
        if (options.outMimeType == null) {
            return "jpg";
        }
        if (options.outMimeType.equals("image/jpeg")) {
            return "jpg";
        }
        return options.outMimeType.equals("image/png") ? "png" : options.outMimeType.equals("image/gif") ? "gif" : "jpg";
    }

    /**
     * Reads the whole body into memory, then caches it only if it decodes as an image; a 404 page
     * in HTML returns false and caches nothing. Network failures reach fetch as exceptions.
     */
    private boolean downloadToCache() throws IOException, URISyntaxException {
        Request.Builder request = new Request.Builder().url(this.url).get();
        if (this.referer != null) {
            request = request.header("Referer", this.referer);
        }
        byte[] data = httpClient.newCall(request.build()).execute().body().bytes();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
        if (options.outMimeType == null) {
            return false;
        }
        DiskCache.getInstance().put(this.url, data);
        return true;
    }

    public String getExtension() {
        File current = getCachedFile();
        if (current != null) {
            return detectExtension(current);
        }
        if (this.url == null) {
            return "jpg";
        }
        String result = "jpg";
        int pos = this.url.lastIndexOf(".");
        if (pos != -1) {
            result = this.url.substring(pos + 1);
            if (result.length() < 3 || result.length() > 4) {
                result = "jpg";
            }
        }
        return result;
    }

    /**
     * Decodes the cached file, downsampling when width is positive so the shorter side lands near
     * width. Returns null while the URL is queued, when no cache file exists, or when the header
     * cannot be read. For 1200x800 and width 300, the shorter side gives scale round(800/300.0) =
     * 3; images with neither side above width keep scale 1, and width 0 or less decodes at full
     * size.
     */
    public Bitmap loadBitmap(int width) {
        Bitmap bitmap = null;
        if (this.url != null && !isQueued()) {
            File current = DiskCache.getInstance().get(this.url);
            if (current != null && current.exists()) {
                int scale = 1;
                if (width > 0) {
                    Point imageDims = getImageSize();
                    if (imageDims == null) {
                        return bitmap;
                    }
                    if (imageDims != null && (imageDims.y > width || imageDims.x > width)) {
                        if (imageDims.x > imageDims.y) {
                            scale = Math.round(((float) imageDims.y) / ((float) width));
                        } else {
                            scale = Math.round(((float) imageDims.x) / ((float) width));
                        }
                    }
                }
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // BitmapFactory rounds the sample size down to a power of two, so a scale of 3
                    // decodes like 2.
                    options.inSampleSize = scale;
                    options.inJustDecodeBounds = false;
                    options.inPurgeable = true;
                    FileInputStream istream = new FileInputStream(current);
                    try {
                        bitmap = BitmapFactory.decodeStream(istream, null, options);
                    } catch (Throwable th) {
                        try {
                            istream.close();
                        } catch (IOException e) {
                        }
                        throw th;
                    }
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return bitmap;
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns the file only when isCached holds, so null while queued or before a download has
     * finished.
     */
    public File getCachedFile() {
        if (this.url == null || !isCached()) {
            return null;
        }
        return DiskCache.getInstance().get(this.url);
    }

    /**
     * Returns the cache location for the URL whether or not anything is stored there yet.
     */
    public String getCachePath() {
        if (this.url == null) {
            return null;
        }
        return DiskCache.getInstance().getPath(this.url);
    }

    /**
     * Reads only the header of the cached file; null if the image is queued, absent or not
     * decodable, otherwise width as x and height as y.
     */
    public Point getImageSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (this.url != null && !isQueued()) {
            File current = DiskCache.getInstance().get(this.url);
            if (current != null && current.exists()) {
                try {
                    FileInputStream istream = new FileInputStream(current);
                    try {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(istream, null, options);
                    } catch (Throwable th) {
                        try {
                            istream.close();
                        } catch (IOException e) {
                        }
                        throw th;
                    }
                    try {
                        istream.close();
                    } catch (IOException e) {
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        if (options.outMimeType == null) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * A queued image reports false even if a copy already exists on disk, which makes load queue
     * another request.
     */
    public boolean isCached() {
        if (this.url == null || isQueued()) {
            return false;
        }
        File f = DiskCache.getInstance().get(this.url);
        if (f != null) {
            return f.exists();
        }
        return false;
    }

    /**
     * Uses the type read from the file when cached, else the URL suffix compared without case.
     */
    public boolean isGif() {
        File current = getCachedFile();
        if (current != null) {
            return detectExtension(current).equals("gif");
        }
        return getExtension().equalsIgnoreCase("gif");
    }

    /**
     * Linear scan comparing by URL through equals; requests already taken by a worker are not
     * counted.
     */
    public boolean isQueued() {
        Iterator i = pendingRequests.iterator();
        while (i.hasNext()) {
            LoadRequest existing = (LoadRequest) i.next();
            if (existing.image.equals(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cached images call the listener at once on the caller's thread; otherwise it runs later on
     * the UI handler's thread. A null URL does nothing and never calls the listener.
     */
    public void load(LoadListener listener) {
        if (this.url != null) {
            if (!isCached()) {
                enqueue(this, listener);
            } else if (listener != null) {
                listener.onResult(this, null);
            }
        }
    }

    public RemoteImage(String url) {
        this.url = url;
    }

    /**
     * Reads fields in the order writeToParcel writes them; an empty referer string is read back as
     * null.
     */
    protected RemoteImage(Parcel src) {
        this.url = src.readString();
        this.referer = src.readString();
        if (this.referer.length() == 0) {
            this.referer = null;
        }
    }

    public static final Creator<RemoteImage> CREATOR = new Creator<RemoteImage>() {
        public RemoteImage createFromParcel(Parcel source) {
            return new RemoteImage(source);
        }

        public RemoteImage[] newArray(int size) {
            return new RemoteImage[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Equal when URLs match; a null URL here, a null argument or an argument of another type all
     * land in the catch and give false.
     */
    public boolean equals(Object obj) {
        try {
            return this.url.equals(((RemoteImage) obj).url);
        } catch (Exception e) {
            return false;
        }
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.url);
        dest.writeString(this.referer == null ? "" : this.referer);
    }

    /**
     * One queued download: the image, the listeners to call when it is done, and the exception
     * fetch caught, if any.
     */
    static class LoadRequest {
        private Exception error;
        private RemoteImage image;
        private ArrayList listeners;

        /**
         * A listener already present by equals is not added again, so it is called once per
         * request.
         */
        public void addListener(LoadListener listener) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }

        public void notifyListeners() {
            Iterator i = this.listeners.iterator();
            while (i.hasNext()) {
                ((LoadListener) i.next()).onResult(this.image, this.error);
            }
        }

        /**
         * Re-checks the cache because an earlier request for the same URL may have stored it.
         * Bytes that do not decode leave error null and nothing cached, so listeners must test
         * isCached rather than rely on the error alone.
         */
        public void fetch() {
            try {
                if (!this.image.isCached()) {
                    this.image.downloadToCache();
                }
            } catch (Exception e) {
                this.error = e;
            }
        }

        public LoadRequest(RemoteImage image) {
            this.image = image;
            this.listeners = new ArrayList();
        }
    }
}
