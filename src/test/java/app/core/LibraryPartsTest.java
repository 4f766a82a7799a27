/*
 * Exercises core library pieces under Robolectric: the event bus's per-key listener sets,
 * StringPair equality, a PagedList fed from a queue of pages or exceptions, and the dialog
 * fragments with their callbacks. The paged-list and dialog tests idle the main looper by hand, so
 * that posted results and fragment transactions run before each check.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.tumblr.timeline.Post;
import org.melberia.android.tumbletail.ComposeActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Test
    public void eventBusCallsEachListenerOncePerKeyUntilUnregistered() {
        final List<String> heard = new ArrayList<String>();
        EventBus.BusListener listener = (key, target, data) -> heard.add(key + "=" + data.getInt("n"));
        Bundle one = new Bundle();
        one.putInt("n", 1);
        EventBus bus = EventBus.getInstance();
        bus.register("library.a", listener);
        // Registering the same listener twice still gives one delivery per dispatch: the expected
        // list holds just two entries, one from the next line and one from the dispatch after
        // re-registering.
        bus.register("library.a", listener);
        bus.dispatch("library.a", this, one);
        // A dispatch on another key reaches no listener of library.a.
        bus.dispatch("library.b", this, one);
        bus.unregister("library.a", listener);
        bus.dispatch("library.a", this, one);
        bus.register("library.a", listener);
        bus.dispatch("library.a", this, one);
        bus.unregister("library.a", listener);
        assertEquals(Arrays.asList("library.a=1", "library.a=1"), heard);

        // A listener may leave from inside onEvent; the others still hear that event
        EventBus.BusListener once = new EventBus.BusListener() {
            public void onEvent(String key, Object target, Bundle data) {
                heard.add("once");
                // Leaves during delivery; the expected entries show that the other listener still
                // hears this first dispatch and alone hears the second.
                bus.unregister(key, this);
            }
        };
        bus.register("library.c", once);
        bus.register("library.c", listener);
        bus.dispatch("library.c", this, one);
        bus.dispatch("library.c", this, one);
        bus.unregister("library.c", listener);
        assertEquals(Arrays.asList("library.a=1", "library.a=1", "once", "library.c=1", "library.c=1"), heard);
    }

    @Test
    public void pairsAreEqualByTheirMembersInOrder() {
        assertEquals(new StringPair("a", "b"), new StringPair("a", "b"));
        assertEquals(new StringPair("a", "b").hashCode(), new StringPair("a", "b").hashCode());
        // A null member equals a null member and differs from a non-null one.
        assertEquals(new StringPair(null, "b"), new StringPair(null, "b"));
        assertNotEquals(new StringPair("a", "b"), new StringPair("b", "a"));
        assertNotEquals(new StringPair("a", null), new StringPair("a", "b"));
        // The hash depends on member order, so swapped pairs hash apart.
        assertNotEquals(new StringPair("2", "3").hashCode(), new StringPair("3", "2").hashCode());
    }

    /** A list whose pages are given in turn, or an error. */
    static class Pages extends PagedList<Post> {
        /**
         * Pages or exceptions, consumed one per fetchItems call in the order added.
         */
        final LinkedList<Object> pages = new LinkedList<Object>();

        Pages() {
            // The bus key the list reports on; the test registers its bus listener for this key to
            // compare the bus's error codes with the callback's.
            targetKey = "library.pages";
        }

        @Override
        protected List getRefreshItems() {
            return new ArrayList();
        }

        @Override
        protected List getReloadItems() {
            return new ArrayList();
        }

        @Override
        protected List getMoreItems() {
            return new ArrayList();
        }

        @Override
        protected ArrayList<Post> fetchItems(List<StringPair> requestItems) throws JSONException {
            Object page = pages.removeFirst();
            if (page instanceof Exception) {
                // Throws the queued exception as it is, so fetchItems can fail with an
                // ApiException or a runtime exception although it declares only JSONException.
                LibraryPartsTest.<RuntimeException>rethrow((Exception) page);
            }
            return (ArrayList<Post>) page;
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends Exception> void rethrow(Exception e) throws T {
        throw (T) e;
    }

    static ArrayList<Post> posts(long... ids) throws JSONException {
        ArrayList<Post> posts = new ArrayList<Post>();
        for (long id : ids) {
            // The JSON a Post is built from here holds only id, reblog_key and type.
            posts.add(new Post(new JSONObject().put("id", id).put("reblog_key", "k").put("type", "text")));
        }
        return posts;
    }

    static List<Long> ids(List<Post> posts) {
        List<Long> ids = new ArrayList<Long>();
        for (Post post : posts) {
            ids.add(post.postId);
        }
        return ids;
    }

    private static void waitFor(Pages list) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each time so
        // that results posted to it are delivered and loading can end.
        for (int i = 0; i < 500 && list.isLoading(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pagedListAppendsPrependsAndReloadsSkippingItemsItHolds() throws Exception {
        Pages list = new Pages();
        final List<Integer> errors = new ArrayList<Integer>();
        final List<Integer> busErrors = new ArrayList<Integer>();
        // Collects the error code each bus event carries, to match against the callbacks' codes at
        // the end.
        EventBus.BusListener bus = (key, target, data) -> busErrors.add(data.getInt("error"));
        EventBus.getInstance().register("library.pages", bus);
        PagedList.ResultCallback callback = (result, newItems, error) -> errors.add(error);

        list.pages.add(posts(5, 4));
        list.load(callback);
        // load returns while the fetch is still running, so isLoading is already true.
        assertTrue(list.isLoading());
        waitFor(list);
        list.pages.add(posts(4, 3, 2));
        list.load(callback);
        waitFor(list);
        // The second page repeats 4, which is skipped; 3 and 2 are appended.
        assertEquals(Arrays.asList(5L, 4L, 3L, 2L), ids(list.getItems()));
        // itemCount is 5 while the list holds 4: it counts the 2 and then the 3 items fetched, the
        // repeated 4 included.
        assertEquals(5, list.itemCount);

        list.pages.add(posts(7, 6, 5));
        // loadMore puts new items in front: 7 and 6 are added and the held 5 is skipped.
        list.loadMore(callback);
        waitFor(list);
        assertEquals(Arrays.asList(7L, 6L, 5L, 4L, 3L, 2L), ids(list.getItems()));

        list.pages.add(new ApiException(404, "gone"));
        // Neither failure changes the six held items; the codes reported are 404 for the
        // ApiException and -1 for the IllegalStateException.
        list.load(callback);
        waitFor(list);
        list.pages.add(new IllegalStateException());
        list.load(callback);
        waitFor(list);
        assertEquals(6, list.size());

        list.pages.add(posts(9));
        // reload empties the list before its fetch finishes, then fills it from that page alone.
        list.reload(callback);
        assertEquals(0, list.size());
        waitFor(list);
        assertEquals(Arrays.asList(9L), ids(list.getItems()));
        EventBus.getInstance().unregister("library.pages", bus);
        // One callback per load, in order: 0 for each success and the code of each failure.
        assertEquals(Arrays.asList(0, 0, 0, 404, -1, 0), errors);
        assertEquals(errors, busErrors);
    }

    private static AlertDialog shown(FragmentManager fm, String tag) {
        // Idles first so that pending fragment transactions commit before the lookup by tag.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void dialogsReportWhatWasChosenAndCancelTheirOwnWay() {
        org.robolectric.android.controller.ActivityController<ComposeActivity> controller =
                Robolectric.buildActivity(ComposeActivity.class).setup();
        ComposeActivity activity = controller.get();
        FragmentManager fm = activity.getSupportFragmentManager();
        final List<Object> chosen = new ArrayList<Object>();

        // The fragment is then found under SimpleDialogFragmentError, not under the tag given
        // here.
        SimpleDialog.show(fm, "ignored", "Title", "Message", "Yes", "No", new SimpleDialog.DialogCallback() {
            public void onPositive(DialogInterface dialog) {
                chosen.add("yes");
            }

            public void onNegative(DialogInterface dialog) {
                chosen.add("no");
            }
        });
        AlertDialog simple = shown(fm, "SimpleDialogFragmentError");
        assertEquals("Message", shadowOf(simple).getMessage());
        simple.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The message for an ApiException is the error_status string followed by its status; this
        // dialog adds nothing to chosen.
        SimpleDialog.showException(activity, fm, "Failed", new ApiException(503, ""));
        assertEquals(activity.getString(org.melberia.android.tumbletail.R.string.error_status) + "503",
                shadowOf(shown(fm, "SimpleDialogFragmentError")).getMessage());
        shown(fm, "SimpleDialogFragmentError").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SingleChoiceDialog.show(fm, "single", "Pick", null, Arrays.asList("a", "b"), 1, "Cancel",
                (dialog, index) -> chosen.add(index));
        // Tapping an item reports its index, and the Cancel button of single2 reports -1.
        shadowOf(shown(fm, "single")).clickOnItem(0);
        SingleChoiceDialog.show(fm, "single2", "Pick", null, Arrays.asList("a", "b"), -1, "Cancel",
                (dialog, index) -> chosen.add(index));
        shown(fm, "single2").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        MultiChoiceDialog.show(fm, "multi", "Pick", null, Arrays.asList("a", "b"), Arrays.asList(true, false),
                (dialog, checked) -> chosen.add(checked == null ? null : Arrays.toString(checked)));
        AlertDialog multi = shown(fm, "multi");
        // Toggles b on, so the positive button reports [true, true]; the negative button of multi2
        // reports null.
        shadowOf(multi).clickOnItem(1);
        multi.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MultiChoiceDialog.show(fm, "multi2", "Pick", null, Arrays.asList("a"), Arrays.asList(true),
                (dialog, checked) -> chosen.add(checked == null ? null : Arrays.toString(checked)));
        shown(fm, "multi2").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("no", 0, -1, "[true, true]", null), chosen);

        ProgressDialogFragment progress = ProgressDialogFragment.newInstance(fm, "Wait", null);
        ShadowLooper.idleMainLooper();
        // A back press leaves the progress dialog showing; only dismiss removes its fragment,
        // tagged ProgressDialogFragment.
        progress.getDialog().onBackPressed();
        assertTrue(progress.getDialog().isShowing());
        progress.dismiss();
        ShadowLooper.idleMainLooper();
        assertNull(fm.findFragmentByTag("ProgressDialogFragment"));

        // Recreated by a rotation, a dialog has lost its callback: its buttons only close it
        SimpleDialog.show(fm, "ignored", "Title", null, "Yes", "No", null);
        SingleChoiceDialog.show(fm, "single", "Pick", null, Arrays.asList("a", "b"), 1, "Cancel", null);
        MultiChoiceDialog.show(fm, "multi", "Pick", null, Arrays.asList("a"), Arrays.asList(true), null);
        ShadowLooper.idleMainLooper();
        // The fragment manager must come from the recreated activity; the final check shows that
        // each click removed its dialog fragment.
        fm = controller.recreate().get().getSupportFragmentManager();
        shown(fm, "SimpleDialogFragmentError").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(shown(fm, "single")).clickOnItem(0);
        shown(fm, "multi").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(fm.getFragments().isEmpty());
    }
}
