/*
 * Launcher screen: shows the app's name centred, stores a device id once, then opens LoginActivity
 * after two seconds and finishes itself.
 */
package com.welritia.buracomultiplayer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.PrefrenceManager;

import java.util.UUID;

/**
 * The launcher: shows the app's name, stores the device id the logins send, and opens
 * LoginActivity after two seconds.
 */
public class SplashActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(R.string.app_name);
		title.setGravity(Gravity.CENTER);
		setContentView(title);

		CommonData.getInstance(this);
		// Kept across launches: an id is made only while none is stored, taking ANDROID_ID, or a
		// random UUID when the platform returns none.
		if (PrefrenceManager.getStoredDeviceId().equals("")) {
			String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			PrefrenceManager.setDeviceId(deviceId != null ? deviceId : UUID.randomUUID().toString());
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				// Finished so that Back from the login screen doesn't return here.
				finish();
			}
		}, 2000);
	}
}
