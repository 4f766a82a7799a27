/*
 * Drives the post pager opened from the grid. It covers how a text post and a photo post render,
 * links and tag buttons opening timelines, more posts loading as the pager nears its end, and the
 * pager surviving saved state passed through a Parcel. page() finds the view now on screen by
 * comparing each child's left edge with the pager's scroll offset.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;


public class PostPagerTest extends StandInTest {
    MainActivity activity;

    private ViewPager open(String words) throws Exception {
        return Screens.openPost(activity, words);
    }

    private Fragment content() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * A child counts when isViewFromObject accepts it against itself and its left edge equals
     * getScrollX; if none matches, the test fails and reports the current item index.
     */
    private View page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (pager.getAdapter().isViewFromObject(child, child) && child.getLeft() == pager.getScrollX()) {
                return child;
            }
        }
        throw new AssertionError("no page at " + pager.getCurrentItem());
    }

    @Test
    public void aTextPostRendersThroughItsTemplateAndItsLinksOpenBlogs() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        // The search text has the slash escaped as \/, while the rendered page below is checked
        // for the plain </b>.
        ViewPager pager = open("First <b>text<\\/b> post");
        assertTrue(content() instanceof PostPagerFragment);
        assertEquals("carol", activity.getActionBar().getTitle());

        // The WebView is the view with id 1 inside the current page.
        WebView web = (WebView) page(pager).findViewById(1);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/web/", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("<h3>Hello</h3>") && loaded.data.contains("First <b>text</b> post")
                && loaded.data.contains(">carol</a>"));
        // Calling onPageFinished makes the client load the javascript: URL that runs
        // removeOriginal().
        shadowOf(web).getWebViewClient().onPageFinished(web, loaded.baseUrl);
        assertEquals("javascript: removeOriginal();", shadowOf(web).getLastLoadedUrl());

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tumbletail://detail/posted"));
        TimelineFragment blog = (TimelineFragment) content();
        assertEquals("blog", blog.getArguments().getString("class"));
        assertEquals("carol.tumblr.com", blog.getArguments().getString("blog"));
    }

    @Test
    public void aPhotoPostListsItsPhotosInfoAndTagsAndATagOpensItsTimeline() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        ViewPager pager = open("Sunset");
        ListView list = (ListView) page(pager);
        assertEquals(6, list.getAdapter().getCount()); // photo, caption, posted, date, tags and space
        // Row 4 is the tags row; its first child group holds one Button per tag.
        ViewGroup tags = (ViewGroup) list.getAdapter().getView(4, null, list);
        Button sunset = (Button) ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
        assertEquals("#sunset", sunset.getText());
        sunset.performClick();
        TimelineFragment tag = (TimelineFragment) content();
        assertEquals("tag", tag.getArguments().getString("class"));
        assertEquals("sunset", tag.getArguments().getString("tag"));
    }

    @Test
    public void swipingNearTheEndLoadsTheNextPageAndClosingMovesTheGrid() throws Exception {
        for (int i = 0; i < 60; i++) {
            server.addPost("bob", "{\"type\":\"quote\",\"text\":\"quote " + i + "\",\"source\":\"bob\"}");
        }
        activity = Screens.startSignedIn("alice", "wonderland").get();
        ViewPager pager = open("quote 59");
        // The pager opens at index 0 on the post that was tapped.
        assertEquals(0, pager.getCurrentItem());
        // Moving to 47 brings the end of the loaded posts near, and the count then grows to 71.
        pager.setCurrentItem(47, true);
        Screens.waitFor(() -> pager.getAdapter().getCount() == 71);
        assertEquals(71, pager.getAdapter().getCount());

        activity.onBackPressed();
        AdapterView grid = Screens.waitForItems(activity, 71);
        // After back, the grid's first visible position is past 30, so the grid has followed the
        // pager.
        assertTrue(grid.getFirstVisiblePosition() > 30);
    }

    @Test
    public void theOpenPagerKeepsItsPostsAndPagesOnWhenTheScreenIsRestoredFromAParcel() throws Exception {
        for (int i = 0; i < 60; i++) {
            server.addPost("bob", "{\"type\":\"quote\",\"text\":\"quote " + i + "\",\"source\":\"bob\"}");
        }
        ActivityController<MainActivity> controller = Screens.startSignedIn("alice", "wonderland");
        activity = controller.get();
        open("quote 59");
        Bundle saved = new Bundle();
        // The state is written to a Parcel and read back, so everything saved has to survive real
        // parcelling rather than live on as objects held in the Bundle.
        controller.pause().saveInstanceState(saved).stop();
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        controller.destroy();
        // Rewinds to the start; otherwise createFromParcel would read from the end of the data.
        parcel.setDataPosition(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        assertTrue(content() instanceof PostPagerFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // The restored pager holds 50 posts again and still loads the next page when moved to 47.
        assertEquals(50, pager.getAdapter().getCount());
        pager.setCurrentItem(47, true);
        Screens.waitFor(() -> pager.getAdapter().getCount() == 71);
        assertEquals(71, pager.getAdapter().getCount());
    }
}
