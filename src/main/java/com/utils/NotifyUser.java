/*
 * Broadcast receiver that posts the daily reward notification. On each broadcast it checks that
 * this app's task is not on top and that the game notification preference is on. It then plays a
 * short sound and a vibration and posts a notification whose tap opens the login screen. Below
 * Jelly Bean it builds the notification by hand and sets the auto-cancel, sound and vibration
 * flags; otherwise showBigTextNotification builds it. Every path posts under id 0, so a new reward
 * notice replaces the previous one instead of stacking, and any exception is caught and printed,
 * so a failed broadcast posts nothing.
 */
package com.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;

import com.welritia.buracomultiplayer.LoginActivity;
import com.welritia.buracomultiplayer.R;

import java.util.List;

public class NotifyUser extends BroadcastReceiver{
    NotificationManager notificationManager;
    /**
     * Kept between calls to playSoundAndVibrate so that an earlier player can be reset before a
     * new one is made.
     */
    MediaPlayer mediaPlayer;
    boolean openFrom = false;
    @Override
    public void onReceive(Context context, Intent intent) {
            DebugLog.log(">>>>>> notufy user class.....::");
            DebugLog.log(">>>>>< RECEIVE NOTIFY USER::");
            try {
                if (intent != null) {
                    DebugLog.log(">>>>>< RECEIVE NOTIFY USER:: " + intent.toString());
                }

                // Defaults to true when the broadcast carries no openfrom extra.
                openFrom = intent.getBooleanExtra("openfrom", true);

                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

                // Only notify while the app is not on top and notifications are enabled
                if (!isAppInForeground(context)) {
                    // Reads the stored preference, which stays true until the user turns it off;
                    // PrefrenceManager.onCreate must already have opened the preferences.
                    if (PrefrenceManager.isGameNotification()) {

                        // Sound and vibration run before the notification is built, so they still
                        // happen if building it fails.
                        playSoundAndVibrate(context);
                        Notification notification = null;
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {

                            String title = context.getResources().getString(R.string.app_name);
                            String message = "Your Daily Reward is ready! Claim your Bonus Chips NOW!";

                            PendingIntent contentIntent = buildLoginIntent(context);

                            Notification.Builder notificationBuilder = null;
                            if (Build.VERSION.SDK_INT >= 21) {
                                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
                                notificationBuilder = new Notification.Builder(context);
                                notificationBuilder
                                        .setSmallIcon(R.mipmap.ic_launcher_silhoutte)
                                        .setLargeIcon(bitmap)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setStyle(new Notification.BigTextStyle()
                                                .bigText(message)).setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
                            } else {
                                notificationBuilder = new Notification.Builder(context);
                                notificationBuilder
                                        .setSmallIcon(R.mipmap.ic_launcher)
                                        .setContentTitle(title)
                                        .setContentText(message)
                                        .setWhen(System.currentTimeMillis()).setContentIntent(contentIntent);
                            }
                            notification = notificationBuilder.getNotification();
                            // Auto-cancel removes the notification once the user taps it.
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            try {
                                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                                // The default sound is added only when the ringer is not silent;
                                // if reading the ringer mode throws, the notification is still
                                // posted without it.
                                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                                    notification.defaults |= Notification.DEFAULT_SOUND;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            notification.defaults |= Notification.DEFAULT_VIBRATE;

                            notificationManager.notify(0, notification);


                        } else {
                            String title = context.getResources().getString(R.string.app_name);
                            String message = "Your Daily Reward is ready! Claim your Bonus Chips NOW!";
                            showBigTextNotification(context, notificationManager, title, message);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

    }

    /**
     * Each step has its own try block, so a missing sound resource or vibrator does not stop the
     * other; sound errors are dropped silently.
     */
    private void playSoundAndVibrate(Context context) {
        try {
            if (mediaPlayer != null) {
                // Reset stops any clip still playing from an earlier broadcast before the field is
                // replaced.
                mediaPlayer.reset();
            }
            // create() returns the player prepared, ready to start.
            mediaPlayer = MediaPlayer.create(context, R.raw.chaal);
            // Plays on the notification stream, so its loudness follows the notification volume
            // rather than the media volume.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mediaPlayer.start();
        } catch (Exception e) {

        }
        try {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tap action that both notification paths share, with request code 0 and no flags,
     * so repeated calls for the same LoginActivity intent yield the same PendingIntent.
     */
    public PendingIntent buildLoginIntent(Context context) {

        Intent intent = new Intent(context, LoginActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    public void showBigTextNotification(Context context, NotificationManager
            notMgr, String title, String message) {

        PendingIntent contentIntent = buildLoginIntent(context);

        Notification.BigTextStyle bigTextStyle = null;
        Notification.Builder builder = null;

        if (Build.VERSION.SDK_INT >= 21) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
            builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher_silhoutte)
                    .setAutoCancel(true)
                    .setLargeIcon(bitmap)
                    .setStyle(new Notification.BigTextStyle().bigText(message))
                    .setContentIntent(contentIntent);
        } else {
            builder = new Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);
        }
        // Wrapping the builder in a BigTextStyle and calling build() on the style returns the
        // builder's notification with the expanded text applied, so the expanded text is the full
        // message in both branches.
        bigTextStyle = new Notification.BigTextStyle(builder);
        bigTextStyle.bigText(message);

        Notification notification = bigTextStyle.build();
        notMgr.notify(0, notification);
    }

    /**
     * Returns true only when the first running task's top activity belongs to this app's package;
     * the package comparison ignores case.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for every task, though only the first one is read.
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(Integer.MAX_VALUE);
        // Only the task on top (the first) is in the foreground.
        if (!task.isEmpty() && task.get(0).topActivity.getPackageName()
                .equalsIgnoreCase(context.getPackageName())) {
            return true;
        }
        return false;
    }
}
