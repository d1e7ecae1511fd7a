/*
 * Works another player's ProfileActivity, reached through the LeaderBoard.
 * rivalFromTheLeaderBoard() builds the shared setup: a rival who is already my buddy, the global
 * list, the friends filter, and a tap on the rival's picture. The tests then press the profile's
 * buttons. Each label changes at once on the tap, while the server's lists (buddies, requestsFrom,
 * blocked) are polled until the request lands. yes() confirms the latest dialog and runs the
 * looper so that its request goes out.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** LeaderBoard, and another player's profile from it: buddy, block, message, report. */
public class PlayerProfileTest extends FromDashboard {

    /**
     * Set by rivalFromTheLeaderBoard(); the tests read its id, its incoming requests and its
     * notices.
     */
    Player rival;

    /** The Dashboard's leaderboard (global), its friends filter, and the rival buddy's picture there. */
    ProfileActivity rivalFromTheLeaderBoard() throws Exception {
        rival = server.lobby.addPlayer("Rival", 50000, true);
        server.lobby.addBuddies(dashboard(), rival);
        open(R.id.btn_leaderboard, LeaderBoard.class);
        // The global list has one row per lobby player; the friends filter leaves 2 rows, the user
        // and the rival.
        assertTrue(app.waitFor(() -> count(R.id.leader_grid) == server.lobby.players.size(), 5000));
        tap(R.id.txt_friend);
        assertTrue(app.waitFor(() -> count(R.id.leader_grid) == 2, 5000));
        app.run(1000); // the board ignores a tap within 1 s of the last
        // Tapping by row index is only meaningful because row 0 is first checked to be the rival.
        assertEquals("Rival", ((android.widget.TextView) row(R.id.leader_grid, 0, R.id.txt_name)).getText().toString());
        tap(row(R.id.leader_grid, 0, R.id.image));
        return app.waitFor(ProfileActivity.class, 5000);
    }

    void yes() {
        // button1 is the dialog's positive button; the 600 ms run lets the click send its request.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        app.run(600);
    }

    @Test
    public void buddyBlockAndMessageFromTheProfile() throws Exception {
        ProfileActivity profile = rivalFromTheLeaderBoard();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.lin_bottom).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.btn_edit_name).getVisibility());
        // The label starts as Remove Buddy because addBuddies made them buddies before the profile
        // opened.
        assertEquals("Remove Buddy", text(R.id.txt_Addbuddies));

        tap(R.id.txt_Addbuddies);
        yes(); // RB
        // The label flips as soon as yes() runs; the server's buddy list is polled separately.
        assertEquals("Add Friend", text(R.id.txt_Addbuddies));
        assertTrue(app.waitFor(() -> !me.buddies.contains(rival.id), 5000));
        tap(R.id.txt_Addbuddies); // ABR
        assertEquals("Request Sent", text(R.id.txt_Addbuddies));
        assertTrue(app.waitFor(() -> rival.requestsFrom.contains(me.id), 5000));
        // The new request also reaches the rival as a notice, and it must be the latest one, of
        // type buddyReq.
        assertEquals("buddyReq", rival.notices.get(rival.notices.size() - 1).getString("type"));

        tap(R.id.txt_blockuser);
        yes(); // BU
        assertEquals("Unblock", text(R.id.txt_blockuser));
        // While the rival is blocked, messaging is disabled. The final tap into Chat_Screen shows
        // that unblocking enables it again.
        assertFalse(profile.findViewById(R.id.txt_message).isEnabled());
        assertTrue(app.waitFor(() -> me.blocked.contains(rival.id), 5000));
        tap(R.id.txt_blockuser);
        yes(); // UBU
        assertEquals("Block", text(R.id.txt_blockuser));
        assertTrue(app.waitFor(() -> me.blocked.isEmpty(), 5000));

        tap(R.id.txt_message); // CSM
        // Chat_Screen gets the rival's id in its bdid extra.
        assertEquals(rival.id, app.waitFor(Chat_Screen.class, 5000).getIntent().getStringExtra("bdid"));
    }

    @Test
    public void reportNeedsAText() throws Exception {
        rivalFromTheLeaderBoard();
        open(R.id.txt_reportuser, ReportUser.class);
        assertEquals("Rival", text(R.id.report_name));
        tap(R.id.report_submit);
        assertEquals("Alert: Please Enter Your feedback!", alert());
        // An empty report only raises the alert and sends no FM.
        assertTrue(server.received("FM").isEmpty());

        // This checkbox is the one that sends the reason Abusing, as checked below.
        tap(R.id.checkBox2);
        ((EditText) app.front().findViewById(R.id.report_edittext)).setText("Rude in the chat");
        tap(R.id.report_submit);
        assertEquals("Report: Thanks for the feedback!", alert());
        JSONObject report = server.received("FM").get(0).getJSONObject("data");
        assertEquals(rival.id, report.getString("oid"));
        assertEquals("Abusing", report.getString("reason"));
        assertTrue(app.waitFor(LeaderBoard.class, 5000) != null); // the report closed (the profile went before)
    }
}
