/*
 * Timeline of posts with one tag across all blogs, fetched without auth. The tagged endpoint
 * returns the post array directly under response, so responseKey is null, no total is read and
 * cursor becomes -1 after each fetch. Refresh pages back by post timestamp rather than by offset.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.StringPair;

import java.util.List;

public class TimelineTagSearch extends TumblrTimeline {

	private String tag;

	public static final Parcelable.Creator<TimelineTagSearch> CREATOR = new Parcelable.Creator<TimelineTagSearch>() {
        public TimelineTagSearch createFromParcel(Parcel in) {
            return new TimelineTagSearch(in);
        }

        public TimelineTagSearch[] newArray(int size) {
            return new TimelineTagSearch[size];
        }
	};
	
	public TimelineTagSearch(Parcel in) {
		super(in);
		this.tag = in.readString();
	}

	public TimelineTagSearch(String tag) {
		super("https://api.tumblr.com/v2/tagged", null, null);
		this.tag = tag;
		this.targetKey = "org.melberia.android.tumblr.TimelineTagSearch" + "." + this.tag;
	}

	@Override
	protected String getTotalKey() {
		return null;
	}

	@Override
	protected String responseKey() {
		return null;
	}
	
	@Override
	protected List<StringPair> getRefreshItems() {
		List<StringPair> params = this.buildParams();
		if (this.items.size() > 0) {
			Post lastItem = this.items.get(this.items.size() - 1);
			// Asks for posts before the timestamp of the last held post; with no items, the
			// request has no paging pair.
			params.add(new StringPair("before", Integer.toString(lastItem.getIntField("timestamp"))));
		}
		return params;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
        params.add(new StringPair("api_key", TumblrApi.getConsumerKey()));
        params.add(new StringPair("tag", this.tag));
        return params;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// The tag is written after the base fields so the parcel constructor can read it last.
		out.writeString(this.tag);
	}
	
}
