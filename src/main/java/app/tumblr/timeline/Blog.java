/*
 * Holds a blog's public profile, built either from an API JSON object or from a Parcel. The JSON
 * constructor fills each field on its own and ignores missing keys, derives host from url, and
 * derives the 128-pixel avatar from host. writeToParcel and the Parcel constructor must write and
 * read fields in the same order. The avatar is not parcelled; it is rebuilt from host on read.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;

import org.melberia.android.common.RemoteImage;
import org.json.JSONObject;

public class Blog implements Parcelable {
	public String title;
	public String name;
	public String url;
	public String host;
	public String followStatus;
	public boolean sharesLikes;
	public RemoteImage avatar;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		// Null strings are written as empty so the reading side can call length() on them and turn
		// them back into null; followStatus is written as is.
		out.writeString((title == null) ? "" : title);
		out.writeString((name == null) ? "" : name);
		out.writeString((url == null) ? "" : url);
		out.writeString((host == null) ? "" : host);
		out.writeString(followStatus);
		out.writeInt(sharesLikes ? 1 : 0);
	}

	private Blog(Parcel in) {
		title = in.readString();
		if (title.length() == 0) {
			title = null;
		}
		name = in.readString();
		if (name.length() == 0) {
			name = null;
		}
		url = in.readString();
		if (url.length() == 0) {
			url = null;
		}
		host = in.readString();
		if (host.length() == 0) {
			host = null;
		}
		followStatus = in.readString();
		sharesLikes = (in.readInt() != 0);
		
		// Any failure building the avatar leaves it null.
		try {
			avatar = new RemoteImage("https://api.tumblr.com/v2/blog/" + host + "/avatar/128");
		} catch (Exception e) {
		}
	}

	public static final Parcelable.Creator<Blog> CREATOR = new Parcelable.Creator<Blog>() {
		public Blog createFromParcel(Parcel in) {
			return new Blog(in);
		}

		public Blog[] newArray(int size) {
			return new Blog[size];
		}
	};

	public Blog(JSONObject json) {
		try {
			name = json.getString("name");
			title = name;
			url = "https://" + name + ".tumblr.com/";
		} catch (Exception e) {
		}
		try {
			title = json.getString("title");
		} catch (Exception e) {
		}
		try {
			url = json.getString("url");
		} catch (Exception e) {
		}

		try {
			host = new URL(url).getHost();

			avatar = new RemoteImage("https://api.tumblr.com/v2/blog/" + host + "/avatar/128");
		} catch (Exception e) {
		}
		// A missing or non-boolean "following" sets "unknown" rather than leaving the field null.
		try {
			boolean following = json.getBoolean("following");
			followStatus = following ? "follow" : "unfollow";
		} catch (Exception e) {
			followStatus = "unknown";
		}
		try {
			sharesLikes = json.getBoolean("share_likes");
		} catch (Exception e) {
		}
	}
}
