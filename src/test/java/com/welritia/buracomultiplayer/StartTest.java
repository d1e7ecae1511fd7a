package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartTest {

    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(Start.SETTINGS, 4000, 4001);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theStartReachesTheLoginChoices() {
        AppRunner app = Start.startApp(false);
        assertEquals(Arrays.asList("SplashActivity", "LoginActivity"), app.screens);
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.bottom_btn).getVisibility());
    }
}
