/*
 * Represents one photo as a list of PhotoSize renditions and picks named sizes from that list for
 * display. Both constructors fill sizes and then call selectSizes, which sorts the list widest
 * first and sets the largest, second largest, large and medium sizes. Only the size list is
 * parcelled; the picked sizes are recomputed when read back.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements Parcelable {

	// Orders sizes from widest to narrowest
	private class PhotoSizeComparer implements Comparator<PhotoSize> {

		public int compare(PhotoSize o1, PhotoSize o2) {
			if (o1.width < o2.width) {
				return 1;
			} else if (o2.width < o1.width) {
				return -1;
			}
			return 0;
		}

	}

	public PhotoSize mediumSize;
	public PhotoSize largeSize;
	public PhotoSize largestSize;
	public PhotoSize secondLargestSize;

	public List sizes;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeList(sizes);
	}

	private Photo(Parcel in) {
		sizes = new ArrayList();
		in.readList(sizes, PhotoSize.class.getClassLoader());
		selectSizes();
	}

	public boolean isLargestGif() {
		return largestSize.isGif();
	}

	private void selectSizes() {
		Collections.sort(sizes, new PhotoSizeComparer());
		if (sizes.size() > 0) {
			largestSize = (PhotoSize) sizes.get(0);
		}
		if (sizes.size() > 1) {
			secondLargestSize = (PhotoSize) sizes.get(1);
		}
		// The list is sorted widest first, so the last match wins. largeSize becomes the narrowest
		// size at least 500 wide, and mediumSize the narrowest wider than 100, or exactly 100 for
		// a GIF. For example, non-GIF widths 1280, 500, 400, 100 give large 500 and medium 400.
		for (int i = 0; i < sizes.size(); i++) {
			PhotoSize size = (PhotoSize) sizes.get(i);
			if (size.width >= 500) {
				largeSize = size;
			}
			if ((size.isGif() ? size.width >= 100 : size.width > 100)) {
				mediumSize = size;
			}
		}
		// If no size reaches 500 the widest is used as large; if none passes the medium test the
		// narrowest is used.
		if (largeSize == null && sizes.size() > 0) {
			largeSize = (PhotoSize) sizes.get(0);
		}
		if (mediumSize == null && sizes.size() > 0) {
			mediumSize = (PhotoSize) sizes.get(sizes.size() - 1);
		}
		
		if (largestSize == null) {
			largestSize = largeSize;
		}
		// With a single size there is no second entry, so secondLargestSize falls back to large,
		// which is that same size.
		if (secondLargestSize == null) {
			secondLargestSize = largeSize;
		}
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel in) {
			return new Photo(in);
		}

		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	public Photo(JSONObject json) throws JSONException {
		this.sizes = new ArrayList();
		JSONArray altSizes = json.getJSONArray("alt_sizes");

		for (int i = 0; i < altSizes.length(); i++) {
			try {
				JSONObject size = altSizes.getJSONObject(i);

				this.sizes.add(new PhotoSize(size));
			} catch (Exception e) {
			}
		}

		// original_size is added to the same list, so it takes part in the sort and the selection
		// like the alt sizes.
		try {
			JSONObject size = json.getJSONObject("original_size");

			this.sizes.add(new PhotoSize(size));
		} catch (Exception e) {
		}

		selectSizes();

		// A photo with no parseable size fails construction from JSON, which aborts the caller's
		// parse.
		if (mediumSize == null || largeSize == null || largestSize == null) {
			throw new JSONException("photos");
		}
	}

}
