/*
 * Covers the login paths against the test server: guest and Facebook logins, and the login made by
 * itself on a later start. It also covers the refusals: an SP error, a changed key or IV, a login
 * from elsewhere, and no server. Helpers read a screen's text, the data of the last event of a
 * name the server received, and whether the login choices are back on LoginActivity. Server state
 * changed by a test is undone in finally, so later tests start from an open, running server.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.LocalFacebook;
import com.utils.CommonData;
import com.utils.PrefrenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** The login jobs against the stand-in server, and their error paths. */
public class LoginTest extends WithServer {

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    JSONObject last(String en) throws Exception {
        // Needs at least one event of that name; with none, get(-1) throws.
        return server.received(en).get(server.received(en).size() - 1).getJSONObject("data");
    }

    boolean choicesShown() {
        // The bottom_btn group holds the choices; it turns GONE while a login is under way, as the
        // SP error test checks.
        return app.front() instanceof LoginActivity
                && app.front().findViewById(R.id.bottom_btn).getVisibility() == View.VISIBLE;
    }

    @Test
    public void guestLoginOpensTheDashboardWithTheServersProfile() throws Exception {
        guest();
        Dashboard dashboard = app.find(Dashboard.class);
        // A guest's server record is found by the stored device id.
        Player me = server.lobby.find(PrefrenceManager.getStoredDeviceId());
        assertEquals("guest", me.type);
        assertEquals(me.name, text(dashboard, R.id.txt_username));
        // A new guest starts with 10,000 chips and a boot value ending in 100.
        assertEquals("10,000", text(dashboard, R.id.txt_chips));
        assertTrue(text(dashboard, R.id.boot_value).endsWith("100"));
        assertEquals(R.drawable.me, shadowOf(((ImageView) dashboard.findViewById(R.id.img_user)).getDrawable()).getCreatedFromResId());
        assertEquals(me.id, last("WW").getString("uid"));
        assertEquals(me.id, last("DB").getString("uid"));
        // The first login of the day puts DailyReward in front of the Dashboard.
        assertTrue(app.front() instanceof DailyReward);
    }

    @Test
    public void theLoadersTimersStopWithTheLoginScreen() {
        start();
        LoginActivity login = (LoginActivity) app.front();
        app.run(600);
        login.findViewById(R.id.btnGuestLogin).performClick(); // the loader's second start
        assertTrue(app.waitFor(() -> login.isFinishing(), 10000));
        AppRunner.sleep(100); // a tick under way when the timer stopped ends
        // The level read after the 100 ms must not change over the next 300 ms, which shows the
        // loader's timer no longer ticks.
        int level = login.loaderLevel;
        AppRunner.sleep(300);
        assertEquals(level, login.loaderLevel);
    }

    @Test
    public void facebookLoginAndItsResumeLaterOn() throws Exception {
        start();
        app.run(600);
        app.front().findViewById(R.id.fb_btn).performClick();
        assertTrue(app.waitFor(() -> app.find(Dashboard.class) != null, 10000));
        Dashboard dashboard = app.find(Dashboard.class);
        app.run(500);
        JSONObject sp = last("SP");
        assertEquals(LocalFacebook.id, sp.getString("fid"));
        assertEquals(LocalFacebook.token, sp.getString("at"));
        assertEquals(LocalFacebook.email, sp.getString("email"));
        assertEquals(LocalFacebook.name, text(dashboard, R.id.txt_username));

        app.close(); // the app ends; its next start logs in again by itself, with no choice made
        int logins = server.received("SP").size();
        // A new runner starts the app again; because logins was counted first, exactly one more SP
        // proves a login made without any tap.
        app = new AppRunner(false);
        app.launch();
        assertNotNull(app.waitFor(Dashboard.class, 10000));
        assertEquals(logins + 1, server.received("SP").size());
        assertEquals(LocalFacebook.id, last("SP").getString("fid"));
    }

    @Test
    public void anSpReplyWithErrShowsTheChoicesAgain() throws Exception {
        server.lobby.startMaintenance(0, 60); // a login in maintenance is refused
        try {
            start();
            app.run(600);
            app.front().findViewById(R.id.btnGuestLogin).performClick();
            // The choices hide as soon as the button is tapped, before any reply comes back.
            assertEquals(View.GONE, app.front().findViewById(R.id.bottom_btn).getVisibility());
            assertTrue(app.waitFor(this::choicesShown, 5000));
            assertFalse(CommonData.getInstance().isLoaderShowing()); // the "Please wait" loader is gone
            assertFalse(app.screens.contains("Dashboard"));
        } finally {
            // Stopped in finally, so later logins are not refused.
            server.lobby.stopMaintenance();
        }
    }

    @Test
    public void requestsInAnotherKeyOrIvAreRefused() throws Exception {
        start();
        CommonData data = CommonData.getInstance();
        // The key is saved to be put back after the first send, so only the IV differs in the
        // second request.
        byte[] key = data.key;
        int configs = server.received("config").size(), refused = server.refusedCount();
        // the server cannot read a request in another key or IV, and drops it
        data.key = "0123456789abcdef0123456789abcdef".getBytes();
        data.sendEvent("config", new JSONObject());
        data.key = key;
        data.iv = "0123456789abcdef".getBytes();
        data.sendEvent("config", new JSONObject());
        // Each unreadable request raises refusedCount, and neither reaches the config count, which
        // stays as before.
        assertTrue(app.waitFor(() -> server.refusedCount() >= refused + 2, 5000));
        assertEquals(configs, server.received("config").size());
    }

    @Test
    public void loginElsewhereClearsTheIdentityAndShowsTheMessage() throws Exception {
        guest();
        server.lobby.loginElsewhere(server.lobby.find(PrefrenceManager.getStoredUserId()));
        assertNotNull(app.waitFor(LoginActivity.class, 5000));
        // The stored user id is emptied, so the next start does not log in by itself.
        assertEquals("", PrefrenceManager.getStoredUserId());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("You have logged in from another device.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Closing the message brings the login choices back.
        assertTrue(app.waitFor(this::choicesShown, 5000));
    }

    @Test
    public void noServerShowsNoInternetAndItsRetryReconnects() throws Exception {
        server.stop();
        try {
            app = new AppRunner(false);
            app.launch();
            // With no server, the app opens NoInternet, waited for up to 15 s.
            assertNotNull(app.waitFor(NoInternet.class, 15000));
        } finally {
            // The server is back before the retry, so tapping txt_connect reaches the login
            // choices.
            server.start();
        }
        app.run(600);
        app.front().findViewById(R.id.txt_connect).performClick();
        assertTrue(app.waitFor(this::choicesShown, 10000));
    }
}
