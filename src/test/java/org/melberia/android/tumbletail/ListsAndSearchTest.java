/*
 * Exercises a signed-in MainActivity through Robolectric: the followings and followers lists, the
 * post options dialog, and the search dialog with its history. Each test seeds or reads the
 * inherited server object, then drives the screen with Screens helpers and menu clicks. It checks
 * the fragment in R.id.main_content, whose arguments tell what it shows under keys such as
 * "class", "blog" and "tag". content() idles the main looper before every lookup. blogList()
 * builds on it to read a list only when enough rows have arrived and its spinner has stopped.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


public class ListsAndSearchTest extends StandInTest {
    MainActivity activity;

    /**
     * Idles the main looper first so that a fragment committed by the last click is already in
     * place; without it the lookup could return the previous screen.
     */
    private Fragment content() {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Hands Screens.waitFor a condition that needs at least atLeast rows and a SwipeRefreshLayout
     * that is not refreshing, so counts read afterwards are not taken in the middle of a load.
     */
    private ListView blogList(final int atLeast) throws InterruptedException {
        final ListView list = (ListView) content().getView().findViewById(R.id.list_main);
        // The refresh layout is looked up through content() on every check, while the ListView is
        // captured once before waiting.
        Screens.waitFor(() -> list.getAdapter().getCount() >= atLeast
                && !((SwipeRefreshLayout) content().getView().findViewById(R.id.refreshLayout)).isRefreshing());
        return list;
    }

    @Test
    public void followingsAndFollowersPageOnScrollReloadOnPullAndOpenTheirBlogs() throws Exception {
        // Adds 25 followings on top of those alice already has; the final count of 27 shows two
        // were there before, bob's blog among them.
        for (int i = 0; i < 25; i++) {
            server.addUser("fan" + i, "pw", "fan" + i);
            server.user("alice").following.add("fan" + i);
        }
        activity = Screens.startSignedIn("alice", "wonderland").get();
        shadowOf(activity).clickMenuItem(R.string.menu_followings);
        // The server pages 20 at a time; the list asks for the next page when its end shows
        ListView list = blogList(20);
        assertEquals(20, list.getAdapter().getCount());
        // Selecting row 19 puts the last of the first 20 rows in view; the other 7 rows then bring
        // the count to 27.
        list.setSelection(19);
        assertEquals(27, blogList(27).getAdapter().getCount());

        SwipeRefreshLayout pull = (SwipeRefreshLayout) content().getView().findViewById(R.id.refreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Waits until the reloaded list is back to at least 27 rows before scrolling to the top.
        list = blogList(27);
        list.setSelection(0);
        // Idles so the list lays out its children after setSelection(0); until then getChildAt(0)
        // may not be the first row.
        ShadowLooper.idleMainLooper();
        assertEquals("Bob's blog", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.blogName)).getText());
        // Clicking row 0 opens bob's blog; its host name arrives under "blog" and that timeline is
        // expected to list 5 posts.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("bob.tumblr.com", content().getArguments().getString("blog"));
        assertEquals(5, Screens.waitForItems(activity, 5).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.string.menu_followers);
        list = blogList(1);
        assertEquals(1, list.getAdapter().getCount());

        // Leaving the list while a pull still loads
        pull = (SwipeRefreshLayout) content().getView().findViewById(R.id.refreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Back is pressed while the refresh started just above may still be running; after settle
        // the dashboard TimelineFragment has to be shown again.
        activity.onBackPressed();
        Screens.settle();
        assertTrue(content() instanceof TimelineFragment);
    }

    @Test
    public void postOptionsOpenTheBlogBothWaysShareAndOpenTheBrowser() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        // Every route below is long press on "First", then this entry, then one item of the
        // post_options dialog.
        String options = activity.getString(R.string.stringPostOptions);
        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", options);
        Screens.pick(activity.getSupportFragmentManager(), "post_options", activity.getString(R.string.dialogTitle));
        // The dialog is found under the tag "searhc"; its positive button opens the post's blog
        // timeline, and its neutral button (next block) opens that blog's likes.
        Screens.click(Screens.dialog(activity.getSupportFragmentManager(), "searhc"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("blog", content().getArguments().getString("class"));
        assertEquals("carol.tumblr.com", content().getArguments().getString("blog"));

        // Back returns to the dashboard so the next long press finds "First" in the grid again.
        activity.onBackPressed();
        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", options);
        Screens.pick(activity.getSupportFragmentManager(), "post_options", activity.getString(R.string.dialogTitle));
        Screens.click(Screens.dialog(activity.getSupportFragmentManager(), "searhc"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals("likes", content().getArguments().getString("class"));

        activity.onBackPressed();
        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", options);
        Screens.pick(activity.getSupportFragmentManager(), "post_options", activity.getString(R.string.stringShare));
        // Share starts an ACTION_CHOOSER; the text sits in the wrapped EXTRA_INTENT and begins
        // with the post's title, "Hello", and then its URL on carol's blog.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Hello https://carol.tumblr.com/post/"));

        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", options);
        Screens.pick(activity.getSupportFragmentManager(), "post_options", activity.getString(R.string.openSiteInBrowser));
        // Open in browser starts a plain ACTION_VIEW whose data is the post's URL, with no chooser
        // around it.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://carol.tumblr.com/post/"));
    }

    /**
     * The dialog's custom view holds one ViewGroup whose child 0 is the text field and child 1 the
     * history list; openSearch and history() both rely on that order.
     */
    private EditText openSearch() {
        shadowOf(activity).clickMenuItem(R.string.stringHintSearch);
        AlertDialog dialog = Screens.dialog(activity.getSupportFragmentManager(), "search");
        return (EditText) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(0);
    }

    private ListView history() {
        AlertDialog dialog = Screens.dialog(activity.getSupportFragmentManager(), "search");
        return (ListView) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
    }

    /**
     * Gives the "tag" argument only while a TimelineFragment is shown, and null otherwise.
     */
    private String searched() {
        return content() instanceof TimelineFragment ? content().getArguments().getString("tag") : null;
    }

    @Test
    public void searchFromTheFieldTheEnterKeyAndTheHistory() throws Exception {
        Screens.freshProcess();
        activity = Screens.startSignedIn("alice", "wonderland").get();
        openSearch().setText("sky");
        Screens.click(Screens.dialog(activity.getSupportFragmentManager(), "search"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("sky", searched());
        // The "sky" tag timeline is expected to hold 2 posts.
        assertEquals(2, Screens.waitForItems(activity, 2).getAdapter().getCount());

        EditText field = openSearch();
        field.setText("sea");
        // A key-down of Enter on the field submits the search with no button press.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("sea", searched());

        openSearch();
        ListView history = history();
        // Newest first: "sea" was searched after "sky".
        assertEquals(Arrays.asList("sea", "sky"), Arrays.asList(history.getAdapter().getItem(0), history.getAdapter().getItem(1)));
        // Row 1 holds "sky"; picking it from the history runs that search again.
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals("sky", searched());

        // An empty search does nothing; the history is read back at the next start
        Fragment shown = content();
        openSearch().setText("");
        Screens.click(Screens.dialog(activity.getSupportFragmentManager(), "search"), DialogInterface.BUTTON_POSITIVE);
        // Compared by identity: the very same fragment object is still shown, so the empty query
        // replaced nothing.
        assertTrue(shown == content());
        // Dropping the static instance keeps the next getInstance call from reusing this run's
        // object; re-picking "sky" moved it back in front of "sea".
        SearchHistory.instance = null;
        assertEquals(Arrays.asList("sky", "sea"), SearchHistory.getInstance().getHistory(activity));
    }
}
