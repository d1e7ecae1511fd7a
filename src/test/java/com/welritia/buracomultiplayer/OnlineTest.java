/*
 * Drives the online classic table end to end through the app's screens and the test server.
 * table() taps the Dashboard's classic panel and a player-count button, then waits for
 * PlayingActivityOnline. The tests then check both the activity's own fields (hands, turn, drawn)
 * and the server's Table for that user. Replies arrive asynchronously, so every check after a tap
 * polls with app.waitFor instead of asserting at once. server.received(code) lists what the app
 * sent under a message code, which lets a test require exactly one request per action. Tests that
 * change server settings restore them in finally.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;
import standin.Tables;

/** The online table at the stand-in server, from the Dashboard's classic buttons to the Scoreboard. */
public class OnlineTest extends FromDashboard {

    /**
     * Set by table() and reassigned directly by the rejoin, challenge and buddy tests; status()
     * and withFirstCard() read it, so it must be set before either is called.
     */
    PlayingActivityOnline play;

    /**
     * Goes Dashboard, then the classic panel, then the given table button, and waits up to 5 s for
     * the table. It keeps the result in play and also returns it, so the first test can assert it
     * arrived.
     */
    PlayingActivityOnline table(int button) {
        dashboard();
        tap(R.id.btn_classicmode);
        tap(button);
        return play = app.waitFor(PlayingActivityOnline.class, 5000);
    }

    String status() {
        return ((TextView) play.findViewById(R.id.txt_status)).getText().toString();
    }

    /** Taps the first card of the hand and then the button. */
    void withFirstCard(int button) {
        // Child 0 of lnr_hand is the leftmost card view; callers only need some card to try the
        // move with, not a particular one.
        tap(((LinearLayout) play.findViewById(R.id.lnr_hand)).getChildAt(0));
        tap(button);
    }

    @Test
    public void roundToScoreboardAndNextRoundThenExit() {
        assertNotNull(table(R.id.btn_2_player_classic));
        Tables.Table t = server.tables.tableOf(me);
        // Eleven cards and turn 0 show that the deal has arrived and that the user sits at seat 0
        // and moves first.
        assertTrue(app.waitFor(() -> play.hands.get(0).size() == 11 && play.turn == 0, 5000));
        assertEquals(0, com.utils.CommonData.getInstance().userSeat);
        // A draw must come before any discard; waiting for 12 cards and drawn confirms the server
        // accepted it.
        tap(play.findViewById(R.id.txt_draw));
        assertTrue(app.waitFor(() -> play.hands.get(0).size() == 12 && play.drawn, 5000));
        // The round is made to end here on the server, so that the discard below leads to the
        // Scoreboard.
        server.tables.endSoon(t, 0);
        withFirstCard(R.id.btn_discard);
        Scoreboard score = app.waitFor(Scoreboard.class, 5000);
        assertNotNull(score);
        tap(R.id.btn_play_again);
        // Play again must bring back the same activity instance and send exactly one GS, and the
        // server's table must have restarted, which is shown by over being false again.
        assertTrue(app.waitFor(() -> app.front() == play && server.received("GS").size() == 1 && !t.over, 5000));
        // The second end gets up to 10 s with no move from the user.
        server.tables.endSoon(t, 1);
        assertNotNull(app.waitFor(Scoreboard.class, 10000));
        tap(R.id.btn_exit);
        assertNotNull(app.waitFor(Dashboard.class, 5000));
        // Exit also removes the user from the server's table, so tableOf(me) is null.
        assertEquals(null, server.tables.tableOf(me));
    }

    @Test
    public void aRoundsEndSettlesTheBootValue() {
        table(R.id.btn_2_player_classic);
        Tables.Table t = server.tables.tableOf(me);
        // Read before the round, so the settlement can be checked as a difference rather than as
        // an absolute total.
        long before = me.chips;
        assertTrue(app.waitFor(() -> play.hands.get(0).size() == 11 && play.turn == 0, 5000));
        tap(play.findViewById(R.id.txt_draw));
        assertTrue(app.waitFor(() -> play.drawn, 5000));
        server.tables.endSoon(t, 0);
        withFirstCard(R.id.btn_discard);
        assertNotNull(app.waitFor(Scoreboard.class, 5000));
        String title = text(R.id.txt_title);
        // The title picks the expected change: +100 for a win, -100 for a loss, 0 for any other
        // title. For example, before = 10000 with "You Lose" expects 9900.
        long won = title.equals("You Won") ? 100 : title.equals("You Lose") ? -100 : 0;
        tap(R.id.btn_exit);
        assertNotNull(app.waitFor(Dashboard.class, 5000));
        assertEquals(before + won, me.chips);
        assertEquals(com.utils.CommonData.getInstance().formatNumber(before + won), text(R.id.txt_chips));
        open(R.id.btn_setting, Setting.class);
        // itemIcons[9] is the Setting entry that opens ChipsHistory.
        tap(((Setting) app.front()).itemIcons[9]);
        app.waitFor(ChipsHistory.class, 5000);
        // One settled round gives exactly one history row, and that row shows the new total in
        // compact form.
        assertTrue(app.waitFor(() -> count(R.id.listView) == 1, 5000));
        assertEquals(com.utils.CommonData.getInstance().formatCompactNumber(before + won),
                ((TextView) row(R.id.listView, 0, R.id.text2)).getText().toString());
    }

    @Test
    public void aMissedTurnIsPlayedOnceTheSecondLeadsBackToTheDashboard() {
        // A 2 s turn makes missed turns come quickly. The finally block puts back 30 even when an
        // assertion fails.
        server.tables.turnSeconds = 2;
        try {
            table(R.id.btn_2_player_classic);
            Tables.Table t = server.tables.tableOf(me);
            // Locked on server because the server's turn timer changes t on its own thread. The
            // condition is one missed turn, the turn back at seat 0, and no draw yet.
            assertTrue(app.waitFor(() -> {
                synchronized (server) {
                    return t.missed[0] == 1 && t.turn == 0 && !t.drawn;
                }
            }, 15000));
            // The draw is checked on the server: the user is still seated at seat 0 with drawn
            // set.
            tap(play.findViewById(R.id.txt_draw)); // his own turn again
            assertTrue(app.waitFor(() -> {
                synchronized (server) {
                    return t.turn == 0 && t.drawn && t.seats[0] == me;
                }
            }, 5000));
            // After drawing, the user never discards, so the turn times out a second time. The
            // server then removes him: the Dashboard opens, tableOf is null, and the alert gives
            // the reason.
            assertNotNull(app.waitFor(Dashboard.class, 10000));
            assertEquals(null, server.tables.tableOf(me));
            assertEquals("Sorry: " + play.getString(R.string.You_didnt_take_action_2_times_so_system_automatically_lead_you_to_Dashboard),
                    alert());
        } finally {
            server.tables.turnSeconds = 30;
        }
    }

    @Test
    public void moveRefusedByTheServerThenAChatLine() throws Exception {
        table(R.id.btn_4_player_classic);
        assertTrue(app.waitFor(() -> play.turn == 0 && play.hands.get(0).size() == 11, 5000));
        withFirstCard(R.id.btn_discard);
        // The discard before a draw is refused by the server and comes back as this status line.
        // The hand stays at 11 cards.
        assertTrue(app.waitFor(() -> status().equals("Draw a card or take the discard pile first"), 5000));
        assertEquals(11, play.hands.get(0).size());
        tap(R.id.btn_chat);
        assertNotNull(app.waitFor(Chat_screen_Playing.class, 5000));
        ((android.widget.EditText) app.front().findViewById(R.id.text)).setText("Hi table");
        tap(R.id.chat_sendbtn);
        // Sending adds one row to the chat history, and the server receives one CM carrying the
        // typed text.
        assertTrue(app.waitFor(() -> count(R.id.history) == 1, 5000));
        assertEquals("Hi table", server.received("CM").get(0).getJSONObject("data").getString("msg"));
    }

    @Test
    public void rejoinAfterANewLogin() {
        table(R.id.btn_2_player_classic);
        Tables.Table t = server.tables.tableOf(me);
        // The app is closed while seated. The new guest login finds the open table, sends RJT
        // once, and reopens the table with the same id.
        app.close();
        guest();
        play = app.waitFor(PlayingActivityOnline.class, 10000);
        assertNotNull(play);
        assertEquals(t.id, play.tableId);
        assertEquals(1, server.received("RJT").size());
    }

    @Test
    public void theLobbysMaintenanceCountdownShowsAtTheTable() throws Exception {
        table(R.id.btn_2_player_classic);
        try {
            server.lobby.startMaintenance(60, 2); // pushed (Mmn) to the Dashboard behind the table
            // The countdown starts below one minute, so only the prefix up to the tens digit of
            // the seconds is matched, whatever second is shown.
            assertTrue(app.waitFor(() -> status().startsWith("Server goes in Maintenance after 00:5"), 5000));
        } finally {
            server.lobby.stopMaintenance();
            // The Dashboard's own countdown keeps running after the server stops, so it is
            // cancelled here to stop it ticking after the test.
            app.find(Dashboard.class).maintenanceTimer.cancel();
        }
    }

    @Test
    public void challengeAcceptedThenInvite() throws Exception {
        dashboard();
        Player rival = server.lobby.addPlayer("Rival", 10000, true);
        // The rival's table names me, which brings up a challenge dialog on the Dashboard;
        // accepting it seats me at exactly that table.
        Tables.Table t = server.tables.open(rival, 4, 100, me);
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing(), 5000));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.accept_btn));
        play = app.waitFor(PlayingActivityOnline.class, 5000);
        assertNotNull(play);
        assertEquals(t, server.tables.tableOf(me));
        Player friend = server.lobby.addPlayer("Friend", 10000, true);
        tap(R.id.btn_invite);
        assertNotNull(app.waitFor(Invite_playing.class, 5000));
        assertTrue(app.waitFor(() -> count(R.id.leader_grid) >= 1, 5000));
        tap(row(R.id.leader_grid, 0, R.id.txt_invite));
        assertTrue(app.waitFor(() -> server.received("JTR").size() == 1, 5000));
        assertEquals(1, server.received("JTR").get(0).getJSONObject("data").getJSONArray("ReceiverIds").length());
    }

    @Test
    public void joinABuddysTable() throws Exception {
        Player rival = server.lobby.addPlayer("Rival", 10000, true);
        server.lobby.addBuddies(dashboard(), rival);
        Tables.Table t = server.tables.open(rival, 2, 100, rival);
        open(R.id.btn_buddies, Activity_Buddies.class);
        app.waitFor(() -> count(R.id.gridView1) == 1, 5000);
        tap(row(R.id.gridView1, 0, R.id.txt_join));
        // The yes_btn check waits until the latest dialog is the confirmation itself, not just any
        // showing dialog.
        assertTrue(app.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn) != null, 5000));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn));
        assertNotNull(play = app.waitFor(PlayingActivityOnline.class, 5000));
        assertEquals(t, server.tables.tableOf(me));
    }
}
