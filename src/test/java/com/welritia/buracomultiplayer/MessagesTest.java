/*
 * Drives the notifications screen and the chat opened from its inbox against the test server.
 * Tests seed notices and messages on the server's player records, directly or through
 * Social.message, and open the screen from the Dashboard. They tap rows with tapRow and check both
 * the counts shown and the server records after each action. tapRow waits half a second first,
 * because the rows accept only one tap a second.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;
import standin.Social;

/** MessageNotification from the Dashboard's notifications button, and Chat_Screen from its inbox. */
public class MessagesTest extends FromDashboard {

    @Test
    public void buddyRequestsAreAcceptedOrDeletedAndNewsIsRead() throws Exception {
        Player ann = server.lobby.addPlayer("Ann", 100, false), bob = server.lobby.addPlayer("Bob", 100, false);
        dashboard();
        // Added after dashboard() so that me is set; the returned notice is kept so its read flag
        // can be checked at the end.
        JSONObject news = server.lobby.addNotice(me, "Double chips this weekend");
        for (Player p : new Player[] { ann, bob }) { // as Profiles' ABR leaves them
            me.requestsFrom.add(p.id);
            // Each request notice gets the type buddyReq, the sender's id and name, and an empty
            // picture.
            server.lobby.addNotice(me, "").put("type", "buddyReq").put("s", p.id).put("un", p.name).put("pp", "");
        }
        server.lobby.addNotice(me, "").put("type", "buddyRes").put("ac", 1).put("un", "Carl").put("pp", "");
        MessageNotification screen = open(R.id.btn_noti, MessageNotification.class);
        // One news item, two requests and Carl's answer make four notifications.
        assertTrue(app.waitFor(() -> text(R.id.txt_notification).equals("Notifications (4)"), 5000));
        tapRow(1, R.id.btn_read); // Ann's Accept (the news come first)
        assertEquals("Buddy Request: You and Ann are buddies now.", alert());
        // Accepting makes Ann a buddy and leaves her a notice with ac 1; deleting Bob's request
        // leaves him one with ac 0.
        assertTrue(me.buddies.contains(ann.id) && ann.notices.get(0).getInt("ac") == 1);
        tapRow(1, R.id.deleteMessage); // Bob's request
        assertTrue(app.waitFor(() -> !bob.notices.isEmpty(), 5000));
        assertEquals(0, bob.notices.get(0).getInt("ac"));
        // With Ann's and Bob's rows gone, row 1 is Carl's answer.
        assertEquals("Carl accepted your buddy request", ((TextView) row(R.id.grid_message_not, 1, R.id.txtFrom)).getText());
        tapRow(1, R.id.deleteMessage); // Carl's answer
        // Only the news is left, so the title reads (1).
        assertTrue(app.waitFor(() -> me.notices.size() == 1, 5000));
        assertEquals("Notifications (1)", text(R.id.txt_notification));
        tapRow(0, R.id.btn_read); // the news
        assertEquals("Double chips this weekend",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message)).getText().toString());
        // Reading the news marks it with read 1 on the server, and the notifications screen stays
        // in front.
        assertTrue(app.waitFor(() -> news.optInt("read") == 1, 5000));
        assertEquals(screen, app.front());
    }

    @Test
    public void anInboxMessageOpensTheChatWhereLinesGoBothWays() throws Exception {
        Player ann = server.lobby.addPlayer("Ann", 100, false), bob = server.lobby.addPlayer("Bob", 100, false);
        dashboard();
        Social.message(server, bob, me, "Hello");
        Social.message(server, ann, me, "Hi there");
        MessageNotification screen = open(R.id.btn_noti, MessageNotification.class);
        // Two unread messages, one from each sender.
        assertTrue(app.waitFor(() -> text(R.id.txt_inbox).equals("Inbox (2)"), 5000));
        tap(R.id.txt_inbox);
        app.run(500);
        // The inbox tab shows each row's delete button.
        assertEquals(View.VISIBLE, row(R.id.grid_message_not, 0, R.id.deleteMessage).getVisibility());
        tapRow(0, R.id.deleteMessage); // Ann's, the newest
        assertTrue(app.waitFor(() -> me.messages.size() == 1, 5000));
        assertEquals("Inbox (1)", text(R.id.txt_inbox));
        // After Ann's message is deleted, row 0 is Bob's, and reading it opens his chat.
        tapRow(0, R.id.btn_read);
        Chat_Screen chat = app.waitFor(Chat_Screen.class, 5000);
        // Once the chat opens, the inbox label shows no count.
        assertEquals("Inbox", ((TextView) screen.findViewById(R.id.txt_inbox)).getText());
        assertEquals("Hello", ((TextView) row(R.id.listView, 0, R.id.tvchatleftmsg)).getText());
        EditText input = chat.findViewById(R.id.edit_chat);
        input.setText("Hi Bob");
        tap(R.id.send_chat);
        // Bob's list holds both sides of the chat: Hello and the reply make 2, "How are you?"
        // makes 3, and "Fine" makes 4.
        assertTrue(app.waitFor(() -> bob.messages.size() == 2, 5000));
        Social.message(server, bob, me, "How are you?");
        assertTrue(app.waitFor(() -> count(R.id.listView) == 3, 5000));
        app.run(300);
        assertEquals("How are you?", ((TextView) row(R.id.listView, 2, R.id.tvchatleftmsg)).getText());
        input.setText("Fine");
        shadowOf(chat).setCurrentFocus(input); // the field typed in (Robolectric keeps the activity's focus apart)
        // Enter in the field sends the line just as the send button does.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertTrue(app.waitFor(() -> bob.messages.size() == 4, 5000));
        assertEquals("Fine", bob.messages.get(3).getString("msg"));
        assertEquals(4, count(R.id.listView));
    }

    @Test
    public void aChatHoldingOnlyTheUsersOwnLinesShowsTheBuddysAnswer() throws Exception {
        Player bob = server.lobby.addPlayer("Bob", 100, false);
        dashboard();
        Social.message(server, me, bob, "Hi Bob");
        open(R.id.btn_noti, MessageNotification.class);
        tap(R.id.txt_inbox);
        tapRow(1, R.id.btn_read); // under the empty Unread section
        app.waitFor(Chat_Screen.class, 5000);
        Social.message(server, bob, me, "Hi!");
        // The user's own line and Bob's answer make two rows.
        assertTrue(app.waitFor(() -> count(R.id.listView) == 2, 5000));
    }

    /** A row's button; the rows take one tap a second. */
    void tapRow(int row, int id) {
        app.run(500);
        tap(row(R.id.grid_message_not, row, id));
    }
}
