/*
 * Image view that plays animated GIFs frame by frame and passes anything that is not a GIF to
 * CachedImageView's still-image loading. setImageSource stops any running player and, if needed,
 * downloads the file first. It then asks GifPlayer to decode the file on a worker thread; onLoaded
 * installs a new GifPlayer that targets this view, and frames arrive through onFrame. The
 * inherited pending field holds the latest requested image, so a result for an older request
 * cannot install a player.
 */
package org.melberia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import app.core.ApiException;

public class AnimatableImageView extends CachedImageView implements GifPlayer.FrameListener {
    private GifPlayer player;

    public AnimatableImageView(Context context) {
        super(context);
    }

    public AnimatableImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private void loadAnimation(final RemoteImage image, final LoadErrorCallback callback) {
        GifPlayer.load(image.getCachedFile(), new GifPlayer.LoadCallback() {

            @Override
            public void onLoaded(DiskCache.CacheEntry cacheEntry) {
                // Only the image still pending may install a player; a superseded result blanks
                // the view only when no newer image was set.
                if (pending != null && pending.equals(image)) {
                    // A null entry means the decode or the cache write failed, so the file is
                    // shown as a plain bitmap instead of being animated.
                    if (cacheEntry != null) {
                        player = new GifPlayer(cacheEntry);
                        player.setTarget(AnimatableImageView.this);
                    } else {
                        setImageBitmap(image.loadBitmap(-1));
                    }
                } else if (pending == null) {
                    setImageBitmap(null);
                }
                if (callback != null) {
                    // The callback always gets a null error here, including when the load was
                    // superseded.
                    callback.onError(null);
                }
            }
        });
    }

    @Override
    public void onFrame(Bitmap bitmap) {
        // Frames are shown only while the view has both a parent and a grandparent; once the view
        // is detached, the next frame stops the player and drops it, which ends the timer chain.
        if (getParent() != null && getParent().getParent() != null) {
            setImageBitmap(bitmap);
            return;
        }
        if (player != null) {
            player.stop();
            player.setTarget(null);
            player = null;
        }
    }

    public void setImageSource(final RemoteImage image, final LoadErrorCallback callback) {
        if (player != null) {
            player.stop();
            player.setTarget(null);
            player = null;
        }
        if (image == null || !image.isGif()) {
            super.loadImage(image, callback);
            return;
        }
        if (image.isCached()) {
            loadAnimation(image, callback);
        } else {
            image.load(new RemoteImage.LoadListener() {

                @Override
                public void onResult(RemoteImage remoteImage, Exception exception) {
                    if (pending != null && pending.equals(remoteImage)) {
                        if (exception == null) {
                            if (remoteImage.isCached()) {
                                loadAnimation(remoteImage, callback);
                                return;
                            } else {
                                setImageBitmap(null);
                                if (callback != null) {
                                    // The download reported no error but the file is still not
                                    // cached, so an ApiException with code -255 is reported.
                                    callback.onError(new ApiException(-255, null));
                                }
                                return;
                            }
                        }
                        setImageBitmap(null);
                        if (callback != null) {
                            callback.onError(exception);
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onError(null);
                    }
                }
            });
        }
        // pending is set only after loading has started; GifPlayer delivers onLoaded through a
        // posted message, so pending already holds this image when that message arrives.
        pending = image;
    }

    public GifPlayer getPlayer() {
        return player;
    }
}
