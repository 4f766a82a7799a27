/*
 * Checks where a saved photo lands: in the MediaStore gallery, served by MediaStoreStandIn so it
 * can be queried back, or in Drive as recorded by server. It also checks which intents the post
 * screen's save entries and share button start. Each test drives the UI through Screens until the
 * activity has started BackgroundShareService intents, then runs each one by hand and waits for
 * the toast it leaves. ShadowToast keeps its record across runs within a test, so a second save
 * must reset it before waiting again.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import org.melberia.android.share.BackgroundShareService;
import standin.MediaStoreStandIn;
import standin.TumblrStandIn;

public class SavingTest extends StandInTest {
    MainActivity activity;
    MediaStoreStandIn gallery;

    @Before
    public void prepare() throws Exception {
        Screens.freshProcess();
        // Each test gets an empty provider under the real MediaStore authority, so the service's
        // inserts land here and can be read back through gallery.
        gallery = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /**
     * Reads the resource one byte at a time until read returns -1; the result is what a saved file
     * or upload is expected to equal byte for byte.
     */
    static byte[] served(String name) throws Exception {
        InputStream in = SavingTest.class.getResourceAsStream("/standin/" + name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            bytes.write(b);
        }
        return bytes.toByteArray();
    }

    /**
     * Returns the id of the first post in server whose content string contains text, or fails with
     * text as message; saved names embed it, so post 42's first photo is tumbletail_42_0.png.
     */
    private long id(String text) {
        for (TumblrStandIn.Post post : server.posts) {
            if (post.content.toString().contains(text)) {
                return post.id;
            }
        }
        throw new AssertionError(text);
    }

    /** Runs the share service the app started, and waits for its toast. */
    static String runShare(Intent started) throws Exception {
        // handleIntent does the service's work on the test thread; the toast goes through the main
        // looper, which waitFor idles every 10 ms for up to 2000 rounds.
        Robolectric.buildIntentService(BackgroundShareService.class, started).create().handleIntent();
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private void savePhotoFromTheGrid(String text) throws Exception {
        // The long press opens the post's menu; picking the save entry is what makes the activity
        // start the share service the caller then collects.
        Screens.longPress(activity, text);
        Screens.pick(activity.getSupportFragmentManager(), "ContextualDialogFragment", activity.getString(R.string.stringSavePhoto));
    }

    @Test
    public void bothPhotosOfAPostLandInTheGalleryWithNoStoragePermissionOnAndroid10AndLater() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        savePhotoFromTheGrid("Two seas");
        // Drains every service the save started, one per photo, each with the service_id this
        // gallery save expects, and runs it at once.
        for (Intent started; (started = shadowOf(activity).getNextStartedService()) != null;) {
            assertEquals(0, started.getIntExtra("service_id", -1));
            Robolectric.buildIntentService(BackgroundShareService.class, started).create().handleIntent();
        }
        // Two photos give two toasts, so waiting for the count keeps the check from reading the
        // first toast early.
        Screens.waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // Columns are read as 0 row id, 1 file name, 2 MIME type, 3 relative path; the map keys
        // each file name to its content URI.
        Cursor rows = gallery.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        java.util.Map<String, Uri> saved = new java.util.HashMap<String, Uri>();
        while (rows.moveToNext()) {
            assertEquals("image/png", rows.getString(2));
            assertEquals("DCIM/Tumbletail", rows.getString(3));
            saved.put(rows.getString(1), Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getString(0)));
        }
        String[] files = {"sea_500.png", "photo_500.png"};
        assertEquals(files.length, saved.size());
        for (int i = 0; i < files.length; i++) {
            // Index i is the photo's place in the post: photo 0 must hold sea_500.png's bytes and
            // photo 1 photo_500.png's.
            Uri photo = saved.get("tumbletail_" + id("Two seas") + "_" + i + ".png");
            assertArrayEquals(served(files[i]), Files.readAllBytes(gallery.fileOf(photo).toPath()));
        }
    }

    @Test
    public void aPhotoThatCannotBeDownloadedShowsTheDestinationsErrorToast() throws Exception {
        // Built by hand instead of through the UI; service_id 2 is the id the Drive test expects,
        // so the failure shows drive_error.
        Intent share = new Intent(RuntimeEnvironment.getApplication(), BackgroundShareService.class)
                .putExtra("service_id", 2).putExtra("image_url", "https://64.media.tumblr.com/missing.png").putExtra("destination", "missing");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.drive_error), runShare(share));
    }

    @Test
    public void aSavedPhotoLandsInTheDriveFolderOnceSignedIn() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Preference drive = settings.settingsFragment.findPreference("save_googledrive");
        drive.getOnPreferenceClickListener().onPreferenceClick(drive);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The preference started an account picker for a result; this hands back an account name
        // as if the user chose it.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        Screens.waitFor(() -> settings.getString(R.string.enabled).equals(String.valueOf(drive.getSummary())));
        Preference destinations = settings.settingsFragment.findPreference("save_dest");
        destinations.getOnPreferenceClickListener().onPreferenceClick(destinations);
        AlertDialog choices = Screens.dialog(settings.getSupportFragmentManager(), "save_dest");
        // Gallery starts checked, so the first click unchecks it and the second checks Drive,
        // leaving Drive alone, as the summary confirms.
        shadowOf(choices).clickOnItem(0);
        shadowOf(choices).clickOnItem(1);
        Screens.click(choices, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.stringSaveGoogleDrive), String.valueOf(destinations.getSummary()));

        activity = Screens.startSignedIn("alice", "wonderland").get();
        savePhotoFromTheGrid("Sunset");
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(2, started.getIntExtra("service_id", -1));
        assertEquals(activity.getString(R.string.drive_success), runShare(started));

        // The first value is taken as the folder the upload created and the second as the photo
        // placed in it.
        List<JSONObject> files = new ArrayList<JSONObject>(server.driveFiles.values());
        assertEquals("Tumbletail", files.get(0).getString("title"));
        assertTrue(files.get(0).getJSONArray("parents").getJSONObject(0).getBoolean("isRoot"));
        assertEquals("tumbletail_" + id("Sunset") + "_0", files.get(1).getString("title"));
        assertEquals("image/png", files.get(1).getString("mimeType"));
        assertEquals(files.get(0).getString("id"), files.get(1).getJSONArray("parents").getJSONObject(0).getString("id"));
        // Drive receives photo_1280.png's bytes, not the photo_500.png ones the gallery gets.
        assertArrayEquals(served("photo_1280.png"), server.driveContents.get(files.get(1).getString("id")));

        // A full Drive answers with an error object, and the save says so
        server.driveQuota = 0;
        // Otherwise the latest toast is still the earlier success, and runShare's wait would end
        // at once on the wrong text.
        ShadowToast.reset();
        savePhotoFromTheGrid("Sunset");
        assertEquals(activity.getString(R.string.drive_error), runShare(shadowOf(activity).getNextStartedService()));
    }

    @Test
    public void theSaveEntriesAndTheShareButtonReachTheirServicesWithThePhotoChosen() throws Exception {
        activity = Screens.startSignedIn("alice", "wonderland").get();
        ListView rows = (ListView) Screens.openPost(activity, "Two seas").findViewWithTag("listview_"
                + ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // Row 1 is the post's second photo, so the save_to menu acts on that photo only; the
        // destination name carries its index without an extension.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 0);
        Screens.pick(activity.getSupportFragmentManager(), "save_to", activity.getString(R.string.stringSaveGarelly));
        Intent one = shadowOf(activity).getNextStartedService();
        assertEquals("https://64.media.tumblr.com/photo_500.png", one.getStringExtra("image_url"));
        assertEquals("tumbletail_" + id("Two seas") + "_1", one.getStringExtra("destination"));

        // With no single photo chosen, the download button starts one service per photo in post
        // order, read here in turn.
        activity.findViewById(R.id.download_button).performClick();
        Screens.pick(activity.getSupportFragmentManager(), "save_to", activity.getString(R.string.stringSaveGarelly));
        assertEquals("https://64.media.tumblr.com/sea_500.png", shadowOf(activity).getNextStartedService().getStringExtra("image_url"));
        assertEquals("https://64.media.tumblr.com/photo_500.png", shadowOf(activity).getNextStartedService().getStringExtra("image_url"));

        activity.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT; its text must start with the post's
        // text and then its post address.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Two seas https://carol.tumblr.com/post/" + id("Two seas")));
    }
}
