// Stand-in for com.google.android.gcm.GCMBaseIntentService of Google's GCM client library (gcm.jar): the
// IntentService the app extends. A REGISTRATION intent (from GCMRegistrar.register) delivers onRegistered
// with the registration id, or onError with the GCM error; a RECEIVE intent (a push message, its data in the
// extras) delivers onMessage.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	protected String[] getSenderIds(Context context) {
		throw new IllegalStateException("sender id(s) not set on constructor");
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		// Only registration and received messages are handled: onUnregistered is never called and
		// SERVICE_NOT_AVAILABLE is not retried, both of which the library does.
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			String registrationId = intent.getStringExtra("registration_id");
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else {
				onError(context, intent.getStringExtra("error"));
			}
		} else if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(context, intent);
		}
	}
}
