/*
 * Timeline of one blog's draft posts, requested from the blog's draft endpoint with no type
 * filter. Every request adds the consumer key as api_key on top of the base limit and reblog_info
 * parameters, and the target key is built from the blog name alone.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.List;

public class TimelineDraft extends TumblrTimeline {

	public static final Parcelable.Creator<TimelineDraft> CREATOR = new Parcelable.Creator<TimelineDraft>() {
        public TimelineDraft createFromParcel(Parcel in) {
            return new TimelineDraft(in);
        }

        public TimelineDraft[] newArray(int size) {
            return new TimelineDraft[size];
        }
	};
	
	public TimelineDraft(Parcel in) {
		super(in);
	}
	
	public TimelineDraft(String blogName, ApiConfig auth) {
		super("https://api.tumblr.com/v2/blog/" + blogName + "/posts/draft", auth, null);
		this.targetKey = "org.melberia.android.tumblr.TimelineDraft" + "." + blogName;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
        return params;
	}

}
