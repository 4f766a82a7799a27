/*
 * Timeline of liked posts: those of a named blog, or those of the signed-in account when the blog
 * name is null. The post array and the total come from liked_posts and liked_count. A post type,
 * if given, is not sent to the server but is applied as a filter while fetched posts are merged.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import app.core.ApiConfig;
import app.core.StringPair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimelineLikes extends TumblrTimeline {

	public static final Parcelable.Creator<TimelineLikes> CREATOR = new Parcelable.Creator<TimelineLikes>() {
        public TimelineLikes createFromParcel(Parcel in) {
            return new TimelineLikes(in);
        }

        public TimelineLikes[] newArray(int size) {
            return new TimelineLikes[size];
        }
	};
	
	public TimelineLikes(Parcel in) {
		super(in);
	}

	public TimelineLikes(ApiConfig auth, String blogName, String type) {
		// The blog form carries api_key in the URL query string rather than in the parameter list.
		super((blogName != null)? "https://api.tumblr.com/v2/blog/" + blogName + "/likes?api_key=" + TumblrApi.getConsumerKey() : "https://api.tumblr.com/v2/user/likes", auth, type);
		this.targetKey = "org.melberia.android.tumblr.TimelineLikes" + "." + blogName + "." + this.type;
	}

	@Override
	protected String responseKey() {
		return "liked_posts";
	}
	
	@Override
	protected ArrayList<Post> mergeItems(ArrayList<Post> items) {
		ArrayList<Post> merged = new ArrayList<Post>();
    	for (int i = 0; i < items.size(); i++) {
    		Post post = items.get(i);
    		if (this.items.indexOf(post) != -1) continue;
    		if (this.isBlocked(post)) continue;
    		// Posts of other types are dropped; with type "photo" and a page of photo, text,
    		// photo, two posts are kept.
    		if ((this.type != null) && !post.getType().equals(this.type)) continue;
    		if (this.prepend) {
    			this.items.add(merged.size(), post);
    		}
    		else {
    			this.items.add(post);
    		}
    		merged.add(post);
    	}
    	// Skipped posts are counted too, so the offset used by the next refresh moves past the
    	// whole page, three in that example.
    	this.itemCount += items.size();
    	return merged;
	}

	@Override
	protected List<StringPair> buildParams() {
		List<StringPair> params = super.buildParams();
		// the type is filtered in mergeItems instead of being sent
		if (this.type != null) {
			Iterator<StringPair> it = params.iterator();
			while (it.hasNext()) {
				StringPair pair = it.next();
				if (((String)pair.getFirst()).equals("type")) {
					// Breaking right after the removal means the iterator is not used again on the
					// changed list.
					params.remove(pair);
					break;
				}
			}
		}
		return params;
	}
	
	@Override
	protected String getTotalKey() {
		return "liked_count";
	}
}
