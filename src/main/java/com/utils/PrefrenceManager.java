/*
 * Application class that owns the app's SharedPreferences file and exposes it through static
 * getters and setters, plus an in-memory dashboard flag and an image URL helper. onCreate opens
 * the preference file and one shared editor. Every static accessor depends on those fields, so
 * none may be called before the application has been created, or it throws a NullPointerException.
 * Each setter writes one key and commits at once, and each getter returns a fixed default when its
 * key was never written. onCreate also registers lifecycle callbacks that clear this app's
 * notifications when a Dashboard activity is destroyed.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.welritia.buracomultiplayer.Dashboard;

import org.json.JSONException;

public class PrefrenceManager extends MultiDexApplication {

    /**
     * Assigned only in onCreate and null until then.
     */
    static SharedPreferences prefs;
    /**
     * Every setter reuses this one editor, and each put is followed by a commit, so writes are
     * never batched across calls.
     */
    static SharedPreferences.Editor prefsEditor;

    public static String gameSecret = "";
    public static String gameKey = "";
    public static String fontName = "";
    public static String appTitle = "";
    public static String supportEmail = "";
    public static String privacyUrl = "";
    /**
     * Held only in memory, so it starts false in every new process and is not saved with the
     * preferences.
     */
    private static boolean dashboardVisible;

    /**
     * Captured once when the class loads; resolveImageUrl reads its server config.
     */
    static CommonData appConfig = CommonData.getInstance();

    @SuppressLint("CommitPrefEdits")
    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // MODE_PRIVATE makes the file readable only by this app.
        prefs = getSharedPreferences("CanastaPreference", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        try {
            registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity,
                                                        Bundle bundle) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                // Leaving the Dashboard removes every notification this app has posted, including
                // the reward notice posted under id 0.
                @Override
                public void onActivityDestroyed(Activity activity) {
                    try {
                        if (activity instanceof Dashboard) {
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.cancelAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getGcmRegistrationId() {
        // Returns an empty string when the GCM id has not been stored; the other string getters
        // also default to empty.
        return prefs.getString("registrationIdGCM", "");
    }

    public static void setGcmRegistrationId(String value) {
        // commit writes synchronously on the calling thread, and its success result is ignored.
        prefsEditor.putString("registrationIdGCM", value).commit();
    }

    public static void setFirstTime(int value) {
        prefsEditor.putInt("FIRST_TIME", value).commit();
    }

    public static int getFirstTime() {
        // Returns 0 when no value has been stored.
        return prefs.getInt("FIRST_TIME", 0);
    }

    public static boolean isFirstTimeLoginOffline() {
        return prefs.getBoolean("FirsttimeLogin_offline", false);
    }

    public static void setFirstTimeLoginOffline(boolean value) {
        prefsEditor.putBoolean("FirsttimeLogin_offline", value).commit();
    }

    public static String getRegistrationId() {
        return prefs.getString("registrationId", "");
    }

    public static void setRegistrationId(String value) {
        prefsEditor.putString("registrationId", value).commit();
    }

    public static void setUserName(String value) {
        prefsEditor.putString("USER_NAME", value).commit();
    }

    public static String getUserName() {
        return prefs.getString("USER_NAME", "");
    }

    public static void setUserId(String value) {
        prefsEditor.putString("USER_ID", value).commit();
    }

    public static String getStoredUserId() {
        return prefs.getString("USER_ID", "");
    }

    public static void setUserUniqueId(String value) {
        prefsEditor.putString("USER_UNIQUE_ID", value).commit();

    }

    public static String getUserUniqueId() {
        return prefs.getString("USER_UNIQUE_ID", "");
    }

    public static void setDeviceId(String value) {
        prefsEditor.putString("DEVICE_ID", value).commit();
    }

    public static String getStoredDeviceId() {
        return prefs.getString("DEVICE_ID", "");
    }

    /*
     * Mac id
     */
    public static void setMacId(String value) {
        prefsEditor.putString("Macid", value).commit();
    }

    public static String getMacId() {
        return prefs.getString("Macid", "");
    }

    /**
     * Stored as a long, so chip counts beyond the int range keep their value.
     */
    public static void setChips(long chips) {
        prefsEditor.putLong("CHIPS", chips).commit();
    }

    public static long getChips() {
        return prefs.getLong("CHIPS", 0);
    }

    public static void setGameSound(boolean isSound) {
        prefsEditor.putBoolean("GAME_SOUND", isSound).commit();
    }

    public static boolean isGameSound() {
        // The sound, vibration, notification and challenge settings all default to on until the
        // user sets them.
        return prefs.getBoolean("GAME_SOUND", true);
    }

    public static void setGameVibrate(boolean isGameVibrate) {
        prefsEditor.putBoolean("GAME_VIBRATE", isGameVibrate).commit();
    }

    public static boolean isGameVibrate() {
        return prefs.getBoolean("GAME_VIBRATE", true);
    }

    public static void setGameNotification(boolean isGameNotification) {
        prefsEditor.putBoolean("GAME_NOTIFICATION", isGameNotification).commit();
    }

    public static boolean isGameNotification() {
        return prefs.getBoolean("GAME_NOTIFICATION", true);
    }

    public static void setGameChallenge(boolean isChallenge) {
        // The key spelling GAME_Challange must match in the getter and the setter, or reads fall
        // back to the default.
        prefsEditor.putBoolean("GAME_Challange", isChallenge).commit();
    }

    public static boolean isGameChallenge() {
        return prefs.getBoolean("GAME_Challange", true);
    }

    public static void setFirstLaunch(boolean isFirst) {
        prefsEditor.putBoolean("IsFirstLaunch", isFirst).commit();
    }

    public static boolean isFirstLaunch() {
        // Returns true until setFirstLaunch(false) has been stored.
        return prefs.getBoolean("IsFirstLaunch", true);
    }

    public static void setTutorialShown(boolean isShown) {
        prefsEditor.putBoolean("TutorialShown", isShown).commit();
    }

    public static boolean isTutorialShown() {
        // Defaults to false, unlike the other flags.
        return prefs.getBoolean("TutorialShown", false);
    }

    public static void setLoginType(String value) {
        prefsEditor.putString("LOGIN_TYPE", value).commit();
    }

    public static String getLoginType() {
        return prefs.getString("LOGIN_TYPE", "");
    }

    public static void setFbToken(String value) {
        prefsEditor.putString("FB_TOKEN", value).commit();
    }

    public static String getFbToken() {
        return prefs.getString("FB_TOKEN", "");
    }

    public static void setFbId(String fbId) {
        prefsEditor.putString("FB_ID", fbId).commit();
    }

    public static String getFbId() {
        return prefs.getString("FB_ID", "");
    }

    public static void setEmailId(String emailId) {
        prefsEditor.putString("EMAIL_ID", emailId).commit();
    }

    public static String getEmailId() {
        return prefs.getString("EMAIL_ID", "");
    }

    public static void setProfilePicPath(String path) {
        prefsEditor.putString("ProfilePicPath", path).commit();
    }

    public static String getProfilePicPath() {
        return prefs.getString("ProfilePicPath", "");
    }

    // Prefixes relative image paths with the server's image base URL
    public static String resolveImageUrl(String pic) {
        // pic must not be null, since only JSONException is caught. For example, with
        // IMAGE_BASE_URL stored as B and pic set to avatars/7.png, the result is B followed by
        // avatars/7.png; a pic that already contains http is returned unchanged.
        try {
            if (pic.contains("http") || pic.contains("https")) {
                return pic;
            }
            // An empty server config means the base URL is not known yet, so the relative path is
            // returned as it is.
            if (appConfig.serverConfig.length() > 0) {
                return appConfig.serverConfig.getString("IMAGE_BASE_URL") + pic;
            } else {
                return pic;
            }
        } catch (JSONException e) {
            // A missing IMAGE_BASE_URL key throws JSONException, and pic is then returned
            // unchanged.
            e.printStackTrace();
        }
        return pic;
    }

    public static void setDashboardVisible(boolean dashboardFlag) {
        dashboardVisible = dashboardFlag;
    }

    public static boolean isDashboardVisible() {
        return dashboardVisible;
    }
}
