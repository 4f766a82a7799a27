/*
 * Shows a photo's largest size. While it loads, the medium size is shown as a placeholder, but
 * only when medium is cached and largest is not. A load error with ApiException status -255 loads
 * the second largest size; other errors go to the caller's callback, which may be null.
 */
package app.tumblr.timeline;

import android.content.Context;

import app.core.ApiException;

import org.melberia.android.common.AnimatableImageView;
import org.melberia.android.common.CachedImageView;

public class PhotoImageView extends AnimatableImageView {

	public PhotoImageView(Context context) {
		super(context);
	}

	public void setPhoto(final Photo photo, final CachedImageView.LoadErrorCallback callback) {
		setImageBitmap(!photo.largestSize.isCached() && photo.mediumSize.isCached() ? photo.mediumSize.loadBitmap(-1) : null);
		
		loadImage(photo.largestSize, new CachedImageView.LoadErrorCallback() {
			@Override
			public void onError(Exception e) {
				// Status -255 makes it retry with the next smaller size
				if (e instanceof ApiException && ((ApiException) e).status == -255) {
					loadImage(photo.secondLargestSize, callback);
				} else if (callback != null) {
					callback.onError(e);
				}
			}
		});
	}
}
