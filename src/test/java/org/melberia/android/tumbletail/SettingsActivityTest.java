package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tumblr.timeline.TumblrApi;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import standin.StandIn;
import standin.TumblrStandIn;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    TumblrStandIn server;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    private static PreferenceCategory accounts(SettingsActivity settings) {
        return (PreferenceCategory) settings.settingsFragment.findPreference("accounts");
    }

    private static void assertAccountAdded(SettingsActivity settings, String name) {
        assertEquals(name, TumblrApi.getCurrentAccount(settings).name);
        assertEquals(name, accounts(settings).getPreference(0).getTitle());
        assertEquals(2, TumblrApi.getCurrentAccount(settings).getBlogs(settings).size());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needs_reload", false));
    }

    @Test
    public void addsAnAccountWithNameAndPasswordAndRefusesAWrongPassword() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.logIn(settings, "alice", "rabbit");
        AlertDialog error = Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError");
        assertNotNull(error);
        assertNull(TumblrApi.getCurrentAccount(settings));
        Screens.click(error, DialogInterface.BUTTON_POSITIVE);

        Screens.logIn(settings, "alice", "wonderland");
        assertAccountAdded(settings, "alice");
    }

    @Test
    public void addsAnAccountThroughTheBrowser() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final Preference add = accounts(settings).getPreference(0);
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        Screens.waitFor(() -> shadowOf(settings).peekNextStartedActivity() != null);
        String authorize = shadowOf(settings).getNextStartedActivity().getData().toString();

        // The browser: the authorization page, then the user's name and password
        OkHttpClient browser = StandIn.client(server.url());
        Response page = browser.newCall(new Request.Builder().url(authorize).build()).execute();
        assertTrue(page.body().string().contains("<form"));
        Response allowed = browser.newCall(new Request.Builder().url(authorize).post(new FormBody.Builder()
                .add("name", "alice").add("password", "wonderland").build()).build()).execute();
        Uri callback = Uri.parse(allowed.header("Location"));

        final SettingsActivity back = Robolectric.buildActivity(SettingsActivity.class,
                new Intent(Intent.ACTION_VIEW, callback)).setup().get();
        Screens.waitFor(() -> TumblrApi.getCurrentAccount(back) != null && back.getSupportFragmentManager().getFragments().isEmpty());
        assertAccountAdded(back, "alice");
    }

    @Test
    public void removesAnAccount() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Screens.logIn(settings, "alice", "wonderland");
        Preference alice = accounts(settings).getPreference(0);
        alice.getOnPreferenceClickListener().onPreferenceClick(alice);
        AlertDialog confirm = Screens.dialog(settings.getSupportFragmentManager(), "SimpleDialogFragmentError");
        Screens.click(confirm, DialogInterface.BUTTON_POSITIVE);
        assertNull(TumblrApi.getCurrentAccount(context));
        assertEquals(1, accounts(settings).getPreferenceCount());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("needs_reload", false));
    }
}
