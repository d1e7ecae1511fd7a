/*
 * A settings screen that builds twelve tappable tiles in three rows of four and wires each tile's
 * icon to one action. Tiles 1–4 flip a stored preference, swap the icon and send an "ST" event.
 * Tiles 5, 6 and 9 show a loader and send a socket request. The screen stays open until the static
 * messageHandler receives the matching reply and opens the next screen. onResume points
 * SocketManager and CommonData back at this activity, and finish() clears the static handler.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONObject;

/**
 * Serves as the click listener for the close button and all twelve tile icons, telling them apart
 * by object identity in onClick.
 */
public class Setting extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Parallel arrays indexed 0..11: a tile's frame, icon and label share an index, and that index
	 * also selects its entry in iconResIds and itemNames.
	 */
	FrameLayout itemFrames[];
	
	ImageView itemIcons[];
	TextView itemLabels[];
	
	Button closeButton;
	
	Context context;
	
	SoundManager soundManager;
	
	/**
	 * Static so SocketManager can hold it and so finish() can null it; it is rebuilt in
	 * createHandler on every onCreate.
	 */
	public static Handler messageHandler;
	
	FontLoader fontLoader;
	
	/**
	 * Must equal the lengths of iconResIds and itemNames and the 4+4+4 tiles made in bindViews, or
	 * the label loop indexes past an array.
	 */
	final int itemCount = 12;
	/**
	 * Starting backgrounds; entries 0–4 are overwritten in bindViews from stored preferences and
	 * the FB id, so only 5–11 keep these values.
	 */
	int[] iconResIds = {
			R.drawable.btn_fb_login_se, R.drawable.challenge_on_se, R.drawable.notification_on_se, R.drawable.sound_on_se,  
			R.drawable.vibration_on_se, R.drawable.daily_rewards_se, R.drawable.weekly_winners_se, R.drawable.how_to_play_se, 
			R.drawable.feedback_se, R.drawable.chips_history_se, R.drawable.terms_se, R.drawable.privacy_se
	};
	String itemNames[] ={
			"FB Login", "Challenge", "Notification", "Sound", "Vibrate", "Daily Rewards", "Weekly Winners", "How to Play", 
			"Feedback", "Chips History", "Terms & Conditions", "Privacy & Policy"
	};
	
	LinearLayout row1Layout, row2Layout, row3Layout;
	TextView titleText;
	
	CommonData commonData = CommonData.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		initialize();
	}

	private void initialize() {
		
		fontLoader = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = Setting.this;
		
		// The handler must exist before it is passed to SocketManager, or a null handler would be
		// registered.
		createHandler();
		
		commonData.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(messageHandler);
		
		// bindViews runs first because layoutViews calls applyTextStyles, which uses titleText
		// found there.
		bindViews();
		layoutViews();
	}

	private void bindViews() {
		
		titleText = (TextView) findViewById(R.id.txt_title);
		
		row1Layout = (LinearLayout) findViewById(R.id.lnr1);
		row2Layout = (LinearLayout) findViewById(R.id.lnr2);
		row3Layout = (LinearLayout) findViewById(R.id.lnr3);
		
		closeButton = (Button) findViewById(R.id.btn_close);
		closeButton.setOnClickListener(this);
		
		itemFrames = new FrameLayout[itemCount];
		itemIcons = new ImageView[itemCount];
		itemLabels = new TextView[itemCount];
		
		// Tiles 0–3 go in the first row, 4–7 in the second and 8–11 in the third, in the same
		// order as itemNames.
		for (int i=0;i<4;i++) {
			itemFrames[i] = createItem(row1Layout);
		}
		for (int i=4;i<8;i++) {
			itemFrames[i] = createItem(row2Layout);
		}
		for (int i=8;i<12;i++) {
			itemFrames[i] = createItem(row3Layout);
		}
		
		for (int i=0;i<itemFrames.length;i++) {
			// createItem adds the ImageView first and the TextView second, so child 0 is the icon
			// and child 1 the label.
			itemIcons[i] = (ImageView) itemFrames[i].getChildAt(0);
			itemLabels[i] = (TextView) itemFrames[i].getChildAt(1);
			
			itemIcons[i].setBackgroundResource(iconResIds[i]);
			
			itemLabels[i].setText(itemNames[i]);
			itemLabels[i].setTextColor(getResources().getColor(R.color.colorWhite));
			itemLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, commonData.scaleWidthFloat(24));
			itemLabels[i].setTypeface(FontLoader.titleTypeface);
			
			// Only the icon gets the listener; a tap on the label text does nothing.
			itemIcons[i].setOnClickListener(this);
		}
		
		// Tiles 1–4 show on or off artwork to match the stored flag, so the icon reflects the
		// current setting when the screen opens.
		if(PrefrenceManager.isGameChallenge()){
			itemIcons[1].setBackgroundResource(R.drawable.challenge_on_se);
		}else{
			itemIcons[1].setBackgroundResource(R.drawable.challenge_off_se);
		}

		if(PrefrenceManager.isGameNotification()){
			itemIcons[2].setBackgroundResource(R.drawable.notification_on_se);
		}else{
			itemIcons[2].setBackgroundResource(R.drawable.notification_off_se);
			}
			
		if(PrefrenceManager.isGameSound()){
			itemIcons[3].setBackgroundResource(R.drawable.sound_on_se);
		}else{
			itemIcons[3].setBackgroundResource(R.drawable.sound_off_se);
			}
			
		if(PrefrenceManager.isGameVibrate()){
			itemIcons[4].setBackgroundResource(R.drawable.vibration_on_se);
		}else{
			itemIcons[4].setBackgroundResource(R.drawable.vibration_off_se);
			}
		
		// The label is chosen by whether a FB id is stored, while the tap on this tile branches on
		// the stored login type.
		if(PrefrenceManager.getFbId().length() > 0){
			itemLabels[0].setText("FB Logout");
			itemIcons[0].setBackgroundResource(R.drawable.fb_logout_se);
		} else {
			itemLabels[0].setText("FB Login");
			itemIcons[0].setBackgroundResource(R.drawable.btn_fb_login_se);
		}
		
		// The second and third rows get growing side margins (20 and then 40 scaled units), so
		// each lower row is narrower than the one above; the first row keeps its layout XML
		// params.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		params.leftMargin = commonData.scaleWidthValue(20);
		params.rightMargin = commonData.scaleWidthValue(20);
		row2Layout.setLayoutParams(params);
		
		params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f);
		params.leftMargin = commonData.scaleWidthValue(40);
		params.rightMargin = commonData.scaleWidthValue(40);
		row3Layout.setLayoutParams(params);
	}
	
	private void layoutViews(){
		
		applyTextStyles();
		
		// setScaledSize overwrites the shared scaledWidth/scaledHeight, so each result is read
		// right after its own call, before the next call replaces it.
		commonData.setScaledSize(850, 720);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
		params.width = commonData.scaledWidth;
		params.height = commonData.scaledHeight;
		
		commonData.setScaledSize(823, 720);
		FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
		params1.width = commonData.scaledWidth;
		params1.height = commonData.scaledHeight;
		
		commonData.setScaledSize(85, 85);
		FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		params2.width = commonData.scaledWidth;
		// Height is taken from scaledWidth too, so the close button stays square at the scaled
		// 85-unit width.
		params2.height = commonData.scaledWidth;
		params2.topMargin = commonData.scaleHeight(160);
		params2.leftMargin = commonData.scaleWidthValue(380);
		
		FrameLayout.LayoutParams params4 = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		params4.topMargin = commonData.scaleHeight(40);
		
		commonData.setScaledSize(710, 440);
		FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) findViewById(R.id.lnr_setting_data).getLayoutParams();
		params3.width = commonData.scaledWidth;
		params3.height = commonData.scaledHeight;
		params3.topMargin = commonData.scaleHeight(210);
	}
	
	
	private void applyTextStyles(){
		
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, commonData.scaleWidthFloat(40));
		titleText.setTypeface(FontLoader.bodyTypeface);
	}
	
	private void createHandler(){

		// Replies to socket requests from this screen arrive here. Only a payload whose text
		// contains "en" is parsed; anything else leaves eventName empty and matches no branch. Parse
		// errors are printed and ignored.
		messageHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				JSONObject json = null;
				String eventName = "";
				try{
					// A payload is checked only by a substring test, so text containing "en" that
					// is not JSON makes the constructor throw, and the catch ignores it.
					if(msg.obj!=null&&msg.obj.toString().contains("en")){
						json = new JSONObject(msg.obj.toString());
						eventName = json.getString("en");
					}
					if(eventName.equalsIgnoreCase("CHL")){
						commonData.hideLoader();
						// Each reply branch hides the loader that the matching tap showed, opens
						// the target screen with the raw reply or its data array, and closes this
						// screen.
						Intent intent = new Intent(Setting.this,ChipsHistory.class);
						intent.putExtra("CHL", msg.obj.toString());
						startActivity(intent);
						finish();
					}else if(eventName.equalsIgnoreCase("DB")){
						commonData.hideLoader();
						Intent intent = new Intent(Setting.this, DailyReward.class);
						intent.putExtra("DB", msg.obj.toString());
						startActivity(intent);
						finish();
					}else if(eventName.equalsIgnoreCase("WWN")){
						commonData.hideLoader();
						Intent intent = new Intent(Setting.this,WeeklyWinnerLeaderboard.class);
						// json is non-null whenever eventName matched. If "data" is missing,
						// getJSONArray throws, the catch swallows it, and nothing opens.
						intent.putExtra("WWN", json.getJSONArray("data").toString());
						startActivity(intent);
						finish();
					}else if(eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")){
						commonData.hideLoader();
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false lets the Handler also run its own handleMessage, which does
				// nothing here.
				return false;
			}
		});
	}
	
	/**
	 * Builds one tile: an icon of scaled 142×88 pinned top-centre, with a label of the same width
	 * pushed below it by a top margin equal to the icon height. Example: if h scales to 88 px, the
	 * label starts 88 px down. Each frame has width 0 and weight 1, so the four frames in a row
	 * split its width equally.
	 */
	private FrameLayout createItem(LinearLayout parent){
		
		FrameLayout frame = new FrameLayout(this);
		
		ImageView iv = new ImageView(this);
		// A placeholder that bindViews replaces with the tile's own artwork.
		iv.setBackgroundResource(R.drawable.weekly_winners_se);
		frame.addView(iv);
		
		commonData.setScaledSize(142, 88);
		int w = commonData.scaledWidth, h = commonData.scaledHeight;
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		iv.setLayoutParams(params);
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		frame.addView(tv);
		
		params = new FrameLayout.LayoutParams(w, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		params.topMargin = h;
		tv.setLayoutParams(params);
		
		frame.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
		parent.addView(frame);
		return frame;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Another screen may have taken the shared context and socket handler while this one was
		// paused; both are pointed back here so replies reach this handler.
		commonData.context = this;
		commonData.activity = this;
		
		SocketManager.setHandler(messageHandler);
		SocketManager.context = this;
	}
	
	/**
	 * One timestamp shared by every button. A tap at 1000 ms lets the next tap through only from
	 * 1500 ms on, so a tap on a different tile at 1300 ms is also dropped.
	 */
	private long lastClickTime = 0;
	@Override
	public void onClick(View v) {
		
		// ignore taps repeated within 500 ms
		if (SystemClock.elapsedRealtime() - lastClickTime < 500) return;
		lastClickTime = SystemClock.elapsedRealtime();
		
		Message msg;
		
		if (v==closeButton) {
			commonData.animateClick(v);
			// finish runs 100 ms later, after animateClick has been called; the other tiles delay
			// their work by the same 100 ms.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					finish();
				}
			}, 100);
		} else if (v==itemIcons[0]) {
			commonData.animateClick(v);
			String loginType = PrefrenceManager.getLoginType();
			// For a FB login, every stored identity field is cleared, autoReconnect is turned off
			// before the socket is disconnected, and LoginActivity is started with flags that
			// clear the existing task.
			if (loginType.equals("fb")) {
				DailyReward.isActive = false;
				LoginManager.getInstance().logOut();
				PrefrenceManager.setLoginType("");
				PrefrenceManager.setFbToken("");
				PrefrenceManager.setUserId("");
				PrefrenceManager.setUserName("");
				PrefrenceManager.setEmailId("");
				PrefrenceManager.setFbId("");
				PrefrenceManager.setProfilePicPath("");
				commonData.autoReconnect = false;
				commonData.socketManager.disconnect();
				PrefrenceManager.setDashboardVisible(false);
				
				Intent loginActivity = new Intent(this, LoginActivity.class);
				loginActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(loginActivity);
				overridePendingTransition(R.anim.activity_transition_in, R.anim.activity_transition_out);
				
				finish();
			} else {
				// For any other login type nothing is cleared here; message 104 goes to Dashboard
				// only if its handler is still set, and this screen closes with the popup-close
				// animation.
				msg = new Message();
				msg.what = 104;
				if(Dashboard.messageHandler != null){
					Dashboard.messageHandler.sendMessage(msg);
				}
				finish();
				overridePendingTransition(R.anim.none, R.anim.popup_close);
			}
		} else if (v==itemIcons[1]) {
			commonData.animateClick(v);
			
			// Each toggle tile writes the flipped preference before calling buildSettingsData, so
			// the "ST" request is built after the new value is stored.
			if(PrefrenceManager.isGameChallenge()){
				itemIcons[1].setBackgroundResource(R.drawable.challenge_off_se);
				PrefrenceManager.setGameChallenge(false);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			} else { 
				itemIcons[1].setBackgroundResource(R.drawable.challenge_on_se);
				PrefrenceManager.setGameChallenge(true);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			}
		} else if (v==itemIcons[2]) {
			commonData.animateClick(v);

			if(PrefrenceManager.isGameNotification()){
				itemIcons[2].setBackgroundResource(R.drawable.notification_off_se);
				PrefrenceManager.setGameNotification(false);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			} else{
				itemIcons[2].setBackgroundResource(R.drawable.notification_on_se);
				PrefrenceManager.setGameNotification(true);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
				}
		} else if (v==itemIcons[3]) {
			commonData.animateClick(v);

			if(PrefrenceManager.isGameSound()){
				itemIcons[3].setBackgroundResource(R.drawable.sound_off_se);
				PrefrenceManager.setGameSound(false);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			}else{
				itemIcons[3].setBackgroundResource(R.drawable.sound_on_se);
				PrefrenceManager.setGameSound(true);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			}
		} else if (v==itemIcons[4]) {
			commonData.animateClick(v);
			
			if(PrefrenceManager.isGameVibrate()){
				itemIcons[4].setBackgroundResource(R.drawable.vibration_off_se);
				PrefrenceManager.setGameVibrate(false);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			}else{
				itemIcons[4].setBackgroundResource(R.drawable.vibration_on_se);
				PrefrenceManager.setGameVibrate(true);
				commonData.sendEvent("ST", RequestBuilder.buildSettingsData());
			}
		} else if (v==itemIcons[5]) {
			commonData.animateClick(v);
			
			// The loader stays up until a "DB" reply reaches messageHandler; if no reply arrives,
			// this screen stays open behind it.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					commonData.showLoader(Setting.this, getResources().getString(R.string.Please_Wait));
					commonData.sendEvent("DB", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
				}
			}, 100);
		} else if (v==itemIcons[6]) {
			commonData.animateClick(v);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					commonData.showLoader(Setting.this, getResources().getString(R.string.Please_Wait));
					// Asks for weekly winners with the "cw" filter; the "WWN" branch of the
					// handler opens the leaderboard from the reply's "data" array.
					commonData.sendEvent("WWN", RequestBuilder.buildFilterData("cw"));
				}
			}, 100);
		} else if (v==itemIcons[7]) {
			commonData.animateClick(v);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startActivity(new Intent(Setting.this, Help.class));
					finish();
				}
			}, 100);
		} else if (v==itemIcons[8]) {
			commonData.animateClick(v);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					startActivity(new Intent(Setting.this, FeedBack.class));
					finish();
				}
			}, 100);
		} else if (v==itemIcons[9]) {
			commonData.animateClick(v);

			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					commonData.showLoader(Setting.this, getResources().getString(R.string.Please_Wait));
					// Chips history is requested with an empty JSON body; the "CHL" reply is
					// passed whole to ChipsHistory.
					commonData.sendEvent("CHL", new JSONObject());
				}
			}, 100);
		} else if (v==itemIcons[10]) {
			commonData.animateClick(v);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					// Terms and privacy both go through openUrl with a URL string resource.
					openUrl(getString(R.string.terms_url));
				}
			}, 100);

		} else if (v==itemIcons[11]) {
			commonData.animateClick(v);
			
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					openUrl(getString(R.string.privacy_url));
				}
			}, 100);	
		}
	}
	
	/**
	 * Opens the URL in whatever app handles ACTION_VIEW, then closes this screen. If startActivity
	 * throws, for example ActivityNotFoundException when no app can open it, a toast is shown and
	 * the screen stays open.
	 */
	public void openUrl(String url) {
		try {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
			finish();
		} catch(Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Try After Some Time...", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Every exit path (close button, tile actions, handler replies, openUrl) ends here, so the
	 * static handler is cleared each time this screen closes.
	 */
	@Override
	public void finish() {
		super.finish();
		messageHandler = null;
	}
}
