/*
 * Drives the app's background entry points directly, as Android would deliver them. GCM intents go
 * through GCMIntentService, while the install referrer and the daily-reward alarm arrive as
 * broadcasts, the alarm's addressed to NotifyUser. The tests then read the posted notifications
 * from the shadow notification manager and the login requests the test server received. The
 * server, the app runner and the start and guest helpers come from WithServer.
 */
package com.welritia.buracomultiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;
import com.utils.NotifyUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNotificationManager;

/** What the app does with no screen of its own in front: GCM, the referrer, the reminder, the notifications. */
public class BackgroundJobsTest extends WithServer {

    /**
     * A shadow of the app's notification manager; the notifications the code under test posts are
     * read and counted through it.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) AppRunner.app()
            .getSystemService(Context.NOTIFICATION_SERVICE));

    @Test
    public void theLoginRequestCarriesTheRegistrationIdAndTheReferrerOnce() throws Exception {
        start();
        // The login screen registered with GCM; its REGISTRATION intent goes to the service as Android would.
        Robolectric.buildIntentService(GCMIntentService.class, shadowOf(AppRunner.app()).getNextStartedService())
                .create().handleIntent();
        // Sent before the login so that the login request can carry the referrer; rfc must hold
        // the utm_content value, R42.
        AppRunner.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=invite&utm_content=R42"));
        app.run(100);
        app.front().findViewById(R.id.btnGuestLogin).performClick();
        // Up to ten seconds of real time for the guest login to reach the server.
        assertTrue(app.waitFor(() -> server.received("SP").size() == 1, 10000));
        JSONObject login = server.received("SP").get(0).getJSONObject("data");
        // dids carries the same id GCM stored, and it isn't left blank.
        assertEquals(GCMRegistrar.getRegistrationId(AppRunner.app()), login.getString("dids"));
        assertNotEquals("", login.getString("dids"));
        assertEquals("R42", login.getString("rfc"));
        server.dropConnections(); // the app reconnects and logs in again
        assertTrue(app.waitFor(() -> server.received("SP").size() == 2, 20000));
        // The second login carries no referrer: it goes with one login only.
        assertEquals("", server.received("SP").get(1).getJSONObject("data").getString("rfc"));
    }

    @Test
    public void aPushAndTheReminderShowInTheBackgroundUntilTheDashboardCloses() {
        push();
        remind();
        // The push is read under id 10 and the reminder under id 0; the push opens SplashActivity,
        // the reminder LoginActivity.
        Notification message = notifications.getNotification(10);
        assertEquals("News", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(SplashActivity.class.getName(), shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
        Notification reminder = notifications.getNotification(0);
        assertTrue(reminder.extras.getString(Notification.EXTRA_TEXT).startsWith("Your Daily Reward is ready!"));
        assertEquals(LoginActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
        // With the Dashboard up both notifications stay; closing the app removes them.
        guest();
        assertEquals(2, notifications.size());
        app.close();
        assertEquals(0, notifications.size());
    }

    @Test
    public void withNotificationsSwitchedOffNothingShows() {
        guest();
        app.back(); // the daily reward over the Dashboard
        app.front().findViewById(R.id.btn_setting).performClick();
        // The click on the next line toggles the notification switch, the first child of the third
        // child of lnr1.
        app.waitFor(Setting.class, 2000);
        ((FrameLayout) ((LinearLayout) app.front().findViewById(R.id.lnr1)).getChildAt(2)).getChildAt(0).performClick();
        // The setting outlives the app's run: after close, neither the push nor the reminder posts
        // anything.
        app.close();
        push();
        remind();
        assertEquals(0, notifications.size());
    }

    @Test
    public void withTheAppBehindAnotherTheyShowAndTheReminderRings() {
        // Another app's task above the app's own makes the app count as being in the background.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo(), ours = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        ours.topActivity = new ComponentName(AppRunner.app(), SplashActivity.class);
        shadowOf((ActivityManager) AppRunner.app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(other, ours));
        // Gives the chaal sound a 500 ms length with no preparation delay, so the shadow player
        // can start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + AppRunner.app().getPackageName()
                + "/" + R.raw.chaal), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer the app creates is collected, so the test can check that the first one
        // is playing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        push();
        remind();
        assertEquals(2, notifications.size());
        assertTrue(players.get(0).isPlaying());
    }

    /** A GCM push message, run through the service as Android would. */
    private void push() {
        // Runs on the test thread through handleIntent, as the RECEIVE intent GCM would deliver.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "News").putExtra("message", "Come back");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().handleIntent();
    }

    /** The daily-reward alarm as DailyReward sets it. */
    private void remind() {
        // openfrom is false, as the alarm sets it; idling lets the receiver run, since broadcasts
        // are delivered on the main looper.
        AppRunner.app().sendBroadcast(new Intent(AppRunner.app(), NotifyUser.class).putExtra("openfrom", false));
        ShadowLooper.idleMainLooper();
    }
}
