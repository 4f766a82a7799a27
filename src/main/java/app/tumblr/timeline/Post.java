/*
 * Wraps one timeline post. The id, reblog key and liked flag are copied out of the API JSON, and
 * the whole JSON object is kept so other fields can be read on demand through getStringField and
 * getIntField. Photo posts also get a photos list built from the JSON's photos array. Posts
 * compare and test equal by id alone, and compareTo puts higher ids first. Parcelling writes the
 * three fields plus the JSON text, and reading parses that text again and rebuilds photos.
 */
package app.tumblr.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URL;
import java.util.ArrayList;

import org.melberia.android.common.RemoteImage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post extends TimelineItem implements Comparable, Parcelable {
	public long postId;
	public String reblogKey;
	public boolean liked;

	private JSONObject json;

	public ArrayList photos;

	public static String tableName() {
		return "post";
	}

	public static String createTableSql() {
		StringBuffer sql = new StringBuffer();

		sql.append("create table if not exists ").append(tableName());
		sql.append("(_id integer primary key autoincrement ");
		sql.append(",").append("id").append(" ").append("bigint default -1");
		sql.append(",").append("reblog_key").append(" ").append("text default null");
		sql.append(",").append("liked").append(" ").append("integer default -1");
		sql.append(",").append("json").append(" ").append("text default null");
		sql.append(",").append("cached_date").append(" ").append("bigint default -1");
		sql.append(')');

		return sql.toString();
	}

	public String getType() {
		return getStringField("type");
	}

	public String getBlogName() {
		return getStringField("blog_name");
	}

	/**
	 * A missing or non-numeric field gives 0, so callers cannot tell a zero value from an absent
	 * one.
	 */
	public int getIntField(String name) {
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			return 0;
		}
	}

	/**
	 * A missing field gives null; callers in this class also treat the text "null" as empty, as
	 * getStringOrEmpty and getSummary show.
	 */
	public String getStringField(String name) {
		try {
			return json.getString(name);
		} catch (JSONException e) {
			return null;
		}
	}

	public JSONArray getTagsArray() {
		try {
			return json.getJSONArray("tags");
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	/**
	 * Joins the tags with commas and no trailing comma; for example, ["a","b"] gives "a,b", and a
	 * post with no tags gives an empty string.
	 */
	public String getTagsCsv() {
		StringBuffer buffer = new StringBuffer();
		JSONArray tags = getTagsArray();
		for (int i = 0; i < tags.length(); i++) {
			try {
				buffer.append(tags.getString(i));
				if (i < tags.length() - 1) {
					buffer.append(",");
				}
			} catch (JSONException e) {
			}
		}
		return buffer.toString();
	}

	/**
	 * Higher ids sort first; for example, ids 5 and 9 order as 9, 5. An argument that is not a
	 * Post compares as equal.
	 */
	public int compareTo(Object obj) {
		try {
			Post other = (Post) obj;
			if (this.postId < other.postId) {
				return 1;
			} else if (this.postId > other.postId) {
				return -1;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Builds the 128-pixel avatar from the host of post_url, and returns null when that URL is
	 * missing or malformed.
	 */
	public RemoteImage getAvatar() {
		try {
			String url = getStringField("post_url");
			String host = new URL(url).getHost();
			return new RemoteImage("https://api.tumblr.com/v2/blog/" + host
					+ "/avatar/128");
		} catch (Exception e) {
		}
		return null;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The JSON text goes last and is read back after the three fixed fields by the Parcel
	 * constructor.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(postId);
		out.writeString(reblogKey);
		out.writeInt(liked ? 1 : 0);
		try {
			out.writeString(json.toString());
		} catch (Exception e) {
		}
	}

	private Post(Parcel in) {
		postId = in.readLong();
		reblogKey = in.readString();
		liked = (in.readInt() != 0);
		// Any failure here leaves json or photos unset, so a post read from a parcel can lack
		// photos without any error.
		try {
			json = new JSONObject(in.readString());
			if (getType().equals("photo")) {
				photos = new ArrayList();
				JSONArray photoList = json.getJSONArray("photos");
				for (int i = 0; i < photoList.length(); i++) {
					photos.add(new Photo(photoList.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
		}
	}

	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
		public Post createFromParcel(Parcel in) {
			return new Post(in);
		}

		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	/**
	 * id and reblog_key are required and throw when missing, while liked is optional and stays
	 * false. On photo posts every photo must parse, because a Photo with no usable size throws and
	 * aborts the whole post.
	 */
	public Post(JSONObject json) throws JSONException {
		postId = json.getLong("id");
		reblogKey = json.getString("reblog_key");
		try {
			liked = json.getBoolean("liked");
		} catch (JSONException e) {
		}
		this.json = json;

		if (getType().equals("photo")) {
			photos = new ArrayList();
			JSONArray photoList = this.json.getJSONArray("photos");
			for (int i = 0; i < photoList.length(); i++) {
				photos.add(new Photo(photoList.getJSONObject(i)));
			}
		}
	}

	public JSONObject getJson() {
		return json;
	}

	/**
	 * Picks the text field that fits the post type: quote text is wrapped in curly quotes, and a
	 * link's title falls back to its description. A missing field or an unlisted type, such as
	 * photo, falls back to the blog name. The result then has HTML tags and line breaks removed.
	 */
	public String getSummary() {
		String summary = null;

		try {
			String type = getType();

			if (type.equals("quote")) {
				summary = getJson().getString("text");
				if (summary != null && summary.length() > 0) {
					summary = "\u201c" + summary + "\u201d";
				}
			} else if (type.equals("text")) {
				summary = getJson().getString("body");
			} else if (type.equals("link")) {
				summary = getJson().getString("title");

				if (summary == null || summary.isEmpty()
						|| summary.equals("null")) {
					summary = getJson().getString("description");
				}
			} else if (type.equals("chat")) {
				summary = getJson().getString("body");
			} else if (type.equals("audio")) {
				summary = getJson().getString("caption");
			} else if (type.equals("video")) {
				summary = getJson().getString("caption");
			} else if (type.equals("answer")) {
				summary = getJson().getString("answer");
			}

		} catch (Exception e) {
		}

		// Also catches the text "null" as an empty value.
		if (summary == null || summary.isEmpty() || summary.equals("null")) {
			summary = getBlogName();
		}

		summary = stripHtml(summary);
		summary = stripNewlines(summary);

		return summary;
	}

	public static String stripHtml(String html) {
		if (html != null) {
			// The non-greedy pattern removes each tag on its own; for example, "<b>hi</b> there"
			// becomes "hi there". Entities are left as they are.
			return html.replaceAll("<.*?>","");
		}
		return null;
	}

	public static String stripNewlines(String text) {
		if (text != null) {
			// Breaks are removed rather than replaced, so words on either side of a break are
			// joined.
			return text.replaceAll("[\n\r]", "");
		}
		return null;
	}

	public String getStringOrEmpty(String name) {
		String value = getStringField(name);
		// Turns both an absent field and the text "null" into an empty string.
		return (value == null || value.equals("null")) ? "" : value;
	}

	@Override
	public boolean equals(Object obj) {
		try {
			Post other = (Post) obj;
			// Matches compareTo: two posts are equal when their ids match, and any other type of
			// object gives false.
			return this.postId == other.postId;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Scans the player options from last to first, overwriting embed with each option that has a
	 * positive width below maxWidth. The result is the first fitting option in array order; if
	 * none fits, option 0 is used.
	 */
	public String getEmbedCode(int maxWidth) {
		String embed = "";
		try {
			JSONArray player = json.getJSONArray("player");
			for (int i = player.length() - 1; i >= 0; i--) {
				JSONObject option = player.getJSONObject(i);
				int width = option.optInt("width", 0);
				if (width > 0 && width < maxWidth) {
					embed = option.optString("embed_code", "");
				}
			}

			if (embed.length() == 0) {
				embed = player.getJSONObject(0).optString("embed_code", "");
			}
		} catch (Exception e) {
		}
		embed = embed.trim();
		// Only the opening video tag is edited: a standalone muted attribute is removed and
		// controls is added. For example, <video muted src=x> becomes <video src=x controls>.
		if (embed.startsWith("<video ")) {
			int index = embed.indexOf(">");
			if (index > 0) {
				String part1 = embed.substring(0, index + 1);
				String part2 = embed.substring(index + 1);
				part1 = part1.replaceAll("\\smuted\\s", " ");
				part1 = part1.replaceAll(">", " controls>");
				embed = part1 + part2;
			}
		}
		return embed;
	}
}
