/*
 * Timeline of the signed-in account's dashboard, optionally limited to one post type that is sent
 * as a parameter. It sets prefKey, which turns on the base class's JSON cache file and stored
 * head. It pages by post id instead of by the base offset.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.List;

public class TimelineDashboard extends TumblrTimeline {
	
	public static final Parcelable.Creator<TimelineDashboard> CREATOR = new Parcelable.Creator<TimelineDashboard>() {
        public TimelineDashboard createFromParcel(Parcel in) {
            return new TimelineDashboard(in);
        }

        public TimelineDashboard[] newArray(int size) {
            return new TimelineDashboard[size];
        }
	};
	
	public TimelineDashboard(Parcel in) {
		super(in);
	}

	public TimelineDashboard(ApiConfig auth, String type) {
		// auth must not be null here, since its token is read below for prefKey.
		super("https://api.tumblr.com/v2/user/dashboard", auth, type);
		this.targetKey = "org.melberia.android.tumblr.TimelineDashboard" + "." + ((this.type != null)? this.type : "all");
		// The key includes the access token so each account and type keeps a separate cache file
		// and head.
		this.prefKey = "TimelineDashboard." + ((this.type != null)? this.type : "all") + "." + auth.getToken();
	}

	@Override
	protected List<StringPair> getRefreshItems() {
		List<StringPair> params = this.buildParams();
		if (this.items.size() > 0) {
			// Asks for posts before the id of the last held post; with no items, the request has
			// no paging pair.
			params.add(new StringPair("before_id", "" + this.items.get(this.items.size() - 1).postId));
		}
		return params;
	}

	@Override
	protected List<StringPair> getMoreItems() {
		List<StringPair> params = this.buildParams();
		if (this.items.size() > 0) {
			Post lastItem = this.items.get(0);
			params.add(new StringPair("since_id", "" + lastItem.postId));
		}
		return params;
	}

}
