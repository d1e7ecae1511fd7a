/*
 * Exercises the chip store, the free chips earned by a share and the Facebook friend invites,
 * starting each test at the Dashboard. Billing and Facebook come from local test classes whose
 * static switches (a test price, a paid flag, a friends map, a list of posts) are set before the
 * screens read them. They are reset afterwards because static state outlives the test. Checks read
 * both the screen and the server's record: the player's chips and the events received.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.billing.util.IabHelper;
import com.facebook.LocalFacebook;
import com.utils.PrefrenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.Player;

/** The chip store, the free chips for a share and the Facebook invites, from the Dashboard's buttons. */
public class ChipsTest extends FromDashboard {

    @Test
    public void anUnpaidPurchaseSendsNothingAndAPaidOneCreditsTheChips() throws Exception {
        // Only this product's price is set, so row 0 shows it while row 1 keeps the price shown
        // otherwise, checked below as $3.99.
        IInAppBillingService.Stub.setPriceForTest("chips_5000", "R$ 4,99");
        dashboard();
        new_store store = open(R.id.btn_chips, new_store.class);
        assertTrue(app.waitFor(() -> count(R.id.griddata) == 3 && price(0).equals("R$ 4,99"), 5000));
        assertEquals("$3.99", price(1));
        // With the paid flag still false, the purchase fails, the problem dialog shows, and no HP
        // event is sent.
        tap(row(R.id.griddata, 0, R.id.btn_price));
        assertEquals(store.getString(R.string.There_is_some_problem_purchasing_this_pack),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvMessage)).getText().toString());
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        assertEquals(0, server.received("HP").size());
        IabHelper.setPaidForTest(true);
        // The finally resets the static paid flag, so later tests start unpaid even when an
        // assertion here fails.
        try {
            tap(row(R.id.griddata, 1, R.id.btn_price)); // 25,000 and as many again on offer
            assertEquals("Chips Purchase: 50K Chips added successfully!", alert());
        } finally {
            IabHelper.setPaidForTest(false);
        }
        // The guest's 10,000 starting chips plus the 50K credited give 60,000, both on the server
        // and in the stored preferences.
        assertEquals(60000, me.chips);
        assertTrue(app.waitFor(() -> PrefrenceManager.getChips() == 60000 && app.front() instanceof Dashboard, 5000));
    }

    @Test
    public void aFacebookShareEarnsTheFreeChips() {
        dashboard();
        open(R.id.img_btn_freechip, GetFreechips.class);
        assertEquals("1K", text(R.id.txt_chips2));
        tap(R.id.txt_share);
        // The share earns the 1K shown above on top of 10,000, which gives 11,000 on the server
        // and locally.
        assertTrue(app.waitFor(() -> me.chips == 11000 && PrefrenceManager.getChips() == 11000, 5000));
        assertEquals(server.baseUrl() + "invite?rfc=" + me.uin,
                LocalFacebook.posts.get(LocalFacebook.posts.size() - 1).getContentUrl().toString());
        assertTrue(app.front() instanceof Dashboard);
    }

    @Test
    public void facebookFriendsFoundOrTickedAreInvited() throws Exception {
        LocalFacebook.friends.put("f1", "Alice");
        LocalFacebook.friends.put("f2", "Bruno");
        LocalFacebook.friends.put("f3", "Alina");
        dashboard();
        tap(R.id.btn_invite); // no Facebook login yet: the Dashboard offers it
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button1));
        // The Facebook login creates a new player on the server, found by the Facebook id.
        assertTrue(app.waitFor(() -> server.lobby.find(LocalFacebook.id) != null, 5000));
        Player fb = server.lobby.find(LocalFacebook.id);
        app.run(1000);
        closeDailyReward(); // the Facebook player's first login
        open(R.id.btn_invite, Invite_FacebookFriend.class);
        assertTrue(app.waitFor(() -> count(R.id.friend_grid) == 3, 5000));
        tap(R.id.invite);
        assertEquals("Invite: Please select Friends to be Invite", alert());
        ((EditText) app.front().findViewById(R.id.search)).setText("ali");
        app.run(300);
        assertEquals(2, count(R.id.friend_grid));
        tap(R.id.inviteall);
        assertEquals("Invite: Your friends are successfully invited.", alert()); // OK closes the screen
        assertEquals("[\"f1\",\"f3\"]", invited(0).toString());
        open(R.id.btn_invite, Invite_FacebookFriend.class);
        app.waitFor(() -> count(R.id.friend_grid) == 3, 5000);
        // After the screen reopens, row 1 is Bruno, so ticking it and inviting sends only f2.
        tap(row(R.id.friend_grid, 1, R.id.main_frame));
        assertEquals("Bruno", ((TextView) row(R.id.friend_grid, 1, R.id.name)).getText().toString());
        tap(R.id.invite);
        alert();
        assertEquals("[\"f2\"]", invited(1).toString());
        // Three ids, two from the first IFB request and one from the second, are recorded on the
        // Facebook player.
        assertEquals(3, fb.invited.size());
        // The map is static and shared with later tests, so it is emptied here.
        LocalFacebook.friends.clear();
    }

    String price(int row) {
        return ((TextView) row(R.id.griddata, row, R.id.btn_price)).getText().toString();
    }

    JSONArray invited(int request) throws Exception {
        return server.received("IFB").get(request).getJSONObject("data").getJSONArray("fbid");
    }
}
