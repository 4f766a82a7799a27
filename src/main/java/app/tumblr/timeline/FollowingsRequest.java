/*
 * Fetches one page of the blogs the signed-in user follows and converts each one to a Blog. cursor
 * is set to the reported total of followed blogs, or -1 when it is missing.
 */
package app.tumblr.timeline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiConfig;

public class FollowingsRequest extends OffsetRequest {

	public FollowingsRequest(ApiConfig token) {
		super(token);
		
		this.targetKey = "org.melberia.android.tumblr.Followings";
	}

	@Override
	protected ArrayList fetchItems(List uriParams) throws JSONException {

		JSONObject json = TumblrApi.executeRequest("GET",
				"https://api.tumblr.com/v2/user/following", uriParams, token);

		json = json.getJSONObject("response");

		JSONArray blogs = json.getJSONArray("blogs");
		ArrayList followings = new ArrayList();

		for (int i = 0; i < blogs.length(); i++) {
			Blog blog = new Blog(blogs.getJSONObject(i));
			// Every blog in this list is followed, so the status is forced to "follow" whatever
			// the JSON constructor derived.
			blog.followStatus = "follow";
			
			followings.add(blog);
		}

		try {
			cursor = json.getInt("total_blogs");
		} catch (Exception e) {
			cursor = -1;
		}

		return followings;
	}
}
