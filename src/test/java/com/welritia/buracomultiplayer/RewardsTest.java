/*
 * Checks the reward screens around login and play: DailyReward's two collect buttons and its
 * countdown, the weekly winner's prize, LevelUp after experience is added, and BootAmountTable
 * starting a classic game. reward() logs in a fresh guest, rebinds me to the server's record for
 * the stored id, and waits for DailyReward. Chip totals are checked from the starting 10,000:
 * 10,000 + 600 = 10,600 for collect, and 10,000 + 900 = 10,900 for collect and share.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.facebook.LocalFacebook;
import com.utils.CommonData;
import com.utils.NotifyUser;
import com.utils.PrefrenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** DailyReward, Weeklywinner_Ownuser, LevelUp and BootAmountTable. */
public class RewardsTest extends FromDashboard {

    /** A guest's first login of the day opens DailyReward (day 1: 500 + level 100 = 600, 900 shared). */
    DailyReward reward() {
        guest();
        // guest() makes a new user, so me is looked up again by the stored id; the server-side
        // chip checks then read the right player.
        me = server.lobby.find(PrefrenceManager.getStoredUserId());
        return app.waitFor(DailyReward.class, 5000);
    }

    @Test
    public void dailyRewardCollectsAndThenCountsDown() {
        reward();
        assertTrue(text(R.id.collect).startsWith("600"));
        tap(R.id.collect);
        assertEquals("Daily Bonus: You Have Collected 600 Chips.\nCome Back Tomorrow for more...!", alert());
        assertEquals(10600, PrefrenceManager.getChips());
        // Collecting schedules a reminder alarm that repeats daily and targets NotifyUser.
        ScheduledAlarm reminder = shadowOf((AlarmManager) AppRunner.app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm();
        assertEquals(NotifyUser.class.getName(), shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(DateUtils.DAY_IN_MILLIS, reminder.interval);

        app.waitFor(Dashboard.class, 5000);
        open(R.id.btn_setting, Setting.class);
        // Reopened after collecting, the screen hides its buttons and shows a countdown instead.
        tap(((Setting) app.front()).itemIcons[5]); // Daily Rewards: DB, collected
        app.waitFor(DailyReward.class, 5000);
        // The 1.1 s run lets the countdown tick at least once, so msg_collect holds the formatted
        // time.
        app.run(1100);
        assertEquals(View.GONE, app.front().findViewById(R.id.lin_button).getVisibility());
        assertTrue(text(R.id.msg_collect).matches("Your Next Reward will be Ready in \\d\\d:\\d\\d:\\d\\d Hrs"));
    }

    @Test
    public void dailyRewardCollectAndShareSharesOnFacebook() {
        reward();
        tap(R.id.collect_share);
        assertEquals("Daily Bonus: You Have Collected 900 Chips.\nCome Back Tomorrow for more...!", alert());
        assertEquals(10900, me.chips);
        // Collect and share posts the app's share link through LocalFacebook.
        assertEquals(CommonData.getInstance().shareLink,
                LocalFacebook.posts.get(LocalFacebook.posts.size() - 1).getContentUrl().toString());
    }

    @Test
    public void theWeeksWinnerCollectsThePrize() throws Exception {
        reward();
        // The week is closed with 4,000 won, and the pushed reply carries the 10,000 prize shown
        // as 10K. Collecting it lifts 10,000 to 20,000.
        me.weekWinnings = 4000;
        server.lobby.closeWeek();
        server.lobby.weeklyWinners.clear(); // the next guests of this class see no winners at login
        server.push(me, "WW", server.lobby.weeklyWinner(me)); // kept until the daily reward closes
        assertTrue(app.waitFor(() -> CommonData.getInstance().weeklyWinnerReply.contains("10000"), 5000));
        // Closing the daily reward is what releases the held weekly winner screen.
        tap(R.id.btn_close);
        app.waitFor(Weeklywinner_Ownuser.class, 5000);
        assertEquals("10K", text(R.id.chips));
        tap(R.id.collect);
        assertEquals("Weekly Winner: You Have Collected 10,000 Chips.", alert());
        assertEquals(20000, me.chips);
        assertTrue(app.waitFor(Dashboard.class, 5000) != null);
    }

    @Test
    public void levelUpShowsTheNewLevel() throws Exception {
        dashboard();
        // 1,000 experience moves a level-1 guest to level 2, with 2K chips shown on the LevelUp
        // screen.
        server.lobby.addExperience(me, 1000);
        app.waitFor(LevelUp.class, 5000);
        assertEquals("2", text(R.id.txt_level));
        assertEquals("2K", text(R.id.chips));
        tap(R.id.collect);
        assertTrue(app.front() instanceof Dashboard);
    }

    @Test
    public void bootAmountTableStartsAClassicGame() throws Exception {
        dashboard();
        open(R.id.frm_boot_value, BootAmountTable.class);
        // Nine boot values. select4 picks four players, and row 2's price sends PLAY with player 4
        // and bv 500.
        assertEquals(9, count(R.id.gridView1));
        tap(R.id.select4);
        tap(row(R.id.gridView1, 2, R.id.btn_price));
        assertTrue(app.waitFor(() -> !server.received("PLAY").isEmpty() && me.bootValue == 500, 5000));
        JSONObject play = server.received("PLAY").get(0).getJSONObject("data");
        assertEquals(4, play.getInt("player"));
        assertEquals(500, play.getLong("bv"));
    }
}
