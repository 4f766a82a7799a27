/*
 * Covers like, reblog, delete and follow for a signed-in account, checking the result both on
 * screen and on the inherited server object. The helpers find a server post by its text, read the
 * newest server post when it sits on a given blog, and fetch the dialog tagged
 * SimpleDialogFragmentError. Several cases remove a post from server.posts after the screen has
 * loaded it, so the app's next request on it fails and the error dialog must appear.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.TumblrStandIn;

public class PostActionsTest extends StandInTest {
    MainActivity activity;

    /**
     * Returns the first server post whose content text contains text; if none matches it throws
     * AssertionError, so a wrong search text fails the test at once.
     */
    private TumblrStandIn.Post serverPost(String text) {
        for (TumblrStandIn.Post post : server.posts) {
            if (post.content.toString().contains(text)) {
                return post;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Looks only at the last entry of server.posts and returns it when its blog matches, else
     * null, so it can act as a waitFor condition for a new reblog.
     */
    private TumblrStandIn.Post reblogOn(String blog) {
        TumblrStandIn.Post last = server.posts.get(server.posts.size() - 1);
        return last.blog.equals(blog) ? last : null;
    }

    /**
     * The same tag is also pressed as a confirmation: the reblog and delete tests click its
     * positive button to go on.
     */
    private AlertDialog error() {
        return Screens.dialog(activity.getSupportFragmentManager(), "SimpleDialogFragmentError");
    }

    @Test
    public void likeAndUnlikeFromThePagerTheGridAndTheLikeDialog() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        final long hello = serverPost("First").id;
        Screens.openPost(activity, "First");
        final Button like = (Button) activity.findViewById(R.id.like_button);
        // "halfheart" is the text for not liked and "heart" for liked.
        assertEquals("halfheart", like.getText());
        like.performClick();
        // Needs both the like recorded by the server and the button enabled again before the text
        // is read.
        Screens.waitFor(() -> server.likes("alice", hello) && like.isEnabled());
        assertEquals("heart", like.getText());

        // A long press opens the "like" dialog that lists accounts; picking alice removes her
        // like.
        like.performLongClick();
        Screens.pick(activity.getSupportFragmentManager(), "like", "alice");
        Screens.waitFor(() -> like.getText().equals("halfheart"));
        assertFalse(server.likes("alice", hello));

        activity.onBackPressed();
        Screens.longPress(activity, "First");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", activity.getString(R.string.stringLike));
        final android.widget.AdapterView grid = Screens.waitForItems(activity, 11);
        // Reads the grid item at the position of "First" as an app.tumblr.timeline.Post until its
        // liked flag is set.
        Screens.waitFor(() -> ((app.tumblr.timeline.Post) grid.getAdapter().getItem(Screens.position(grid, "First"))).liked);
        assertTrue(server.likes("alice", hello));

        // A like the server refuses shows the error and leaves the button as it was
        Screens.openPost(activity, "First");
        final Button again = (Button) activity.findViewById(R.id.like_button);
        // Removing the post from the server after its page is open is what makes this like fail.
        server.posts.remove(server.post(hello));
        again.performClick();
        Screens.waitFor(() -> error() != null);
        assertNotNull(error());
        assertEquals("heart", again.getText());
        assertTrue(again.isEnabled());
    }

    @Test
    public void reblogWithTheSettingsDefaultsAndThroughTheReblogDialog() throws Exception {
        // Defaults: reblog through the alice account to alice-art, in the queue state, with a
        // question asked first.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ReblogToAccount", "alice").putString("ReblogToBlog", "alice-art")
                .putString("reblog_state", "queue").putBoolean("reblog_confirm", true).commit();
        activity = Screens.startSignedIn("alice", "wonderland").get();
        long quote = serverPost("Simplicity").id;
        Screens.openPost(activity, "Simplicity");
        activity.findViewById(R.id.retweet_button).performClick();
        // Because reblog_confirm is true the tap shows the question, and its positive button sends
        // the reblog.
        Screens.click(error(), DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> reblogOn("alice-art") != null);
        assertEquals("queue", reblogOn("alice-art").state);
        assertTrue(reblogOn("alice-art").content.toString().contains("Simplicity"));

        activity.findViewById(R.id.retweet_button).performLongClick();
        AlertDialog reblog = Screens.dialog(activity.getSupportFragmentManager(), "reblog_detail");
        // The first child of the custom view holds the comment field, the tags field and a state
        // RadioGroup, in that order.
        ViewGroup fields = (ViewGroup) ((ViewGroup) reblog.findViewById(android.R.id.custom)).getChildAt(0);
        ((EditText) fields.getChildAt(0)).setText("so true");
        ((EditText) fields.getChildAt(1)).setText("wise,words");
        ((RadioGroup) fields.getChildAt(2)).check(2);
        // Item 0 of the dialog's list sends the reblog to alice instead of the default alice-art.
        shadowOf(reblog).clickOnItem(0);
        Screens.click(reblog, DialogInterface.BUTTON_POSITIVE);
        Screens.waitFor(() -> reblogOn("alice") != null);
        TumblrStandIn.Post posted = reblogOn("alice");
        assertEquals("draft", posted.state);
        // "wise,words" is split at the comma into two tags.
        assertEquals(Arrays.asList("wise", "words"), posted.tags);
        assertTrue(posted.content.toString().contains("so true"));

        // From the grid, without the question; a reblog of a post gone from the server shows the error
        activity.onBackPressed();
        server.posts.remove(server.post(quote));
        Screens.longPress(activity, "Simplicity");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", activity.getString(R.string.stringReblogTitle));
        Screens.waitFor(() -> error() != null);
        assertNotNull(error());
    }

    @Test
    public void deleteIsOfferedForOnesOwnPostsAndTheTimelineReloadsWithoutIt() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        String delete = activity.getString(R.string.stringDeletePost);
        Screens.longPress(activity, "Simplicity");
        // "Simplicity" is not alice's own post, so no delete entry is offered; dismiss closes that
        // menu before the next long press.
        assertFalse(Screens.entries(activity.getSupportFragmentManager(), "ContextualDialogFragment").contains(delete));
        Screens.dialog(activity.getSupportFragmentManager(), "ContextualDialogFragment").dismiss();
        long mine = serverPost("Alice writes").id;
        Screens.longPress(activity, "Alice writes");
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", delete);
        Screens.click(error(), DialogInterface.BUTTON_POSITIVE);
        // Waits until the post is gone from the server and the grid has reloaded to 10 items.
        Screens.waitFor(() -> server.post(mine) == null && Screens.waitForItemsNow(activity) == 10);
        assertEquals(null, server.post(mine));
        assertEquals(10, Screens.waitForItems(activity, 10).getAdapter().getCount());
    }

    /**
     * Builds a fresh RoboMenu and runs the activity's create and prepare callbacks on it, so the
     * title matches the follow state at the moment of the call.
     */
    private android.view.MenuItem followItem() {
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.string.menu_follow);
    }

    @Test
    public void followAndUnfollowTheBlogShown() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        activity.openBlog(new app.tumblr.timeline.Blog(new org.json.JSONObject().put("name", "carol")
                .put("url", "https://carol.tumblr.com/")), true);
        Screens.waitForItems(activity, 1);
        // alice already follows carol, so the item reads unfollow.
        assertEquals(activity.getString(R.string.menu_unfollow), followItem().getTitle());
        // The item keeps the id menu_follow in both states; only its title changes, so the same
        // click toggles between follow and unfollow.
        shadowOf(activity).clickMenuItem(R.string.menu_follow);
        final String follow = activity.getString(R.string.menu_follow);
        Screens.waitFor(() -> follow.equals(followItem().getTitle()));
        assertFalse(server.user("alice").following.contains("carol"));
        shadowOf(activity).clickMenuItem(R.string.menu_follow);
        Screens.waitFor(() -> !follow.equals(followItem().getTitle()));
        assertTrue(server.user("alice").following.contains("carol"));
    }
}
