/*
 * Checks the Dashboard as a lobby against the test server: the screens its buttons open,
 * boot-amount selection, option panels and badges. It also covers maintenance and the socket's
 * drop, reconnect and idle paths. lobby() logs in as a guest, finishes the daily bonus if it is in
 * front, and keeps the Dashboard in a field. tap and visibility use that field, so they always act
 * on the Dashboard rather than on the front screen. Tests that change server state (maintenance, a
 * stopped server) undo it in finally, so later tests find a running, open server.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.PrefrenceManager;
import com.utils.SocketManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** The lobby (Dashboard) against the stand-in server: its buttons, badges, maintenance and connection. */
public class LobbyTest extends WithServer {

    Dashboard dashboard;

    /** A guest's Dashboard in front (the first login of a day opens the daily bonus over it: closed). */
    Dashboard lobby() {
        guest();
        // The bonus is finished directly, and only if it is already in front, with no wait for it
        // to open.
        if (app.front() instanceof DailyReward) {
            app.front().finish();
        }
        dashboard = app.waitFor(Dashboard.class, 5000);
        // Lets the Dashboard settle after the bonus closes, before any tap.
        app.run(600);
        return dashboard;
    }

    void tap(int id) {
        dashboard.findViewById(id).performClick();
        app.run(600);
    }

    int visibility(int id) {
        return dashboard.findViewById(id).getVisibility();
    }

    @Test
    public void eachButtonOpensItsScreen() {
        lobby();
        Object[][] buttons = { { R.id.btn_profile, ProfileActivity.class }, { R.id.btn_chips, new_store.class },
                { R.id.btn_setting, Setting.class }, { R.id.btn_help, Help.class },
                { R.id.btn_leaderboard, LeaderBoard.class }, { R.id.img_btn_freechip, GetFreechips.class },
                { R.id.btn_buddies, Activity_Buddies.class }, { R.id.btn_noti, MessageNotification.class },
                { R.id.frm_boot_value, BootAmountTable.class } };
        // Each screen is finished and the Dashboard waited for before the next button, so every
        // click is made from the lobby.
        for (Object[] button : buttons) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screen = (Class<? extends Activity>) button[1];
            dashboard.findViewById((Integer) button[0]).performClick();
            assertNotNull(screen.getSimpleName(), app.waitFor(screen, 5000));
            app.front().finish();
            assertNotNull(app.waitFor(Dashboard.class, 5000));
            app.run(600);
        }
        tap(R.id.img_btn_share);
        // The share leaves the app as an intent, read as the last one recorded in app.others.
        Intent share = app.others.get(app.others.size() - 1);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(CommonData.getInstance().shareLink));
        tap(R.id.btn_invite); // a guest is first asked to connect Facebook
        assertEquals("Connect Facebook", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).getText());
    }

    @Test
    public void aDoubleTappedBootAmountIsSelectedOnce() {
        lobby();
        dashboard.findViewById(R.id.frm_boot_value).performClick();
        BootAmountTable table = app.waitFor(BootAmountTable.class, 5000);
        // The counts are taken before the taps, so the checks below measure only what the double
        // tap sent.
        int chips = server.received("UEC").size(), plays = server.received("PLAY").size();
        android.widget.GridView grid = table.findViewById(R.id.gridView1);
        app.waitFor(() -> grid.getChildAt(1) != null, 5000);
        View select = grid.getChildAt(1).findViewById(R.id.btn_price);
        select.performClick();
        // The second click comes before any wait, yet one table must start: UEC and PLAY each grow
        // by exactly one.
        select.performClick();
        assertNotNull(app.waitFor(PlayingActivityOnline.class, 5000)); // at a table of the boot value
        app.run(600);
        // Row 1 of the grid selects the boot value 250, recorded on the server's player.
        assertEquals(250, server.lobby.find(PrefrenceManager.getStoredUserId()).bootValue);
        assertEquals(chips + 1, server.received("UEC").size());
        assertEquals(plays + 1, server.received("PLAY").size());
    }

    @Test
    public void optionPanelsOpenAndCloseAndBackAsksFirst() {
        lobby();
        // Turbo shows the single-mode options and hides the classic button; a second tap on turbo
        // hides the panel again.
        tap(R.id.btn_turbomode);
        assertEquals(View.VISIBLE, visibility(R.id.frm_singlemode_option));
        assertEquals(View.INVISIBLE, visibility(R.id.btn_classicmode));
        tap(R.id.btn_turbomode);
        assertEquals(View.INVISIBLE, visibility(R.id.frm_singlemode_option));
        tap(R.id.btn_classicmode);
        assertEquals(View.VISIBLE, visibility(R.id.frm_multimode_option));
        tap(R.id.dashboard); // a tap beside the panel closes it
        assertEquals(View.INVISIBLE, visibility(R.id.frm_multimode_option));

        // Back asks before leaving: No closes the Exit dialog and keeps the Dashboard in front.
        app.back();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Exit", ((TextView) exit.findViewById(R.id.tvTitle)).getText());
        exit.findViewById(R.id.button2).performClick(); // No
        app.run(300);
        assertFalse(exit.isShowing());
        assertTrue(app.front() instanceof Dashboard);
    }

    @Test
    public void badgesShowTheServersCounts() throws Exception {
        lobby();
        Player me = server.lobby.find(PrefrenceManager.getStoredUserId());
        // One notice and one online buddy should each light a badge that reads 1.
        server.lobby.addNotice(me, "Welcome!");
        server.lobby.addBuddies(me, server.lobby.addPlayer("Buddy", 1000, true));
        assertTrue(app.waitFor(() -> visibility(R.id.message_cnt) == View.VISIBLE
                && visibility(R.id.facebook_cnt) == View.VISIBLE, 5000));
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.message_cnt)).getText().toString());
        assertEquals("1", ((TextView) dashboard.findViewById(R.id.facebook_cnt)).getText().toString());
    }

    @Test
    public void maintenanceCountsDownToTheMaintenanceScreenAndBackToTheStart() throws Exception {
        lobby();
        try {
            server.lobby.startMaintenance(2, 2); // pushed (Mmn) to the lobby
            // The countdown shows first in the Dashboard's toast text, and Maintenance opens after
            // it.
            assertTrue(app.waitFor(() -> dashboard.toastText.getVisibility() == View.VISIBLE, 3000));
            assertNotNull(app.waitFor(Maintenance.class, 8000));
            server.lobby.startMaintenance(60, 2); // the next one, told by config at the next start
            // app.screens lists screens in opening order, so a Dashboard after Maintenance means
            // the app came back; the next line checks SplashActivity was passed on the way.
            assertTrue(app.waitFor(() -> app.screens.lastIndexOf("Dashboard") > app.screens.indexOf("Maintenance"), 15000));
            assertTrue(app.screens.subList(app.screens.indexOf("Maintenance"), app.screens.size()).contains("SplashActivity"));
            Dashboard again = app.find(Dashboard.class);
            assertEquals(View.VISIBLE, again.toastText.getVisibility());
            again.maintenanceTimer.cancel(); // a Timer: it would outlive the test
        } finally {
            // Stopped in finally, so other tests are not refused at login.
            server.lobby.stopMaintenance();
        }
    }

    @Test
    public void theMaintenancePushOpensMaintenanceFromAnotherScreen() throws Exception {
        lobby();
        tap(R.id.btn_setting);
        assertNotNull(app.waitFor(Setting.class, 5000));
        try {
            server.lobby.startMaintenance(2, 30);
            // The Dashboard's own countdown (Mmn) is stopped: only the server's Mmr is left to open Maintenance.
            assertTrue(app.waitFor(() -> dashboard.maintenanceTimer != null, 5000));
            dashboard.maintenanceTimer.cancel();
            Maintenance maintenance = app.waitFor(Maintenance.class, 8000);
            assertNotNull(maintenance);
            // Maintenance opens over Setting, the screen second from last, not over the Dashboard.
            assertEquals("Setting", app.screens.get(app.screens.size() - 2));
            assertTrue(maintenance.remainingSeconds > 20);
            // The socket is left closed while Maintenance shows.
            assertFalse(SocketManager.instance.isConnected());
        } finally {
            server.lobby.stopMaintenance();
        }
    }

    @Test
    public void aDroppedSocketReconnectsOrFallsBackToTheOfflineLobby() throws Exception {
        lobby();
        // The SP logins are counted before the drop, so the wait below sees only the new login.
        int logins = server.received("SP").size();
        server.dropConnections();
        // The app's clock stands still until the socket's thread has seen the drop: a heartbeat sent before that
        // would end the reconnecting (SocketManager.sendEvent), and the test's clock runs faster than the real one.
        for (int i = 0; i < 100 && SocketManager.instance.isConnected(); i++) {
            Thread.sleep(50);
        }
        // The loop waits at most 100 × 50 ms, or 5 s, for the socket to report the drop; the extra
        // 200 ms passes before waitFor runs the app's clock again.
        Thread.sleep(200);
        assertTrue(app.waitFor(() -> server.received("SP").size() > logins, 20000)); // in again, logged in again
        // With the server stopped, reconnect attempts cannot succeed.
        server.stop();
        try {
            assertTrue(app.waitFor(() -> !SocketManager.instance.isConnected(), 5000));
            SocketManager.instance.reconnectAttempts = 0; // the last attempt of five
            assertTrue(app.waitFor(() -> CommonData.getInstance().isOffline, 10000));
            // In the offline lobby the profile button has no click listener.
            assertFalse(dashboard.findViewById(R.id.btn_profile).hasOnClickListeners());
        } finally {
            // Restarted in finally, so later tests have a server.
            server.start();
        }
    }

    @Test
    public void idleClosesTheSocketAndKnockKnockReconnects() {
        lobby();
        int logins = server.received("SP").size();
        // A countdown of 1 makes the idle close happen almost at once.
        SocketManager.instance.idleCountdown = 1;
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000));
        AlertDialog knock = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(dashboard.getString(R.string.Knock_Knock), shadowOf(knock).getTitle().toString());
        assertFalse(SocketManager.instance.isConnected());
        // The dialog's positive button reconnects, which shows as a new SP login.
        knock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(app.waitFor(() -> server.received("SP").size() > logins, 10000));
    }
}
