/*
 * Checks image display in the grid and in the full-screen viewer by reading the top-left pixel of
 * each ImageView and matching it to known colours. Tests open a signed-in MainActivity or build
 * ImageActivity straight from a Photo, then wait through the Screens helpers. They cover choosing
 * the largest size, falling back to a smaller one, reporting errors, GIF playback in both places
 * and the play_gifs preference.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.tumblr.timeline.Photo;
import app.tumblr.timeline.PhotoSize;
import app.tumblr.timeline.Post;
import org.melberia.android.common.AnimatableImageView;

public class ImagesTest extends StandInTest {
    /**
     * ARGB colours compared with the top-left pixel of the images shown.
     */
    static final int PHOTO_1280 = 0xffe57373, PHOTO_500 = 0xffef9a9a, DANCE_1 = 0xffff8a65, DANCE_2 = 0xff7e57c2;

    MainActivity activity;

    static int pixel(ImageView view) {
        Drawable drawable = view.getDrawable();
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
        // 0 means nothing is shown, either no BitmapDrawable or no bitmap; a pixel that is itself
        // 0 reads the same.
        return bitmap != null ? bitmap.getPixel(0, 0) : 0;
    }

    /** The colours an image view shows, one per change, watched for about two seconds. */
    static List<Integer> watch(ImageView view) throws InterruptedException {
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            int now = pixel(view);
            // Only non-zero colours that differ from the last recorded one are kept, so the list
            // records changes rather than samples.
            if (now != 0 && (shown.isEmpty() || shown.get(shown.size() - 1) != now)) {
                shown.add(now);
            }
            Thread.sleep(10);
        }
        return shown;
    }

    /** Opens the pager on the post, then the viewer from its first photo row. */
    private ImageView openViewer(String text) throws Exception {
        // The list view is found by its tag, listview_ followed by the pager's current page.
        ListView rows = (ListView) Screens.openPost(activity, text).findViewWithTag("listview_"
                + ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // The child with id 1 in the first row is the photo; the row is clicked only once that
        // photo shows something.
        final ImageView row = (ImageView) rows.getChildAt(0).findViewById(1);
        Screens.waitFor(() -> pixel(row) != 0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        // The viewer is built from the intent MainActivity started, rather than being started by
        // the activity itself.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return (ImageView) Robolectric.buildActivity(ImageActivity.class, intent).setup().get().findViewById(R.id.image);
    }

    @Test
    public void viewerShowsTheLargestPhotoAndPlaysTheGifFrameByFrame() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        final ImageView still = openViewer("Sunset");
        Screens.waitFor(() -> pixel(still) != 0);
        assertEquals(PHOTO_1280, pixel(still));

        activity.onBackPressed();
        List<Integer> frames = watch(openViewer("Dancing"));
        // At least three recorded colours means at least two frame changes.
        assertTrue(frames.toString(), frames.size() >= 3);
        for (int i = 1; i < frames.size(); i++) {
            // Each recorded colour must be the other GIF frame's colour, not the one before it, so
            // any third colour fails.
            assertEquals(frames.toString(), frames.get(i - 1) == DANCE_1 ? DANCE_2 : DANCE_1, (int) frames.get(i));
        }
    }

    /** Opens the viewer straight on a photo with the given sizes, none of them cached yet. */
    private static ImageActivity viewer(String altSizes) throws Exception {
        // Only alt_sizes is given, so the viewer picks from these sizes alone.
        Photo photo = new Photo(new JSONObject("{\"alt_sizes\":[" + altSizes + "]}"));
        return Robolectric.buildActivity(ImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ImageActivity.class).putExtra("photo", photo)).setup().get();
    }

    @Test
    public void aMissingLargestSizeFallsBackToTheSecondLargest() throws Exception {
        ImageActivity activity = viewer("{\"url\":\"https://64.media.tumblr.com/gone_1280.png\",\"width\":1280,\"height\":960},"
                + "{\"url\":\"https://64.media.tumblr.com/photo_500.png\",\"width\":500,\"height\":375},"
                + "{\"url\":\"https://64.media.tumblr.com/photo_250.png\",\"width\":250,\"height\":188},"
                + "{\"url\":\"https://64.media.tumblr.com/photo_100.png\",\"width\":100,\"height\":75}");
        final ImageView image = (ImageView) activity.findViewById(R.id.image);
        Screens.waitFor(() -> pixel(image) != 0);
        // Loading gone_1280 fails, and the viewer shows the next size down, 500.
        assertEquals(PHOTO_500, pixel(image));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aFailedDownloadShowsTheError() throws Exception {
        // Closing the server first makes every download fail.
        server.close();
        final ImageActivity viewer = viewer("{\"url\":\"https://64.media.tumblr.com/photo_1280.png\",\"width\":1280,\"height\":960},"
                + "{\"url\":\"https://64.media.tumblr.com/photo_500.png\",\"width\":500,\"height\":375}");
        Screens.waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragmentError") != null);
        assertNotNull(Screens.dialog(viewer.getSupportFragmentManager(), "SimpleDialogFragmentError"));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.progress).getVisibility());
    }

    private AnimatableImageView cell(String text) throws Exception {
        AdapterView grid = Screens.waitForItems(activity, 11);
        // Grid children exist only for visible items, so the adapter position is offset by the
        // first visible one.
        View cell = grid.getChildAt(Screens.position(grid, text) - grid.getFirstVisiblePosition());
        return (AnimatableImageView) cell.findViewById(R.id.photo);
    }

    private PhotoSize thumbnail(String text) throws Exception {
        AdapterView grid = Screens.waitForItems(activity, 11);
        return ((Photo) ((Post) grid.getAdapter().getItem(Screens.position(grid, text))).photos.get(0)).mediumSize;
    }

    @Test
    public void gifsPlayInTheGridUnlessPlaybackIsOff() throws Exception {
        // Adds a photo post with no photos, used at the end for the empty cell.
        server.addPost("bob", "{\"type\":\"photo\",\"caption\":\"<p>No photo</p>\",\"photos\":[]}");
        activity = Screens.startSignedIn("alice", "wonderland").get();
        final AnimatableImageView dancing = cell("Dancing");
        Screens.waitFor(() -> dancing.getPlayer() != null);
        List<Integer> frames = watch(dancing);
        assertTrue(frames.toString(), frames.contains(DANCE_1) && frames.contains(DANCE_2));

        // A cell given a cached photo while its GIF still decodes keeps the photo
        final AnimatableImageView sunset = cell("Sunset");
        Screens.waitFor(() -> pixel(sunset) != 0);
        final PhotoSize gif = thumbnail("Dancing"), photo = thumbnail("Sunset");
        Screens.waitFor(() -> gif.isCached());
        final boolean[] decoded = new boolean[1];
        // Two sources in a row: the GIF's decode callback fires after the cached photo has been
        // set, and the cell must still show the photo.
        dancing.setImageSource(gif, error -> decoded[0] = true);
        dancing.setImageSource(photo, null);
        Screens.waitFor(() -> decoded[0]);
        assertEquals(pixel(sunset), pixel(dancing));

        // commit writes the preference at once, before the fresh row is built.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("play_gifs", false).commit();
        AdapterView grid = Screens.waitForItems(activity, 11);
        ViewGroup fresh = (ViewGroup) grid.getAdapter().getView(Screens.position(grid, "Dancing"), null, grid);
        assertEquals(View.VISIBLE, fresh.findViewById(R.id.animatedBadge).getVisibility());
        // With playback off, the row shows the GIF's first frame as a still image, with the
        // animated badge visible.
        assertEquals(DANCE_1, pixel((ImageView) fresh.findViewById(R.id.photo)));
        // A photo post with no photos is an empty cell, either way
        fresh = (ViewGroup) grid.getAdapter().getView(Screens.position(grid, "No photo"), null, grid);
        assertEquals(View.INVISIBLE, fresh.findViewById(R.id.animatedBadge).getVisibility());
    }
}
