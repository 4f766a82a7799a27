/*
 * A RemoteImage that also carries the pixel width and height of one photo rendition. Parcelling
 * appends width and height after the base fields, and the Parcel constructor reads them back in
 * the same order after super(in).
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import org.melberia.android.common.RemoteImage;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoSize extends RemoteImage {

	public int width;
	public int height;

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(width);
		out.writeInt(height);
	}

	protected PhotoSize(Parcel in) {
		super(in);
		width = in.readInt();
		height = in.readInt();
	}

	public static final Parcelable.Creator<PhotoSize> CREATOR = new Parcelable.Creator<PhotoSize>() {
		public PhotoSize createFromParcel(Parcel in) {
			return new PhotoSize(in);
		}

		public PhotoSize[] newArray(int size) {
			return new PhotoSize[size];
		}
	};

	/**
	 * url is required and throws when missing. width and height are optional and stay 0 when
	 * absent, which puts such sizes last in Photo's widest-first sort.
	 */
	public PhotoSize(JSONObject json) throws JSONException {
		super(json.getString("url"));

		try {
			this.width = json.getInt("width");
		} catch (JSONException e) {
		}

		try {
			this.height = json.getInt("height");
		} catch (JSONException e) {
		}
	}
}
