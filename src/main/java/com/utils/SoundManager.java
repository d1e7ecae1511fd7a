/*
 * Plays short game sound effects through one shared SoundPool, which is loaded when the singleton
 * is first built. The constructor decides from the ringer mode and the stored preference whether
 * sound is on, and writes that choice back to the preferences. Each play method then checks that
 * preference, checks that the app's task is on top and that the lock screen is not showing, and
 * plays at the music stream's current volume ratio. All working state is static, so getInstance
 * must run before any play call.
 */
package com.utils;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.welritia.buracomultiplayer.R;

import java.util.List;

public class SoundManager {

	private static SoundManager instance;
	static int cardDealingSoundId, userTurnSoundId, magicCollectSoundId, buttonClickSoundId, hitSoundId,
			spreadSoundId, cardPickDiscardSoundId;
	private static float rate = 0.99f;
	private static SoundPool soundPool;
	static Boolean soundEnabled = false;
	static float currentVolume, maxVolume;
	static AudioManager audioManager;
	AudioManager audioService;
	static Context context;

	/**
	 * The instance is created only once, but the static context is replaced by the application
	 * context on every call.
	 */
	public static SoundManager getInstance(Context c) {

		if (null == instance) {
			instance = new SoundManager(c);
		}

		context = c.getApplicationContext();

		return instance;
	}

	/**
	 * The context parameter shadows the static field, so the assignment below changes only the
	 * local variable; the static context is set only by getInstance. If any step throws, the
	 * exception is swallowed and the fields after it stay unset.
	 */
	public SoundManager(Context context) {
		try {

			DebugLog.log("SSSSSSSSSSSSSSSS>>> Music_Manager 1111");

			context = context.getApplicationContext();

			audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

			// Sound goes off when the ringer is silent or vibrate, or the preference is already off.
			if (audioService.getRingerMode() == AudioManager.RINGER_MODE_SILENT
					|| audioService.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE
					|| !PrefrenceManager.isGameSound()) {
				DebugLog.log("SSSSSSSSSSSSSSSS>>> Music_Manager false");
				soundEnabled = false;
				// Writing the preference back matters because the play methods check only the
				// preference, so a silent or vibrating ringer at startup keeps the game quiet.
				PrefrenceManager.setGameSound(false);

			} else {
				DebugLog.log("SSSSSSSSSSSSSSSS>>> Music_Manager true");
				PrefrenceManager.setGameSound(true);
				soundEnabled = true;
			}

			// Allows up to 10 sounds to play at once on the music stream.
			soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

			// Each load returns the id that the play methods pass to SoundPool. Loading is
			// asynchronous, so a sound played before its load finishes may not be heard.
			buttonClickSoundId = soundPool.load(context, R.raw.button_click, 1);
			cardDealingSoundId = soundPool.load(context, R.raw.carddealing, 1);
			userTurnSoundId = soundPool.load(context, R.raw.userturn, 1);
			magicCollectSoundId = soundPool.load(context, R.raw.magic_collect, 1);
			hitSoundId = soundPool.load(context, R.raw.hit, 1);
			spreadSoundId = soundPool.load(context, R.raw.spread, 1);
			cardPickDiscardSoundId = soundPool.load(context, R.raw.cardpickdiscard, 1);

			audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

		} catch (Exception e) {
		}
	}

	/**
	 * The ratio is float division of the current music volume by its maximum; for example, 6 of 15
	 * gives 0.4, which is used for both the left and right channels.
	 */
	private static float getVolumeRatio() {

		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		return (currentVolume / maxVolume);
	}

	public static void playButtonClick() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {

			try {
				DebugLog.log("SSSSSSSSSSSSSSSS>>> buttonclick");
				// Priority is 1, the loop count of 0 plays the sound once, and a rate of 1.0 keeps
				// normal speed.
				soundPool.play(buttonClickSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void playMagicCollect() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			DebugLog.log("SSSSSSSSSSSSSSSS>>> play_MagicCollect");
			soundPool.play(magicCollectSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	public static void playCardDealing() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			soundPool.play(cardDealingSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	public static void playUserTurn() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			DebugLog.log("SSSSSSSSSSSSSSSS>>> play_UserTurn");
			soundPool.play(userTurnSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	public static void playHit() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			DebugLog.log("SSSSSSSSSSSSSSSS>>> hit");
			soundPool.play(hitSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	public static void playSpread() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			DebugLog.log("SSSSSSSSSSSSSSSS>>> spread");
			soundPool.play(spreadSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	public static void playCardPickDiscard() {

		if (PrefrenceManager.isGameSound() && isAppInForeground() && !isKeyguardLocked()) {
			DebugLog.log("SSSSSSSSSSSSSSSS>>> CardPickDiscard");
			soundPool.play(cardPickDiscardSoundId, getVolumeRatio(), getVolumeRatio(), 1, 0, 1.0f);
		}
	}

	/**
	 * Compares the package of the top activity in the first task returned by getRunningTasks,
	 * which lists the most recent task first.
	 */
	public static boolean isAppInForeground() {
		if (context == null) {
			return false;
		}
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);
		boolean isActivityFound = false;
		if (tasks.get(0).topActivity.getPackageName().equalsIgnoreCase(context.getPackageName())) {
			isActivityFound = true;
		}
		return isActivityFound;
	}

	/**
	 * The static context is non-null here, because every caller evaluates isAppInForeground first
	 * and stops when it returns false for a null context.
	 */
	private static boolean isKeyguardLocked() {
		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			return true;
		}
		return false;
	}
}
