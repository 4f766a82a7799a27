/*
 * Timeline of one blog's queued posts, requested from the blog's queue endpoint with no type
 * filter. Each request adds the consumer key as api_key to the base parameters, and the target key
 * is built from the blog name alone.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.List;

public class TimelineQueue extends TumblrTimeline {

	public static final Parcelable.Creator<TimelineQueue> CREATOR = new Parcelable.Creator<TimelineQueue>() {
        public TimelineQueue createFromParcel(Parcel in) {
            return new TimelineQueue(in);
        }

        public TimelineQueue[] newArray(int size) {
            return new TimelineQueue[size];
        }
	};
	
	public TimelineQueue(Parcel in) {
		super(in);
	}

	public TimelineQueue(String blogName, ApiConfig auth) {
		super("https://api.tumblr.com/v2/blog/" + blogName + "/posts/queue", auth, null);
		this.targetKey = "org.melberia.android.tumblr.TimelineQueue" + "." + blogName;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
        return params;
	}

}
