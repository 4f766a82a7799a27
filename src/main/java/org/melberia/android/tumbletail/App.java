/*
 * Application object that prepares shared services once per process. It starts the mobile ads SDK
 * and the app-open ad manager, configures TumblrApi with a cache directory, and sets up the GIF
 * disk cache. It also loads two asset typefaces and reads one HTML template per post type.
 * buildPostHtml later fills those templates from a Post, so it depends on onCreate having run, and
 * getInstance returns null until then.
 */
package org.melberia.android.tumbletail;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import androidx.multidex.MultiDex;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.Post;
import org.melberia.android.common.DiskCache;

public class App extends Application {

	/**
	 * Assigned only at the end of onCreate, and only if still null.
	 */
	static App instance;

	public static App getInstance() {
		return instance;
	}

	// read stream and dump it into
	// a byte array, which is then returned as a string
	private String readAsset(String path)
	{
		try {
			InputStream is = this.getResources().getAssets().open(path);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte []data = new byte[4096];
			for (;;) {
				int n = is.read(data);
				// read returns -1 at end of stream, and a 0 also ends the loop.
				if (n <= 0) {
					break;
				}
				baos.write(data, 0, n);
			}
			is.close();
			// toString decodes the bytes with the platform default charset. On any exception the
			// method returns null, and that null becomes the template for that type.
			return baos.toString();
		} catch (Exception e) {}
		return null;
	}

	private Typeface social;
	private Typeface standard;
	public Typeface getSocialTypeface() {
		return social;
	}
	public Typeface getStandardTypeface() {
		return standard;
	}

	/**
	 * Maps a post type string to raw template text. onCreate fills seven entries, with "chat"
	 * reading conversation.html and "text" reading regular.html.
	 */
	private HashMap templates;
	public String buildPostHtml(Post post, int width) {
		// A type with no template, or a null template from a failed asset read, gives null here
		// and ends the build.
		String s = (String)templates.get(post.getType());
		if (s == null) {
			return null;
		}
		// String.replace substitutes every occurrence of a placeholder, and "%css" always becomes
		// "base".
		s = s.replace("%css", "base");
		if (post.getType().equals("quote")) {
			// Example for a quote: "%text" gets the post's "text" field and "%source" its
			// "source". Absent fields become empty strings through getStringOrEmpty.
			s = s.replace("%text", post.getStringOrEmpty("text"))
					.replace("%source", post.getStringOrEmpty("source"));
		} else if (post.getType().equals("text")) {
			s = s.replace("%title", post.getStringOrEmpty("title"))
					.replace("%text", post.getStringOrEmpty("body"));
		} else if (post.getType().equals("link")) {
			// For a link, the title is wrapped in an anchor whose href is the post's "url" field.
			s = s.replace("%title", "<a href=\""+post.getStringOrEmpty("url")+"\">"+post.getStringOrEmpty("title")+"</a>")
					.replace("%desc", post.getStringOrEmpty("description"));
		} else if (post.getType().equals("chat")) {
			s = s.replace("%text", post.getStringOrEmpty("body"));
		} else if (post.getType().equals("video")) {
			// Video is the only branch that uses width, passing it to getEmbedCode.
			s = s.replace("%title", post.getStringOrEmpty("caption"))
					.replace("%text", post.getEmbedCode(width));
		} else if (post.getType().equals("audio")) {
			s = s.replace("%title", post.getStringOrEmpty("caption"))
					.replace("%text", "")
					.replace("%player", post.getStringOrEmpty("player"));
		} else if (post.getType().equals("answer")) {
			s = s.replace("%title", post.getStringOrEmpty("question"))
					.replace("%text", post.getStringOrEmpty("answer"));
		} else {
			// Any other type returns null, even if a template for it existed.
			return null;
		}
		// The shared placeholders are filled after the type-specific ones. For example, a
		// note_count of 12 becomes "12 notes".
		s = s
				.replace("%posted", post.getStringOrEmpty("blog_name"))
				.replace("%note_count", post.getIntField("note_count")+" notes")
				.replace("%reblogged", post.getStringOrEmpty("reblogged_from_name"))
				.replace("%original", post.getStringOrEmpty("reblogged_root_name"));
		// Every blockquote tag is removed, including those inside the post's own text.
		s=s.replace("<blockquote>", "")
		.replace("</blockquote>", "");
		Log.d("html", s);
		return s;
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Installed in attachBaseContext so that classes in secondary dex files can load before
		// onCreate runs.
		MultiDex.install(this);
	}

	private static AppOpenManager appOpenManager;

	@Override
	public void onCreate() {
		super.onCreate();

		// Initialize the Google Mobile Ads SDK.
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus status) {
			}
		});

		// OpenAds
		appOpenManager = new AppOpenManager(this);

		// Two separate subdirectories of the app cache dir: one for API data and one for the GIF
		// DiskCache.
		String cacheDirPath = getApplicationContext().getCacheDir()+"/cache/";
		String gifCacheDirPath = getApplicationContext().getCacheDir()+"/gifcache/";
		TumblrApi.configure("YOUR_TUMBLR_CONSUMER_KEY", "YOUR_TUMBLR_CONSUMER_SECRET",
				cacheDirPath, getApplicationContext());
		DiskCache.init(gifCacheDirPath);
		// initialize fonts
		standard = Typeface.createFromAsset(getAssets(),
		        "ss-standard.otf");
		social = Typeface.createFromAsset(getAssets(),
		        "ss-social-regular.otf");

		templates = new HashMap();
		templates.put("answer", readAsset("web/answer.html"));
		templates.put("audio", readAsset("web/audio.html"));
		templates.put("chat", readAsset("web/conversation.html"));
		templates.put("link", readAsset("web/link.html"));
		templates.put("quote", readAsset("web/quote.html"));
		templates.put("text", readAsset("web/regular.html"));
		templates.put("video", readAsset("web/video.html"));
		
		// Called only for its effect; the return value is not used.
		SaveDestination.getSelectedDestinations(getApplicationContext());

		if (instance == null)
			instance = this;
	}
}
