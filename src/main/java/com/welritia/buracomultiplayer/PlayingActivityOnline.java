package com.welritia.buracomultiplayer;

import android.os.Bundle;
import android.os.Handler;

/**
 * The online table. Its game is not in yet: the screen closes back to the Dashboard.
 */
public class PlayingActivityOnline extends BaseActivity {

	// The table's handler, set while the screen is alive.
	public static Handler messageHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
