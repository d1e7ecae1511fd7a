/*
 * Drives the buddies screen opened from the Dashboard against the test server. Each test seeds the
 * server's lobby with players and buddy or block links, then taps through the screen with the base
 * class's helpers. It checks both what the grid shows and the events the server received. The
 * search helper at the end fills the unique-id field and taps search. It returns the refusal
 * dialog's text for an empty or own id, and otherwise waits for the result card.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** Activity_Buddies from the Dashboard's buddies button. (Joining a buddy's table: OnlineTest.) */
public class BuddiesTest extends FromDashboard {

    @Test
    public void onlineAndAllBuddiesAndAPictureOpensTheProfile() throws Exception {
        Player ann = server.lobby.addPlayer("Ann", 2500, true), bob = server.lobby.addPlayer("Bob", 900, false);
        // dashboard() has to run before the next line: it logs the guest in and sets me, which is
        // null until then.
        server.lobby.addBuddies(dashboard(), ann);
        server.lobby.addBuddies(me, bob);
        open(R.id.btn_buddies, Activity_Buddies.class);
        // The screen opens on the online buddies, so only Ann, added online, is counted; offline
        // Bob appears once the All tab is tapped.
        app.waitFor(() -> count(R.id.gridView1) == 1, 5000);
        assertEquals("Ann", ((TextView) row(R.id.gridView1, 0, R.id.txt_name)).getText().toString());
        tap(R.id.all);
        app.waitFor(() -> count(R.id.gridView1) == 2, 5000);
        assertEquals("Bob", ((TextView) row(R.id.gridView1, 1, R.id.txt_name)).getText().toString());
        app.run(500); // a picture takes a tap a second after the tab's
        tap(row(R.id.gridView1, 1, R.id.image));
        assertTrue(app.waitFor(ProfileActivity.class, 5000) != null);
        // The profile opening is checked through the UPIT event the server received, whose data
        // carries Bob's id as uid.
        assertEquals(bob.id, server.received("UPIT").get(0).getJSONObject("data").getString("uid"));
    }

    @Test
    public void aBlockedPlayerIsUnblocked() throws Exception {
        Player carl = server.lobby.addPlayer("Carl", 100, false);
        // The block is put on the server's record of the guest before the screen opens, so the
        // blocked tab has Carl to list.
        dashboard().blocked.add(carl.id);
        open(R.id.btn_buddies, Activity_Buddies.class);
        tap(R.id.blocked);
        assertTrue(app.waitFor(() -> count(R.id.gridView1) == 1, 5000));
        tap(row(R.id.gridView1, 0, R.id.txt_join));
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button1)); // Yes
        // Waits for a second BUL request together with the no-data view, which shows once the
        // reloaded blocked list is empty.
        assertTrue(app.waitFor(() -> server.received("BUL").size() == 2
                && app.front().findViewById(R.id.friend_nodata).getVisibility() == View.VISIBLE, 5000));
        assertEquals(carl.id, server.received("UBU").get(0).getJSONObject("data").getString("bdid"));
        assertTrue(me.blocked.isEmpty());
    }

    @Test
    public void searchByUniqueIdAddsOrRemoves() throws Exception {
        Player ann = server.lobby.addPlayer("Ann", 2500, false), bob = server.lobby.addPlayer("Bob", 900, false);
        server.lobby.addBuddies(dashboard(), bob);
        Activity_Buddies buddies = open(R.id.btn_buddies, Activity_Buddies.class);
        tap(R.id.search_id);
        // Empty and own ids are refused by a dialog before any request, so no IU event reaches the
        // server, as the next check confirms.
        assertEquals("Alert: " + buddies.getString(R.string.Please_enter_unique_id), search(""));
        assertEquals("Alert: " + buddies.getString(R.string.Its_your_own_Unique_ID_please_enter_your_friend_ID), search(me.uin));
        assertEquals(0, server.received("IU").size());
        search(ann.uin);
        // Ann is not yet a buddy, so the card offers Add; Bob, already a buddy, gets Remove below.
        assertEquals("Add", buddies.joinText.getText().toString());
        tap(buddies.joinText);
        assertEquals("Alert: Buddy request sent to Ann", alert());
        assertTrue(ann.requestsFrom.contains(me.id));
        search(bob.uin);
        assertEquals("Remove", buddies.joinText.getText().toString());
        tap(buddies.joinText);
        assertEquals("Alert: Bob is no longer your buddy", alert());
        // The wait also covers the loader going away, so the hiding of the result card checked
        // next has already happened.
        assertTrue(app.waitFor(() -> !me.buddies.contains(bob.id) && !com.utils.CommonData.getInstance().isLoaderShowing(), 5000));
        assertEquals(View.GONE, app.front().findViewById(R.id.search_user_linear).getVisibility());
    }

    /** Searches a unique id; the refusal's dialog text, or null once the result card shows. */
    String search(String uin) {
        ((EditText) app.front().findViewById(R.id.edittext_search_data)).setText(uin);
        tap(R.id.search_user_search);
        // Only these two inputs are refused up front, matching the alerts the test expects; any
        // other id waits up to 5 s for the result card and returns null.
        if (uin.isEmpty() || uin.equals(me.uin)) {
            return alert();
        }
        app.waitFor(() -> app.front().findViewById(R.id.search_user_linear).getVisibility() == View.VISIBLE, 5000);
        return null;
    }
}
