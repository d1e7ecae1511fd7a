/*
 * main starts StandInServer from SETTINGS on ports 4000 and 4001, runs the nested Run class
 * through JUnitCore, prints each failure's trace, stops the server and exits with 0 only if Run
 * passed. The login or guest choice crosses into Robolectric's sandbox as the system property
 * "start", which Run.start reads back before calling startApp. WithServer's tests start the app
 * through startApp too, so its waits and pauses shape every test that uses it.
 */
package com.welritia.buracomultiplayer;

import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start command (README): starts the stand-in game server (stubs/server) on this machine, runs the app
 * under Robolectric from its launcher, prints each screen that comes to the front and saves a PNG of the
 * last one as target/start.png. With the argument "guest" it taps the guest login once the login choices show.
 */
public class Start {

    /**
     * Settings file shared with WithServer, which starts its server from it on the same ports.
     */
    public static final String SETTINGS = "src/main/res/values/settings.xml";
    public static void main(String[] args) throws Exception {
        // Robolectric loads the app's classes anew in its sandbox, so the choice goes there as a property.
        System.setProperty("start", args.length > 0 ? args[0] : "login");
        StandInServer server = StandInServer.start(SETTINGS, 4000, 4001);
        server.log = true;
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the app from its launcher to the login choices (and, for a guest, on to the Dashboard). */
    static AppRunner startApp(boolean guest) {
        AppRunner app = new AppRunner(true);
        app.launch();
        LoginActivity login = app.waitFor(LoginActivity.class, 20000);
        // If no LoginActivity comes within 20000 or bottom_btn never shows, nothing is printed or
        // tapped and the app is returned as it stands; callers check the outcome themselves.
        if (login != null && app.waitFor(() -> login.findViewById(R.id.bottom_btn).getVisibility() == View.VISIBLE, 20000)) {
            System.out.println("login choices shown");
            if (guest) {
                app.run(600);
                login.findViewById(R.id.btnGuestLogin).performClick();
                // A guest start waits up to 20000 for "Dashboard" among app.screens, but goes on
                // if it never appears.
                app.waitFor(() -> app.screens.contains("Dashboard"), 20000);
            }
        }
        app.run(1000);
        return app;
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w800dp-h480dp-land")
    public static class Run {
        @Test
        public void start() throws Exception {
            // Any property other than "guest", including the default "login", stops at the login
            // choices.
            AppRunner app = startApp("guest".equals(System.getProperty("start")));
            File png = new File("target/start.png");
            app.savePng(png);
            System.out.println("front: " + app.front().getClass().getSimpleName() + ", picture: " + png);
        }
    }
}
