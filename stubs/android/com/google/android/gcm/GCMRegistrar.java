// Stand-in for com.google.android.gcm.GCMRegistrar of Google's GCM client library (gcm.jar). No GCM server is
// reached: register makes the registration id here and hands it, in the REGISTRATION intent the GCM service
// would send, to the app's <package>.GCMIntentService (the library's default service name), started as an
// IntentService is; an empty sender id gets the GCM error INVALID_SENDER instead. The id received is kept in
// the library's own preferences, where getRegistrationId reads it.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + Build.VERSION.SDK_INT + ")");
		}
	}

	public static void checkManifest(Context context) {
		try {
			// Only the service is looked for; the library's check also asks for the app's
			// C2D_MESSAGE permission and its GCM receiver.
			context.getPackageManager().getServiceInfo(new ComponentName(context, context.getPackageName() + ".GCMIntentService"), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service declared for " + context.getPackageName() + ".GCMIntentService");
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.setClassName(context, context.getPackageName() + ".GCMIntentService");
		boolean validSenders = senderIds.length > 0;
		for (String senderId : senderIds) {
			validSenders &= senderId != null && !senderId.isEmpty();
		}
		if (validSenders) {
			intent.putExtra("registration_id", "APA91b" + UUID.randomUUID().toString().replace("-", ""));
		} else {
			intent.putExtra("error", "INVALID_SENDER");
		}
		context.startService(intent);
	}

	public static String getRegistrationId(Context context) {
		// The id is returned as stored; the library also drops it after the app's version changes.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String regId) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROPERTY_REG_ID, regId).apply();
	}
}
