/*
 * Timeline of one blog's posts. An optional post type narrows it through the URL path, not through
 * a parameter. A null type goes to the base class, so buildParams sends no type pair, and every
 * request adds the consumer key as api_key.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.List;

public class TimelineBlog extends TumblrTimeline {

	public static final Parcelable.Creator<TimelineBlog> CREATOR = new Parcelable.Creator<TimelineBlog>() {
        public TimelineBlog createFromParcel(Parcel in) {
            return new TimelineBlog(in);
        }

        public TimelineBlog[] newArray(int size) {
            return new TimelineBlog[size];
        }
	};

	public TimelineBlog(Parcel in) {
		super(in);
	}

	public TimelineBlog(String name, ApiConfig auth, String type) {
		// A type of "photo" gives a URL ending in /posts/photo, and a null type gives one ending
		// in /posts.
		super("https://api.tumblr.com/v2/blog/" + name + "/posts" + ((type != null)? "/" + type : ""), auth, null);
		// The key takes the type given, as this.type is null.
		this.targetKey = "org.melberia.android.tumblr.TimelineBlog" + "." + name + "." + type;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
		return params;
	}
	
}
