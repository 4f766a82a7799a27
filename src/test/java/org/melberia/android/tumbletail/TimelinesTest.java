package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.origamilabs.library.views.StaggeredGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowView;

import app.tumblr.timeline.Blog;
import app.tumblr.timeline.Post;
import app.tumblr.timeline.TumblrApi;
import standin.TumblrStandIn;

public class TimelinesTest extends StandInTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /**
     * Keeps the controller so that a test can later pause, stop or destroy the same activity.
     */
    private void signIn() throws Exception {
        controller = Screens.startSignedIn("alice", "wonderland");
        activity = controller.get();
    }

    /**
     * Waits until the grid holds at least atLeast items, then returns the ids of every item in
     * adapter order. The list may be longer than atLeast, and the tests compare whole lists, so
     * the count has to match exactly.
     */
    private List<Long> shown(int atLeast) throws Exception {
        AdapterView grid = Screens.waitForItems(activity, atLeast);
        List<Long> ids = new ArrayList<Long>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ids.add(((Post) grid.getAdapter().getItem(i)).postId);
        }
        return ids;
    }

    /** The ids of the stand-in's posts that match, newest first. */
    private List<Long> expected(java.util.function.Predicate<TumblrStandIn.Post> wanted) {
        List<Long> ids = new ArrayList<Long>();
        for (int i = server.posts.size() - 1; i >= 0; i--) {
            if (wanted.test(server.posts.get(i))) {
                ids.add(server.posts.get(i).id);
            }
        }
        return ids;
    }

    private List<Long> expected(String blog, String state) {
        // Covers one blog's posts in one state, such as published, draft or queue.
        return expected(post -> post.blog.equals(blog) && post.state.equals(state));
    }

    /**
     * The kind of timeline that opens depends on the screen it starts from: on a blog the search
     * stays a blog timeline, and on the dashboard it opens a tag timeline.
     */
    private void search(String keyword) {
        shadowOf(activity).clickMenuItem(R.string.stringHintSearch);
        AlertDialog dialog = Screens.dialog(activity.getSupportFragmentManager(), "search");
        ((EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0)).setText(keyword);
        Screens.click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void eachTimelineShowsThePostsTheServerHoldsForIt() throws Exception {
        signIn();
        shadowOf(activity).clickMenuItem(R.string.menu_likes);
        List<Long> likes = new ArrayList<Long>(server.user("alice").likes());
        assertEquals(likes, shown(2));

        shadowOf(activity).clickMenuItem(R.string.menu_blog);
        assertEquals(expected("alice", "published"), shown(1));
        assertEquals("Alice's blog", activity.getActionBar().getTitle());
        search("me");
        assertEquals("blog", Screens.timeline(activity).getArguments().getString("class"));
        // The search result holds only alice's posts tagged "me", so a blog search filters by tag
        // within the blog.
        assertEquals(expected(post -> post.tags.contains("me")), shown(1));

        shadowOf(activity).clickMenuItem(R.string.menu_drafts);
        assertEquals(expected("alice", "draft"), shown(1));
        shadowOf(activity).clickMenuItem(R.string.menu_queue);
        assertEquals(expected("alice", "queue"), shown(1));

        shadowOf(activity).clickMenuItem(R.string.menu_dashboard);
        search("sky");
        // From the dashboard, the same search opens a tag timeline that spans every blog.
        assertEquals("tag", Screens.timeline(activity).getArguments().getString("class"));
        assertEquals(expected(post -> post.tags.contains("sky")), shown(2));
    }

    private void scrollToEnd() {
        AdapterView grid = (AdapterView) Screens.timeline(activity).getView().findViewById(R.id.theGridView);
        // Selecting the last item brings the end of the list into view, and the tests expect that
        // to load the next page.
        grid.setSelection(grid.getAdapter().getCount() - 1);
    }

    @Test
    public void aDragDownAtTheTopOfTheDashboardBringsTheNewerPosts() throws Exception {
        // The spinner's animation ends, and calls for the refresh, only when the window is drawn
        ShadowView.setUseRealDrawTraversals(true);
        try {
            signIn();
            // The dashboard first shows at least 11 posts. Their exact number is the baseline for
            // the refresh.
            int count = shown(11).size();
            // Added after the first load, so this post can only appear after a refresh.
            server.addPost("carol", "{\"type\":\"text\",\"title\":\"Newest\",\"body\":\"<p>newest</p>\"}");
            SwipeRefreshLayout pull = (SwipeRefreshLayout) Screens.timeline(activity).getView().findViewById(R.id.refreshLayout);
            long now = SystemClock.uptimeMillis();
            // Each row is an action and a y position: press at 10, move to 60 and then to 400, and
            // release at 400. That is a 390-pixel downward pull at x 100.
            int[][] drag = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
            for (int[] event : drag) {
                pull.dispatchTouchEvent(MotionEvent.obtain(now, now, event[0], 100, event[1], 0));
            }
            // Runs the main looper for a second so that the spinner's animation and the refresh
            // request can finish.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The refresh adds exactly one post, and the newest post comes first.
            assertEquals(server.posts.get(server.posts.size() - 1).id, (long) shown(count + 1).get(0));
        } finally {
            // Restores the default so that later tests are not drawn for real.
            ShadowView.setUseRealDrawTraversals(false);
        }
    }

    @Test
    public void scrollingBringsOlderPostsByEachTimelinesRule() throws Exception {
        for (int i = 0; i < 60; i++) {
            // The third argument tags each post "more", which the tag search at the end depends
            // on.
            server.addPost("bob", "{\"type\":\"text\",\"title\":\"More\",\"body\":\"<p>more " + i + "</p>\"}", "more");
        }
        signIn();
        // Dashboard: before_id at the end
        assertEquals(50, shown(50).size());
        scrollToEnd();
        // The second page completes the dashboard to all 71 published posts.
        assertEquals(expected(post -> post.state.equals("published")), shown(71));

        // Blog: offset
        activity.openBlog(new Blog(new JSONObject().put("name", "bob").put("url", "https://bob.tumblr.com/")), true);
        assertEquals(50, shown(50).size());
        scrollToEnd();
        // Bob has 65 published posts, so the second page adds 15 to the first 50.
        assertEquals(expected("bob", "published"), shown(65));

        // Tag search: before, a timestamp
        search("more");
        assertEquals(50, shown(50).size());
        scrollToEnd();
        // All 60 tagged posts appear, so the second page adds 10.
        assertEquals(expected(post -> post.tags.contains("more")), shown(60));
    }

    @Test
    public void dashboardInTheMenuGoesBackToTheDashboardAtTheBottom() throws Exception {
        signIn();
        // Kept so the test can check that the same fragment instance comes back.
        TimelineFragment dashboard = Screens.timeline(activity);
        List<Long> posts = shown(11);
        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", activity.getString(R.string.stringPostOptions));
        Screens.pick(activity.getSupportFragmentManager(), "post_options", activity.getString(R.string.dialogTitle));
        // The menu path from the long-pressed post ends at the dialog tagged "searhc". Confirming
        // it pushes a blog timeline over the dashboard.
        Screens.click(Screens.dialog(activity.getSupportFragmentManager(), "searhc"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("blog", Screens.timeline(activity).getArguments().getString("class"));

        shadowOf(activity).clickMenuItem(R.string.menu_dashboard);
        // Going to the dashboard empties the back stack and reuses the original fragment, with its
        // posts and its title.
        assertSame(dashboard, Screens.timeline(activity));
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(posts, shown(11));
        assertEquals("alice", activity.getActionBar().getTitle());
    }

    @Test
    public void dashboardIsReadBackFromItsCacheAtTheNextStart() throws Exception {
        signIn();
        List<Long> first = shown(11);
        // Stopping the activity makes the dashboard write its cache file. The file is named from
        // the timeline, the type "all" and the account token.
        controller.pause().stop();
        File cache = new File(activity.getFilesDir(), "TimelineDashboard.all." + TumblrApi.getCurrentAccount(activity).token.getToken() + ".json");
        // The write can finish later, so the test waits for a non-empty file before destroying the
        // activity.
        Screens.waitFor(() -> cache.length() > 0);
        controller.destroy();

        server.addPost("carol", "{\"type\":\"text\",\"title\":\"Newest\",\"body\":\"<p>newest</p>\"}");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Carol's newer post is missing from the list, which shows the new activity read the
        // dashboard from the cache.
        assertEquals(first, shown(11));
        // The preference with the cache's key holds the id of the first post shown.
        assertEquals(first.get(0).longValue(), PreferenceManager.getDefaultSharedPreferences(activity)
                .getLong("TimelineDashboard.all." + TumblrApi.getCurrentAccount(activity).token.getToken(), 0));
    }

    @Test
    public void gridFollowsTheThumbnailSizeAndATypedDashboardIsAList() throws Exception {
        // The size is written before sign-in so the grid reads it when it is built. Here it gives
        // two columns.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("thumbnail_size", 160).commit();
        signIn();
        StaggeredGridView grid = (StaggeredGridView) Screens.waitForItems(activity, 11);
        assertEquals(2, grid.getColumnCount());

        shadowOf(activity).clickMenuItem(R.string.menu_dashboard_type);
        AlertDialog types = Screens.dialog(activity.getSupportFragmentManager(), "dashboard_type");
        // Item 1 is the type that leaves only text posts and turns the grid into a single column.
        shadowOf(types).clickOnItem(1);
        grid = (StaggeredGridView) Screens.waitForItems(activity, 2);
        assertEquals(1, grid.getColumnCount());
        assertEquals(expected(post -> post.type().equals("text") && post.state.equals("published")), shown(2));
        // getChildAt counts the views on screen, and the second one belongs to carol's text post.
        assertEquals("carol", ((TextView) grid.getChildAt(1).findViewById(R.id.blogName)).getText());
    }

    @Test
    public void anErrorStatusShowsTheErrorDialog() throws Exception {
        signIn();
        // bob's drafts are not alice's to read
        TimelineFragment drafts = new TimelineFragment();
        android.os.Bundle args = new android.os.Bundle();
        args.putString("class", "draft");
        args.putString("blog", "bob");
        args.putString("type", "all");
        drafts.setArguments(args);
        activity.pushFragment(drafts);
        // The error arrives after the request returns, so the test waits for the dialog fragment
        // to be added.
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragmentError") != null);
        AlertDialog error = Screens.dialog(activity.getSupportFragmentManager(), "SimpleDialogFragmentError");
        assertNotNull(error);
        // Only the start of the message is checked, against the error_status text.
        assertTrue(shadowOf(error).getMessage().toString().startsWith(activity.getString(R.string.error_status)));
    }
}
