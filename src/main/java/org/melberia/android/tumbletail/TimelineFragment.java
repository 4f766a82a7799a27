/*
 * Shows the posts of one Tumblr timeline in a staggered grid, choosing the timeline kind from the
 * fragment arguments and sizing columns from the screen width and a thumbnail-size preference.
 * setupView builds the views, creates the timeline once, registers for EventBus events keyed by
 * the timeline's target key and starts the first refresh. Loads are asynchronous: refresh,
 * loadMore and pull-to-refresh set refreshMode and start a timeline load, and onEvent later
 * applies the result to the adapter according to that mode. The adapter reads posts straight from
 * the timeline and builds photo, list or text cells with view holders. onDestroyView unregisters
 * and, for the dashboard, saves the first visible post as head before clearing every view field.
 */
package org.melberia.android.tumbletail;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.origamilabs.library.views.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiConfig;
import app.core.ApiException;
import app.core.EventBus;
import app.core.SingleChoiceDialog;
import app.tumblr.timeline.Account;
import app.tumblr.timeline.TumblrApi;
import app.tumblr.timeline.Blog;
import app.tumblr.timeline.Photo;
import app.tumblr.timeline.PhotoSize;
import app.tumblr.timeline.Post;
import app.tumblr.timeline.TimelineBlog;
import app.tumblr.timeline.TimelineBlogTagSearch;
import app.tumblr.timeline.TimelineDashboard;
import app.tumblr.timeline.TimelineDraft;
import app.tumblr.timeline.TimelineLikes;
import app.tumblr.timeline.TimelineQueue;
import app.tumblr.timeline.TimelineTagSearch;
import app.tumblr.timeline.TumblrTimeline;

import org.melberia.android.common.AnimatableImageView;
import org.melberia.android.common.CachedImageView;
import org.melberia.android.common.RemoteImage;

/**
 * Acts as its own scroll listener to trigger paging and gate pull-to-refresh, as click and
 * long-click listener for grid items, and as bus listener that receives load results.
 */
public class TimelineFragment extends LoggingFragment implements AbsListView.OnScrollListener, StaggeredGridView.OnItemClickListener, StaggeredGridView.OnItemLongClickListener, EventBus.BusListener {

    private StaggeredGridView   gridView;

    /**
     * Created in setupView only while null, so it survives reinflateView on a configuration change
     * and keeps its posts; onDestroyView clears it, so the next setupView builds a new one and
     * loads again.
     */
    private TumblrTimeline      timeline;
    /**
     * A new adapter is made on every setupView; it has no list of its own and reads size and items
     * from the timeline field.
     */
    private TimelineAdapter     adapter;

    private ProgressBar                         progressBar;
    private SwipeRefreshLayout                  refreshLayout;

    private RemoteImage                         avatar;
    private Blog                                blogInfo;

    // -1: prepend newer posts, 0: replace all posts, 1: append older posts
    private int                                 refreshMode;
    /**
     * Column width in dp; columns are the grid or screen width in dp divided by this, e.g. 360 dp
     * / 106 = 3 columns with integer division.
     */
    private int                                 thumbnailSize;
    /**
     * Gap between cells in dp, turned into pixels with the display density for margins, padding,
     * text-cell width and the pull-to-refresh check.
     */
    private int                                 itemMarginDp = 1;
    /**
     * Set only for the dashboard and cleared by the first refresh callback, so later refresh calls
     * take the reload path.
     */
    private boolean                             loading;
    /**
     * When true the grid has one column and non-photo posts use list cells; onGlobalLayout and
     * updateColumns then leave the column count alone.
     */
    private boolean                             listMode;

    /**
     * Kept so onDestroyView can remove the same listener instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Guarded by isLoading because onScroll calls this on every scroll event near the end; mode 1
     * makes onEvent only notify the adapter, without scrolling and without disabling
     * pull-to-refresh.
     */
    private void loadMore() {
        if (timeline != null && !timeline.isLoading()) {
            refreshLayout.setRefreshing(true);
            refreshMode = 1;
            timeline.load(null);
        }
    }

    /**
     * Used on configuration change: inflating with a root attaches the new layout to the existing
     * fragment view, and setupView then finds the timeline already set and reuses its posts.
     */
    private void reinflateView(LayoutInflater inflater, ViewGroup container, Configuration newConfig) {
        container.removeAllViewsInLayout();
        View v = inflater.inflate(R.layout.fragment_timeline, container);
        setupView(v, newConfig);
    }

    private void setupView(View v, Configuration newConfig) {
        // Thumbnail width in dp from preferences, 106 when unset.
        thumbnailSize = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("thumbnail_size", 106);
        gridView = (StaggeredGridView) v.findViewById(R.id.theGridView);
        progressBar = (ProgressBar) v.findViewById(R.id.progress);

        gridView.setSelector(R.drawable.grid_selector);
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // onItemLongClick reads the same preference again and returns false when it is off.
        gridView.setLongClickable(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("long_clickable", true));
        Drawable d = gridView.getSelector();
        // Redraw a bitmap selector half transparent
        if (d instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable) d).getBitmap();
            // The copy is drawn with the paint's alpha of 0x7e, 126 of 255.
            Bitmap dst = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(dst);
            Paint p = new Paint();
            p.setAlpha(0x7e);
            c.drawBitmap(bmp, 0, 0, p);
            BitmapDrawable nd = new BitmapDrawable(getResources(), dst);
            gridView.setSelector(nd);
        }

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // Pull-to-refresh uses mode -1 so onEvent prepends and keeps the visible posts in place;
        // it does nothing while a load is running.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (timeline != null && !timeline.isLoading()) {
                    refreshMode = -1;
                    timeline.loadMore(null);
                }
            }
        });
        // Example: 1 dp at density 3 gives 3 px, used both as item margin and as side padding so
        // the outer edges match the gaps between cells.
        int margin = Math.round(itemMarginDp * getActivity().getResources().getDisplayMetrics().density);
        gridView.setItemMargin(margin);
        gridView.setPadding(margin, 0, margin, 0);
        // This later setting replaces the OVER_SCROLL_NEVER set above.
        gridView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        gridView.setOnScrollListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Read under the key "avater"; onItemClick passes it on to PostPagerFragment under the
        // same key.
        avatar = (RemoteImage) getArguments().getParcelable("avater");
        blogInfo = (Blog) getArguments().getParcelable("bloginfo");
        adapter = new TimelineAdapter(getActivity());
        gridView.setAdapter(adapter);

        // True only when this call created the timeline, which decides whether the initial refresh
        // runs.
        boolean first = false;
        if (timeline == null) {
            first = true;
            Bundle args = getArguments();
            final String tClass = args.getString("class");
            String type = args.getString("type");
            ApiConfig config = TumblrApi.getCurrentAccount(getActivity()).token;
            // The argument value "all" reaches every timeline constructor as a null type.
            if (type.equals("all")) {
                type = null;
            }
            if (tClass.equals("dashboard")) {
                timeline = new TimelineDashboard(config, type);
                // Since "all" is already null here, list mode holds exactly when a type is given
                // and it is not "photo"; e.g. "text" gives one column, "photo" keeps the grid.
                listMode = type != null && !type.equals("all") && !type.equals("photo");
                // Only the dashboard takes the loading path in refresh(), which calls
                // timeline.refresh (the disk cache first) instead of reload.
                loading = true;
            } else if (tClass.equals("likes")) {
                timeline = new TimelineLikes(config, args.getString("blog"), type);
            } else if (tClass.equals("blog")) {
                // A blog timeline with a "tag" argument becomes a tag search within that blog.
                if (args.getString("tag") != null) {
                    timeline = new TimelineBlogTagSearch(args.getString("blog"), config, args.getString("tag"));
                } else {
                    timeline = new TimelineBlog(args.getString("blog"), config, type);
                }
            } else if (tClass.equals("draft")) {
                timeline = new TimelineDraft(args.getString("blog"), config);
            } else if (tClass.equals("queue")) {
                timeline = new TimelineQueue(args.getString("blog"), config);
            } else if (tClass.equals("tag")) {
                timeline = new TimelineTagSearch(args.getString("tag"));
            }
        } else {
            // Existing timeline after reinflation: replaceItems scrolls to the top, and
            // onConfigurationChanged restores the old position afterwards.
            adapter.replaceItems(timeline.getItems());
        }
        // A single column is fixed here because the layout listener and updateColumns return early
        // in list mode.
        if (listMode) {
            gridView.setColumnCount(1);
        }
        // These registrations use the timeline's target key, so the timeline must be set first.
        // onDestroyView unregisters the same three names before it clears the timeline.
        EventBus.getInstance().register(timeline.getTargetKey(), this);
        EventBus.getInstance().register(timeline.getTargetKey() + ".indexUpdated", this);
        EventBus.getInstance().register("ActivityOnStopNotification", this);
        adapter.notifyDataSetChanged();

        // Only a newly created timeline triggers a load; a reinflated view shows what the timeline
        // already holds.
        if (first) {
            refresh();
        }

        // Recomputes columns on each layout pass from the grid's own width: 1080 px at density 3
        // is 360 dp, and 360 / 106 gives 3 columns. Any exception, for example once the activity
        // is gone, is swallowed.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (listMode) {
                    return;
                }
                try {
                    float screenWidth = gridView.getWidth() / getActivity().getResources().getDisplayMetrics().density;
                    int cols = (int) screenWidth / thumbnailSize;
                    gridView.setColumnCount(cols);

                    Log.d("", " screenWidth: " + screenWidth + " -> cols: " + cols);
                } catch (Exception e) {
                }
            }
        };
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Pull-to-refresh starts enabled; onScroll and onEvent switch it afterwards.
        refreshLayout.setEnabled(true);
    }

    /**
     * Unregisters first while the timeline still supplies the target key, saves the dashboard head
     * while grid and items still exist, detaches listeners, then clears fields before calling
     * super.
     */
    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(timeline.getTargetKey(), this);
        EventBus.getInstance().unregister(timeline.getTargetKey() + ".indexUpdated", this);
        EventBus.getInstance().unregister("ActivityOnStopNotification", this);

        // Remember the first visible post as the dashboard head and persist it
        try {
            if (timeline instanceof TimelineDashboard) {
                // The first visible grid position becomes the saved head; an empty timeline or bad
                // position ends in the swallowed exception and nothing is saved.
                timeline.setHead((Post) timeline.getItem(gridView.getFirstPosition()));
                timeline.save(getActivity());
                timeline.saveCache(getActivity());
            }
        } catch (Exception e) {
        }

        // Detaching listeners and the adapter drops the grid's references back to this fragment.
        refreshLayout.setOnRefreshListener(null);
        gridView.setAdapter(null);
        gridView.setOnScrollListener(null);
        gridView.setOnItemClickListener(null);
        gridView.setOnItemLongClickListener(null);
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        gridView = null;
        adapter = null;
        // With the timeline cleared, getCount returns 0 until setupView creates a new one.
        timeline = null;
        progressBar = null;
        refreshLayout = null;
        avatar = null;
        blogInfo = null;
        layoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Null until passed in the "bloginfo" argument or fetched in refresh.
     */
    public Blog getBlogInfo() {
        return blogInfo;
    }

    /**
     * Returns at once unless the activity is a MainActivity, which also covers a detached fragment
     * because instanceof on null is false.
     */
    public void refresh() {
        if (!(getActivity() instanceof MainActivity)) {
            return;
        }
        // Dashboard's first load: timeline.refresh fills the items and this callback shows them
        // directly rather than through onEvent.
        if (loading) {
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            timeline.refresh(getActivity(), new TumblrApi.ResultCallback() {

                @Override
                public void onResult(Exception e) {
                    // Cleared before anything else so the recursive call below takes the reload
                    // path: an empty result leads to refresh() again, which then calls reload with
                    // mode 0.
                    loading = false;
                    // The try swallows failures such as fields already cleared by onDestroyView
                    // when the callback arrives.
                    try {
                        progressBar.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        adapter.replaceItems(timeline.getItems());
                        if (timeline.size() == 0) {
                            refresh();
                        }
                    } catch (Exception err) {
                    }
                }
            });
        } else {
            if (timeline != null && !timeline.isLoading()) {
                // When the arguments ask for blog info and none is known yet, the blog is fetched
                // first and the timeline is reloaded only after it arrives.
                if ((getActivity() instanceof MainActivity) && blogInfo == null && getArguments().getBoolean("needs_bloginfo", false)) {
                    progressBar.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(true);
                    TumblrApi.fetchBlogInfo(TumblrApi.getCurrentAccount(getActivity()).token, getArguments().getString("blog"), new TumblrApi.BlogCallback() {
                        @Override
                        public void onBlog(Blog blog, Exception e) {
                            if (getActivity() instanceof MainActivity) {
                                try {
                                    // On a fetch error the spinners stop and the error is shown;
                                    // no reload is started.
                                    if (e != null) {
                                        progressBar.setVisibility(View.INVISIBLE);
                                        refreshLayout.setRefreshing(false);
                                        ((MainActivity) getActivity()).showError(e);
                                    } else {
                                        blogInfo = blog;
                                        ((MainActivity) getActivity()).setBlogInfo(TimelineFragment.this, blogInfo, false);
                                        // Mode 0 makes onEvent replace the items once the reload
                                        // result arrives.
                                        refreshMode = 0;
                                        timeline.reload(null);
                                        adapter.notifyDataSetChanged();
                                    }
                                } catch (Exception err) {
                                }
                            }
                        }
                    });
                } else {
                    // Plain reload: mode 0 so onEvent replaces the posts; until then the adapter
                    // shows the current posts scrolled to the top.
                    progressBar.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(true);
                    refreshMode = 0;
                    timeline.reload(null);
                    adapter.replaceItems(timeline.getItems());
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Uses the display width instead of the grid width, e.g. 1080 px at density 2.625 is about 411
     * dp, which with size 120 gives 3 columns. The orientation is only logged.
     */
    public void updateColumns(Activity activity, int orientation, int thumbnailSize) {
        if (listMode) {
            return;
        }
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            float screenWidth = metrics.widthPixels/ activity.getResources().getDisplayMetrics().density;
            // The columns are computed from the thumbnail size passed in, which is then stored.
            int cols = (int) screenWidth / thumbnailSize;
            gridView.setColumnCount(cols);
            Log.d("", "orientation: " + orientation + " screenWidth: " + screenWidth + " -> cols: " + cols);
            // Stored after the columns are set, so an exception above keeps the previous size.
            this.thumbnailSize = thumbnailSize;
        } catch (Exception e) {
        }
    }

    /**
     * Recomputes columns with the stored thumbnail size and the activity's current orientation.
     */
    public void updateColumnsFromActivity(final Activity activity) {
        updateColumns(activity, activity.getResources().getConfiguration().orientation, thumbnailSize);
    }

    /**
     * Its three update methods only adjust the grid's scroll state and notify; the lists passed in
     * are not stored, since getCount and getItem read the timeline.
     */
    class TimelineAdapter extends BaseAdapter {

        private Activity        activity;
        private LayoutInflater  inflater;

        /**
         * Called when a reused view belongs to another cell kind: stops a running animation player
         * and clears the image so the old picture is neither shown nor kept. Text cells have
         * nothing to release.
         */
        private void recycleView(View v) {
            Object o = v.getTag();
            if (o instanceof PhotoHolder) {
                PhotoHolder h = (PhotoHolder) o;
                if (h.photo.getPlayer() != null) {
                    h.photo.getPlayer().stop();
                }
                h.photo.setImage(null);
                h.photo.setImageBitmap(null);
            } else if (o instanceof ListHolder) {
                ListHolder lh = (ListHolder) o;
                lh.avatar.setImage(null);
                lh.avatar.setImageBitmap(null);
            }
        }

        /**
         * The list is ignored; notifying is enough because the data already lives in the timeline.
         */
        public void refreshItems(List<Post> items) {
            notifyDataSetChanged();
        }

        /**
         * Passes the count of new posts so the grid can shift its position by that much, e.g. 20
         * prepended posts keep the same post on screen instead of jumping 20 places.
         */
        public void prependItems(List<Post> items) {
            gridView.keepPositionAfterPrepend(items.size());
            notifyDataSetChanged();
        }

        /**
         * Scrolls to the top first so the replaced content starts at its beginning.
         */
        public void replaceItems(List<Post> items) {
            gridView.scrollToTop();
            refreshItems(items);
        }

        public TimelineAdapter(Activity activity) {
            this.activity = activity;
            inflater = (LayoutInflater) activity
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Returns 0 while the timeline is absent, for example after onDestroyView has cleared it.
            try {
                return timeline.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null, which disables the cell through isEnabled and
            // makes the click handlers do nothing.
            if (position >= 0 && position < timeline.size()) {
                return timeline.getItem(position);
            } else
            {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; every position reports 0.
            return 0;
        }

        /**
         * Picks one of four cells: an empty placeholder, a photo cell, a list cell or a text cell.
         * Each reuses convertView only when its holder type matches, and returns it untouched when
         * the holder already shows the same post.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Post post = null;
            if (position < timeline.size()) {
                post = (Post) timeline.getItem(position);
            }
            // A position past the timeline gets an empty square placeholder one column wide, e.g.
            // 1080 px / 3 = 360 px.
            if (post == null) {
                int cols = gridView.getColumnCount();
                int width = parent.getWidth() / cols;
                FrameLayout frame = new FrameLayout(activity);
                frame.setLayoutParams(new ViewGroup.LayoutParams(width, width));
                return frame;
            } else if (post.getType().equals("photo")) {
                // The first photo's medium size sets the aspect ratio: a 500x750 photo in a 360 px
                // column gets height 750 * 360 / 500 = 540; without a size or with width 0 the
                // cell is square.
                PhotoSize size = null;
                if (post.photos != null && post.photos.size() > 0) {
                    size = ((Photo) post.photos.get(0)).mediumSize;
                }
                int cols = gridView.getColumnCount();
                int width = parent.getWidth() / cols;
                int height = width;
                if (size != null && size.width > 0) {
                    height = size.height * width / size.width;
                }
                FrameLayout container = null;
                PhotoHolder holder = null;
                if (convertView != null) {
                    Object o = convertView.getTag();
                    if (o instanceof PhotoHolder) {
                        container = (FrameLayout) convertView;
                        holder = (PhotoHolder) o;
                        // Same post already shown: returned as is, so neither image nor size is
                        // recomputed.
                        if (holder.item.equals(post)) {
                            return convertView;
                        }
                    } else {
                        // Another holder type: its image is released and a fresh photo layout is
                        // inflated below instead of reusing it.
                        recycleView((FrameLayout) convertView);
                    }
                }
                if (container == null) {
                    container = (FrameLayout) inflater.inflate(R.layout.list_photo_item, parent, false);
                    holder = new PhotoHolder();
                    holder.photo = (AnimatableImageView) container.findViewById(R.id.photo);
                    holder.animatedBadge = (TextView) container.findViewById(R.id.animatedBadge);
                    holder.caption = (TextView) container.findViewById(R.id.caption);
                    container.setTag(holder);
                }
                holder.photo.setLayoutParams(new FrameLayout.LayoutParams(width, height));

                // With play_gifs on, the image is cleared and set as a source whose load error
                // restarts the player; the animated badge stays hidden because the animation plays
                // itself.
                if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("play_gifs", true)) {
                    holder.photo.setImage(null);
                    holder.photo.setImageBitmap(null);
                    final AnimatableImageView image = holder.photo;
                    image.setImageSource(size, new CachedImageView.LoadErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            if (image.getPlayer() != null) {
                                image.getPlayer().restart();
                            }
                        }
                    });
                    holder.animatedBadge.setVisibility(View.INVISIBLE);
                } else {
                    // Static mode clears the old bitmap only when the new one is not cached, then
                    // loads it; the badge marks GIFs that will not animate.
                    if (size == null || !size.isCached()) {
                        holder.photo.setImage(null);
                        holder.photo.setImageBitmap(null);
                    }
                    holder.photo.loadImage(size, null);
                    holder.animatedBadge.setVisibility(size != null && size.isGif() ? View.VISIBLE : View.INVISIBLE);
                }

                // A post with several photos shows their count as its caption, e.g. "3".
                if (post.photos.size() > 1) {
                    holder.caption.setVisibility(View.VISIBLE);
                    holder.caption.setText("" + post.photos.size());
                } else {
                    holder.caption.setVisibility(View.INVISIBLE);
                }
                // Recorded so the next getView for this view can tell whether it already shows
                // this post.
                holder.item = post;
                container.setLayoutParams(new ViewGroup.LayoutParams(width, height));
                return container;
            } else {
                // List cells show avatar, blog name and summary; they keep the height of their
                // layout instead of a computed size.
                if (listMode) {
                    ViewGroup container = null;
                    ListHolder holder = null;
                    if (convertView != null) {
                        Object o = convertView.getTag();
                        if (o instanceof ListHolder) {
                            container = (ViewGroup) convertView;
                            holder = (ListHolder) o;
                            if (holder.item.equals(post)) {
                                return convertView;
                            }
                        } else {
                            recycleView(convertView);
                        }
                    }
                    if (container == null) {
                        container = (ViewGroup) inflater.inflate(R.layout.list_blog_item, parent, false);
                        holder = new ListHolder();
                        holder.avatar = (CachedImageView) container.findViewById(R.id.logo);
                        holder.title = (TextView) container.findViewById(R.id.blogName);
                        holder.subtitle = (TextView) container.findViewById(R.id.summary);
                        container.setTag(holder);
                    }
                    // Avatar, name and summary are set each time a different post is bound to the
                    // cell.
                    holder.avatar.setImage(post.getAvatar());
                    holder.title.setText(post.getBlogName());
                    holder.subtitle.setText(post.getSummary());
                    holder.item = post;
                    return container;
                } else {
                    // Grid text cells are square and show the post summary.
                    FrameLayout frame = null;
                    TextHolder h = null;

                    if (convertView != null) {
                        Object o = convertView.getTag();
                        if (o instanceof TextHolder) {
                            frame = (FrameLayout) convertView;
                            h = (TextHolder) o;
                            if (h.item.equals(post)) {
                                return convertView;
                            }
                        } else {
                            recycleView(convertView);
                            frame = null;
                        }
                    }
                    if (frame == null) {
                        frame = (FrameLayout) inflater.inflate(R.layout.list_text_item, parent, false);
                        h = new TextHolder();
                        h.text = (TextView) frame.findViewById(R.id.summary);
                        frame.setTag(h);
                    }
                    int cols = gridView.getColumnCount();
                    // Subtracts cols + 1 gaps before dividing: parent 1080 px, 3 columns, density
                    // 3 gives (1080 - 1 * 4 * 3) / 3 = 356 px.
                    int width = (int) (parent.getWidth() - itemMarginDp * (cols + 1) * getActivity().getResources().getDisplayMetrics().density) / cols;
                    frame.setLayoutParams(new ViewGroup.LayoutParams(width, width));
                    h.text.setLayoutParams(new FrameLayout.LayoutParams(width, width));
                    // Integer arithmetic ties the text size to the thumbnail size: 106 * 10 / 80 =
                    // 13 dp.
                    int textSize = thumbnailSize * 10/80;
                    h.text.setText(post.getSummary());
                    h.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                    h.item = post;
                    return frame;
                }
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Placeholder and out-of-range positions cannot be clicked.
            return getItem(position) != null;
        }
    }

    private abstract class BaseHolder {
        /**
         * The post the cell currently shows, compared with equals in getView to skip rebinding.
         */
        public Post item;
    }

    private abstract class CaptionHolder extends BaseHolder {
        /**
         * Shows the photo count for multi-photo posts.
         */
        TextView caption;
    }

    private class PhotoHolder extends CaptionHolder {
        AnimatableImageView photo;
        TextView            animatedBadge;
    }

    private class ListHolder extends BaseHolder {
        CachedImageView avatar;
        TextView        title;
        TextView        subtitle;
    }

    private class TextHolder extends BaseHolder {
        TextView text;
    }

    /**
     * Hands the avatar bitmap to MainActivity; a null avatar passes null. An uncached avatar is
     * loaded first and delivered later only if the fragment is still added to a MainActivity.
     */
    public void pushAvatar() {
        if (getActivity() instanceof MainActivity) {
            Bitmap bmp = null;
            if (avatar != null) {
                if (!avatar.isCached()) {
                    avatar.load(new RemoteImage.LoadListener() {
                        @Override
                        public void onResult(RemoteImage image, Exception e) {
                            if (getActivity() instanceof MainActivity && isAdded()) {
                                ((MainActivity) getActivity()).setAvatar(image.loadBitmap(-1));
                            }
                        }
                    });
                    return;
                } else {
                    bmp = avatar.loadBitmap(-1);
                }
            }
            ((MainActivity) getActivity()).setAvatar(bmp);
        }
    }

    /**
     * Opens a PostPagerFragment with the whole timeline and the tapped post; placeholders give a
     * null post and nothing happens.
     */
    @Override
    public void onItemClick(StaggeredGridView parent, View view, int position, long id) {
        if (getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            Post post = (Post) adapter.getItem(position);
            if (post != null) {
                androidx.fragment.app.Fragment fragment = new PostPagerFragment();
                Bundle args = new Bundle();
                args.putParcelable("timeline", timeline);
                args.putParcelable("post", post);
                if (avatar != null) {
                    args.putParcelable("avater", avatar);
                }
                fragment.setArguments(args);
                activity.pushFragment(fragment);
            }
        }
    }

    /**
     * Returns false when the activity is not a MainActivity or long clicks are off in preferences,
     * and true otherwise, even for a null post that shows no dialog.
     */
    @Override
    public boolean onItemLongClick(final StaggeredGridView parent, final View view, final int position, final long id) {
        if (getActivity() instanceof MainActivity) {
            if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("long_clickable", true)) {
                return false;
            }
            final Post post = (Post) adapter.getItem(position);
            if (post != null) {
                List<String> list = new ArrayList<String>();
                list.add(getString(R.string.stringReblogTitle));
                list.add(getString(R.string.stringReblogDialog));
                list.add(getString(R.string.stringLike));
                list.add(getString(R.string.stringPostOptions));
                // Photo posts get two more entries, so the list holds 4 or 6 labels before the
                // delete check.
                if (post.getType().equals("photo")) {
                    list.add(getString(R.string.stringSavePhoto));
                    list.add(getString(R.string.stringPhotoOptions));
                }
                final List<String> labels = list;
                // Offer deletion only when the post belongs to one of the user's own blogs
                ArrayList<Account> accounts = (ArrayList<Account>) TumblrApi.getAccounts(getActivity());
                // Stops at the first matching account so the delete label appears at most once.
                for (Account account : accounts) {
                    if (account.getBlogByName(getActivity(), post.getBlogName()) != null) {
                        labels.add(getString(R.string.stringDeletePost));
                        break;
                    }
                }

                // The callback matches the chosen label text instead of its index, because indices
                // shift with the post type: index 4 is Save photo for a photo post but Delete for
                // a text post of the user's own blog.
                SingleChoiceDialog.show(getFragmentManager(), "ContextualDialogFragment", null, null, labels, -1, getString(R.string.stringCancel),
                        new SingleChoiceDialog.ItemCallback() {
                            @Override
                            public void onItemSelected(DialogInterface dialog, int which) {
                                // Negative indices are ignored, as is a choice made after the
                                // fragment left its MainActivity.
                                if ((getActivity() instanceof MainActivity) && which >= 0) {
                                    MainActivity activity = (MainActivity) getActivity();
                                    String label = labels.get(which);
                                    if (label.equals(getString(R.string.stringReblogTitle))) {
                                        activity.reblogWithDefaults(post, null);
                                    } else if (label.equals(getString(R.string.stringReblogDialog))) {
                                        ReblogDialog.show(activity, post);
                                    } else if (label.equals(getString(R.string.stringLike))) {
                                        // Toggles the like based on the post's current liked flag.
                                        activity.setPostLiked(post, TumblrApi.getCurrentAccount(getActivity()), !post.liked, null);
                                    } else if (label.equals(getString(R.string.stringPostOptions))) {
                                        activity.showPostOptions(post, getFragmentManager(), null);
                                    } else if (label.equals(getString(R.string.stringSavePhoto))) {
                                        activity.savePhoto(post);
                                    } else if (label.equals(getString(R.string.stringPhotoOptions))) {
                                        activity.showPhotoOptions(post, getFragmentManager());
                                    } else if (label.equals(getString(R.string.stringDeletePost))) {
                                        activity.deletePost(post, getFragmentManager(), new TumblrApi.ResultCallback() {
                                            @Override
                                            public void onResult(Exception e) {
                                                if ((getActivity() instanceof MainActivity)) {
                                                    MainActivity activity = (MainActivity) getActivity();
                                                    if (e != null) {
                                                        // Errors are shown except an ApiException with
                                                        // status 0; a successful delete triggers refresh so
                                                        // the post disappears.
                                                        if (!(e instanceof ApiException) || ((ApiException) e).status != 0) {
                                                            activity.showError(e);
                                                        }
                                                    } else {
                                                        refresh();
                                                    }
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        });
                return true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles three event names: the timeline's load result, an index update for that timeline,
     * and the activity's stop notification.
     */
    @Override
    public void onEvent(String name, Object src, Bundle data) {
        if (name.equals(timeline.getTargetKey())) {
            // Any load result hides both spinners; a nonzero error code is shown and leaves the
            // adapter unchanged.
            int error = data.getInt("error", 0);
            progressBar.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(false);
            if (error != 0) {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showErrorCode(error);
                }
            } else {
                ArrayList<Post> newItems = data.getParcelableArrayList("new_item");
                // Mode 0 replaces and -1 prepends, both then disabling pull-to-refresh until
                // onScroll finds the top row at the top again; mode 1 and any other value return
                // before that.
                switch (refreshMode) {
                case 0:
                    adapter.replaceItems(newItems);
                    break;
                case 1:
                    adapter.refreshItems(newItems);
                    return;
                case -1:
                    adapter.prependItems(newItems);
                    break;
                default:
                    return;
                }
                refreshLayout.setEnabled(false);
            }
        } else if (name.equals(timeline.getTargetKey() + ".indexUpdated")) {
            // Scrolls only when the target lies outside the visible range, landing one row's worth
            // of positions earlier: first 10 with 12 children and target 25 moves to 25 - 3 = 22
            // in a three-column grid.
            int target = data.getInt("index", -1);
            if (target >= 0) {
                if (target < gridView.getFirstPosition() || gridView.getFirstPosition() + gridView.getChildCount() < target) {
                    gridView.moveToPosition(Math.max(0, target - gridView.getColumnCount()), false);
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (name.equals("ActivityOnStopNotification")) {
            // Remember the first visible post as the dashboard head and persist it
            try {
                if (timeline instanceof TimelineDashboard) {
                    timeline.setHead((Post) timeline.getItem(gridView.getFirstPosition()));
                    timeline.save(getActivity());
                    timeline.saveCache(getActivity());
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Inflates without attaching, as the fragment system adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_timeline, container, false);
        setupView(v, null);
        return v;
    }

    /**
     * Rebuilds the views in the existing root for the new configuration, then restores the first
     * visible position that replaceItems reset to the top.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (getActivity() instanceof MainActivity) {
            int firstIndex = gridView.getFirstPosition();
            reinflateView(LayoutInflater.from(getActivity()), (ViewGroup) getView(), newConfig);
            gridView.moveToPosition(firstIndex, true);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Starts paging when the last visible position comes within one row of the end: with 30 items
     * and 3 columns, first + visible reaching 27 calls loadMore.
     */
    @Override
    public void onScroll(final AbsListView view, final int first, int visible, int total) {
        if (first + visible >= total - gridView.getColumnCount()) {
            loadMore();
        }
        boolean enabled = false;
        // Pull-to-refresh only while the top row sits at the very top
        if (gridView != null && gridView.getChildCount() >= gridView.getColumnCount()) {
            if (first == 0) {
                // Takes the highest of the first row's cells, since staggered columns can sit at
                // different offsets.
                int topMin = gridView.getChildAt(0).getTop();
                for (int i = 1; i < gridView.getColumnCount(); i++) {
                    topMin = Math.min(topMin, gridView.getChildAt(i).getTop());
                }
                Log.d("onScroll", "top: " + topMin);
                // Enabled only when that top equals the margin in pixels, e.g. 3 px at density 3,
                // meaning the first row is fully scrolled in.
                enabled = topMin == Math.round(itemMarginDp * getActivity().getResources().getDisplayMetrics().density);
            }
        }
        // Applied on every scroll event, so it overrides what onEvent set after a load.
        refreshLayout.setEnabled(enabled);
        Log.d("timeline", "refreshLayout: " + (enabled ? "enabled" : "disabled"));
    }

}
