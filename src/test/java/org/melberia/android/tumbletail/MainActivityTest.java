/*
 * Checks how MainActivity starts and resumes: the way to settings when no account exists, sign-in
 * leading to the dashboard, and the passcode lock with its one-time skip. A final test checks that
 * ComposeActivity builds. The passcode goes into default SharedPreferences before the activity is
 * built. enterPasscode drives the "lock" dialog and idles the looper on both sides so the check
 * has run before the caller asserts.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.origamilabs.library.views.StaggeredGridView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;


import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends StandInTest {
    Context context = RuntimeEnvironment.getApplication();

    @Test
    public void withoutAccountShowsTheWayToSettings() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without a signed-in account the main_content container is absent, and the settings
        // button starts SettingsActivity.
        assertNull(activity.findViewById(R.id.main_content));
        activity.findViewById(R.id.timeline_account_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startSignsInThroughSettingsAndShowsTheDashboard() throws Exception {
        final MainActivity activity = Screens.start("alice", "wonderland");
        TimelineFragment fragment = (TimelineFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("dashboard", fragment.getArguments().getString("class"));
        final StaggeredGridView grid = (StaggeredGridView) activity.findViewById(R.id.theGridView);
        // alice's dashboard is expected to reach 11 posts; the count is checked through a waitFor
        // condition and then asserted.
        Screens.waitFor(() -> grid.getAdapter().getCount() == 11);
        assertEquals(11, grid.getAdapter().getCount());
        assertEquals("alice", activity.getActionBar().getTitle());
        // Once signed in, the ad container view is present in the layout.
        assertNotNull(activity.findViewById(R.id.ad_view_container));
    }

    @Test
    public void passcodeIsAskedWhenTheAppComesToTheFront() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("passcode_lock", "1234").commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A wrong code leaves the content view INVISIBLE; only the right one makes it VISIBLE and
        // removes the "lock" fragment.
        enterPasscode(activity, "9999");
        assertEquals(android.view.View.INVISIBLE, activity.findViewById(android.R.id.content).getVisibility());
        enterPasscode(activity, "1234");
        assertEquals(android.view.View.VISIBLE, activity.findViewById(android.R.id.content).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("lock"));

        // A screen of its own does not lock the app when it returns; coming back from elsewhere does
        activity.setSkipLock();
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("lock"));
        controller.pause().stop().restart().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("lock"));
    }

    /**
     * The passcode field is the first child of the dialog's custom FrameLayout; typing in it and
     * pressing the positive button submits the code.
     */
    private static void enterPasscode(MainActivity activity, String passcode) {
        ShadowLooper.idleMainLooper();
        DialogFragment lock = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("lock");
        AlertDialog dialog = (AlertDialog) lock.getDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(android.R.id.custom)).getChildAt(0)).setText(passcode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void composeActivityOpensWithItsLayout() {
        ComposeActivity activity = Robolectric.buildActivity(ComposeActivity.class).setup().get();
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
    }
}
