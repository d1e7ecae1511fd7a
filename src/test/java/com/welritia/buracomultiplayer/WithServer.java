/*
 * Holds one StandInServer per test class in the static server, started before the first test and
 * stopped after the last, and one AppRunner per test in app. The app field is set only by start()
 * or guest(), both through Start.startApp, and closeApp closes it after each test; a test that
 * starts neither leaves it null, which the check there allows.
 */
package com.welritia.buracomultiplayer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/**
 * Base of the tests that run the app from its start against the stand-in server (one server a test class,
 * on the ports of the settings; each test gets a new device, so a new guest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public abstract class WithServer {

    protected static StandInServer server;
    protected AppRunner app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StandInServer.start(Start.SETTINGS, 4000, 4001);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeApp() {
        if (app != null) {
            app.close();
        }
    }

    /** From the launcher to the login choices. */
    protected AppRunner start() {
        return app = Start.startApp(false);
    }

    /** From the launcher through a guest login to the Dashboard (and what opens over it on a first login). */
    protected AppRunner guest() {
        return app = Start.startApp(true);
    }
}
