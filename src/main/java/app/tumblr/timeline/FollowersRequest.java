/*
 * Fetches one page of a blog's followers from the Tumblr API and turns each user object into a
 * Blog. targetKey is different for each blog name. cursor is set to the reported follower total,
 * or -1 when that is missing.
 */
package app.tumblr.timeline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ApiConfig;

public class FollowersRequest extends OffsetRequest {

	private String blogName;
	
	public FollowersRequest(String blogName, ApiConfig token) {
		super(token);
		
		this.blogName = blogName;
		this.targetKey = "org.melberia.android.tumblr.Followers." + blogName;
	}

	@Override
	protected ArrayList fetchItems(List uriParams) throws JSONException {

		// uriParams carries the paging parameters built by OffsetRequest.
		JSONObject json = TumblrApi.executeRequest("GET",
				"https://api.tumblr.com/v2/blog/" + blogName + "/followers", uriParams, token);

		json = json.getJSONObject("response");

		JSONArray users = json.getJSONArray("users");
		ArrayList followers = new ArrayList();

		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);

			followers.add(new Blog(user));
		}

		try {
			cursor = json.getInt("total_users");
		} catch (Exception e) {
			cursor = -1;
		}

		return followers;
	}
}
