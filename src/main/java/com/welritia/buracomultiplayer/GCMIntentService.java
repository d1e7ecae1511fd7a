/*
 * Turns GCM pushes into status-bar notifications that open SplashActivity, and passes registration
 * results on to the rest of the app. onMessage reads the message, title and msgcnt extras into a
 * small array. Below JELLY_BEAN it builds and posts the notification itself; otherwise it hands
 * off to showBigTextNotification. Both paths post under id 10, so each new push replaces the one
 * already shown. onRegistered broadcasts the new registration id and stores it in preferences, and
 * getSenderIds supplies the sender id held in the shared CommonData instance.
 */
package com.welritia.buracomultiplayer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.PrefrenceManager;

import java.util.List;

/**
 * Handles GCM callbacks. A push becomes a notification only when game notifications are enabled in
 * preferences and isAppInForeground() finds no task of this package on top.
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Shared singleton state; this class reads only its senderId, in getSenderIds.
	 */
	CommonData appState = CommonData.getInstance();

	@Override
	protected void onMessage(Context context, Intent intent) {

		DebugLog.log("<<<<<<<< GCMIntentService::");

		// A push with no extras is dropped without any notification.
		if (intent.getExtras() != null) {
			DebugLog.log("<<<<<<<< GCMIntentService:: " + intent.getExtras().toString());

			if (PrefrenceManager.isGameNotification()) {

				if (!isAppInForeground(getApplicationContext())) {

					DebugLog.log("ATTTTTT GCM IN :::::::::::: CUSTOM 3 ::: ");

					// Slots 0, 1 and 2 hold message, title and msgcnt; slot 3 is not filled. An
					// absent key leaves its slot null, so the title or text shown may be null.
					String[] strings = new String[4];

					try {

						// If any one of the three keys is present, all three are read, and
						// getString returns null for those missing.
						if (intent.hasExtra("message") || intent.hasExtra("title")
								|| intent.hasExtra("msgcnt")) {
							strings[0] = intent.getExtras().getString("message");
							strings[1] = intent.getExtras().getString("title");
							strings[2] = intent.getExtras().getString("msgcnt");
						}

						System.out.println("DDDDDDDDD:::::::::" + intent.getExtras());
					} catch (Exception e) {
						e.printStackTrace();
						DebugLog.log("ATTTTTT GCM IN :::::::::::: CUSTOM 5 ::: ");
					}

					NotificationManager notificationmanager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					// The title doubles as ticker text here; on the pre-JELLY_BEAN path this
					// object is overwritten by builder.getNotification() before posting.
					Notification notification = new Notification(R.mipmap.ic_launcher,
							strings[1], System.currentTimeMillis());

					notification.flags |= Notification.FLAG_AUTO_CANCEL;

					Intent notificationIntent = new Intent(this, SplashActivity.class);

					// Tapping opens SplashActivity; request code 10 with FLAG_UPDATE_CURRENT makes
					// pushes reuse one pending intent.
					PendingIntent contentIntent = PendingIntent.getActivity(this, 10,
							notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

					Notification.Builder builder = new Notification.Builder(this);

					// Split by platform: below JELLY_BEAN the notification is built here and gets
					// sound and vibrate defaults; from JELLY_BEAN on, showBigTextNotification
					// builds and posts it.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							builder
									.setSmallIcon(R.mipmap.ic_launcher_silhoutte)
									.setLargeIcon(
											BitmapFactory.decodeResource(getResources(),
													R.mipmap.ic_launcher))
									.setContentTitle(strings[1])
									.setContentText(strings[0])
									.setStyle(
											new Notification.BigTextStyle()
													.bigText(strings[0]))
									.setContentIntent(contentIntent)
									;

						} else {

							builder
									.setSmallIcon(R.mipmap.ic_launcher)
									.setContentTitle(strings[1])
									.setContentText(strings[0])
									.setContentIntent(contentIntent)
									;
						}

						// getNotification is the builder call that predates build(), which only
						// exists from JELLY_BEAN.
						notification = builder.getNotification();

						// A failing ringer lookup only skips the sound; vibrate is still added and
						// the notification still posted.
						try {
							AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
							// Sound is added unless the ringer is silent
							if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
								notification.defaults |= Notification.DEFAULT_SOUND;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						notificationmanager.notify(10, notification);

					} else {

						// Argument order is title then message, so strings[1] goes before
						// strings[0].
						showBigTextNotification(context, notificationmanager,
								strings[1], strings[0]);
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						builder
								.setSmallIcon(R.mipmap.ic_launcher_silhoutte)
								.setLargeIcon(
										BitmapFactory.decodeResource(getResources(),
												R.mipmap.ic_launcher))
								.setContentTitle(strings[1])
								.setContentText(strings[0])
								.setStyle(
										new Notification.BigTextStyle()
												.bigText(strings[0]))
								.setContentIntent(contentIntent)
								;

					} else {
						builder
								.setSmallIcon(R.mipmap.ic_launcher)
								.setContentTitle(strings[1])
								.setContentText(strings[0])
								.setContentIntent(contentIntent)
								;
					}
				}
			}
		}
	}

	/**
	 * Same request code 10 as onMessage but with flags 0, so an existing matching pending intent
	 * is returned as it is.
	 */
	public PendingIntent createPendingIntent(Context context) {
		return PendingIntent.getActivity(context, 10, new Intent(context, SplashActivity.class), 0);
	}

	public void showBigTextNotification(Context context,
										NotificationManager notificationManager, String title, String message) {

		PendingIntent contentIntent = createPendingIntent(context);

		Notification.Builder builder = new Notification.Builder(context);

		// From LOLLIPOP the silhouette icon is the small icon and the launcher bitmap the large
		// one; earlier versions use the launcher icon alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
					R.mipmap.ic_launcher);
			builder.setContentTitle(title).setContentText(message)
					.setSmallIcon(R.mipmap.ic_launcher_silhoutte)
					.setStyle(new Notification.BigTextStyle().bigText(message))
					.setAutoCancel(true)
					.setLargeIcon(largeIcon)
					.setContentIntent(contentIntent)
					;

		} else {
			builder.setContentTitle(title).setContentText(message)
					.setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(true)
					.setContentIntent(contentIntent);

		}

		// Building through BigTextStyle gives the expandable long text; Style.build() needs
		// JELLY_BEAN, which the caller's version check ensures.
		Notification notification = new Notification.BigTextStyle(builder)
				.bigText(message).build();

		notificationManager.notify(10, notification);
	}

	@Override
	protected String[] getSenderIds(Context context)
	{
		// One sender id from shared state is the only id GCM registers against.
		return new String[] {appState.senderId};
	}

	// True when a task of this package is on top
	private boolean isAppInForeground(Context context) {
		// Only the task on top (the first) is in the foreground.
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE))
				.getRunningTasks(Integer.MAX_VALUE);

		// An empty task list counts as background, so the notification is shown; package names are
		// compared ignoring case.
		if (!tasks.isEmpty() && tasks.get(0).topActivity.getPackageName()
				.equalsIgnoreCase(context.getPackageName())) {
			return true;
		}
		return false;
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The broadcast goes out before saving, so listeners get the id even if storing it in
		// preferences throws.
		Intent intent = new Intent("com.welritia.buracomultiplayer.ON_REGISTERED");
		intent.putExtra("registration_id", registrationId);
		context.sendBroadcast(intent);

		try {
			PrefrenceManager.setGcmRegistrationId(registrationId);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		//Blank Implementation
	}

	@Override
	protected void onError(Context context, String messageId)
	{
		// The error id string is shown to the user as a long toast.
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

}
