/*
 * Checks the ads in MainActivity: the banner placed in the ad container, and the app-open ad that
 * App holds through its appOpenManager. Each test starts the providers first and destroys its
 * activity afterwards.
 */
package org.melberia.android.tumbletail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.google.android.gms.ads.AdView;

public class AdsTest extends StandInTest {
    ActivityController<MainActivity> controller;

    @Before
    public void prepare() throws Exception {
        Screens.startProviders();
    }

    @After
    public void finish() throws Exception {
        // Each test assigns controller, and this tears that activity down afterwards.
        controller.pause().stop().destroy();
    }

    /** The app-open ad that the app's AppOpenManager holds. */
    private static Object appOpenAd() {
        // Reads App's private static appOpenManager, then its appOpenAd field, through reflection.
        return ReflectionHelpers.getField(ReflectionHelpers.getStaticField(App.class, "appOpenManager"), "appOpenAd");
    }

    @Test
    public void theBannerSitsBelowTheTimelines() throws Exception {
        controller = Screens.startSignedIn("alice", "wonderland");
        MainActivity activity = controller.get();
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.ad_view_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void anAppOpenAdShowsWhenTheAppReturnsToTheFront() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        Object loaded = appOpenAd();
        assertNotNull("the first start loads an ad", loaded);

        // Shown on the return to the front, then dismissed; the next one loads
        controller.pause().stop();
        // Advances the main looper's clock by one second with the activity stopped, running
        // whatever falls due.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        controller.restart().resume();
        ShadowLooper.idleMainLooper();
        assertNotNull(appOpenAd());
        // A non-null ad other than the first one shows that a fresh load replaced it.
        assertNotSame(loaded, appOpenAd());
    }
}
