/*
 * Models a user account built from the user info JSON: its name, following and likes counts, and
 * its blogs. parse fills both the blogs list and the comma-joined blogNames string in one pass. An
 * account whose blogs list was never parsed rebuilds it on demand by looking up each name in
 * TumblrDatabase. getPrimaryBlog, getBlogByName and getAvatar all go through getBlogs, so they
 * behave the same whichever source filled the account.
 */
package app.tumblr.timeline;

import android.content.Context;

import java.util.ArrayList;

import org.melberia.android.common.RemoteImage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user account with counts from the user info reply. Its blogs are kept both as AccountBlog
 * objects and as a comma-joined name list.
 */
public class AccountBase extends Model {
    public String name;
    public int following;
    public int likes;
    public String blogNames;
    protected ArrayList<AccountBlog> blogs;

    public AccountBase() {}

    /**
     * A parsed list is returned as is. Otherwise a fresh list is built on every call and not
     * stored, skipping names the database does not know: with blogNames "a,b" and only "a" stored,
     * the result holds one blog.
     */
    public ArrayList getBlogs(Context context) {
        if (this.blogs != null) {
            return this.blogs;
        }
        // not parsed from JSON: load the blogs listed in blogNames from the database
        ArrayList result = new ArrayList();

        for (String name : this.blogNames.split(",")) {
            AccountBlog blog = TumblrDatabase.getBlogByName(context, name);
            if (blog != null) {
                result.add(blog);
            }
        }

        return result;
    }

    /**
     * Returns the first blog flagged primary, or null when none is.
     */
    public AccountBlog getPrimaryBlog(Context context) {
        ArrayList<AccountBlog> blogs = getBlogs(context);
        for (AccountBlog blog : blogs) {
            if (blog.primary) {
                return blog;
            }
        }
        return null;
    }

    public AccountBlog getBlogByName(Context context, String name) {
        ArrayList<AccountBlog> blogs = getBlogs(context);
        for (AccountBlog blog : blogs) {
            // The match is exact and case-sensitive.
            if (blog.name.equals(name)) {
                return blog;
            }
        }
        return null;
    }

    public AccountBase(AccountBase account) {
        this.name = account.name;
        this.following = account.following;
        this.likes = account.likes;
        this.blogNames= account.blogNames;
        // Reference assignment, so the copy and the source share one blogs list.
        this.blogs = account.blogs;
    }

    public AccountBase(JSONObject json) throws JSONException {
        parse(json);
    }

    public void parse(JSONObject json) throws JSONException {
        // A new list is set first, so calling parse again replaces the blogs rather than appending
        // to them.
        blogs = new ArrayList<AccountBlog>();
        name = json.getString("name");
        following = json.getInt("following");
        likes = json.getInt("likes");

        StringBuffer names = new StringBuffer();

        JSONArray blogsArray = json.getJSONArray("blogs");
        for (int i = 0; i < blogsArray.length(); i++) {
            JSONObject blogObject = blogsArray.getJSONObject(i);
            AccountBlog blog = new AccountBlog(blogObject);
            blogs.add(blog);

            names.append(blog.name);

            // A comma goes only between names, giving "a,b,c" with no trailing comma for the split
            // in getBlogs.
            if (i + 1 < blogsArray.length()) {
                names.append(",");
            }
        }

        blogNames = names.toString();
    }

    public RemoteImage getAvatar(Context context) {
        return getPrimaryBlog(context).getAvatar();
    }
}
