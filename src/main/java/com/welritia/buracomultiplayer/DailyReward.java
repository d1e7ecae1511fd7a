/*
 * Shows a five-day daily bonus screen built from a JSON string passed in the launching intent, and
 * lets the player collect the bonus directly or after a Facebook share. onCreate binds, scales and
 * styles the views, then populateRewards fills in the day markers and bonus totals; when today's
 * bonus is already taken, a RewardCountdownTimer counts down and closes the screen at zero.
 * Collect requests go out as "DBC" events through the shared CommonData helper, and the reply
 * comes back through the static callbackHandler, which SocketManager is pointed at in initHelpers
 * and onResume. Facebook login and share results reach their callbacks only through
 * callbackManager, which onActivityResult feeds. finish clears the static handler, the timer and
 * the active flag, and may notify Dashboard.
 */
package com.welritia.buracomultiplayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.NotifyUser;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DailyReward extends BaseActivity implements OnClickListener {
	/**
	 * Receives Facebook activity results from onActivityResult; shareToFacebook replaces it, so
	 * later results go to whichever callbacks were registered on the newest instance.
	 */
	CallbackManager callbackManager;
	TextView defaultFriendBonus, totalFriendBonus, defaultLevelBonus, totalLevelBonus, totalLikeBonus,  collectText, collectShareText;
	CommonData helper = CommonData.getInstance();
	LinearLayout buttonLayout;
	TextView titleText, dayCount, mainTotalBonus, totalDayBonus, friendBonusCount, levelCount, collectMessage;
	Button closeButton;
	/**
	 * The per-day arrays all hold five entries, and index i is day i+1; bindViews fills them by
	 * resource name and every other method assumes they are non-null.
	 */
	TextView[] dayLabels = new TextView[5];
	TextView[] tomorrowLabels = new TextView[5];
	TextView[] congratsLabels = new TextView[5];
	TextView[] chipsLabels = new TextView[5];
	FrameLayout[] dayBackgrounds = new FrameLayout[5];
	ImageView[] todayMarkers = new ImageView[5];
	ImageView[] chipsIcons = new ImageView[5];
	ImageView[] lineIcons = new ImageView[5];
	TextView friendRewardText, dayRewardText, levelRewardText, likeRewardText, totalRewardText;
	private long lastClickTime = 0;
	FontLoader fontManager;
	SoundManager soundManager;
	Context activityContext;
	/**
	 * Static so SocketManager and other screens can reach it; it is created in createHandler and
	 * set back to null in finish, so holders must null-check it.
	 */
	public static Handler callbackHandler = null;
	/**
	 * True from onCreate until finish, so other code can test whether this screen is open.
	 */
	public static boolean isActive = false;
	RewardCountdownTimer countdownTimer;
	String countdownHtml;
	/**
	 * Copied from the "_ftp" field; when it is 1 the countdown reads "Your Reward", otherwise
	 * "Your Next Reward".
	 */
	int rewardStatus = 0;
	/**
	 * Server "remtime" converted from seconds to milliseconds; it feeds both the countdown length
	 * and the first reminder alarm time.
	 */
	long remainingMillis = 0;
	/**
	 * The plain "total" bonus, quoted in the Facebook share text.
	 */
	long totalChips = 0;
	long extraPercent = 0;
	LoginManager loginManager;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// callbackManager is created before any view work so that Facebook results arriving
		// through onActivityResult always have a target.
		super.onCreate(savedInstanceState);
		callbackManager = CallbackManager.Factory.create();
		
		setContentView(R.layout.activity_daily_reward);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		isActive = true;
		initHelpers();
		// The "DB" extra must be a JSON string with a nested "data" object; a missing or malformed
		// extra throws inside populateRewards, is caught, and leaves the views in the state
		// bindViews set.
		populateRewards(getIntent().getStringExtra("DB"));
	}

	/**
	 * Parses the bonus payload and drives all visible state: "parDay" times the day number gives
	 * each day's chip label, "day" picks how many tiles are marked, and "collected" chooses
	 * between showing the collect buttons or a countdown.
	 */
	private void populateRewards(String bonusJson) {
		try {
			// Resets the markers first, so a partly parsed payload still leaves no stale tags
			// visible.
			for(int i=0;i < dayLabels.length;i++) {
				tomorrowLabels[i].setVisibility(View.INVISIBLE);
				todayMarkers[i].setVisibility(View.INVISIBLE);
				congratsLabels[i].setVisibility(View.INVISIBLE);
			}

			JSONObject root = new JSONObject(bonusJson);
			JSONObject data = root.getJSONObject("data");
			// Per-unit counts and rates for the level and friend lines sit one level deeper, under
			// data.data, while the totals sit under data.
			JSONObject bonusData = root.getJSONObject("data").getJSONObject("data");
			rewardStatus = data.getInt("_ftp");
			
			for (int i = 0; i < dayLabels.length; i++) {
				// Each tile shows parDay scaled by its day number; for example, parDay 1000 gives
				// 1000, 2000, 3000, 4000 and 5000 chips on tiles one to five.
				chipsLabels[i].setText(helper.formatNumber(data.getLong("parDay") * (i+1)) + " Chips");
			}
			
			// The arrays hold five entries, so "day" must be 0 to 5; a larger value throws at the
			// first out-of-range index, and the catch then skips everything after it.
			int todayCount = data.getInt("day");
			if (todayCount > 0) {
				// Either way, every earlier day gets the collected tag. Only today's tile differs:
				// it shows the collected tag if taken, or the today tag plus the congratulations
				// label if not yet taken.
				if (data.getInt("collected") == 1) {
					for (int i = 0; i < todayCount-1; i++) {
						todayMarkers[i].setBackgroundResource(R.drawable.tag_collected);
						todayMarkers[i].setVisibility(View.VISIBLE);
						congratsLabels[i].setVisibility(View.INVISIBLE);
					}
					todayMarkers[todayCount-1].setBackgroundResource(R.drawable.tag_collected);
				} else {
					for (int i = 0; i < todayCount-1; i++) {
						todayMarkers[i].setBackgroundResource(R.drawable.tag_collected);
						todayMarkers[i].setVisibility(View.VISIBLE);
						congratsLabels[i].setVisibility(View.INVISIBLE);
					}
					todayMarkers[todayCount-1].setBackgroundResource(R.drawable.dailytag_today);
					congratsLabels[todayCount-1].setVisibility(View.VISIBLE);
				}
				todayMarkers[todayCount-1].setVisibility(View.VISIBLE);
				// Day 5 has no following tile, so the tomorrow label is shown only for days 1 to
				// 4. With day 3 and not collected, tiles 1–2 are tagged collected, tile 3 shows
				// today, and tile 4 shows tomorrow.
				if (todayCount < 5) {
					tomorrowLabels[todayCount].setVisibility(View.VISIBLE);	
				}
			}
			// Highlights every tile up to today: the first and last tiles use their own end-cap
			// drawables, and the three middle tiles share one.
			for(int i = 0; i < todayCount; i++) {
				if(i == 0) {
					dayBackgrounds[i].setBackgroundResource(R.drawable.dailybg1sel);
				}
				if(i == 4) {
					dayBackgrounds[i].setBackgroundResource(R.drawable.dailybg3sel);
				}
				if(i== 1 || i== 2 || i== 3) {
					dayBackgrounds[i].setBackgroundResource(R.drawable.dailybg2sel);
				}
			}
			
			// The opening parenthesis here and the closing one in the default-bonus label form one
			// bracketed expression split across two views, such as "(3x" followed by "500)".
			levelCount.setText("("+helper.formatNumber(bonusData.getLong("level")) + "x");
			friendBonusCount.setText("("+helper.formatNumber(bonusData.getLong("fnd")) + "x");
			defaultLevelBonus.setText(helper.formatNumber(bonusData.getLong("parLevel"))+ ")");
			defaultFriendBonus.setText(helper.formatNumber(bonusData.getLong("parfnd")) + ")");
			
			dayCount.setText(todayCount+ "");
			totalDayBonus.setText(helper.formatNumber(data.getLong("db")) + "");
			totalLevelBonus.setText(helper.formatNumber(data.getLong("level")) + "");
			totalFriendBonus.setText(helper.formatNumber(data.getLong("fb")) + "");
			mainTotalBonus.setText(helper.formatNumber(data.getLong("total")) + "");
			// The button text is HTML so the amount shows in gold on a line above the action word;
			// Html.fromHtml turns the tags into spans.
			String html = "<font color=#e4af19>"+helper.formatNumber(data.getLong("total")) + "</font><br>Collect";
			collectText.setText(Html.fromHtml(html));
			totalChips = data.getLong("total");
			extraPercent = data.getLong("extra");

			html = "<font color=#e4af19>"+helper.formatNumber(data.getLong("total_sh")) + "</font><br>Collect &amp; Share";
			collectShareText.setText(Html.fromHtml(html));

			// Already collected today: hide the buttons and count down to the next reward
			if (data.getInt("collected") == 1) {
				buttonLayout.setVisibility(View.GONE);
				collectMessage.setVisibility(View.VISIBLE);
				// The countdown and reminder start only when time remains; a zero or negative
				// "remtime" leaves the message visible but empty.
				if (data.getLong("remtime") > 0) {
					remainingMillis = data.getLong("remtime")*1000;
					// The timer ticks once a second. For example, remtime 3725 gives 3,725,000 ms,
					// and the first tick shows 01:02:05.
					countdownTimer = new RewardCountdownTimer(remainingMillis, 1000);
					countdownTimer.start();
					scheduleReminder();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets a repeating reminder whose first firing lines up with the end of the countdown and then
	 * repeats every 24 hours. Cancelling first avoids stacking alarms.
	 */
	private void scheduleReminder() {
		try {
			cancelReminder();
			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, NotifyUser.class);
			intent.putExtra("openfrom", false);
			// Request code 0 and the same target class are shared with cancelReminder and
			// scheduleDailyReminder; Intent matching ignores extras, so all three refer to the
			// same alarm slot.
			PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// RTC uses wall-clock time and does not wake the device; a reminder due while the
			// device sleeps is delivered when it next wakes.
			alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+remainingMillis, DateUtils.DAY_IN_MILLIS, alarmIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an Intent that matches the scheduled one and cancels any alarm registered with it.
	 * FLAG_CANCEL_CURRENT also cancels the old PendingIntent object itself.
	 */
	public void cancelReminder() {
		Intent intent = new Intent(this, NotifyUser.class);
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);
	}

	/**
	 * Used after a successful collect, when no server countdown is known, so the first reminder is
	 * set a full day from now and then repeats daily.
	 */
	private void scheduleDailyReminder() {
		try {
			cancelReminder();
			AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(this, NotifyUser.class);
			intent.putExtra("openfrom", false);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis()+DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, alarmIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Order matters: the handler must exist before it is passed to SocketManager, and views must
	 * be bound before resizeViews reads their layout params.
	 */
	private void initHelpers() {
		fontManager = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		activityContext = this;

		createHandler();
		helper.socketManager = SocketManager.getInstance(activityContext);
		SocketManager.setHandler(callbackHandler);
		bindViews();
		resizeViews();
	}

	/**
	 * Each helper.setScaledSize call loads helper.scaledWidth and helper.scaledHeight, which the
	 * following lines then read. A block must therefore follow its own setScaledSize call, or it
	 * inherits the previous size.
	 */
	private void resizeViews() {
		FrameLayout.LayoutParams intParams = (FrameLayout.LayoutParams) findViewById(R.id.lnr_title).getLayoutParams();
		intParams.topMargin = helper.scaleHeight(10);

		helper.setScaledSize(348, 79);
		LinearLayout.LayoutParams Rparams = (LinearLayout.LayoutParams) findViewById(R.id.frm_title).getLayoutParams();
		Rparams.width = helper.scaledWidth;
		Rparams.height = helper.scaledHeight;

		helper.setScaledSize(95, 95);
		FrameLayout.LayoutParams FLParams = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		FLParams.width = helper.scaledWidth;
		// Width is reused as height so the close button stays square whatever the screen's aspect
		// ratio.
		FLParams.height = helper.scaledWidth;
		FLParams.topMargin = helper.scaleHeight(30);
		FLParams.rightMargin = helper.scaleWidthValue(30);

		helper.setScaledSize(1280, 4);
		LinearLayout.LayoutParams LLParams = (LinearLayout.LayoutParams) findViewById(R.id.lin_img).getLayoutParams();
		LLParams.width = helper.scaledWidth;
		LLParams.height = helper.scaledHeight;

		FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
		mainParams.topMargin = helper.scaleHeight(45);

		helper.setScaledSize(158, 168);
		for(int i=0;i < dayLabels.length ;i++) {
			LinearLayout.LayoutParams frmParams = (LinearLayout.LayoutParams) dayBackgrounds[i].getLayoutParams();
			frmParams.width = helper.scaledWidth;
			frmParams.height = helper.scaledHeight;
		}

		helper.setScaledSize(80, 80);
		for(int i=0;i < dayLabels.length;i++) {
			FrameLayout.LayoutParams chipParams = (FrameLayout.LayoutParams)chipsIcons[i].getLayoutParams();
			chipParams.width = helper.scaledWidth;
			chipParams.height = helper.scaledWidth;
			chipParams.bottomMargin = helper.scaleHeight(5);
			chipParams.rightMargin = helper.scaleWidthValue(5);
			// The fifth chip icon sits 10 scaled units from the bottom instead of 5, matching its
			// different end-cap background.
			if (i == 4) {
				chipParams.bottomMargin = helper.scaleHeight(10);
			}
		}

		helper.setScaledSize(120, 40);
		for(int i=0;i < dayLabels.length ;i++) {
			FrameLayout.LayoutParams  FrmParams = (FrameLayout.LayoutParams) chipsLabels[i].getLayoutParams();
			FrmParams.width = helper.scaledWidth;
			FrmParams.height = helper.scaledHeight;
			// The fifth chip label gets only a bottom margin; the first four also get a left
			// offset.
			if (i == 4) {
				FrmParams.bottomMargin = helper.scaleHeight(10);
			}
			else {
				FrmParams.bottomMargin = helper.scaleHeight(10);
				FrmParams.leftMargin = helper.scaleWidthValue(12);	
			}
		}


		helper.setScaledSize(62, 62);
		for(int i=0;i < dayLabels.length;i++) {
			FrameLayout.LayoutParams  todayParams = (FrameLayout.LayoutParams) todayMarkers[i].getLayoutParams();
			todayParams.width = helper.scaledWidth;
			todayParams.height = helper.scaledHeight;
		}

		for(int i=0;i < dayLabels.length ;i++) {
			FrameLayout.LayoutParams congParams = (FrameLayout.LayoutParams) congratsLabels[i].getLayoutParams();
			congParams.topMargin = helper.scaleHeight(10);
		}

		LinearLayout.LayoutParams rewardFriendParams = (LinearLayout.LayoutParams) findViewById(R.id.layout_reward_friend).getLayoutParams();
		rewardFriendParams.topMargin = helper.scaleHeight(20);

		helper.setScaledSize(599, 2);
		for(int i=0;i < dayLabels.length ;i++) {
			LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) lineIcons[i].getLayoutParams();
			lineParams.width = helper.scaledWidth;
			lineParams.height = helper.scaledHeight;
		}

		for(int i=0;i < dayLabels.length;i++) {
			LinearLayout.LayoutParams dayLabelsParams = (LinearLayout.LayoutParams) dayLabels[i].getLayoutParams();
			dayLabelsParams.rightMargin = helper.scaleWidthValue(5);

			LinearLayout.LayoutParams tomorrowLabelsParams = (LinearLayout.LayoutParams) tomorrowLabels[i].getLayoutParams();
			tomorrowLabelsParams.rightMargin = helper.scaleWidthValue(5);

		}

		helper.setScaledSize(25, 25);
		LinearLayout.LayoutParams smallShipFriendParams = (LinearLayout.LayoutParams) findViewById(R.id.small_ship).getLayoutParams();
		smallShipFriendParams.width = helper.scaledWidth;
		// Both small chip icons use scaledWidth twice to stay square.
		smallShipFriendParams.height = helper.scaledWidth;

		LinearLayout.LayoutParams smallShipDayParams = (LinearLayout.LayoutParams) findViewById(R.id.small_ship_daily).getLayoutParams();
		smallShipDayParams.width = helper.scaledWidth;
		smallShipDayParams.height = helper.scaledWidth;

		LinearLayout.LayoutParams linButtonParams = (LinearLayout.LayoutParams) findViewById(R.id.lin_button).getLayoutParams();
		linButtonParams.topMargin = helper.scaleHeight(20);

		LinearLayout.LayoutParams msgCollectParams = (LinearLayout.LayoutParams) findViewById(R.id.msg_collect).getLayoutParams();
		msgCollectParams.topMargin = helper.scaleHeight(20);
		
		helper.setScaledSize(200, 75);
		LinearLayout.LayoutParams collectParams = (LinearLayout.LayoutParams) findViewById(R.id.collect).getLayoutParams();
		collectParams.width = helper.scaledWidth;
		collectParams.height = helper.scaledHeight;

		LinearLayout.LayoutParams collectShareParams = (LinearLayout.LayoutParams) findViewById(R.id.collect_share).getLayoutParams();
		collectShareParams.width = helper.scaledWidth;
		collectShareParams.height = helper.scaledHeight;

	}

	/**
	 * Looks up every view, fills the five-slot arrays, wires the three clickable views to onClick,
	 * and then calls applyFonts, which needs all of these views to be non-null.
	 */
	private void bindViews() {
		titleText = (TextView) findViewById(R.id.txt_title);

		collectShareText = (TextView) findViewById(R.id.collect_share);
		collectText = (TextView) findViewById(R.id.collect);
		collectMessage = (TextView) findViewById(R.id.msg_collect);
		closeButton = (Button) findViewById(R.id.btn_close);

		buttonLayout = (LinearLayout) findViewById(R.id.lin_button);

		// Per-day views are looked up by their numbered resource names
		for (int i = 0; i < dayLabels.length; i++) {
			// getIdentifier resolves names such as "Day1" to "Day5" at run time; if a resource is
			// missing, it returns 0 and findViewById returns null, which fails at first use.
			dayLabels[i] = (TextView) findViewById(getResources().getIdentifier("Day"+(i+1),"id", getPackageName() ) );
			tomorrowLabels[i] = (TextView) findViewById(getResources().getIdentifier("Tomorrow"+(i+1),"id", getPackageName() ) );
			congratsLabels[i] = (TextView) findViewById(getResources().getIdentifier("cong"+(i+1),"id", getPackageName() ) );
			chipsLabels[i] = (TextView) findViewById(getResources().getIdentifier("chips_get"+(i+1),"id", getPackageName() ) );
			dayBackgrounds[i] = (FrameLayout) findViewById(getResources().getIdentifier("frm_bg"+(i+1), "id", getPackageName()));
			todayMarkers[i] = (ImageView) findViewById(getResources().getIdentifier("today"+(i+1), "id", getPackageName() ) );
			chipsIcons[i] = (ImageView) findViewById(getResources().getIdentifier("chips"+(i+1), "id", getPackageName()));
			lineIcons[i] = (ImageView) findViewById(getResources().getIdentifier("line"+(i+1), "id", getPackageName()));
			// Today markers start GONE here, and populateRewards then sets them INVISIBLE or
			// VISIBLE.
			todayMarkers[i].setVisibility(View.GONE);
			congratsLabels[i].setVisibility(View.INVISIBLE);
			tomorrowLabels[i].setVisibility(View.INVISIBLE);

		}

		friendRewardText = (TextView) findViewById(R.id.reward_friend);
		friendBonusCount = (TextView) findViewById(R.id.friendbonuscount);
		defaultFriendBonus = (TextView) findViewById(R.id.defaultfriendbonus);
		totalFriendBonus = (TextView) findViewById(R.id.totalfriendbonus);

		dayRewardText = (TextView) findViewById(R.id.reward_day);
		dayCount = (TextView) findViewById(R.id.daycount);
		totalDayBonus = (TextView) findViewById(R.id.totaldaybonus);

		levelRewardText = (TextView) findViewById(R.id.reward_level);
		levelCount = (TextView) findViewById(R.id.levelcount);
		defaultLevelBonus = (TextView) findViewById(R.id.defaultlevelbonus);
		totalLevelBonus = (TextView) findViewById(R.id.totallevel_bonus);

		likeRewardText = (TextView) findViewById(R.id.reward_like);
		totalLikeBonus = (TextView) findViewById(R.id.totallikebonus);

		totalRewardText = (TextView) findViewById(R.id.reward_total);
		mainTotalBonus = (TextView) findViewById(R.id.maintotalbonus);

		closeButton.setOnClickListener(this);
		collectShareText.setOnClickListener(this);
		collectText.setOnClickListener(this);
		
		applyFonts();
	}

	/**
	 * Text sizes are given in raw pixels scaled from a reference width, so the text grows and
	 * shrinks in step with the layout sizes set in resizeViews.
	 */
	private void applyFonts() {
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(40));
		titleText.setTypeface(FontLoader.bodyTypeface);

		friendRewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		friendRewardText.setTypeface(FontLoader.bodyTypeface);
		friendBonusCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		friendBonusCount.setTypeface(FontLoader.bodyTypeface);
		defaultFriendBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		defaultFriendBonus.setTypeface(FontLoader.bodyTypeface);
		totalFriendBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		totalFriendBonus.setTypeface(FontLoader.bodyTypeface);

		dayRewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		dayRewardText.setTypeface(FontLoader.bodyTypeface);
		dayCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		dayCount.setTypeface(FontLoader.bodyTypeface);
		totalDayBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		totalDayBonus.setTypeface(FontLoader.bodyTypeface);

		levelRewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		levelRewardText.setTypeface(FontLoader.bodyTypeface);
		levelCount.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		levelCount.setTypeface(FontLoader.bodyTypeface);
		defaultLevelBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		defaultLevelBonus.setTypeface(FontLoader.bodyTypeface);
		totalLevelBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		totalLevelBonus.setTypeface(FontLoader.bodyTypeface);

		likeRewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		likeRewardText.setTypeface(FontLoader.bodyTypeface);
		totalLikeBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		totalLikeBonus.setTypeface(FontLoader.bodyTypeface);

		mainTotalBonus.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		mainTotalBonus.setTypeface(FontLoader.bodyTypeface);
		totalRewardText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(28));
		totalRewardText.setTypeface(FontLoader.bodyTypeface);
		collectText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(23));
		collectText.setTypeface(FontLoader.bodyTypeface);
		collectShareText.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(23));
		collectShareText.setTypeface(FontLoader.bodyTypeface);
		collectMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(30));
		collectMessage.setTypeface(FontLoader.bodyTypeface);
		for(int i=0;i < dayLabels.length;i++) {
			dayLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(30));
			tomorrowLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(15));
			congratsLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(15));
			chipsLabels[i].setTextSize(TypedValue.COMPLEX_UNIT_PX,helper.scaleWidthFloat(20));

			dayLabels[i].setTypeface(FontLoader.bodyTypeface);
			tomorrowLabels[i].setTypeface(FontLoader.bodyTypeface);
			congratsLabels[i].setTypeface(FontLoader.bodyTypeface);
			chipsLabels[i].setTypeface(FontLoader.bodyTypeface);
		}
	}

	// Handles server events delivered through the socket manager
	private void createHandler() {
		// Messages carry a JSON string whose "en" field names the event. If obj is null, or the
		// text lacks "en", the event stays empty and matches neither branch.
		callbackHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String en = "";
				try {
					if (msg.obj != null && msg.obj.toString().contains("en")) {
						JSONObject obj = new JSONObject(msg.obj.toString());
						en = obj.getString("en");	
					}
					if (en.equalsIgnoreCase("DBC")) {
						helper.hideLoader();
						// A "DBC" reply means the collect went through, so the daily reminder
						// replaces any countdown-based one, and the dialog shows the amount from
						// data.chips.
						scheduleDailyReminder();
						JSONObject root = new JSONObject(msg.obj.toString());
						helper.showMessageDialog(DailyReward.this, "Daily Bonus", "You Have Collected "+ helper.formatNumber(root.getJSONObject("data").getLong("chips")) + " Chips.\n"
								+ "Come Back Tomorrow for more...!", 1);
					} else if (en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
						helper.hideLoader();
						finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false lets the Handler fall through to its own handleMessage, which
				// does nothing here.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-points the shared helper and SocketManager at this screen, so socket messages and
		// dialogs reach it again after another activity has held them.
		helper.context = DailyReward.this;
		helper.activity = DailyReward.this;
		SocketManager.setHandler(callbackHandler);
		SocketManager.context = DailyReward.this;
	}

	@Override
	public void finish() {
		super.finish();
		// The static handler and flag are cleared here, not in onDestroy, so other code stops
		// routing to this screen as soon as it starts closing.
		callbackHandler = null;
		isActive = false;
		// Cancelling the timer stops further onTick calls from updating views of a closing
		// activity.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		try {
			// Dashboard is notified with "WW" only when its handler exists and
			// helper.weeklyWinnerReply is not empty.
			if (Dashboard.messageHandler != null && helper.weeklyWinnerReply.length() > 0) {
				JSONObject root = new JSONObject();
				root.put("en", "WW");
				Message message = new Message();
				message.obj = root.toString();
				Dashboard.messageHandler.sendMessage(message);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Runs after super.finish so the close animation replaces the default exit transition.
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};


	@Override
	public void onClick(View view) {
		// Ignore repeated taps within half a second
		if (SystemClock.elapsedRealtime() - lastClickTime < 500){
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		if (view == closeButton) {
			helper.animateClick(view);
			// Each action runs 100 ms after animateClick, on a Handler bound to the UI thread's
			// looper, because onClick runs there.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 100);
		} else if (view == collectText) {
			helper.animateClick(view);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					helper.showLoader(DailyReward.this, getResources().getString(R.string.Please_Wait));
					// A plain collect sends buildShareData(0); the share path sends
					// buildShareData(1) only after Facebook reports success.
					helper.sendEvent("DBC", RequestBuilder.buildShareData(0));
				}
			}, 100);
		} else if (view == collectShareText) {
			helper.animateClick(view);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// A stored token is taken as proof of login, so sharing starts at once; with
					// no stored token, login runs first and then leads into the share.
					if (PrefrenceManager.getFbToken().length() > 0) {
						shareToFacebook(totalChips);
					} else {
						loginWithFacebook();
					}
				}
			}, 100);
		}
	}
	/**
	 * The login result reaches the registered callback only after onActivityResult forwards it to
	 * callbackManager, so registering after the login call still catches it.
	 */
	public void loginWithFacebook() {
		loginManager = LoginManager.getInstance();
		loginManager.logInWithReadPermissions(DailyReward.this, Arrays.asList("public_profile", "email"));

		loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				// The token is saved before the profile request, so the next tap on
				// collect-and-share skips login.
				PrefrenceManager.setFbToken(loginResult.getAccessToken().getToken());
				GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(JSONObject data, GraphResponse response) {						
						try {

							// The Graph response is not read here; its completion is used only to
							// start the share.
							shareToFacebook(totalChips);
							
						} catch (Exception e) {
							e.printStackTrace();
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									Toast.makeText(getApplicationContext(), "There is error with your facebook account", Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
				});
				Bundle parameters = new Bundle();
				// Lists the profile fields requested from the Graph "me" endpoint.
				parameters.putString("fields", "id,name,email,gender,birthday");
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onError(FacebookException error) {
				DebugLog.log("FACEBOOK ONERROR:: " + error.getMessage());
			}

			@Override
			public void onCancel() {
				DebugLog.log("FACEBOOK ONCANCEL");
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Counts down to the next reward, updating collectMessage each second and closing the screen
	 * when it reaches zero.
	 */
	public class RewardCountdownTimer extends CountDownTimer{
		public RewardCountdownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			collectMessage.setText("");
			collectMessage.setVisibility(View.GONE);
			// Closing at zero returns the player to the previous screen once the reward becomes
			// available.
			finish();
		}
		@Override
		public void onTick(long millisUntilFinished) {
			// Splits the remaining time into clock parts by taking the whole units and subtracting
			// the larger ones. For example, 3,725,000 ms gives 1 hour, 62−60=2 minutes and
			// 3725−3720=5 seconds. Hours are not capped at 24.
			int hours = (int) TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
			int minutes = (int) TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (int) TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
			int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - (int) TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished));
			if (rewardStatus == 1) {
				countdownHtml = "<font color=#FECC0C>Your Reward will be Ready in </font>"+String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds)+"<font color=#FECC0C> Hrs</font>";
				collectMessage.setText(Html.fromHtml(countdownHtml));
			}
			else {
				countdownHtml = "<font color=#FECC0C>Your Next Reward will be Ready in </font>"+String.format("%02d", hours)+":"+String.format("%02d", minutes)+":"+String.format("%02d", seconds)+"<font color=#FECC0C> Hrs</font>";
				collectMessage.setText(Html.fromHtml(countdownHtml));
			}
		}
	}


	/**
	 * Replacing callbackManager makes onActivityResult deliver the share result to the callback
	 * registered here, which then sends the collect-with-share request.
	 */
	private void shareToFacebook(final long totalChips) {
		try {
			callbackManager = CallbackManager.Factory.create();
			ShareDialog shareDialog = new ShareDialog(DailyReward.this);
			shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {

				@Override
				public void onSuccess(Sharer.Result result) {
					DebugLog.log("WWWWWW onSuccess " + result);
					try {
						helper.showLoader(DailyReward.this, getResources().getString(R.string.Please_Wait));
						helper.sendEvent("DBC", RequestBuilder.buildShareData(1));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
					DebugLog.log("WWWWWW onCancel");
				}

				@Override
				public void onError(FacebookException error) {
					DebugLog.log("WWWWWW onError");
				}
			});

			// If the share dialog cannot show link content, nothing is posted and no collect
			// request is sent.
			if (ShareDialog.canShow(ShareLinkContent.class)) {
				// The share text uses the totalChips argument and the extraPercent field; the link
				// comes from helper.shareLink.
				ShareLinkContent linkContent = new ShareLinkContent.Builder().setQuote("I just collected my Daily bonus. Got Daily Rewards of " + totalChips + " Free Chips + "+ extraPercent +"% Extra Free Chips by sharing on Facebook. Join me on World's Number 1 Buraco Multiplayer and " + "get Free chips every few hours.").setContentUrl(Uri.parse(helper.shareLink)).build();
				shareDialog.show(linkContent);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
