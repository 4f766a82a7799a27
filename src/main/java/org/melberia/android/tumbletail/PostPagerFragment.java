/*
 * Shows a timeline's posts one per page in a swipeable pager, with a footer of reblog, like,
 * download and share buttons that act on whichever post is current. Photo posts become a list of
 * photo rows, info rows, tag buttons and a trailing spacer, built by a per-post list adapter.
 * Other posts become a web view filled with HTML that the app builds from the post, and links in
 * it are routed to blog timelines or external apps. Detached page views go into two pools for
 * reuse. The fragment listens on an event bus for timeline updates, keeping the pager on the same
 * post when the list changes, and for the activity's stop notice, saving the dashboard position.
 * onCreateView sets up every field and listener and onDestroyView clears them, so the fields are
 * usable only between those two calls.
 */
package org.melberia.android.tumbletail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.melberia.android.common.CachedImageView;
import org.melberia.android.common.GifPlayer;
import org.melberia.android.common.NoTouchWebView;
import org.melberia.android.common.RemoteImage;

import app.core.EventBus;
import app.core.SimpleDialog;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.Photo;
import app.tumblr.timeline.PhotoImageView;
import app.tumblr.timeline.PhotoSize;
import app.tumblr.timeline.Post;
import app.tumblr.timeline.TimelineDashboard;
import app.tumblr.timeline.TumblrTimeline;

@SuppressLint("SetJavaScriptEnabled")
public class PostPagerFragment extends LoggingFragment implements EventBus.BusListener, OnItemClickListener, OnItemLongClickListener {
	
	private androidx.viewpager.widget.ViewPager         pager;
	private TumblrTimeline           timeline;
	private PostPagerAdapter         pagerAdapter;
	private LinearLayout             footer;
	/**
	 * Page size in pixels, set by measurePagerSize and later by the global layout listener; photo
	 * rows size their frames from these values, so they must be set before the adapter builds any
	 * view.
	 */
	private int                      pageWidth;
	private int                      pageHeight;
	private Button                   retweetButton;
	private Button                   likeButton;
	private Button                   downloadButton;
	private Button                   shareButton;
	
	/**
	 * Kept in a field so onDestroyView can remove this same listener instance from the view tree
	 * observer.
	 */
	private OnGlobalLayoutListener   layoutListener;
	
	/**
	 * Footer height in dp, turned into pixels by multiplying by display density; at density 2.0 it
	 * is 96 pixels. It pads the bottom of web pages, sets the height of the trailing spacer row,
	 * and is subtracted from a single photo's frame height.
	 */
	private final int                footerHeightDp     = 48;
	
	/**
	 * Pools of detached page views; obtain methods take from index 0, recycle methods append to
	 * the end.
	 */
	private ArrayList listViewPool = new ArrayList();
	private ArrayList webViewPool = new ArrayList();
	
	/**
	 * Returns the post at the pager's current index, or null when anything fails (pager or adapter
	 * not set or already cleared, or an index outside the list), because every exception is
	 * caught.
	 */
	private Post getCurrentPost() {
		try {
			return (Post)pagerAdapter.getPosts().get(pager.getCurrentItem());
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * A pooled view is returned as it is; the click and long-click listeners are set only on a
	 * freshly created ListView.
	 */
	private View obtainListView(MainActivity activity, OnItemClickListener itemClickListener, OnItemLongClickListener itemLongClickListener) {
		if (listViewPool.size() > 0) {
			View view = (View)listViewPool.get(0);
			listViewPool.remove(0);
			return view;
		}
		else {
			ListView listView = new ListView(activity);
			listView.setOnItemClickListener(itemClickListener);
			listView.setOnItemLongClickListener(itemLongClickListener);
			return listView;
		}
	}
	
	/**
	 * Hands back a pooled web page container when one exists, otherwise builds a new one.
	 */
	private View obtainPageView(Context context, Post post) {
		if (webViewPool.size() > 0) {
			View view = (View)webViewPool.get(0);
			webViewPool.remove(0);
			return view;
		}
		else {
			return createWebPage(context, post);
		}
	}
	
	/**
	 * Builds a full-size centred overlay holding a 160 by 160 pixel backed frame with a large
	 * spinning progress bar; callers add it on top of a photo and hide it once loading ends or
	 * fails.
	 */
	private LinearLayout createLoadingView(Context context) {
		// loading
		LinearLayout loadingView = new LinearLayout(context);
		loadingView.setId(2);
		loadingView.setOrientation(LinearLayout.VERTICAL);
		loadingView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		loadingView.setGravity(Gravity.CENTER);
		// loading dialog
		FrameLayout loadingFrame = new FrameLayout(context);
		loadingFrame.setLayoutParams(new LayoutParams(160, 160));
		loadingFrame.setBackgroundResource(R.color.loading_background);
		loadingView.addView(loadingFrame);
		// loading indicator
		LinearLayout indicatorContainer = new LinearLayout(context);
		indicatorContainer.setOrientation(LinearLayout.VERTICAL);
		indicatorContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorContainer.setGravity(Gravity.CENTER);
		loadingFrame.addView(indicatorContainer);
		ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
		bar.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		indicatorContainer.addView(bar);
		// done
		return loadingView;
	}
	
	/**
	 * The returned container holds one WebView with id 1, which recycleWebView and instantiateItem
	 * look up by that id.
	 */
	private View createWebPage(Context context, Post post) {
		// post view
		LinearLayout webContainer = new LinearLayout(context);
		webContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		webContainer.setBackgroundColor(Color.parseColor("#efefef"));
		// Bottom padding equal to the footer height keeps the web content clear of the footer; at
		// density 3.0 the 48 dp give 144 pixels.
		webContainer.setPadding(0, 0, 0, (int)(context.getResources().getDisplayMetrics().density * (float)footerHeightDp));
		// web view
		WebView webView = new WebView(context);
		webView.setId(1);
		webView.setBackgroundColor(Color.parseColor("#efefef"));
		// JavaScript is needed because instantiateItem calls page functions through javascript:
		// URLs once a post page finishes loading.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(false);
		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		webContainer.addView(webView);
		// done
		return webContainer;
	}
	
	/**
	 * Clears the adapter and listeners so a pooled ListView no longer holds the old post's adapter
	 * or this fragment's callbacks, then appends it to the pool.
	 */
	private void recycleListView(Object obj) {
		ListView listView = (ListView)obj;
		listView.setAdapter(null);
		listView.setOnItemClickListener(null);
		listView.setOnItemLongClickListener(null);
		listView.setRecyclerListener(null);
		listView.deferNotifyDataSetChanged();
		listViewPool.add(listView);
	}
	
	/**
	 * Expects the container made by createWebPage; blanking its web view drops the previous post's
	 * page before the container is pooled.
	 */
	private void recycleWebView(Object obj) {
		View parent = (View)obj;
		WebView webView = (WebView)parent.findViewById(1);
		webView.loadUrl("about:blank");
		webViewPool.add(parent);
	}
	
	/**
	 * Tag objects set on row views so the item click handlers can tell which post, photo or info
	 * field a row shows.
	 */
	private abstract class PostHolder {
		
		public Post post;
		
	}
	
	private abstract class PhotoHolder extends PostHolder {
		
		public LinearLayout loadingView;
		public Photo photo;
		
	}
	
	/**
	 * Tag for animated rows, where the largest size is a GIF played in a web view.
	 */
	private class WebPhotoHolder extends PhotoHolder {
		
		public WebView webView;
		
	}
	
	/**
	 * Tag for still-image rows; these frames are reused through convertView.
	 */
	private class ImagePhotoHolder extends PhotoHolder {
		
		public PhotoImageView imageView;
		
	}
	
	/**
	 * Tag for label and value rows; key is the post field the row shows.
	 */
	private class InfoHolder extends PostHolder {
		
		public String key;
		public TextView labelView;
		public TextView valueView;
		
	}
	
	/**
	 * Holds the row list for one post: one row per photo, then caption, blog_name,
	 * reblogged_from_name, reblogged_root_name and date when present, then tags when there are
	 * any, then a spacer. A photo post with 2 photos, a caption, blog_name, date and three tags
	 * gives photo, photo, caption, blog_name, date, tags, space, so 7 rows.
	 */
	private class PostContentAdapter extends BaseAdapter {
		
		private Post post;
		private List items;
		/**
		 * GIF frames keyed by row position; getView reuses these instead of convertView, and they
		 * stay for the adapter's life.
		 */
		private SparseArray views;
		
		/**
		 * Number of tag buttons laid out side by side in one row.
		 */
		private final int tagsPerRow = 3;
		private final int maxTags    = 12;
		
		public PostContentAdapter(Post post) {
			super();
			this.post = post;
			items = new ArrayList();
			if (post.getType().equals("photo")) {
				// Photo rows are added first, so a photo row's position equals its photo's index,
				// which getView relies on when reading post.photos.
				for (int i = 0; i < post.photos.size(); i++) {
					items.add("photo");
				}
				if (post.getStringField("caption") != null) {
					items.add("caption");
				}
			}
			String[] keys = new String[] {"blog_name", "reblogged_from_name", "reblogged_root_name", "date"};
			for (String key: keys) {
				if (post.getStringField(key) != null) {
					items.add(key);
				}
			}
			if (post.getTagsArray().length() > 0) {
				items.add("tags");
			}
			// The spacer is the last row and has the footer's height, so the last real row can
			// scroll clear of the footer.
			items.add("space");
			views = new SparseArray();
		}
		
		/**
		 * Walks every cached GIF frame and reloads the player HTML into its web view, but only for
		 * frames whose largest size is already in the cache. Only the GIF branch of getView puts
		 * frames into views, so each tag here is a WebPhotoHolder.
		 */
		public void reloadPhotoPages() {
			for (int i = 0; i < views.size(); i++) {
				FrameLayout frameLayout = (FrameLayout)views.valueAt(i);
				WebPhotoHolder holder = (WebPhotoHolder)frameLayout.getTag();
				PhotoSize photoSize = holder.photo.largestSize;
				int thisWidth = pageWidth;
				int thisHeight = pageWidth;
				if (post.photos.size() == 1) {
					thisHeight = pageHeight - (int)(getResources().getDisplayMetrics().density * (float)footerHeightDp);
				}
				else if (photoSize.width > 0) {
					thisHeight = thisWidth * photoSize.height / photoSize.width;
				}
				int realWidth = pageWidth;
				int realHeight = realWidth;
				if (photoSize.width > 0) {
					realHeight = realWidth * photoSize.height/ photoSize.width;
				}
				int scaledWidth = realWidth;
				int scaledHeight = realHeight;
				if (scaledHeight > thisHeight) {
					scaledWidth = scaledWidth * thisHeight / scaledHeight;
				}
				String html = GifPlayer.buildHtml(photoSize);
				if (photoSize.isCached()) {
					holder.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
				}
			}
		}
		
		/**
		 * Replaces each GIF web view's page with a blank one, so pages other than the current one
		 * drop their loaded players.
		 */
		public void unloadPhotoPages() {
			for (int i = 0; i < views.size(); i++) {
				FrameLayout frameLayout = (FrameLayout)views.valueAt(i);
				WebPhotoHolder holder = (WebPhotoHolder)frameLayout.getTag();
				holder.webView.loadUrl("about:blank");
			}
		}
		
		@Override
		public int getCount() {
			return items.size();
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Spacer, tags and date rows are not clickable; tag rows handle taps through their own
		 * buttons. Every row is disabled once the fragment is no longer attached to a
		 * MainActivity.
		 */
		@Override
		public boolean isEnabled(int position) {
			if (!(getActivity() instanceof MainActivity)) {
				return false;
			}
			String key = (String)items.get(position);
			if (key.equals("space")) {
				return false;
			}
			else if (key.equals("tags")) {
				return false;
			}
			else if (key.equals("date")) {
				return false;
			}
			else {
				return true;
			}
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// When detached there is no context to build views with, so convertView is handed back
			// unchanged.
			if (!(getActivity() instanceof MainActivity)) {
				return convertView;
			}
			Context context = getActivity();
			// Gutter of 10 dp in pixels, used as vertical padding of info rows and doubled for
			// their sides.
			int gutterSize = (int)(context.getResources().getDisplayMetrics().density * 10);
			View ret = convertView;
			String key = (String)items.get(position);
			if (key.equals("photo")) {
				Photo photo = (Photo)post.photos.get(position);
				PhotoSize photoSize = photo.largestSize;
				// A single photo fills the page height minus the footer; with several photos each
				// frame keeps the photo's aspect ratio at page width. With pageWidth 1080 and a
				// 500 by 750 photo the frame is 1080 by 1620. A width of 0 leaves a square frame,
				// which also avoids dividing by zero.
				int frameWidth = pageWidth;
				int frameHeight = pageWidth;
				if (post.photos.size() == 1) {
					frameHeight = pageHeight - (int)(context.getResources().getDisplayMetrics().density * (float)footerHeightDp);
				}
				else if (photoSize.width > 0) {
					frameHeight = frameWidth * photoSize.height / photoSize.width;
				}
				// Photo height when scaled to page width, used below to fit GIFs inside the frame.
				int realWidth = pageWidth;
				int realHeight = realWidth;
				if (photoSize.width > 0) {
					realHeight = realWidth * photoSize.height / photoSize.width;
				}
				if (photo.isLargestGif()) {
					// GIF frames are looked up by position in views rather than taken from
					// convertView, so each position builds its web view only once.
					FrameLayout photoFrame = (FrameLayout)views.get(position);
					WebPhotoHolder holder;
					if (photoFrame == null) {
						photoFrame = new FrameLayout(context);
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(frameWidth, frameHeight);
						photoFrame.setLayoutParams(params);
						int scaledWidth = realWidth;
						int scaledHeight = realHeight;
						// Shrinks the GIF to fit the frame height while keeping its ratio:
						// realWidth 1080, realHeight 1620 and frameHeight 1500 give a 1000 by 1500
						// web view.
						if (realHeight > 0 && realHeight > frameHeight) {
							scaledWidth = realWidth * frameHeight / realHeight;
							scaledHeight = frameHeight;
						}
						// gif
						FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
						webParams.gravity = Gravity.CENTER;
						final WebView webView = new NoTouchWebView(context);
						webView.setBackgroundColor(Color.BLACK);
						webView.setLayoutParams(webParams);
						webView.getSettings().setJavaScriptEnabled(true);
						webView.getSettings().setLoadsImagesAutomatically(true);
						webView.getSettings().setUseWideViewPort(true);
						webView.getSettings().setLoadWithOverviewMode(true);
						webView.getSettings().setAllowFileAccess(true);
						webView.getSettings().setAllowFileAccessFromFileURLs(true);
						webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
						webView.setWebChromeClient(new WebChromeClient());
						photoFrame.addView(webView);
						// image
						final CachedImageView imageView = new CachedImageView(context);
						imageView.setId(1);
						imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						imageView.setScaleType(ScaleType.FIT_CENTER);
						imageView.setImage(photo.mediumSize);
						photoFrame.addView(imageView);
						// loading
						final LinearLayout loadingView = createLoadingView(context);
						loadingView.setId(2);
						photoFrame.addView(loadingView);
						webView.setWebViewClient(new WebViewClient() {
							
							@Override
							public void onPageFinished(WebView view, String url) {
								// reveal the animation under the still image
								loadingView.setVisibility(View.GONE);
								imageView.setVisibility(View.GONE);
							}
							
							// Returning true keeps the GIF web view from navigating anywhere.
							@Override
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								// cancel to open external url
								return true;
							}
							
						});
						loadingView.setVisibility(View.VISIBLE);
						final String html = GifPlayer.buildHtml(photoSize);
						// The HTML is loaded right away only when this post is the current page;
						// neighbouring pages are filled later by reloadPhotoPages when they become
						// current.
						if (photoSize.isCached()) {
							if (getCurrentPost().equals(post)) {
								webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
							}
						}
						else {
							// Downloads the largest size first; on failure the spinner is hidden
							// and the error reported, on success the player loads only if the post
							// is still current. Exceptions in the callback are swallowed, for
							// instance when the fragment has been torn down.
							photoSize.load(new RemoteImage.LoadListener() {
								
								@Override
								public void onResult(RemoteImage remoteImage, Exception error) {
									try {
										if (!(getActivity() instanceof MainActivity)) {
											return;
										}
										if (error != null) {
											// failed to download
											// remove loading view
											loadingView.setVisibility(View.GONE);
											// error
											showError(error);
											return;
										}
										else {
											if (getCurrentPost().equals(post)) {
												webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
											}
										}
									}
									catch (Exception e) {
									}
								}
								
							});
						}
						holder = new WebPhotoHolder();
						holder.webView = webView;
						holder.post = post;
						holder.photo = photo;
						photoFrame.setTag(holder);
						views.put(position, photoFrame);
					}
					ret = photoFrame;
				}
				else {
					FrameLayout photoFrame;
					PhotoImageView imageView;
					LinearLayout loadingView;
					PhotoHolder holder;
					// Reuses convertView only when it is a still-image frame; any other row view
					// is replaced by a newly built frame.
					if (convertView != null && convertView.getTag() instanceof ImagePhotoHolder) {
						photoFrame = (FrameLayout)convertView;
						holder = (PhotoHolder)convertView.getTag();
						imageView = ((ImagePhotoHolder)holder).imageView;
						loadingView = holder.loadingView;
					}
					else {
						// image frame
						photoFrame = new FrameLayout(context);
						AbsListView.LayoutParams params = new AbsListView.LayoutParams(frameWidth, frameHeight);
						photoFrame.setLayoutParams(params);
						// image
						imageView = new PhotoImageView(context);
						imageView.setId(1);
						imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
						imageView.setScaleType(ScaleType.FIT_CENTER);
						photoFrame.addView(imageView);
						// loading
						loadingView = createLoadingView(context);
						loadingView.setId(2);
						photoFrame.addView(loadingView);
						holder = new ImagePhotoHolder();
						((ImagePhotoHolder)holder).imageView = imageView;
						holder.loadingView = loadingView;
						photoFrame.setTag(holder);
					}
					// Holder fields are rebound each call because a reused frame may have shown
					// another photo.
					holder.photo = photo;
					holder.post = post;
					// The error callback hides the spinner and reports an error only when one is
					// passed.
					imageView.setPhoto(photo, new CachedImageView.LoadErrorCallback() {
						
						@Override
						public void onError(Exception e) {
							loadingView.setVisibility(View.INVISIBLE);
							if (e != null) showError(e);
						}
						
					});
					ret = photoFrame;
				}
			}
			else if (key.equals("tags")) {
				// row container
				LinearLayout tagsLayout = new LinearLayout(context);
				tagsLayout.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tagsLayout.setOrientation(LinearLayout.VERTICAL);
				// Ceiling division of the tag count by tagsPerRow: 7 tags give (7 - 1) / 3 + 1 = 3
				// rows holding 3, 3 and 1 tags.
				int nRows = (post.getTagsArray().length() - 1)/tagsPerRow + 1;
				for (int i = 0; i < nRows; i++) {
					int count = post.getTagsArray().length();
					int start = i*tagsPerRow;
					int length = Math.min(tagsPerRow, count - start);
					// row
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
					params.gravity = Gravity.CENTER;
					LinearLayout rowLayout = new LinearLayout(context);
					rowLayout.setLayoutParams(params);
					rowLayout.setOrientation(LinearLayout.HORIZONTAL);
					// The weight sum matches the tags in the row, and each button has weight 1, so
					// buttons share the row width equally; a lone last tag spans the whole row.
					rowLayout.setWeightSum(length);
					// tags
					for (int j = 0; j < length; j++) {
						LinearLayout.LayoutParams childParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
						childParams.gravity = Gravity.CENTER;
						childParams.weight = 1;
						String tag = null;
						// A tag that can't be read is skipped, leaving its share of the row's
						// weight empty.
						try {
							tag = post.getTagsArray().getString(j + start);
						}
						catch (Exception e) {
							continue;
						}
						final String tagName = tag;
						Button button = new Button(context);
						button.setText("#"+tagName);
						button.setLayoutParams(childParams);
						button.setBackgroundResource(R.drawable.tag_button_background);
						button.setTextColor(Color.WHITE);
						button.setTextSize(12.0f);
						// Tapping a tag records it in the search history and opens a tag timeline
						// fragment for it.
						button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									androidx.fragment.app.Fragment fragment = new TimelineFragment();
									Bundle arguments = new Bundle();
									arguments.putString("class", "tag");
									arguments.putString("tag", tagName);
									arguments.putString("type", "all");
									arguments.putString("name", "#"+tagName);
									fragment.setArguments(arguments);
									SearchHistory.getInstance().add(getActivity(), tagName);
									((MainActivity)getActivity()).pushFragment(fragment);
								}
								catch (Exception e) {
									// ignore
								}
							}
							
						});
						rowLayout.addView(button);
					}
					tagsLayout.addView(rowLayout);
				}
				ret = tagsLayout;
			}
			else if (key.equals("space")) {
				// Reuses convertView only when it is a spacer, recognised by its tag being the
				// string "space".
				if (convertView != null && convertView.getTag() instanceof String && convertView.getTag().equals(key)) {
					ret = convertView;
				}
				else {
					// row 
					View layout = new View(context);
					layout.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, (int)(context.getResources().getDisplayMetrics().density * (float)footerHeightDp)));
					layout.setTag(key);
					ret = layout;
				}
			}
			else {
				// Both branches map the key to a label: caption gets no label and has its HTML
				// stripped, blog_name, reblogged_from_name, reblogged_root_name and date get their
				// own labels. A null field hides the value view.
				if (convertView != null && convertView.getTag() instanceof InfoHolder) {
					InfoHolder holder = (InfoHolder)convertView.getTag();
					ret = convertView;
					String text = post.getStringField(key);
					String title = null;
					if (key.equals("caption")) {
						text = Post.stripHtml(text);
					}
					else if (key.equals("blog_name")) {
						title = "posted:";
					}
					else if (key.equals("reblogged_from_name")) {
						title = "reblogged:";
					}
					else if (key.equals("reblogged_root_name")) {
						title = "original:";
					}
					else if (key.equals("date")) {
						title = "date:";
					}
					if (title != null) {
						holder.labelView.setText(title);
						holder.labelView.setVisibility(View.VISIBLE);
					}
					else {
						holder.labelView.setVisibility(View.GONE);
					}
					if (text != null) {
						holder.valueView.setText(text);
						holder.valueView.setVisibility(View.VISIBLE);
					}
					else {
						holder.valueView.setVisibility(View.GONE);
					}
					holder.key = key;
					holder.post = post;
				}
				else {
					// row 
					LinearLayout layout = new LinearLayout(context);
					layout.setId(1);
					layout.setOrientation(LinearLayout.HORIZONTAL);
					layout.setLayoutParams(new ListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					layout.setPadding(gutterSize*2, gutterSize, gutterSize*2, gutterSize);
					layout.setBackgroundResource(R.drawable.detail_row_background);
					// title
					TextView titleView = new TextView(context);
					// Label column is 80 dp wide; the value takes the rest of the row.
					titleView.setLayoutParams(new ViewGroup.LayoutParams((int)(context.getResources().getDisplayMetrics().density * 80), LayoutParams.MATCH_PARENT));
					titleView.setTextSize(12);
					titleView.setTextColor(Color.WHITE);
					layout.addView(titleView);
					// value
					TextView valueView = new TextView(context);
					valueView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
					valueView.setTextSize(12);
					valueView.setTextColor(Color.WHITE);
					layout.addView(valueView);
					String text = post.getStringField(key);
					String title = null;
					if (key.equals("caption")) {
						text = Post.stripHtml(text);
					}
					else if (key.equals("blog_name")) {
						title = "posted:";
					}
					else if (key.equals("reblogged_from_name")) {
						title = "reblogged:";
					}
					else if (key.equals("reblogged_root_name")) {
						title = "original:";
					}
					else if (key.equals("date")) {
						title = "date:";
					}
					if (title != null) {
						titleView.setText(title);
				        titleView.setVisibility(View.VISIBLE);
					}
					else {
						titleView.setVisibility(View.GONE);
					}
					if (text != null) {
						valueView.setText(text);
						valueView.setVisibility(View.VISIBLE);
					}
					else {
						valueView.setVisibility(View.GONE);
					}
					InfoHolder holder = new InfoHolder();
					holder.labelView = titleView;
					holder.valueView = valueView;
					holder.key = key;
					holder.post = post;
					layout.setTag(holder);
					ret = layout;
				}
			}
			return ret;
		}
		
	}
	
	/**
	 * Makes one page per post: photo posts get a ListView driven by a PostContentAdapter, other
	 * posts a web page container. Pages are built in instantiateItem and dropped in destroyItem.
	 */
	private class PostPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		
		private List posts;
		
		@Override
		public int getCount() {
			return posts.size();
        }
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
        }
		
		@Override
		public Object instantiateItem(View collection, int position) {
			// Returning null here means no page view is added while detached.
			if (!(getActivity() instanceof MainActivity)) {
				return null;
			}
			MainActivity activity = (MainActivity)getActivity();
			Post post = (Post)posts.get(position);
			ViewGroup view;
			if (post.getType().equals("photo")) {
				ListView listView = (ListView)obtainListView(activity, PostPagerFragment.this, PostPagerFragment.this);
				view = listView;
				// The tag lets updateActionButtons find this page's list by position with
				// findViewWithTag.
				view.setTag("listview_"+position);
				// Clears bitmaps of still-image rows as they leave the screen, so scrapped rows
				// don't keep their images.
				listView.setRecyclerListener(new AbsListView.RecyclerListener() {
					
					@Override
					public void onMovedToScrapHeap(View view) {
						if (view != null && view.getTag() instanceof ImagePhotoHolder) {
							ImagePhotoHolder holder = (ImagePhotoHolder)view.getTag();
							holder.imageView.setImageBitmap(null);
						}
					}
					
				});
				PostContentAdapter adapter = new PostContentAdapter(post);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
			else {
				view = (LinearLayout)obtainPageView(activity, post);
				// Pads the page by the footer's current pixel height so content ends above the
				// footer.
				view.setPadding(0, 0, 0, footer.getHeight());
				// web view
				WebView webView = (WebView)view.findViewById(1);
				int width = webView.getWidth();
				// The web view width is turned from pixels to dp before building the HTML; 1080
				// pixels at density 3.0 give 360.
				final String html = App.getInstance().buildPostHtml(post, (int)(width/activity.getResources().getDisplayMetrics().density));
				if (html != null) {
					// With this base URL, relative references in the post HTML resolve against the
					// app's web assets folder.
					String baseURL = "file:///android_asset/web/";
					webView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null);
					webView.setWebViewClient(new WebViewClient() {
						
					    @Override
					    public void onPageFinished(WebView view, String url) {
					    	// hide the sections the post does not have
					    	if (post.getStringField("reblogged_from_name") == null) {
					    		view.loadUrl("javascript: removeReblogged();");
					    	}
					    	if (post.getStringField("reblogged_root_name") == null) {
					    		view.loadUrl("javascript: removeOriginal();");
					    	}
					    }
					    
					    @Override
						public boolean shouldOverrideUrlLoading(WebView view, String url) {
					    	Log.d("webview", url);
							if (!(getActivity() instanceof MainActivity)) {
								return false;
							}
							MainActivity activity;
							Post post;
							try {
								activity = (MainActivity)getActivity();
								post = getCurrentPost();
							}
							catch (Exception e) {
								return false;
							}
							try {
								String hostName = new URL(url).getHost();
								// The lazy group takes everything before .tumblr.com, so
								// example.tumblr.com gives example; hosts on other domains don't
								// match.
								Pattern pattern = Pattern.compile("^(.+?)\\.tumblr\\.com$", Pattern.CASE_INSENSITIVE);
								Matcher matcher = pattern.matcher(hostName);
								if (matcher.find()) {
									String blogName = matcher.group(1);
									if (blogName != null) {
										androidx.fragment.app.Fragment fragment = new TimelineFragment();
										Bundle arguments = new Bundle();
										arguments.putString("class", "blog");
										arguments.putString("blog", hostName);
										arguments.putString("type", "all");
										arguments.putString("name", blogName);
										// The avatar address is built from the full host name with
										// size 128.
										arguments.putParcelable("avater", new RemoteImage("https://api.tumblr.com/v2/blog/" + hostName + "/avatar/128"));
										arguments.putBoolean("needs_bloginfo", true);
										fragment.setArguments(arguments);
										activity.pushFragment(fragment);
										return true;
									}
								}
							}
							catch (Exception e) {
								// ignore
							}
					    	try {
					    		if (url.startsWith("tumbletail://detail/")) {
						    		String key = url.substring("tumbletail://detail/".length());
						    		String hostName = null;
						    		String name = null;
						    		if (key.equals("posted")) {
						    			URL blogURL = new URL(post.getStringField("post_url"));
						    			hostName = blogURL.getHost();
						    			name = post.getStringField("blog_name");
						    		}
						    		else if (key.equals("reblogged")) {
						    			URL blogURL = new URL(post.getStringField("reblogged_from_url"));
						    			hostName = blogURL.getHost();
						    			name = post.getStringField("reblogged_from_name");
						    		}
						    		else if (key.equals("original")) {
						    			URL blogURL = new URL(post.getStringField("reblogged_root_url"));
						    			hostName = blogURL.getHost();
						    			name = post.getStringField("reblogged_root_name");
						    		}
						    		androidx.fragment.app.Fragment fragment = new TimelineFragment();
									Bundle arguments = new Bundle();
									arguments.putString("class", "blog");
									arguments.putString("blog", hostName);
									arguments.putString("type", "all");
									arguments.putString("name", name);
									arguments.putParcelable("avater", new RemoteImage("https://api.tumblr.com/v2/blog/" + hostName + "/avatar/128"));
									arguments.putBoolean("needs_bloginfo", true);
									fragment.setArguments(arguments);
									activity.pushFragment(fragment);
						    		return true;
					    		}
					    		else {
					    			// Hands other links to an external app; false is returned when
					    			// starting it throws, for instance when no app can handle the
					    			// URL.
					    			Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
									try {
										startActivity(externalIntent);
										return true;
									}
									catch (Exception e) {
										return false;
									}
					    		}
					    	}
					    	catch (Exception e) {
					    	}
					        return false;
					    }
					    
					});
				}
			}
			((androidx.viewpager.widget.ViewPager)collection).addView(view, 0);
			return view;
		}
		
		// removes the page and returns its view to the matching pool
		@Override
		public void destroyItem(View collection, int position, Object object) {
			if (object instanceof FrameLayout) {
				recycleListView(object);
			}
			else if (object instanceof LinearLayout) {
				recycleWebView(object);
			}
			((androidx.viewpager.widget.ViewPager)collection).removeView((View) object);
		}
		
		// pages are always recreated
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
		
		public List getPosts() {
			return posts;
		}
		
		/**
		 * Stores a copy, so later changes to the timeline's list show only after the next setPosts
		 * call.
		 */
		public void setPosts(List posts) {
			this.posts = new ArrayList(posts);
		}
		
	}
	
	/**
	 * Errors are forwarded only while attached to a MainActivity; later ones are dropped.
	 */
	private void showError(Exception e) {
		Object activity = getActivity();
		if (activity instanceof MainActivity) {
			((MainActivity)activity).showError(e);
		}
	}
	
	/**
	 * Runs at creation and whenever the pager starts settling on a page. It sets the like text,
	 * enables download only for photo posts, switches GIF playback to the current page, updates
	 * the action bar and asks the timeline for more posts near the end.
	 */
	private void updateActionButtons() {
		Post post = getCurrentPost();
		if (post != null) {
			if (post.liked) {
				likeButton.setText("heart");
			}
			else {
				likeButton.setText("halfheart");
			}
			if (post.getType().equals("photo")) {
				downloadButton.setEnabled(true);
				downloadButton.setAlpha(1.0f);
			}
			else {
				downloadButton.setEnabled(false);
				downloadButton.setAlpha(0.5f);
			}
			Object activity = getActivity();
			if (activity instanceof MainActivity) {
				int current = pager.getCurrentItem();
				// Covers the current page and one on each side, clamped to the list; current 0
				// with 10 posts gives indices 0 and 1. The current page reloads its GIFs and its
				// neighbours unload theirs.
				int start = Math.max(current - 1, 0);
				int end = Math.min(current + 2, timeline.size());
				for (int i = start; i < end; i++) {
					View view = pager.findViewWithTag("listview_"+i);
					if (view instanceof ListView) {
						PostContentAdapter postAdapter = (PostContentAdapter)((ListView)view).getAdapter();
						if (i == current) {
							postAdapter.reloadPhotoPages();
						}
						else {
							postAdapter.unloadPhotoPages();
						}
					}
				}
				// set action bar item
				loadBlogInfo();
				((MainActivity)activity).setActionBarTitle(post.getBlogName());
			}
			int current = pager.getCurrentItem();
			// Loads more once the current page is within the last five positions: current 16 with
			// 20 posts gives 21 > 20, so a load starts.
			if (current + 5 > timeline.size()) {
				timeline.load(null);
			}
		}
		else {
			likeButton.setText("halfheart");
		}
	}
	
	/**
	 * Sets the page size from the main content view; in landscape its height is taken as page
	 * width and its width as page height, in portrait they are read directly. A given
	 * configuration is used in place of the current one.
	 */
	private void measurePagerSize(Configuration configuration) {
		if (getActivity() instanceof MainActivity) {
			View overlay = getActivity().findViewById(R.id.main_content);
			Configuration config;
			if (configuration != null) {
				config = configuration;
			}
			else {
				config = getActivity().getResources().getConfiguration();
			}
			if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				pageWidth = overlay.getHeight();
				pageHeight = overlay.getWidth();
			}
			else {
				pageWidth = overlay.getWidth();
				pageHeight = overlay.getHeight();
			}
		}
	}
	
	/**
	 * Publishes the current index under the timeline key plus .indexUpdated, then unregisters and
	 * clears listeners and references. The dispatch must run first because it reads pager and
	 * timeline, which are nulled below.
	 */
	@Override
	public void onDestroyView() {
		Bundle data = new Bundle();
		data.putInt("index", pager.getCurrentItem());
		EventBus.getInstance().dispatch(timeline.getTargetKey()+".indexUpdated", this, data);
		EventBus.getInstance().unregister(timeline.getTargetKey(), this);
		EventBus.getInstance().unregister("ActivityOnStopNotification", this);
		retweetButton.setOnClickListener(null);
		retweetButton.setOnLongClickListener(null);
		likeButton.setOnClickListener(null);
		likeButton.setOnLongClickListener(null);
		downloadButton.setOnClickListener(null);
		downloadButton.setOnLongClickListener(null);
		shareButton.setOnClickListener(null);
		pager.setOnPageChangeListener(null);
		pager.setAdapter(null);
		pager.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
		pager = null;
		timeline = null;
		pagerAdapter = null;
		footer = null;
		retweetButton = null;
		likeButton = null;
		downloadButton = null;
		shareButton = null;
		layoutListener = null;
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Sets the action bar icon from the current post's avatar: a cached avatar is decoded at once,
	 * an uncached one is loaded and applied only if the fragment is still attached and added, and
	 * a post without an avatar clears the icon.
	 */
	public void loadBlogInfo() {
		Post post = getCurrentPost();
		if (post != null && getActivity() instanceof MainActivity) {
			RemoteImage avatar = post.getAvatar();
			if (avatar != null) {
				if (avatar.isCached()) {
					((MainActivity)getActivity()).setActionBarIcon(avatar.loadBitmap(-1));
				}
				else {
					avatar.load(new RemoteImage.LoadListener() {
						@Override
						public void onResult(RemoteImage remoteImage, Exception error) {
							if (getActivity() instanceof MainActivity && isAdded()) {
								((MainActivity)getActivity()).setActionBarIcon(remoteImage.loadBitmap(-1));
							}
						}	
					});
				}
			}
			else {
				((MainActivity)getActivity()).setActionBarIcon(null);
			}
		}
	}
	
	@Override
	public void onEvent(String name, Object sender, Bundle data) {
		// Remembers the current post, swaps in the new list and moves back to that post by
		// equality; if the post is gone, indexOf gives -1, which ViewPager clamps to the first
		// page.
		if (name.equals(timeline.getTargetKey())) {
			// update the timeline
			Post post = getCurrentPost();
			pagerAdapter.setPosts(timeline.getItems());
			pagerAdapter.notifyDataSetChanged();
			// keep the position at the post
			if (post != null) {
				pager.setCurrentItem(pagerAdapter.getPosts().indexOf(post));
			}
		}
		else if (name.equals("ActivityOnStopNotification")) {
			// cache the tumble list
			try {
				// Only dashboard timelines are saved: the current post becomes the head, then the
				// timeline and its cache are written. Failures are ignored.
				if (timeline instanceof TimelineDashboard) {
					Post post = (Post)timeline.getItem(pager.getCurrentItem());
					timeline.setHead(post);
					timeline.save(getActivity());
					timeline.saveCache(getActivity());
				}
			}
			catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * Steps run in order: find views and style the footer buttons, read the timeline and starting
	 * post from the arguments, register for events, measure the page, attach the adapter and move
	 * to the post, then wire listeners and refresh the buttons.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// view
		View baseView = inflater.inflate(R.layout.fragment_post_pager, container, false);
		pager = (androidx.viewpager.widget.ViewPager)baseView.findViewById(R.id.pager);
		// menus
		footer = (LinearLayout)baseView.findViewById(R.id.footer);
		retweetButton = (Button)baseView.findViewById(R.id.retweet_button);
		likeButton = (Button)baseView.findViewById(R.id.like_button);
		downloadButton = (Button)baseView.findViewById(R.id.download_button);
		shareButton = (Button)baseView.findViewById(R.id.share_button);
		retweetButton.setTypeface(App.getInstance().getStandardTypeface());
		retweetButton.setText("retweet");
		likeButton.setTypeface(App.getInstance().getStandardTypeface());
		downloadButton.setTypeface(App.getInstance().getStandardTypeface());
		downloadButton.setText("download");
		shareButton.setTypeface(App.getInstance().getSocialTypeface());
		shareButton.setText("share");
		// parameters
		timeline = (TumblrTimeline)getArguments().getParcelable("timeline");
		Post post = (Post)getArguments().getParcelable("post");
		// events
		EventBus.getInstance().register(timeline.getTargetKey(), this);
		EventBus.getInstance().register("ActivityOnStopNotification", this);
		// measurements
		measurePagerSize(null);
		pagerAdapter = new PostPagerAdapter();
		pagerAdapter.setPosts(timeline.getItems());
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// The starting post is found by equality; if it is absent, indexOf gives -1 and the pager
		// stays on the first page.
		pager.setCurrentItem(pagerAdapter.getPosts().indexOf(post));
		pager.setOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Settling marks a page change, so the buttons are refreshed and retweet and like
				// are enabled again, since they are disabled while a request is in flight.
				if (state == androidx.viewpager.widget.ViewPager.SCROLL_STATE_SETTLING) {
					updateActionButtons();
					retweetButton.setEnabled(true);
					likeButton.setEnabled(true);
				}
			}
			
		});
		
		retweetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(getActivity() instanceof MainActivity)) {
					return;
				}
				Post post = getCurrentPost();
				if (post != null) {
					// Asks for confirmation only when the reblog_confirm preference is on; it is
					// off by default.
					boolean confirm = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("reblog_confirm", false);
					if (confirm) {
						SimpleDialog.show(getFragmentManager(), "reblog_confirm", getString(R.string.reblog_confirm_title), null, getString(R.string.reblog), getString(R.string.cancel), new SimpleDialog.DialogCallback() {
							@Override
							public void onPositive(DialogInterface dialog) {
								if (!(getActivity() instanceof MainActivity)) {
									return;
								}
								retweetButton.setEnabled(false);
								((MainActivity)getActivity()).reblogWithDefaults(post, null);
							}
							@Override
							public void onNegative(DialogInterface dialog) {
							}
						});
					}
					else {
						retweetButton.setEnabled(false);
						((MainActivity)getActivity()).reblogWithDefaults(post, null);
					}
				}
			}
		});
		// A long press opens the full reblog dialog instead of reblogging with defaults.
		retweetButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (getActivity() instanceof MainActivity) {
					Post post = getCurrentPost();
					if (post != null) {
						ReblogDialog.show((MainActivity)getActivity(), post);
						return true;
					}
				}
				return false;
			}
		});
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!(getActivity() instanceof MainActivity)) {
					return;
				}
				Post post = getCurrentPost();
				if (post != null) {
					// The button stays disabled until the callback runs; if the user has moved to
					// another post by then, the callback leaves the button alone.
					likeButton.setEnabled(false);
					((MainActivity)getActivity()).setPostLiked(post, TumblrApi.getCurrentAccount(getActivity()), !post.liked, new TumblrApi.ErrorCallback() {
						@Override
						public void onError(Exception e) {
							if (!(getActivity() instanceof MainActivity)) {
								return;
							}
							if (post.equals(getCurrentPost())) {
								likeButton.setEnabled(true);
								// The heart text is refreshed only when no error came back.
								if (e == null) {
									if (post.liked) {
										likeButton.setText("heart");
									}
									else {
										likeButton.setText("halfheart");
									}
								}
							}
						}
					});
				}
			}
		});
		likeButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!(getActivity() instanceof MainActivity)) {
					return false;
				}
				Post post = getCurrentPost();
				if (post != null) {
					((MainActivity)getActivity()).showLikeDialog(post, getFragmentManager(), new TumblrApi.ErrorCallback() {
						@Override
						public void onError(Exception e) {
							if (!(getActivity() instanceof MainActivity)) {
								return;
							}
							if (post.equals(getCurrentPost())) {
								if (e == null) {
									if (post.liked) {
										likeButton.setText("heart");
									}
									else {
										likeButton.setText("halfheart");
									}
								}
							}
						}
					});
				}
				// The long press is reported as handled even when there is no current post.
				return true;
			}
		});
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					Post post = getCurrentPost();
					if (post != null) {
						((MainActivity)getActivity()).showSaveOptions(post);
					}
				}
			}
		});
		// A long press saves straight to the selected target, skipping the options shown on a
		// normal tap.
		downloadButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (getActivity() instanceof MainActivity) {
					Post post = getCurrentPost();
					if (post != null) {
						((MainActivity)getActivity()).saveToSelected(post, getFragmentManager());
						return true;
					}
				}
				return false;
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getActivity() instanceof MainActivity) {
					try {
						((MainActivity)getActivity()).setSkipLock();
						Post post = getCurrentPost();
						Intent intent = TumblrApi.createShareIntent(getActivity(), post);
						// Request code 3 marks the share result; photo views opened from rows use
						// 2.
						getActivity().startActivityForResult(intent, 3);
					}
					catch (Exception e) {
					}
				}
			}
		});
		// When the pager's size differs from the stored page size, stores the new size and
		// notifies the adapter, which rebuilds every page because getItemPosition returns
		// POSITION_NONE. An unchanged size does nothing, so repeated layout passes don't rebuild
		// pages again.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
	    	@Override
	    	public void onGlobalLayout() {
	    		try {
		    		if (pageWidth != pager.getWidth() || pageHeight != pager.getHeight()) { 
		    			pageWidth = pager.getWidth();
		    			pageHeight = pager.getHeight();
		    			pagerAdapter.notifyDataSetChanged();
		    		}
	    		}
	    		catch (Exception e) {
	    			// ignore
	    		}
	    	}
	    	
	    };
	    pager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	    // The extra panel and its button are hidden on this screen.
	    baseView.findViewById(R.id.extra_panel).setVisibility(View.GONE);
	    baseView.findViewById(R.id.extra_button).setVisibility(View.GONE);
	    updateActionButtons();
		return baseView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Detaching and re-attaching the adapter with a fresh measurement rebuilds pages at the new
	 * size. The index is saved first because setAdapter(null) drops it, then restored at the end.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// for saving
		int index = pager.getCurrentItem();
		// refresh
		pager.setAdapter(null);
		pagerAdapter.notifyDataSetChanged();
		// reset width
		measurePagerSize(newConfig);
		// adjust views
		pager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		// now reset position
		pager.setCurrentItem(index);
	}

	/**
	 * Photo rows open the photo in ImageActivity with request code 2. A caption row opens the
	 * post's URL in another app, and other info rows open the timeline of the blog whose host
	 * comes from the matching URL field, named by the row's field value. Disabled rows never reach
	 * here, and any failure, such as a malformed URL, is ignored.
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			if (view != null) {
				try {
					Post post = (view.getTag() instanceof PostHolder ? ((PostHolder)view.getTag()).post : null);
					if (view.getTag() instanceof PhotoHolder) {
						Photo photo = ((PhotoHolder)view.getTag()).photo;
						activity.setSkipLock();
						Intent imageIntent = new Intent(activity, ImageActivity.class);
						imageIntent.putExtra("photo", photo);
						activity.startActivityForResult(imageIntent, 2);
					}
					else if (view.getTag() instanceof InfoHolder) {
						String key = ((InfoHolder)view.getTag()).key;
						if (key.equals("caption")) {
							String urlString = post.getStringField("post_url");
							Uri uri = Uri.parse(urlString);
							activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						}
						else {
							String hostName = null;
							if (key.equals("blog_name")) {
								URL blogURL = new URL(post.getStringField("post_url"));
								hostName = blogURL.getHost();
							}
							else if (key.equals("reblogged_from_name")) {
								URL blogURL = new URL(post.getStringField("reblogged_from_url"));
								hostName = blogURL.getHost();
							}
							else if (key.equals("reblogged_root_name")) {
								URL blogURL = new URL(post.getStringField("reblogged_root_url"));
								hostName = blogURL.getHost();
							}
							androidx.fragment.app.Fragment fragment = new TimelineFragment();
							Bundle arguments = new Bundle();
							arguments.putString("class", "blog");
							arguments.putString("blog", hostName);
							arguments.putString("type", "all");
							arguments.putString("name", post.getStringField(key));
							arguments.putParcelable("avater", new RemoteImage("https://api.tumblr.com/v2/blog/" + hostName + "/avatar/128"));
							arguments.putBoolean("needs_bloginfo", true);
							fragment.setArguments(arguments);
							activity.pushFragment(fragment);
						}
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Photo rows open the save dialog for that photo; false is returned in every case.
	 */
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		if (getActivity() instanceof MainActivity) {
			MainActivity activity = (MainActivity)getActivity();
			if (view != null) {
				try {
					if (view.getTag() instanceof PhotoHolder) {
						activity.showSaveDialog(((PhotoHolder)view.getTag()).post, ((PhotoHolder)view.getTag()).photo, PostPagerFragment.this.getFragmentManager());
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
		}
		return false;
	}
	
}
