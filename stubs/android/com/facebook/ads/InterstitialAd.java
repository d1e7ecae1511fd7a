/*
 * Stand-in for the Facebook Audience Network interstitial (com.facebook.ads.InterstitialAd), which
 * no public Maven registry serves. Ads are not rebuilt: loadAd makes the ad ready at once, and
 * show() covers the screen with a plain "Advertisement" card that a tap closes.
 */
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class InterstitialAd {

	private final Context context;
	private final String placementId;
	private boolean loaded;

	public InterstitialAd(Context context, String placementId) {
		this.context = context;
		this.placementId = placementId;
	}

	/**
	 * No ad listener is ever called here; the SDK reports each load, failure, display and
	 * dismissal to the listener set on the ad.
	 */
	public void loadAd() {
		loaded = true;
	}

	public boolean isAdLoaded() {
		return loaded;
	}

	public boolean show() {
		if (!loaded)
			return false;
		loaded = false;
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		TextView card = new TextView(context);
		card.setText("Advertisement\n" + placementId);
		card.setTextColor(Color.WHITE);
		card.setGravity(Gravity.CENTER);
		card.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(card);
		dialog.show();
		return true;
	}
}
