package org.melberia.android.tumbletail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;
import standin.TumblrStandIn;

/**
 * Each test runs against a fresh stand-in server that the app's clients point at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected TumblrStandIn server;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, closed in stopServer, so no test sees posts or likes another
        // one added.
        server = StandIn.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }
}
