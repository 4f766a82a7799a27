/*
 * Models one blog of an account, built either from a JSON blog object or from a database cursor
 * row. It is written back through toContentValues into the table described by getCreateTableSql.
 * getHostName derives the host from the blog URL, and getAvatar uses that host to build the avatar
 * address.
 */
package app.tumblr.timeline;

import android.content.ContentValues;
import android.database.Cursor;

import java.net.MalformedURLException;
import java.net.URL;

import org.melberia.android.common.RemoteImage;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountBlog extends Model {
    public String name;
    public String url;
    public String title;
    public boolean primary;
    public int followers;
    public String tweet;
    public String facebook;
    public String type;

    public AccountBlog(JSONObject json) throws JSONException {
        this.name = json.getString("name");
        this.url = json.getString("url");
        this.title = json.getString("title");
        this.primary = json.getBoolean("primary");
        this.followers = json.getInt("followers");
        // tweet and facebook are optional: getString throws when the key is missing, and the empty
        // catch leaves the field null.
        try {
            this.tweet = json.getString("tweet");
        } catch (Exception e) {}
        try {
            this.facebook = json.getString("facebook");
        } catch (Exception e) {}

        this.type = json.getString("type");
    }

    public AccountBlog(Cursor cursor) {
        // Columns are read by position in the order getColumnNames lists, so a query must select
        // them in exactly that order.
        this.name = cursor.getString(0);
        this.url = cursor.getString(1);
        this.title = cursor.getString(2);
        // Any nonzero value counts as primary, including the schema default of -1.
        this.primary = cursor.getInt(3) != 0;
        this.followers = cursor.getInt(4);
        this.tweet = cursor.getString(5);
        this.facebook = cursor.getString(6);
        this.type = cursor.getString(7);
    }

    public static String getTableName() {
        return "user_blog";
    }


    public String getHostName() {
        try {
            URL urlObject = new URL(this.url);
            return urlObject.getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * The avatar is always requested at size 128; any exception while building the image yields
     * null.
     */
    public RemoteImage getAvatar() {
        try {
            return new RemoteImage("https://api.tumblr.com/v2/blog/" + getHostName() + "/avatar/128");
        } catch (Exception e) {
            return null;
        }
    }

    public static String getColumnNames() {
        return "name, url, title, is_primary, followers, tweet, facebook, type";
    }

    /**
     * Builds an autoincrement _id key plus eight columns. "if not exists" makes the statement
     * harmless to run on every start.
     */
    public static String getCreateTableSql() {
        StringBuffer buffer = new StringBuffer();

        buffer.append("create table if not exists ");
        buffer.append(AccountBlog.getTableName());

        buffer.append("(");
        buffer.append("_id integer primary key autoincrement ");
        buffer.append(",");
        buffer.append("name").append(" ").append("text default null");
        buffer.append(",");
        buffer.append("url").append(" ").append("text default null");
        buffer.append(",");
        buffer.append("title").append(" ").append("text default null");
        buffer.append(",");
        buffer.append("is_primary").append(" ").append("integer default -1");
        buffer.append(",");
        buffer.append("followers").append(" ").append("integer default -1");
        buffer.append(",");
        buffer.append("tweet").append(" ").append("text default null");
        buffer.append(",");
        buffer.append("facebook").append(" ").append("text default null");
        buffer.append(",");
        buffer.append("type").append(" ").append("text default null");

        buffer.append(")");

        return buffer.toString();
    }

    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("name", this.name);
        cv.put("url", this.url);
        cv.put("title", this.title);
        // The boolean is stored for is_primary and read back by the cursor constructor as nonzero
        // meaning true.
        cv.put("is_primary", this.primary);
        cv.put("followers", this.followers);
        cv.put("tweet", this.tweet);
        cv.put("facebook", this.facebook);
        cv.put("type", this.type);
        return cv;
    }
}
