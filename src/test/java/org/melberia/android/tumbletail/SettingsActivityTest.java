/*
 * Drives SettingsActivity as a user would and checks what it stores and shows: adding accounts by
 * password or by browser authorization, removing one, reblog and display choices, save
 * destinations with Dropbox and Drive linking, the passcode, and the about entries. Each test
 * builds the activity with Robolectric and reaches a preference either through its click listener
 * or through tap, which clicks its row in the list. Dialogs are found by fragment tag after idling
 * the main looper. The result intent's needs_reload extra is how the screen tells its caller that
 * accounts or display settings changed. Accounts come from server, and prepare clears process-wide
 * singletons so a Drive or Dropbox link from an earlier test does not carry over.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import app.tumblr.timeline.TumblrApi;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends StandInTest {
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void prepare() throws Exception {
        Screens.freshProcess();
    }

    /**
     * Entry 0 of this category is the add entry while no account exists and the newest account
     * once one is added; removal leaves a count of 1.
     */
    private static PreferenceCategory accounts(SettingsActivity settings) {
        return (PreferenceCategory) settings.settingsFragment.findPreference("accounts");
    }

    /** Taps the preference in the settings list, the way a user does. */
    static Preference tap(SettingsActivity settings, String key) {
        android.widget.ListView list = (android.widget.ListView) settings.findViewById(android.R.id.list);
        Preference preference = settings.settingsFragment.findPreference(key);
        // Matches by identity the adapter row holding the preference and clicks that position; a
        // preference not shown in the list fails with its key.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
                // Idling runs what the click posted, such as showing a dialog, so callers can look
                // it up right after.
                org.robolectric.shadows.ShadowLooper.idleMainLooper();
                return preference;
            }
        }
        throw new AssertionError(key);
    }

    /** Taps Google Drive and picks an account in the picker. */
    private static void pickDriveAccount(SettingsActivity settings) {
        tap(settings, "save_googledrive");
        // The Drive preference started an account picker for a result; this answers it with an
        // account name as if one was chosen.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(android.accounts.AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
    }

    private static String summary(SettingsActivity settings, String key) {
        // String.valueOf turns a null summary into "null", so the tests' "" checks mean an empty
        // summary was set, not a cleared one.
        return String.valueOf(settings.settingsFragment.findPreference(key).getSummary());
    }

    private static boolean needsReload(SettingsActivity settings) {
        Intent result = shadowOf(settings).getResultIntent();
        // False when the screen set no result or set one without the extra.
        return result != null && result.getBooleanExtra("needs_reload", false);
    }

    private static void assertAccountAdded(SettingsActivity settings, String name) {
        assertEquals(name, TumblrApi.getCurrentAccount(settings).name);
        assertEquals(name, accounts(settings).getPreference(0).getTitle());
        // Two blogs is what server returns for this account.
        assertEquals(2, TumblrApi.getCurrentAccount(settings).getBlogs(settings).size());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needs_reload", false));
    }

    @Test
    public void addsAnAccountWithNameAndPasswordAndRefusesAWrongPassword() throws Exception {
        // Leaving the screen before the sign-in address comes back is no crash
        org.robolectric.android.controller.ActivityController<SettingsActivity> left =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        // Tapping add starts background work that fetches the sign-in address; destroying the
        // activity first and then letting that work return must not throw.
        Preference add = accounts(left.get()).getPreference(0);
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        left.pause().stop().destroy();
        Screens.settle();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // A wrong password must show the error dialog and leave no current account; the dialog is
        // dismissed before retrying.
        Screens.logIn(settings, "alice", "rabbit");
        AlertDialog error = Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError");
        assertNotNull(error);
        assertNull(TumblrApi.getCurrentAccount(settings));
        Screens.click(error, DialogInterface.BUTTON_POSITIVE);

        Screens.logIn(settings, "alice", "wonderland");
        assertAccountAdded(settings, "alice");
    }

    @Test
    public void addsAnAccountThroughTheBrowserBackInTheOpenSettingsScreen() throws Exception {
        // Screens.start opens Settings from the empty main screen for a result, runs this block,
        // then hands the result back to the main screen.
        MainActivity main = Screens.start(open -> {
            SettingsActivity settings = open.get();
            final Preference add = accounts(settings).getPreference(0);
            add.getOnPreferenceClickListener().onPreferenceClick(add);
            // The add entry opens the browser only after its address arrives, so the test waits
            // for a started activity and reads the address from its data.
            Screens.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
            String authorize = shadowOf(settings).getNextStartedActivity().getData().toString();

            // The browser: the authorization page, then the user's name and password
            OkHttpClient browser = StandIn.client(server.url());
            Response page = browser.newCall(new Request.Builder().url(authorize).build()).execute();
            assertTrue(page.body().string().contains("<form"));
            // Posting the form with name and password answers with a Location header, the redirect
            // a browser would follow back into the app.
            Response allowed = browser.newCall(new Request.Builder().url(authorize).post(new FormBody.Builder()
                    .add("name", "alice").add("password", "wonderland").build()).build()).execute();

            // The system routes the redirect by the manifest: to the Settings screen on top
            Intent redirect = new Intent(Intent.ACTION_VIEW, Uri.parse(allowed.header("Location")));
            // Resolving the redirect through the manifest proves it reaches SettingsActivity in
            // singleTop mode, so the open instance gets it through newIntent instead of a new
            // copy.
            ActivityInfo target = settings.getPackageManager().resolveActivity(redirect, 0).activityInfo;
            assertEquals(SettingsActivity.class.getName(), target.name);
            assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, target.launchMode);
            open.newIntent(redirect);
            // Done once the account exists and no dialog fragment is left showing.
            Screens.waitFor(() -> TumblrApi.getCurrentAccount(settings) != null && settings.getSupportFragmentManager().getFragments().isEmpty());
            assertAccountAdded(settings, "alice");
        });
        assertEquals("dashboard", Screens.timeline(main).getArguments().getString("class"));
        assertEquals("alice", main.getActionBar().getTitle());
        // Coming back, the main screen must reload into the new account's dashboard and fill at
        // least 11 items.
        Screens.waitForItems(main, 11);
    }

    @Test
    public void removesAnAccount() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.logIn(settings, "alice", "wonderland");
        Preference alice = accounts(settings).getPreference(0);
        alice.getOnPreferenceClickListener().onPreferenceClick(alice);
        // Tapping an account asks for confirmation in a dialog tagged SimpleDialogFragmentError;
        // confirming removes it.
        AlertDialog confirm = Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError");
        Screens.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(TumblrApi.getCurrentAccount(context));
        assertEquals(1, accounts(settings).getPreferenceCount());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needs_reload", false));
    }

    @Test
    public void reblogTargetReblogStateThumbnailSizeAndGifPlaybackAreStoredAndShown() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.logIn(settings, "alice", "wonderland");
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(settings);
        tap(settings, "reblog_to");
        // The entry reads account / blog, but only the blog name is stored.
        Screens.pick(settings.getSupportFragmentManager(), "ReblogToDialogFragment", "alice / alice-art");
        assertEquals("alice-art", prefs.getString("ReblogToBlog", null));
        assertEquals("alice / alice-art", summary(settings, "reblog_to"));

        tap(settings, "reblog_state");
        Screens.pick(settings.getSupportFragmentManager(), "ReblogStateDialogFragment", settings.getString(R.string.stringStateDraft));
        assertEquals("draft", prefs.getString("reblog_state", null));
        assertEquals(settings.getString(R.string.stringStateDraft), summary(settings, "reblog_state"));

        // A new activity each time means its result intent reflects only the change made on it,
        // not the login's needs_reload.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "thumbnail_size");
        // This dialog is shown under the ReblogStateDialogFragment tag; the choice is stored as
        // the int 160.
        Screens.pick(settings.getSupportFragmentManager(), "ReblogStateDialogFragment", settings.getString(R.string.thumbnail_size_160));
        assertEquals(160, prefs.getInt("thumbnail_size", 0));
        assertEquals(settings.getString(R.string.thumbnail_size_160), summary(settings, "thumbnail_size"));
        assertTrue(needsReload(settings));

        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "play_gifs");
        // Reading with a default of true and getting false proves the tap stored false.
        assertEquals(false, prefs.getBoolean("play_gifs", true));
        assertTrue(needsReload(settings));
    }

    @Test
    public void saveDestinationsNeedOneCheckedAndDropboxAndDriveLinkAndUnlink() throws Exception {
        org.robolectric.android.controller.ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        final SettingsActivity settings = controller.get();
        assertEquals(settings.getString(R.string.stringSaveGarelly), summary(settings, "save_dest"));
        tap(settings, "save_dest");
        AlertDialog choices = Screens.dialog(settings.getSupportFragmentManager(), "save_dest");
        // Gallery is the only destination checked, so unchecking it and confirming must be refused
        // with a no_save_dest dialog and leave the summary as it was.
        shadowOf(choices).clickOnItem(0);
        Screens.click(choices, DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.no_save_dest),
                shadowOf(Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError")).getTitle());
        assertEquals(settings.getString(R.string.stringSaveGarelly), summary(settings, "save_dest"));

        // Dropbox: the link starts Dropbox's own sign-in, and the token it leaves is taken on resume
        tap(settings, "save_dropbox");
        assertEquals(com.dropbox.core.android.AuthActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The token Dropbox's sign-in would leave is set statically; pause and resume make the
        // screen take it, and clearing it keeps later resumes from linking again.
        com.dropbox.core.android.AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "dropbox-token")
                .putExtra("ACCESS_SECRET", "secret").putExtra("UID", "7");
        controller.pause().resume();
        com.dropbox.core.android.AuthActivity.result = null;
        assertEquals(settings.getString(R.string.enabled), summary(settings, "save_dropbox"));
        // Tapping a linked Dropbox asks to unlink; confirming empties its summary.
        tap(settings, "save_dropbox");
        Screens.click(Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", summary(settings, "save_dropbox"));

        // Google Drive: the account picker's choice signs in; signing out forgets it
        pickDriveAccount(settings);
        // The Drive sign-in is checked in the background, so the summary turns enabled only after
        // some looper rounds.
        Screens.waitFor(() -> settings.getString(R.string.enabled).equals(summary(settings, "save_googledrive")));
        assertEquals(settings.getString(R.string.enabled), summary(settings, "save_googledrive"));
        tap(settings, "save_googledrive");
        Screens.click(Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("", summary(settings, "save_googledrive"));

        // Leaving the screen while the sign-in is checked keeps the account
        pickDriveAccount(settings);
        controller.pause().stop().destroy();
        Screens.settle();
        // The uploader is a process-wide singleton, so it still reports signed in after the screen
        // is gone.
        assertTrue(app.upload.GoogleDriveUploader.getInstance(settings).isSignedIn());
    }

    @Test
    public void passcodeIsStoredAndTurnedOff() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "passcodelock");
        AlertDialog passcode = Screens.dialog(settings.getSupportFragmentManager(), "passcode_lock");
        ((android.widget.EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) passcode.findViewById(android.R.id.custom))
                .getChildAt(0)).getChildAt(0)).setText("1234");
        Screens.click(passcode, DialogInterface.BUTTON_POSITIVE);
        // Stored under passcode_lock, a different key from the passcodelock preference; turning it
        // off removes it.
        assertEquals("1234", android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("passcode_lock", null));
        assertEquals(settings.getString(R.string.enabled), summary(settings, "passcodelock"));

        tap(settings, "passcodelock");
        Screens.click(Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError"), DialogInterface.BUTTON_POSITIVE);
        assertNull(android.preference.PreferenceManager.getDefaultSharedPreferences(settings).getString("passcode_lock", null));
        assertEquals("", summary(settings, "passcodelock"));
    }

    @Test
    public void licencesLinksAndVersion() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("1.0", summary(settings, "about_version"));
        tap(settings, "license");
        Intent licences = shadowOf(settings).getNextStartedActivity();
        // The licences screen's content holds one list of the libraries' licences as its first
        // child.
        android.widget.ListView list = (android.widget.ListView) ((android.view.ViewGroup) Robolectric.buildActivity(
                com.google.android.gms.oss.licenses.OssLicensesMenuActivity.class, licences).setup().get()
                .findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("OkHttp (Apache License 2.0)", list.getAdapter().getItem(0));
        // Pairs of preference key and the address its tap must open, walked two at a time.
        String[] links = {"about_support", "https://support.example/forum", "about_melberia", "http://developer.example",
            "privacy_policy", "http://developer.example/app_privacy_policy", "get_full_version",
            "market://details?id=org.melberia.android.tumbletail"};
        for (int i = 0; i < links.length; i += 2) {
            tap(settings, links[i]);
            assertEquals(links[i + 1], shadowOf(settings).getNextStartedActivity().getDataString());
        }
    }
}
