/*
 * Static SQLite access to stored accounts and their blogs. init must run first to create the two
 * open helpers. Each public query then opens the account database and starts a non-exclusive
 * transaction through beginTransaction, and ends it through endTransaction. The file-backed helper
 * holds the account and account-blog tables. The post helper passes no file name, so its database
 * lives in memory only.
 */
package app.tumblr.timeline;

import android.content.ContentProvider;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public abstract class TumblrDatabase extends ContentProvider {

	private static MainOpenHelper accountHelper;
	private static PostOpenHelper postHelper;

	/**
	 * Version 2 of the file database. A fresh install drops and recreates both account tables; an
	 * upgrade only drops any post table in this file and leaves the account tables as they are.
	 */
	public static class MainOpenHelper extends SQLiteOpenHelper {
		public MainOpenHelper(Context context) {
			super(context, "tumblr.db", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("drop table if exists " + Account.tableName());
			db.execSQL("drop table if exists " + AccountBlog.getTableName());

			db.execSQL(Account.createTableSql());
			db.execSQL(AccountBlog.getCreateTableSql());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + Post.tableName());
		}
	}

	/**
	 * A null name makes SQLite keep this database in memory, so the post table is created on first
	 * open and is gone when the helper's database closes.
	 */
	public static class PostOpenHelper extends SQLiteOpenHelper {
		public PostOpenHelper(Context context) {
			super(context, null, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("drop table if exists " + Post.tableName());
			db.execSQL(Post.createTableSql());
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("drop table if exists " + Post.tableName());
			onCreate(db);
		}
	}

	/**
	 * Changes are committed only when success is true; ending without marking success rolls them
	 * back.
	 */
	private static void endTransaction(SQLiteDatabase db, boolean success) {
		if (success) {
			db.setTransactionSuccessful();
		}
		db.endTransaction();
	}

	/**
	 * Returns the first account row with the given name, or null when none matches or the query
	 * throws.
	 */
	public static Account getAccount(Context context, String name) {
		SQLiteDatabase db = beginTransaction(context, false);

		Account account = null;

		Cursor cursor = null;

		StringBuffer sql = new StringBuffer();
		StringBuffer where = new StringBuffer().append("where ")
				.append("name = ?");

		// The column order from Account.columnNames matches the positions that Account(Cursor)
		// reads.
		sql.append("select distinct ").append(Account.columnNames().toString());
		sql.append(" from ").append(Account.tableName());
		sql.append(" ").append(where);

		try {
			cursor = db.rawQuery(sql.toString(), new String[] { name });
		} catch (Exception e) {
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				account = new Account(cursor);
			}
			cursor.close();
		}

		endTransaction(db, true);
		return account;
	}

	/**
	 * Returns every stored account, or an empty list when the table is empty or the query fails.
	 * distinct drops rows that are identical in all six columns.
	 */
	public static ArrayList getAccounts(Context context) {
		SQLiteDatabase db = beginTransaction(context, false);

		ArrayList accounts = new ArrayList();

		Cursor cursor = null;

		StringBuffer sql = new StringBuffer();

		sql.append("select distinct ").append(Account.columnNames());
		sql.append(" from ").append(Account.tableName());

		try {
			cursor = db.rawQuery(sql.toString(), null);
		} catch (Exception e) {
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					Account account = new Account(cursor);
					accounts.add(account);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		endTransaction(db, true);
		return accounts;
	}

	public static AccountBlog getBlogByName(Context context, String name) {
		SQLiteDatabase db = beginTransaction(context, false);

		AccountBlog blog = null;

		Cursor cursor = null;

		StringBuffer sql = new StringBuffer();
		StringBuffer where = new StringBuffer().append("where ")
				.append("name = ?");

		sql.append("select distinct ").append(AccountBlog.getColumnNames().toString());
		sql.append(" from ").append(AccountBlog.getTableName());
		sql.append(" ").append(where);

		try {
			cursor = db.rawQuery(sql.toString(), new String[] { name });
		} catch (Exception e) {
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				blog = new AccountBlog(cursor);
			}
			cursor.close();
		}

		endTransaction(db, true);
		return blog;
	}

	/**
	 * Returns the number of deleted rows, 0 when no account has that name. Rows in the
	 * account-blog table are left in place.
	 */
	public static int deleteAccount(Context context, String name) {
		SQLiteDatabase db = beginTransaction(context, true);
		int affected = db.delete(Account.tableName(), "name = ?",
				new String[] { name });
		endTransaction(db, true);

		return affected;
	}

	public static void init(Context context) {
		accountHelper = new MainOpenHelper(context);
		postHelper = new PostOpenHelper(context);
	}

	/**
	 * context is not used, and the writable flag only picks which database getter is called.
	 */
	private static SQLiteDatabase beginTransaction(Context context,
			boolean writable) {
		SQLiteOpenHelper helper = accountHelper;

		SQLiteDatabase db = writable ? helper.getWritableDatabase()
				: helper.getReadableDatabase();

		db.beginTransactionNonExclusive();

		return db;
	}

	/**
	 * Inserts the account row, then each of its blogs whose name is not already stored under any
	 * account. Each lookup calls getBlogByName, which begins and ends its own transaction while
	 * this one is still open.
	 */
	public static void saveAccount(Context context, Account account) {
		SQLiteDatabase db = beginTransaction(context, true);

		// The table puts no unique constraint on name, so saving a name that already exists adds
		// another row.
		db.insert(Account.tableName(), null, account.toContentValues());

		if (account.blogs != null) {
			for (AccountBlog blog : account.blogs) {
				AccountBlog existing = TumblrDatabase.getBlogByName(context,
						blog.name);
				if (existing == null) {
					db.insert(AccountBlog.getTableName(), null, blog.toContentValues());
				}
			}
		}
		endTransaction(db, true);
	}

}
