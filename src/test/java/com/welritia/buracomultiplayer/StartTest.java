/*
 * Checks that a plain start passes exactly SplashActivity then LoginActivity and ends with
 * bottom_btn, the login choices, visible.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends WithServer {

    @Test
    public void theStartReachesTheLoginChoices() {
        start();
        assertEquals(Arrays.asList("SplashActivity", "LoginActivity"), app.screens);
        assertEquals(View.VISIBLE, app.front().findViewById(R.id.bottom_btn).getVisibility());
    }
}
