package org.melberia.android.tumbletail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.tumblr.timeline.TumblrApi;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user does on the screens, for the start and the tests.
 */
final class Screens {
    private Screens() {
    }

    /** A new process starts without the singletons an earlier test in this JVM left behind. */
    static void freshProcess() {
        // These uploader fields are reset by reflection. SearchHistory.instance is set directly
        // from the package.
        org.robolectric.util.ReflectionHelpers.setStaticField(app.upload.GoogleDriveUploader.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(app.upload.DropboxUploader.class, "instance", null);
        SearchHistory.instance = null;
    }

    /**
     * Android creates the manifest's content providers as the app starts; Robolectric creates them
     * only when first asked for, so this does it. ProcessLifecycleOwner starts from one of them.
     */
    static void startProviders() {
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class,
                "org.melberia.android.tumbletail.lifecycle-process");
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 2000 times at 10 ms each, about 20 s, and then returns even if the
        // condition never held. Callers assert afterwards.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One more idle runs whatever was posted by the work that made the condition true.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the work started in the background come back. */
    static void settle() throws InterruptedException {
        // A fixed 50 rounds, about half a second, for background work that has no condition to
        // wait on.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    static AlertDialog dialog(FragmentManager fm, String tag) {
        // Idling first lets a dialog fragment that was just shown be committed before the lookup.
        // Returns null when no fragment has the tag.
        ShadowLooper.idleMainLooper();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag(tag);
        return fragment != null ? (AlertDialog) fragment.getDialog() : null;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs what the button's handler posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Logs in through Settings' login dialog, the way Settings offers it when no browser login is
     * at hand, and waits for the account or the error.
     */
    static void logIn(final SettingsActivity settings, String name, String password) throws InterruptedException {
        // The account count is taken first, so the wait ends on a new account rather than one
        // already stored.
        final int accounts = TumblrApi.getAccounts(settings).size();
        new SettingsActivity.LoginDialog().show(settings.getSupportFragmentManager(), "login");
        AlertDialog login = dialog(settings.getSupportFragmentManager(), "login");
        ((EditText) login.findViewById(R.id.user)).setText(name);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        click(login, DialogInterface.BUTTON_POSITIVE);
        // The error dialog ends the wait too, so a wrong password doesn't take the full timeout.
        waitFor(() -> TumblrApi.getAccounts(settings).size() > accounts
                || settings.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragmentError") != null);
    }

    /**
     * Stores the account the way Settings does, then starts the app on its dashboard.
     */
    static ActivityController<MainActivity> startSignedIn(String name, String password) throws Exception {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Logs in against the server directly, without going through any Settings screen.
        app.core.ApiConfig token = TumblrApi.loginWithXAuth(name, password);
        app.tumblr.timeline.Account account = new app.tumblr.timeline.Account(TumblrApi.getUserInfo(token), token);
        TumblrApi.addAccount(context, account);
        TumblrApi.setCurrentAccount(context, account);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() alone returns before the dashboard's first load has shown anything.
        waitForItems(main.get(), 1);
        return main;
    }

    static TimelineFragment timeline(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        // Idling first lets pending fragment transactions place the timeline in main_content.
        return (TimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /**
     * Despite the name, this reads the count at once and doesn't wait.
     */
    static int waitForItemsNow(MainActivity activity) {
        android.view.View view = timeline(activity).getView();
        return ((android.widget.AdapterView) view.findViewById(R.id.theGridView)).getAdapter().getCount();
    }

    /** Waits until the timeline shown holds at least count items, and returns its grid. */
    static android.widget.AdapterView waitForItems(MainActivity activity, final int count) throws InterruptedException {
        final android.view.View view = timeline(activity).getView();
        final android.widget.AdapterView grid = (android.widget.AdapterView) view.findViewById(R.id.theGridView);
        // Also waits for the progress view to hide, so a load that is still running isn't taken as
        // finished.
        waitFor(() -> grid.getAdapter().getCount() >= count && view.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE);
        return grid;
    }

    /** Opens the post of the grid shown whose JSON contains the given text, and returns the pager. */
    static androidx.viewpager.widget.ViewPager openPost(MainActivity activity, String text) throws InterruptedException {
        android.widget.AdapterView grid = waitForItems(activity, 1);
        grid.performItemClick(null, position(grid, text), 0);
        ShadowLooper.idleMainLooper();
        return (androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.pager);
    }

    static int position(android.widget.AdapterView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((app.tumblr.timeline.Post) grid.getAdapter().getItem(i)).getJson().toString().contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text);
    }

    /** Long-presses the grid's post that contains the text, which opens its menu. */
    static void longPress(MainActivity activity, String text) throws InterruptedException {
        android.widget.AdapterView grid = waitForItems(activity, 1);
        // Calls the listener directly with a null view. Only the position, found from the post's
        // JSON, matters here.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position(grid, text), 0);
    }

    static java.util.List<String> entries(FragmentManager fm, String tag) {
        android.widget.ListAdapter items = dialog(fm, tag).getListView().getAdapter();
        java.util.List<String> entries = new java.util.ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            entries.add(items.getItem(i).toString());
        }
        return entries;
    }

    /** Picks the entry with the given text in a list dialog. */
    static void pick(FragmentManager fm, String tag, String entry) {
        // Matches the whole entry text. Throws an AssertionError naming the entry if it isn't
        // listed.
        int index = entries(fm, tag).indexOf(entry);
        if (index < 0) {
            throw new AssertionError(entry);
        }
        shadowOf(dialog(fm, tag)).clickOnItem(index);
        ShadowLooper.idleMainLooper();
    }

    /** What the user does on the Settings screen opened from the empty state. */
    interface SignIn {
        void signIn(ActivityController<SettingsActivity> settings) throws Exception;
    }

    /**
     * Starts the app; given a name and password, first adds that account from the empty state's
     * way to Settings, then comes back to the dashboard.
     */
    static MainActivity start(final String name, final String password) throws Exception {
        // A null name starts the app without signing in.
        return start(name == null ? null : settings -> logIn(settings.get(), name, password));
    }

    static MainActivity start(SignIn signIn) throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        if (signIn != null) {
            main.get().findViewById(R.id.timeline_account_settings).performClick();
            // Settings is started with the very intent Main asked for, so its result goes back to
            // that request.
            Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
            // Main is paused and stopped while Settings is on top. Settings is finished and
            // destroyed before Main restarts, and the result arrives before Main resumes.
            main.pause().stop();
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request).setup();
            signIn.signIn(settings);
            settings.get().finish();
            settings.pause().stop().destroy();
            main.restart();
            shadowOf(main.get()).receiveResult(request, shadowOf(settings.get()).getResultCode(),
                    shadowOf(settings.get()).getResultIntent());
            main.resume();
            ShadowLooper.idleMainLooper();
        }
        return main.get();
    }
}
