/*
 * The weekly-winner reply is shared through appState.weeklyWinnerReply. This screen empties it
 * after parsing, on a WWC reply, on the close message and again in finish. Its static
 * callbackHandler is created in init and registered with SocketManager there and on every
 * onResume; finish sets it to null. Collect taps are accepted at most once per 500 ms, and each
 * accepted tap sends its request 100 ms later.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Popup for the user's own weekly win. It reads the reward from appState.weeklyWinnerReply, sends
 * "WWC" when Collect is tapped, and shows the server's reply in a dialog.
 */
public class Weeklywinner_Ownuser extends BaseActivity implements OnClickListener {

	/**
	 * Static so SocketManager can deliver replies here; null once finish has run.
	 */
	public static Handler	callbackHandler;
	Context				activityContext;
	TextView			m_txtTitle, m_txtpopupText, m_txtChips, m_txtcollect;
	CommonData			appState	= CommonData.getInstance();
	SoundManager		soundManager;
	FontLoader			mFonts;
	CircleImageView		m_imgUser;
	/**
	 * Time of the last accepted click on the elapsedRealtime clock. onClick drops clicks less than
	 * 500 ms after it.
	 */
	private long		lastClickTime	= 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weeklywinner__ownuser);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		init();
		// Reads the reply before anything clears it. loadOwnUserData empties it once parsing
		// succeeds.
		loadOwnUserData(appState.weeklyWinnerReply);

	}

	private void loadOwnUserData(String strOwnUserData) {
		try {
			JSONObject jObjUserInfo = new JSONObject(strOwnUserData);

			// When err is true nothing is filled, so the layout's default image and chips text
			// remain, but the reply is still cleared below. With err false, data.UI.pp supplies
			// the image and data.UI.bonus the chips text; a bonus of 2500 is passed to
			// formatCompactNumber.
			if (!jObjUserInfo.getBoolean("err")) {
				jObjUserInfo = jObjUserInfo.getJSONObject("data").getJSONObject("UI");
				appState.loadUserImage(activityContext, PrefrenceManager.resolveImageUrl(jObjUserInfo.getString("pp")), m_imgUser);
				m_txtChips.setText("" + appState.formatCompactNumber(jObjUserInfo.getLong("bonus")));
			}

			// Reached only if parsing succeeds. A missing key throws JSONException first and skips
			// this line, though finish clears the field later.
			appState.weeklyWinnerReply = "";

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void init() {
		mFonts = new FontLoader(this);
		soundManager = SoundManager.getInstance(this.getApplicationContext());
		activityContext = this;
		// The handler must exist before setHandler below, or SocketManager would receive the
		// previous callbackHandler value, possibly null.
		createHandler();
		appState.socketManager = SocketManager.getInstance(activityContext);

		SocketManager.setHandler(callbackHandler);

		bindViews();
		applyLayoutSizes();

	}

	private void bindViews() {

		m_txtTitle = (TextView) findViewById(R.id.txt_title);
		m_txtpopupText = (TextView) findViewById(R.id.txt1);
		m_txtChips = (TextView) findViewById(R.id.chips);
		m_txtcollect = (TextView) findViewById(R.id.collect);
		m_imgUser = (CircleImageView) findViewById(R.id.img_user);

		m_txtcollect.setOnClickListener(this);
	}

	private void applyLayoutSizes() {
		applyTextStyles();

		appState.setScaledSize(850, 720);
		FrameLayout.LayoutParams mainFrm1Params = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
		mainFrm1Params.width = appState.scaledWidth;
		mainFrm1Params.height = appState.scaledHeight;

		appState.setScaledSize(823, 720);
		FrameLayout.LayoutParams mainFrameParams = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
		mainFrameParams.width = appState.scaledWidth;
		mainFrameParams.height = appState.scaledHeight;

		FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		titleParams.topMargin = appState.scaleHeight(40);

		FrameLayout.LayoutParams mainLinParams = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
		mainLinParams.topMargin = appState.scaleHeight(190);

		appState.setScaledSize(355, 324);
		LinearLayout.LayoutParams userFrameParams = (LinearLayout.LayoutParams) findViewById(R.id.frm_user).getLayoutParams();
		userFrameParams.width = appState.scaledWidth;
		userFrameParams.height = appState.scaledHeight;

		appState.setScaledSize(175, 175);
		FrameLayout.LayoutParams userImageParams = (FrameLayout.LayoutParams) findViewById(R.id.img_user).getLayoutParams();
		userImageParams.width = appState.scaledWidth;
		// Width is used for both sides, keeping the avatar square.
		userImageParams.height = appState.scaledWidth;
		userImageParams.bottomMargin = appState.scaleHeight(5);
		userImageParams.leftMargin = appState.scaleWidthValue(6);

		appState.setScaledSize(326, 289);
		FrameLayout.LayoutParams ribbonParams = (FrameLayout.LayoutParams) findViewById(R.id.img_ribbon).getLayoutParams();
		ribbonParams.width = appState.scaledWidth;
		ribbonParams.height = appState.scaledHeight;
		ribbonParams.bottomMargin = appState.scaleHeight(30);
		ribbonParams.leftMargin = appState.scaleWidthValue(10);

		appState.setScaledSize(476, 82);
		LinearLayout.LayoutParams labelFrameParams = (LinearLayout.LayoutParams) findViewById(R.id.lbl_frm).getLayoutParams();
		labelFrameParams.width = appState.scaledWidth;
		labelFrameParams.height = appState.scaledHeight;
		labelFrameParams.bottomMargin = appState.scaleHeight(20);
		// The negative top margin pulls the label frame 20 scaled units up into the space above
		// it.
		labelFrameParams.topMargin = appState.scaleHeight(-20);

		appState.setScaledSize(25, 25);
		LinearLayout.LayoutParams chipIconParams = (LinearLayout.LayoutParams) findViewById(R.id.chipimg).getLayoutParams();
		chipIconParams.width = appState.scaledWidth;
		chipIconParams.height= appState.scaledWidth;

		appState.setScaledSize(236, 60);
		LinearLayout.LayoutParams collectParams = (LinearLayout.LayoutParams) findViewById(R.id.collect).getLayoutParams();
		collectParams.width = appState.scaledWidth;
		collectParams.height = appState.scaledHeight;

	}

	private void applyTextStyles() {
		m_txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(40));
		m_txtTitle.setTypeface(mFonts.bodyTypeface);

		m_txtpopupText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(25));
		m_txtpopupText.setTypeface(mFonts.bodyTypeface);

		m_txtChips.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(25));
		m_txtChips.setTypeface(mFonts.bodyTypeface);

		m_txtcollect.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(40));
		m_txtcollect.setTypeface(mFonts.bodyTypeface);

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

					// A WWC event is the reply to the Collect request. Its data.chips is shown
					// through formatNumber rather than the compact form used for the bonus, and
					// this branch does not call finish.
					if (en.equalsIgnoreCase("WWC")) {
						appState.weeklyWinnerReply = "";
						JSONObject jObjectReceiveChips = new JSONObject(msg.obj.toString());
						appState.showMessageDialog(Weeklywinner_Ownuser.this, "Weekly Winner", "You Have Collected " + appState.formatNumber(jObjectReceiveChips.getJSONObject("data").getLong("chips")) + " Chips.", 1);

					} else if (en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {

						appState.hideLoader();
						appState.weeklyWinnerReply = "";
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
	@Override
	protected void onResume() {
		super.onResume();
		appState.context = Weeklywinner_Ownuser.this;
		appState.activity = this;
		// Re-registering on every resume routes socket messages back here after another screen has
		// set its own handler, as WeeklyWinnerLeaderboard does in init.
		SocketManager.setHandler(callbackHandler);
		SocketManager.context = Weeklywinner_Ownuser.this;
		
	}
	@Override
	public void finish() {
		super.finish();
		// Cleared here as well, so the field is empty after closing even when parsing failed
		// earlier.
		appState.weeklyWinnerReply = "";
		callbackHandler = null;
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
		if (view == m_txtcollect) {
			appState.animateClick(view);
			// The WWC request goes out 100 ms after the tap, once animateClick has started. Taps
			// at least 500 ms apart each send a separate request.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					appState.sendEvent("WWC", RequestBuilder.buildShareCountData(0));
				}
			}, 100);

		}

	}
	@Override
	public void onBackPressed() {
		// back press is ignored; the popup is closed only by the server
	}

}
