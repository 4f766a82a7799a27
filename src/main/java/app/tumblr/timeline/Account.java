/*
 * Maps a signed-in account between an SQLite row and an object. createTableSql defines the table,
 * toContentValues builds the values for an insert, and the Cursor constructor reads a row back.
 * That constructor reads columns by position, so the query must select columnNames in exactly this
 * order.
 */
package app.tumblr.timeline;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.ApiConfig;

public class Account extends AccountBase {

	public ApiConfig token;

	/**
	 * The order here must match cursor indexes 0 to 5 in the Cursor constructor: name, following,
	 * likes, blog names, token, secret.
	 */
	public static String columnNames() {
		return "name, following, likes, blog_name_csv, access_token, access_token_secret";
	}

	public static String tableName() {
		return "account";
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("following", following);
		values.put("likes", likes);
		values.put("blog_name_csv", blogNames);

		// Without a token the two token columns are left out, so an insert stores their default of
		// null.
		if (token != null) {
			values.put("access_token", token.getToken());
			values.put("access_token_secret", token.getTokenSecret());
		}

		return values;
	}

	public static String createTableSql() {
		StringBuffer sql = new StringBuffer();

		sql.append("create table if not exists ").append(tableName());
		sql.append("(_id integer primary key autoincrement ");
		sql.append(",").append("name").append(" ").append("text default null");
		sql.append(",").append("following").append(" ").append("integer default -1");
		sql.append(",").append("likes").append(" ").append("integer default -1");
		sql.append(",").append("blog_name_csv").append(" ").append("text default null");
		sql.append(",").append("access_token").append(" ").append("text default null");
		sql.append(",").append("access_token_secret").append(" ").append("text default null");
		sql.append(')');

		return sql.toString();
	}
	
	public Account(AccountBase account, ApiConfig token) {
		super(account);
		this.token = token;
	}

	public Account(Cursor cursor) {
		name = cursor.getString(0);
		following = cursor.getInt(1);
		likes = cursor.getInt(2);
		blogNames = cursor.getString(3);
		// A token object is always built here, even when both stored columns are null.
		token = new ApiConfig(cursor.getString(4), cursor.getString(5));
	}
}
