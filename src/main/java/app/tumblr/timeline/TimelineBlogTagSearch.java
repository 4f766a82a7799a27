/*
 * Timeline of one blog's posts that carry a given tag. It reuses the blog timeline with no type,
 * so the URL ends in /posts and api_key is still added. The tag is appended as a parameter and
 * carried through parcels after the base fields.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.List;

public class TimelineBlogTagSearch extends TimelineBlog {

	private String tag;

	public static final Parcelable.Creator<TimelineBlogTagSearch> CREATOR = new Parcelable.Creator<TimelineBlogTagSearch>() {
        public TimelineBlogTagSearch createFromParcel(Parcel in) {
            return new TimelineBlogTagSearch(in);
        }

        public TimelineBlogTagSearch[] newArray(int size) {
            return new TimelineBlogTagSearch[size];
        }
	};

	public TimelineBlogTagSearch(Parcel in) {
		super(in);
		// The tag is read after the base fields, in the same order writeToParcel writes them.
		this.tag = in.readString();
	}
	public TimelineBlogTagSearch(String blogName, ApiConfig auth, String tag) {
		super(blogName, auth, null);
		this.tag = tag;
		// type is always null for this class, so the key ends in the tag.
		this.targetKey = "org.melberia.android.tumblr.TimelineBlogTagSearch" + "." + blogName + "." + tag;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
	    params.add(new StringPair("tag", this.tag));
		return params;
	}

	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(this.tag);
	}
	
}
