/*
 * Keeps a paged list of posts from one API endpoint and carries it across parcels and app
 * restarts. getRefreshItems, getReloadItems and getMoreItems each extend buildParams with paging.
 * fetchItems requests url, reads the post array under responseKey and the total under getTotalKey
 * into cursor, and mergeItems adds new posts from unblocked blogs. writeToParcel puts fields in
 * the parcel but items in a disk cache file, which the parcel constructor reads and deletes. With
 * prefKey set, saveCache writes posts from head as JSON, save stores head's id in preferences, and
 * refresh reloads that JSON on a worker thread.
 */
package app.tumblr.timeline;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import app.core.ApiConfig;
import app.core.DiskCache;
import app.core.PagedList;
import app.core.StringPair;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged list of posts fetched from the API endpoint at url; subclasses only change parameters,
 * response keys and cache keys.
 */
public class TumblrTimeline extends PagedList<Post> implements Parcelable {
    
	/**
	 * Post where the JSON cache starts; its id is what save stores under prefKey.
	 */
	protected Post head;
	protected String url;
	protected ApiConfig auth;
	protected String type;
	protected ArrayList<String> blockedNames;
	/**
	 * While this is null, loadCache, commitHead and writeCache do nothing; set it to enable the
	 * JSON file and the stored head.
	 */
	protected String prefKey = null;
	
	public static final Parcelable.Creator<TumblrTimeline> CREATOR = new Parcelable.Creator<TumblrTimeline>() {
        public TumblrTimeline createFromParcel(Parcel in) {
            return new TumblrTimeline(in);
        }

        public TumblrTimeline[] newArray(int size) {
            return new TumblrTimeline[size];
        }
	};

	public TumblrTimeline(Parcel in) {
		super();
		// Read order must match writeToParcel exactly: cursor, itemCount, url, token, secret,
		// type, blockedNames, targetKey.
		this.cursor = in.readLong();
		this.itemCount = in.readInt();
		this.url = in.readString();
		String token = in.readString();
		String tokenSecret = in.readString();
		// Empty strings stand for a null ApiConfig, since writeToParcel writes "" for both token
		// and secret when auth is null.
		if (!token.isEmpty() && !tokenSecret.isEmpty()) this.auth = new ApiConfig(token, tokenSecret);
		else this.auth = null;
		this.type = in.readString();
		if (this.type.equals("")) this.type = null;
		this.blockedNames = new ArrayList<String>();
		in.readList(this.blockedNames, String.class.getClassLoader());
		this.targetKey = in.readString();
		this.items = new ArrayList<Post>();
		// Items travel through a disk file rather than the parcel; the file name must match the
		// one writeToParcel used, which depends on url and type restored above.
		File f = new File(DiskCache.getInstance().getDirectory(), cacheFileName());
		// Restored items come only from this file; if it is missing, items stay empty.
		if (f.exists()) {
			try (FileInputStream fis = new FileInputStream(f)) {
				ObjectInputStream ois = new ObjectInputStream(fis);
				// Posts are Parcelable, not Serializable, so the file holds them as a marshalled parcel.
				byte[] bytes = (byte[])ois.readObject();
				Parcel posts = Parcel.obtain();
				posts.unmarshall(bytes, 0, bytes.length);
				posts.setDataPosition(0);
				this.items = posts.createTypedArrayList(Post.CREATOR);
				posts.recycle();
				ois.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The file is deleted after reading, even on failure, so a second restore from the
			// same parcel gets no items.
			f.delete();
		}
	}

	protected TumblrTimeline(String url, ApiConfig auth, String type) {
		this.url = url;
		this.auth = auth;
		this.type = type;
		this.blockedNames = new ArrayList<String>();
	}
	
	/**
	 * Name of the disk cache file; a null type adds the word null by string concatenation, so
	 * timelines with the same url differ by type.
	 */
	private String cacheFileName() {
		// Encoded, the URL's slashes stay out of the path.
		return Uri.encode(this.url + this.type);
	}

	public int describeContents() {
		return 0;
	}
	
	/**
	 * Fills the list from prefKey's JSON file and returns true only if at least one post was
	 * parsed. A missing, unreadable or non-array file returns false, and an unreadable file is
	 * also deleted.
	 */
	private boolean loadCache(Context context) {
		if (this.prefKey == null) return false;

		String dirPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
		String filePath = dirPath + "/" + this.prefKey + ".json";
		File cacheFile = new File(filePath);
		if (!cacheFile.exists() || cacheFile.isDirectory()) return false;

		String content = null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile)));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			content = sb.toString();
		}
		catch (Exception ex) {
			// no output
		}
		finally {
			try { br.close(); } catch (Exception ex) {}
		}

		if (content == null) {
			cacheFile.delete();
			return false;
		}

		try {
			JSONArray jsonArray = new JSONArray(content);

			ArrayList<Post> posts = new ArrayList<Post>();
			// A bad entry ends the loop, and posts parsed before it stay added.
			try {
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject itemJson = jsonArray.getJSONObject(i);
					Post item = new Post(itemJson);
					add(item);
					posts.add(item);
					// The first post in the file becomes head, matching writeCache, which starts
					// the file at head.
					if (i == 0)	{
						this.head = item;
					}
				}
			}
			catch (Exception ex) {
				// no output
			}

			// Re-stores the head id, or removes it if head is still null.
			commitHead(context);

			return posts.size() > 0;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Stores head's post id under prefKey in default shared preferences, or removes the key when
	 * head is null; commit writes synchronously.
	 */
	private void commitHead(Context context) {
		if (this.prefKey == null) return;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		if (this.head == null) {
			editor.remove(this.prefKey);
		}
		else {
			editor.putLong(this.prefKey, this.head.postId);
		}
		editor.commit();
	}

	/**
	 * Writes up to count posts, starting at head, to prefKey's JSON file on a new thread. Nothing
	 * is written when head is null or no longer in items.
	 */
	private void writeCache(Context context, final int count) {
		if (this.prefKey == null) return;
		
		int headIndex = -1;
		if (this.head != null) {
			headIndex = this.items.indexOf(this.head);
		}
		if (headIndex < 0) return;

		// The thread reads a copy, so changes made meanwhile stay out of the written file.
		final ArrayList<Post> list = new ArrayList<Post>(this.items);
		String dirPath = context.getApplicationContext().getFilesDir().getAbsolutePath();
		final String path = dirPath + "/" + this.prefKey + ".json";
		final int start = headIndex;

		new Thread(new Runnable() {
			public void run() {
				JSONArray array = new JSONArray();
				// With head at index 3 of 120 posts and count 100, posts 3 to 102 are written.
				for (int i = Math.max(0, start); i < Math.min(start + count, list.size()); i++) {
					array.put(list.get(i).getJson());
				}
				String content = array.toString();

				// One lock for every timeline, so two concurrent writes of a file are serialized.
				synchronized (TumblrTimeline.class) {
					File out = new File(path);
					BufferedOutputStream bos = null;

					try {
						bos = new BufferedOutputStream(new FileOutputStream(out));
						bos.write(content.getBytes());
					}
					catch (Exception ex) {
						// no output
					}
					finally {
						if (bos != null) {
							try {
								bos.close();
							}
							catch (Exception ex) {
								// no output
							}
						}
					}
				}
			}
		}).start();
	}
	
	public void setHead(Post head) {
		this.head = head;
	}

	/**
	 * Field of the response object that fetchItems reads into cursor.
	 */
	protected String getTotalKey() {
		return "total_posts";
	}
	@Override
	protected List<StringPair> getRefreshItems() {
		List<StringPair> params = this.buildParams();
		// Pages by offset; itemCount counts every fetched post, so after 50 fetched the next
		// request asks from offset 50.
		params.add(new StringPair("offset", Integer.toString(this.itemCount)));
		return params;
	}

	@Override
	protected List<StringPair> getReloadItems() {
		// A reload sends only the base parameters, with no paging pair.
		return this.buildParams();
	}

	@Override
	protected List<StringPair> getMoreItems() {
		List<StringPair> params = this.buildParams();
		if (this.items.size() > 0) {
			Post lastItem = this.items.get(0);
			// Asks for posts since the id of the first held post.
			params.add(new StringPair("since_id", Long.toString(lastItem.postId)));
		}
		return params;
	}
	
	/**
	 * Turns each entry of the response array into a Post; a missing key or a non-object entry
	 * throws JSONException to the caller.
	 */
	@Override
	protected ArrayList<Post> fetchItems(List<StringPair> params)
			throws JSONException {
		JSONObject response = TumblrApi.executeRequest("GET", this.url, params, this.auth);
		JSONObject responseObject = null;
		JSONArray array;
		// A null responseKey means response is itself the array, with no object to hold a total.
		if (this.responseKey() == null) {
			array = response.getJSONArray("response");
		}
		else {
			responseObject = response.getJSONObject("response");
			array = responseObject.getJSONArray(this.responseKey());
		}

		ArrayList<Post> result = new ArrayList<Post>();
		
        for (int i = 0; i < array.length(); i++) {
            JSONObject postObject = array.getJSONObject(i);
            result.add(new Post(postObject));
        }

        try {
        	// When there is no response object or the total key is missing, the exception sets
        	// cursor to -1.
        	this.cursor = responseObject.getInt(this.getTotalKey());
        }
        catch (Exception ex) {
        	this.cursor = -1;
        }

		return result;
	}

	/**
	 * Adds fetched posts that are not already held and not from a blocked blog, and returns only
	 * those added.
	 */
	@Override
	protected ArrayList<Post> mergeItems(ArrayList<Post> items) {
		ArrayList<Post> merged = new ArrayList<Post>();
    	for (int i = 0; i < items.size(); i++) {
    		Post post = items.get(i);
    		if (this.items.indexOf(post) != -1) continue;
    		if (this.isBlocked(post)) continue;
    		if (this.prepend) {
    			// Inserting at merged.size() keeps the page's order at the top: [A,B] merged with
    			// [X,Y] becomes [X,Y,A,B].
    			this.items.add(merged.size(), post);
    		}
    		else {
    			this.items.add(post);
    		}
    		merged.add(post);
    	}
    	// Includes skipped duplicates and blocked posts, since this count drives the offset in
    	// getRefreshItems.
    	this.itemCount += items.size();
    	return merged;
	}
	
	/**
	 * Shared parameters: the optional type, a page size of 50 and reblog_info; subclasses add to
	 * this list.
	 */
	protected List<StringPair> buildParams() {
        List<StringPair> params = new ArrayList<StringPair>();

        if (this.type != null) params.add(new StringPair("type", this.type));
        params.add(new StringPair("limit", "50"));
		params.add(new StringPair("reblog_info", "true"));

        return params;
	}

	/**
	 * A post whose blog_name cannot be read is not blocked by any name.
	 */
	protected boolean isBlocked(Post post) {
		Iterator<String> names = this.blockedNames.iterator();
		while (names.hasNext()) {
			String blockedName = names.next();
			try {
				if (post.getStringField("blog_name").equals(blockedName)) return true;
			}
			catch (Exception ex) {}
		}
		return false;
	}
	
	/**
	 * Loads only the disk cache on a worker thread, then calls callback with null through a
	 * Handler created on the calling thread. That thread therefore needs a Looper.
	 */
	public void refresh(final Context context, final TumblrApi.ResultCallback callback) {
		final Handler handler = new Handler();
		new Thread() {
			public void run() {
				TumblrTimeline.this.loadCache(context);
				handler.post(new Runnable() {
					public void run() {
						if (callback != null) callback.onResult(null);
					}
				});
			}
		}.start();
	}

	protected String responseKey() {
		return "posts";
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.cursor);
		out.writeInt(this.itemCount);
		out.writeString(this.url);
		// A null auth or type is written as an empty string, which the parcel constructor reads
		// back as null.
		out.writeString((this.auth != null)? this.auth.getToken() : "");
		out.writeString((this.auth != null)? this.auth.getTokenSecret() : "");
		out.writeString((this.type != null)? this.type : "");
		out.writeList(this.blockedNames);
		out.writeString(this.targetKey);
        File f = new File(DiskCache.getInstance().getDirectory(), cacheFileName());
        // Items are serialized to the shared disk cache; two timelines with the same url and type
        // use the same file.
        if (f.exists()) f.delete();
		try (FileOutputStream fos = new FileOutputStream(f)) {
	        ObjectOutputStream oos = new ObjectOutputStream(fos);
	        Parcel posts = Parcel.obtain();
	        posts.writeTypedList(items);
	        // The marshalled parcel bytes are stored as one byte array object, which the parcel
	        // constructor reads back.
	        oos.writeObject(posts.marshall());
	        posts.recycle();
	        oos.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores only the head id; saveCache writes the posts.
	 */
	public void save(Context context) {
		this.commitHead(context);
	}

	public void saveCache(Context context) {
		// Caches at most 100 posts from head onward.
		this.writeCache(context, 100);
	}
}
