/*
 * Drives the Setting screen, opened from the Dashboard, by tapping its tiles by index and checking
 * where each one leads: the four on/off toggles, the terms and privacy pages sent to a browser,
 * Facebook login and logout, the feedback form, chips history, weekly winners and the help pager.
 * tile() always acts on the screen in front, so each test calls setting() again before every tile
 * that follows one which left Setting. All tests of the class share one StandInServer (server) and
 * its lobby, so a test that fills the weekly winners clears them again.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.EditText;

import android.support.v4.view.ViewPager;

import com.utils.PrefrenceManager;
import com.utils.SoundManager;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Setting from the Dashboard and what its tiles open (Daily Rewards: RewardsTest). */
public class SettingTest extends FromDashboard {

    /**
     * Goes through open() with the settings button id and returns the Setting screen it brings up.
     */
    Setting setting() {
        return open(R.id.btn_setting, Setting.class);
    }

    /**
     * Indexes Setting's itemIcons; in these tests 0 is Facebook, 1 to 4 the toggles, 6 weekly
     * winners, 7 help, 8 feedback, 9 chips history, 10 terms and 11 privacy. The cast throws
     * ClassCastException unless Setting is the screen in front.
     */
    void tile(int i) {
        tap(((Setting) app.front()).itemIcons[i]);
    }

    @Test
    public void togglesAndTheTermsAndPrivacyPages() throws Exception {
        dashboard();
        setting();
        for (int i = 1; i <= 4; i++) { // Challenge, Notification, Sound, Vibrate
            tile(i);
        }
        // After one tap each, all four values on me must reach 0 within the 5000 given to waitFor,
        // and then every stored preference must read off as well.
        assertTrue(app.waitFor(() -> me.ic == 0 && me.noti == 0 && me.su == 0 && me.vi == 0, 5000));
        assertFalse(PrefrenceManager.isGameChallenge() || PrefrenceManager.isGameNotification()
                || PrefrenceManager.isGameSound() || PrefrenceManager.isGameVibrate());
        // Tile 10 hands the terms page to a browser; page() reads the last intent, so it must come
        // before any other tile.
        tile(10);
        assertTrue(page().contains("Terms and Conditions"));
        // The browser tile has left Setting, so Setting is opened again before tile 11.
        setting();
        tile(11);
        assertTrue(page().contains("Privacy Policy"));
        // After a browser tile the Dashboard, not Setting, is in front.
        assertTrue(app.front() instanceof Dashboard);
    }

    /**
     * The ringer is set to vibrate before start(), so the sound setting is the one the app chooses
     * at its start.
     */
    @Test
    public void aSilencedPhoneStartsWithTheSoundOff() {
        ((AudioManager) AppRunner.app().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ReflectionHelpers.setStaticField(SoundManager.class, "instance", null); // made anew by this start
        start();
        // Waits 600 on the login screen before the offline button, as startApp does before its
        // guest tap.
        app.run(600);
        app.front().findViewById(R.id.btnOffline).performClick(); // no server profile sets the sound
        assertTrue(app.waitFor(Dashboard.class, 5000) != null);
        assertFalse(PrefrenceManager.isGameSound());
    }

    /** The page that the last tile asked a browser to show, as the stand-in serves it. */
    String page() throws Exception {
        // Takes the last intent in app.others, so page() must run right after the tile that asked
        // for the browser.
        Intent view = app.others.get(app.others.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Fetches the intent's URL through java.net and decodes it as UTF-8; try-with-resources
        // closes the stream.
        try (Scanner in = new Scanner(new URL(view.getDataString()).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token; an empty body would throw NoSuchElementException instead.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void facebookTileLogsInThroughTheDashboardAndOut() {
        dashboard();
        // The first tile's label shows the login state: "FB Login" before, "FB Logout" after.
        assertEquals("FB Login", setting().itemLabels[0].getText().toString());
        tile(0);
        // Both must hold within 10000: the stored login type is "fb" and the lobby's player for
        // the stored user id has type "FB".
        assertTrue(app.waitFor(() -> PrefrenceManager.getLoginType().equals("fb")
                && server.lobby.find(PrefrenceManager.getStoredUserId()).type.equals("FB"), 10000));
        assertTrue(app.waitFor(DailyReward.class, 5000) != null); // the Facebook account's first login today
        closeDailyReward();
        assertEquals("FB Logout", setting().itemLabels[0].getText().toString());
        // The same tile logs out once logged in: the login screen comes to the front and the
        // stored login type becomes empty.
        tile(0);
        assertTrue(app.front() instanceof LoginActivity);
        assertEquals("", PrefrenceManager.getLoginType());
    }

    @Test
    public void feedbackRefusesBlankFieldsAndAMalformedEmail() throws Exception {
        dashboard();
        setting();
        // Tile 8 opens FeedBack with its name field already holding me.name, so the first send has
        // only comment and email blank.
        tile(8);
        FeedBack feedback = app.waitFor(FeedBack.class, 5000);
        assertEquals(me.name, text(R.id.name));
        tap(R.id.send_now);
        // The blank-field check runs before the email check: with both still empty, the blank
        // alert is the one shown.
        assertEquals("Alert: Blank field Not allowed.", alert());
        ((EditText) feedback.findViewById(R.id.comment)).setText("Nice game");
        ((EditText) feedback.findViewById(R.id.email)).setText("me@example");
        tap(R.id.send_now);
        assertEquals("Alert: Please Enter proper Email.", alert());
        ((EditText) feedback.findViewById(R.id.email)).setText("me@example.com");
        tap(R.id.send_now);
        assertEquals("Feedback: Thanks for the feedback!", alert());
        // The sent FDBK data carries the comment as msg and me.uin as uin.
        JSONObject sent = server.received("FDBK").get(0).getJSONObject("data");
        assertEquals("Nice game", sent.getString("msg"));
        assertEquals(me.uin, sent.getString("uin"));
        assertTrue(app.waitFor(Dashboard.class, 5000) != null);
    }

    @Test
    public void chipsHistoryWeeklyWinnersAndHowToPlay() throws Exception {
        // The Classic entry is appended to the Dashboard's list and the Turbo entry put first in
        // me.chipsHistory; the screen must show both, Turbo as row 0.
        dashboard().chipsHistory.add(new JSONObject().put("tp", "Classic").put("uc", 500).put("c", -500).put("pc", 80));
        me.chipsHistory.add(0, new JSONObject().put("tp", "Turbo").put("uc", 1000).put("c", 1900).put("pc", 210));
        setting();
        tile(9);
        app.waitFor(ChipsHistory.class, 5000);
        assertEquals(2, count(R.id.listView));
        app.run(100);
        // Row 0 is Turbo, whose c of 1900 shows as 1.9K in text3; row 1 is Classic, whose c of
        // -500 shows unshortened in text4.
        assertEquals("1.9K", ((android.widget.TextView) row(R.id.listView, 0, R.id.text3)).getText().toString());
        assertEquals("-500", ((android.widget.TextView) row(R.id.listView, 1, R.id.text4)).getText().toString());
        tap(R.id.btn_close);

        for (String name : new String[] { "Ann", "Bob", "Cid" }) {
            // Winnings come from the first letter: 'A' 65, 'B' 66 and 'C' 67 times 10 give 650,
            // 660 and 670, so after closeWeek Cid ranks first and Ann third.
            server.lobby.addPlayer(name, 1000, false).weekWinnings = name.charAt(0) * 10;
        }
        server.lobby.closeWeek();
        setting();
        tile(6);
        app.waitFor(WeeklyWinnerLeaderboard.class, 5000);
        assertEquals("Cid", text(R.id.username1));
        assertEquals("Ann", text(R.id.username3));
        server.lobby.weeklyWinners.clear(); // the next guests of this class see no winners at login
        tap(R.id.btn_close);

        setting();
        tile(7);
        Help help = app.waitFor(Help.class, 5000);
        // On the first help page the previous arrow is GONE.
        assertEquals(View.GONE, help.findViewById(R.id.img_prev).getVisibility());
        for (int i = 0; i < 4; i++) {
            tap(R.id.img_next);
        }
        // Four taps of next reach page index 4, where the next arrow is GONE as well.
        assertEquals(4, ((ViewPager) help.findViewById(R.id.mPager)).getCurrentItem());
        assertEquals(View.GONE, help.findViewById(R.id.img_next).getVisibility());
    }
}
