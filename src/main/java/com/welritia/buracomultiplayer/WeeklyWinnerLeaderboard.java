/*
 * Shows the top three weekly winners as a podium, with first place drawn larger than the other
 * two. The data is a JSON array passed in the starting intent's "WWN" extra. On creation the
 * screen registers its static callbackHandler with SocketManager, then binds and sizes the views
 * before filling them. It closes either when a socket message names
 * Conn_message_remove_and_closeActivity or 100 ms after Close is tapped. finish clears the static
 * handler.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WeeklyWinnerLeaderboard extends BaseActivity implements OnClickListener {

	/**
	 * Static so SocketManager can deliver to it. It is created in init and set to null in finish,
	 * so it is null after this screen has closed until the activity is created again.
	 */
	public static Handler		callbackHandler;
	TextView					m_txtTitle, m_txtRank1, m_txtRank2, m_txtRank3, m_txtUsername1, m_txtUsername2, m_txtUsername3, m_txtChips1, m_txtChips2, m_txtChips3;
	Button						m_btnClose;
	CommonData					appState		= CommonData.getInstance();
	FontLoader					mFonts;
	CircleImageView				m_imgUser1, m_imgUser2, m_imgUser3;
	SoundManager				soundManager;
	/**
	 * Time of the last accepted click on the elapsedRealtime clock. onClick drops any click less
	 * than 500 ms after it.
	 */
	private long				lastClickTime	= 0;
	Context						activityContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_weekly_winner_leaderboard);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();

		// getExtras returns null when the intent carries no extras, which would throw here. The
		// string is expected to be the array that loadLeaderboard parses.
		String leaderboard = getIntent().getExtras().getString("WWN");

		loadLeaderboard(leaderboard);

	}

	private void init() {
		mFonts = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		activityContext = this;
		// The handler must exist before setHandler below, or SocketManager would receive whatever
		// callbackHandler held before, possibly null.
		createHandler();
		appState.socketManager = SocketManager.getInstance(activityContext);
		SocketManager.setHandler(callbackHandler);

		// bindViews must run first: applyLayoutSizes begins with applyTextStyles, which
		// dereferences the bound TextView fields.
		bindViews();
		applyLayoutSizes();

	}

	private void bindViews() {

		m_txtTitle = (TextView) findViewById(R.id.txt_title);
		m_btnClose = (Button) findViewById(R.id.btn_close);

		m_txtRank1 = (TextView) findViewById(R.id.rank1);
		m_txtRank2 = (TextView) findViewById(R.id.rank2);
		m_txtRank3 = (TextView) findViewById(R.id.rank3);

		m_txtUsername1 = (TextView) findViewById(R.id.username1);
		m_txtUsername2 = (TextView) findViewById(R.id.username2);
		m_txtUsername3 = (TextView) findViewById(R.id.username3);

		m_txtChips1 = (TextView) findViewById(R.id.chips1);
		m_txtChips2 = (TextView) findViewById(R.id.chips2);
		m_txtChips3 = (TextView) findViewById(R.id.chips3);

		m_imgUser1 = (CircleImageView) findViewById(R.id.img_user1);
		m_imgUser2 = (CircleImageView) findViewById(R.id.img_user2);
		m_imgUser3 = (CircleImageView) findViewById(R.id.img_user3);

		m_btnClose.setOnClickListener(this);
	}

	private void applyLayoutSizes() {
		applyTextStyles();

		// Each setScaledSize call sets appState.scaledWidth and scaledHeight for the block after
		// it. A block with no call of its own reuses the preceding values.
		appState.setScaledSize(850, 720);
		FrameLayout.LayoutParams mainFrm1Params = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
		mainFrm1Params.width = appState.scaledWidth;
		mainFrm1Params.height = appState.scaledHeight;

		appState.setScaledSize(823, 720);
		FrameLayout.LayoutParams mainFrameParams = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
		mainFrameParams.width = appState.scaledWidth;
		mainFrameParams.height = appState.scaledHeight;

		appState.setScaledSize(85, 85);
		FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		closeParams.width = appState.scaledWidth;
		// Width is used for both sides, so the Close button stays square.
		closeParams.height = appState.scaledWidth;
		closeParams.topMargin = appState.scaleHeight(160);
		closeParams.leftMargin = appState.scaleWidthValue(380);

		FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		titleParams.topMargin = appState.scaleHeight(40);

		FrameLayout.LayoutParams mainLinParams = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
		mainLinParams.topMargin = appState.scaleHeight(250);

		LinearLayout.LayoutParams frame2Params = (LinearLayout.LayoutParams) findViewById(R.id.frm2).getLayoutParams();
		// Negative margins of 15 scaled width units, on frm2's right and frm3's left, make those
		// frames overlap their neighbours in lin_main.
		frame2Params.rightMargin = appState.scaleWidthValue(-15);

		LinearLayout.LayoutParams frame3Params = (LinearLayout.LayoutParams) findViewById(R.id.frm3).getLayoutParams();
		frame3Params.leftMargin = appState.scaleWidthValue(-15);

		appState.setScaledSize(266, 103);
		FrameLayout.LayoutParams info1Params = (FrameLayout.LayoutParams) findViewById(R.id.bg_info1).getLayoutParams();
		info1Params.width = appState.scaledWidth;
		info1Params.height = appState.scaledHeight;
		info1Params.topMargin = appState.scaleHeight(210);

		appState.setScaledSize(194, 75);
		FrameLayout.LayoutParams info2Params = (FrameLayout.LayoutParams) findViewById(R.id.bg_info2).getLayoutParams();
		info2Params.width = appState.scaledWidth;
		info2Params.height = appState.scaledHeight;
		info2Params.topMargin = appState.scaleHeight(150);

		// No new setScaledSize here: bg_info3 reuses the 194 by 75 size set for bg_info2, so
		// second and third place match.
		FrameLayout.LayoutParams info3Params = (FrameLayout.LayoutParams) findViewById(R.id.bg_info3).getLayoutParams();
		info3Params.width = appState.scaledWidth;
		info3Params.height = appState.scaledHeight;
		info3Params.topMargin = appState.scaleHeight(150);

		appState.setScaledSize(30, 30);
		LinearLayout.LayoutParams chipIcon1Params = (LinearLayout.LayoutParams) findViewById(R.id.chip_icn1).getLayoutParams();
		chipIcon1Params.width = appState.scaledWidth;
		chipIcon1Params.height = appState.scaledHeight;
		chipIcon1Params.rightMargin = appState.scaleWidthValue(5);

		appState.setScaledSize(20, 20);
		LinearLayout.LayoutParams chipIcon2Params = (LinearLayout.LayoutParams) findViewById(R.id.chip_icn2).getLayoutParams();
		chipIcon2Params.width = appState.scaledWidth;
		chipIcon2Params.height = appState.scaledHeight;
		chipIcon2Params.rightMargin = appState.scaleWidthValue(5);

		// chip_icn3 reuses the 20 by 20 size set for chip_icn2.
		LinearLayout.LayoutParams chipIcon3Params = (LinearLayout.LayoutParams) findViewById(R.id.chip_icn3).getLayoutParams();
		chipIcon3Params.width = appState.scaledWidth;
		chipIcon3Params.height = appState.scaledHeight;
		chipIcon3Params.rightMargin = appState.scaleWidthValue(5);

		appState.setScaledSize(281, 257);
		FrameLayout.LayoutParams userFrame1Params = (FrameLayout.LayoutParams) findViewById(R.id.frm_user1).getLayoutParams();
		userFrame1Params.width = appState.scaledWidth;
		userFrame1Params.height = appState.scaledHeight;

		appState.setScaledSize(185, 180);
		FrameLayout.LayoutParams userFrame2Params = (FrameLayout.LayoutParams) findViewById(R.id.frm_user2).getLayoutParams();
		userFrame2Params.width = appState.scaledWidth;
		userFrame2Params.height = appState.scaledHeight;

		// frm_user3 reuses the 185 by 180 size set for frm_user2.
		FrameLayout.LayoutParams userFrame3Params = (FrameLayout.LayoutParams) findViewById(R.id.frm_user3).getLayoutParams();
		userFrame3Params.width = appState.scaledWidth;
		userFrame3Params.height = appState.scaledHeight;

		appState.setScaledSize(140, 140);
		FrameLayout.LayoutParams userImage1Params = (FrameLayout.LayoutParams) findViewById(R.id.img_user1).getLayoutParams();
		userImage1Params.width = appState.scaledWidth;
		userImage1Params.height = appState.scaledHeight;
		userImage1Params.leftMargin = appState.scaleWidthValue(3);
		userImage1Params.bottomMargin = appState.scaleHeight(2);

		appState.setScaledSize(100, 100);
		FrameLayout.LayoutParams userImage2Params = (FrameLayout.LayoutParams) findViewById(R.id.img_user2).getLayoutParams();
		userImage2Params.width = appState.scaledWidth;
		userImage2Params.height = appState.scaledWidth;

		// img_user3 reuses the 100-unit square from img_user2, with width used for both sides.
		FrameLayout.LayoutParams userImage3Params = (FrameLayout.LayoutParams) findViewById(R.id.img_user3).getLayoutParams();
		userImage3Params.width = appState.scaledWidth;
		userImage3Params.height = appState.scaledWidth;

		FrameLayout.LayoutParams rank1Params = (FrameLayout.LayoutParams) findViewById(R.id.rank1).getLayoutParams();
		// Rank labels get negative top margins, which lift them above their place in the layout:
		// 170 scaled units for first place and 130 for the others.
		rank1Params.topMargin = -appState.scaleHeight(170);

		FrameLayout.LayoutParams rank2Params = (FrameLayout.LayoutParams) findViewById(R.id.rank2).getLayoutParams();
		rank2Params.topMargin = -appState.scaleHeight(130);

		FrameLayout.LayoutParams rank3Params = (FrameLayout.LayoutParams) findViewById(R.id.rank3).getLayoutParams();
		rank3Params.topMargin = -appState.scaleHeight(130);

	}

	private void applyTextStyles() {

		m_txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(40));
		m_txtTitle.setTypeface(mFonts.bodyTypeface);
		
        // Before scaling, first place uses larger text than second and third: rank 40 against 30,
        // and name and chips 30 against 20.
        m_txtRank1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(40));
        m_txtRank2.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(30));
        m_txtRank3.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(30));
        
        m_txtUsername1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(30));
        m_txtUsername2.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        m_txtUsername3.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        
        m_txtChips1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(30));
        m_txtChips2.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        m_txtChips3.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        
        m_txtRank1.setTypeface(mFonts.bodyTypeface);
        m_txtRank2.setTypeface(mFonts.bodyTypeface);
        m_txtRank3.setTypeface(mFonts.bodyTypeface);
        
        m_txtUsername1.setTypeface(mFonts.bodyTypeface);
        m_txtUsername2.setTypeface(mFonts.bodyTypeface);
        m_txtUsername3.setTypeface(mFonts.bodyTypeface);
        
        m_txtChips1.setTypeface(mFonts.bodyTypeface);
        m_txtChips2.setTypeface(mFonts.bodyTypeface);
        m_txtChips3.setTypeface(mFonts.bodyTypeface);


	}

	private void createHandler() {
		callbackHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				try {

					// en stays empty unless the message text contains "en". This is only a
					// substring test, so non-JSON text containing it throws JSONException, which
					// is caught below.
					String en = "";
					if (msg.obj != null && msg.obj.toString().contains("en"))
						en = new JSONObject(msg.obj.toString()).getString("en");

					// Only this event is acted on. For example,
					// {"en":"Conn_message_remove_and_closeActivity"} hides the loader and closes
					// the screen; any other name, or an empty en, is ignored.
					if (en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
						appState.hideLoader();
						finish();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		});
	}

	private void loadLeaderboard(String leaderboard) {
		// expects a JSON array of the top three entries, each with "un", "chips" and "pp"

		try {

			// Entries are read by index 0 to 2. With fewer than three, getJSONObject throws at the
			// first missing index: rows already filled stay filled, the rest keep their layout
			// defaults, and weeklyWinnerReply is not cleared.
			JSONArray jsonArray = new JSONArray(leaderboard);

			m_txtUsername1.setText(appState.getShortName(jsonArray.getJSONObject(0).getString("un")));
			m_txtChips1.setText("" + appState.formatCompactNumber(jsonArray.getJSONObject(0).getLong("chips")));
			appState.loadUserImage(activityContext, PrefrenceManager.resolveImageUrl(jsonArray.getJSONObject(0).getString("pp")), m_imgUser1);
			

			m_txtUsername2.setText(appState.getShortName(jsonArray.getJSONObject(1).getString("un")));
			m_txtChips2.setText("" + appState.formatCompactNumber(jsonArray.getJSONObject(1).getLong("chips")));
			appState.loadUserImage(activityContext, PrefrenceManager.resolveImageUrl(jsonArray.getJSONObject(1).getString("pp")), m_imgUser2);
			

			m_txtUsername3.setText(appState.getShortName(jsonArray.getJSONObject(2).getString("un")));
			m_txtChips3.setText("" + appState.formatCompactNumber(jsonArray.getJSONObject(2).getLong("chips")));
			appState.loadUserImage(activityContext, PrefrenceManager.resolveImageUrl(jsonArray.getJSONObject(2).getString("pp")), m_imgUser3);
			

			appState.weeklyWinnerReply = "";

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each time the screen returns to the foreground, this points the shared appState and
		// SocketManager context fields at it. The socket handler itself is registered only once,
		// in init.
		appState.context = WeeklyWinnerLeaderboard.this;
		appState.activity = this;
		SocketManager.context = WeeklyWinnerLeaderboard.this;
	}

	@Override
	public void finish() {
		super.finish();
		// Cleared after super.finish, so the static field no longer refers to this screen's
		// handler.
		callbackHandler = null;
		// Replaces the default exit transition: popup_close animates this screen out, and the
		// screen underneath uses none.
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	@Override
	public void onClick(View view) {
		// For example, a tap accepted at 10,000 ms blocks taps until 10,500 ms. A tap at 10,300 ms
		// returns here without moving lastClickTime.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		if (view == m_btnClose) {
			appState.animateClick(view);
			// finish runs 100 ms later, after animateClick has been started on the button.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
				}
			}, 100);

		}

	}
}
