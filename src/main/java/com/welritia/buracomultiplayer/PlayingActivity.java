package com.welritia.buracomultiplayer;

import android.os.Bundle;
import android.os.Handler;

/**
 * The offline table. Its game is not in yet: the screen closes back to the Dashboard.
 */
public class PlayingActivity extends BaseActivity {

	// Set while a game screen is alive / while an offline game runs; the table's handler.
	public static PlayingActivity currentInstance;
	public static String activeState;
	public static Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
