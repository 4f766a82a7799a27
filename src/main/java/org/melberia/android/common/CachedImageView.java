/*
 * ImageView that shows a RemoteImage, decoding it at once when it is cached and downloading it
 * first otherwise. The pending field holds the latest request, and a download result is applied
 * only if it equals pending, so results that arrive out of order cannot overwrite a newer image.
 * The outcome goes to LoadErrorCallback.onError, where null means no error.
 */
package org.melberia.android.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.core.ApiException;

public class CachedImageView extends ImageView {
    public interface LoadErrorCallback {

        public abstract void onError(Exception exception);
    }


    /**
     * Latest requested image, also read by AnimatableImageView; it is null after a request for
     * null.
     */
    protected RemoteImage pending;

    public CachedImageView(Context context) {
        super(context);
    }

    public CachedImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void loadImage(final RemoteImage image, final LoadErrorCallback callback) {
        // True when the view was updated synchronously; in that case the callback gets null once
        // pending is set.
        boolean shownNow = true;
        if (image == null) {
            setImageBitmap(null);
        } else
        if (image.isCached()) {
            setImageBitmap(image.loadBitmap(-1));
        } else {
            image.load(new RemoteImage.LoadListener() {

                @Override
                public void onResult(RemoteImage remoteImage, Exception exception) {
                    if (pending != null && pending.equals(remoteImage)) {
                        if (exception == null) {
                            if (remoteImage.isCached()) {
                                setImageBitmap(remoteImage.loadBitmap(-1));
                            } else {
                                setImageBitmap(null);
                                // A download that reported no error but left nothing in the cache
                                // is reported as an ApiException with code -255.
                                exception = new ApiException(-255, null);
                            }
                        } else {
                            setImageBitmap(null);
                        }
                        if (callback != null) {
                            callback.onError(exception);
                        }
                    } else {
                        // A result for a superseded image leaves the screen alone but still
                        // completes the callback with null.
                        if (callback != null) {
                            callback.onError(null);
                        }
                    }
                }
            });
            shownNow = false;
        }
        pending = image;
        if (shownNow && callback != null) {
            callback.onError(null);
        }
    }

    public void setImage(RemoteImage remoteImage) {
        loadImage(remoteImage, null);
    }
}
