/*
 * Full-screen notice shown when there is no network, offering two ways out: retry the connection
 * or play offline. onCreate loads fonts, sound and view references, then sizes every view through
 * the shared CommonData scaler. Either choice is announced to other screens by posting a JSON
 * string carrying an "en" event name to their static handlers, each checked for null first since
 * those screens may not be open. Back is swallowed, so the two text buttons are the only exits,
 * and each exit goes through the overridden finish with its closing animation.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.SoundManager;

import org.json.JSONObject;

public class NoInternet extends BaseActivity implements View.OnClickListener {

    TextView titleText, messageText, connectText, playOfflineText;
    CommonData screenScaler = CommonData.getInstance();
    Context activityContext;
    SoundManager soundManager;
    FontLoader fontHelper;
    /**
     * SystemClock.elapsedRealtime of the last accepted tap; onClick compares against it to drop
     * taps that come too quickly.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
    }

    private void init() {
        fontHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        activityContext = this;
        initViews();
        applyLayout();
    }

    private void initViews() {
        //setting the fonts

        titleText = (TextView) findViewById(R.id.txt_title);
        messageText = (TextView) findViewById(R.id.txt1);
        connectText = (TextView) findViewById(R.id.txt_connect);
        playOfflineText = (TextView) findViewById(R.id.txt_playoffline);
        connectText.setOnClickListener(this);
        playOfflineText.setOnClickListener(this);

        // Sizes are set in raw pixels because scaleWidthFloat has already scaled the design value
        // to this screen's width, so Android must not scale them again.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
        messageText.setTypeface(FontLoader.bodyTypeface);
        connectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
        connectText.setTypeface(FontLoader.bodyTypeface);
        playOfflineText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(30));
        playOfflineText.setTypeface(FontLoader.bodyTypeface);

    }

    private void applyLayout() {
        // setScaledSize leaves its result in the shared scaledWidth and scaledHeight fields, so
        // each block reads them right after its own call; 1042x82 applies only to the title.
        screenScaler.setScaledSize(1042, 82);
        FrameLayout.LayoutParams fl_params = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        fl_params.height = screenScaler.scaledHeight;
        fl_params.topMargin = screenScaler.scaleHeight(20);

        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
        fl_params.topMargin = screenScaler.scaleHeight(50);

        screenScaler.setScaledSize(1112, 600);
        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.lin_list).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        fl_params.height = screenScaler.scaledHeight;

        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.lin_top).getLayoutParams();
        fl_params.topMargin = screenScaler.scaleHeight(60);

        screenScaler.setScaledSize(359, 311);
        LinearLayout.LayoutParams ll_param = (LinearLayout.LayoutParams) findViewById(R.id.img).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(691, 89);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.txt1).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;
        ll_param.bottomMargin = screenScaler.scaleHeight(40);

        screenScaler.setScaledSize(227, 57);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.txt_connect).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        // No new setScaledSize here, so the play-offline text reuses the 227x57 size set for the
        // connect text and only adds a left margin.
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.txt_playoffline).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;
        ll_param.leftMargin = screenScaler.scaleWidthValue(40);

    }

    @Override
    public void onClick(View v) {
        // Debounce: with a tap accepted at 1000 ms, a tap at 1300 ms is dropped (300 < 500)
        // without updating lastClickTime, so a tap at 1600 ms is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == connectText) {
            screenScaler.animateClick(v);
            try {
                // Without a network nothing else happens and this screen stays open for another
                // try.
                if (screenScaler.isNetworkAvailable(NoInternet.this)) {
                    // Each open screen gets its own Message and JSON string asking it to run its
                    // "Logincheck" step.
                    if (LoginActivity.loginHandler != null) {
                        JSONObject object = new JSONObject();
                        object.put("en", "Logincheck");
                        Message msg = new Message();
                        msg.obj = object.toString();
                        LoginActivity.loginHandler.sendMessage(msg);
                    }
                    if (Dashboard.messageHandler != null) {
                        JSONObject object1 = new JSONObject();
                        object1.put("en", "Logincheck");
                        Message msg1 = new Message();
                        msg1.obj = object1.toString();
                        Dashboard.messageHandler.sendMessage(msg1);
                    }
                    finish();
                }
            } catch (Exception e) {
                // JSONObject.put throws a checked JSONException; it lands here and the screen
                // stays open.
                e.printStackTrace();
            }
        } else if (v == playOfflineText) {
            screenScaler.animateClick(v);
            try {
                // The offline flag is set on the shared singleton before any screen is notified or
                // started.
                screenScaler.isOffline = true;
                if (Dashboard.messageHandler != null) {
                    JSONObject object1 = new JSONObject();
                    object1.put("en", "DashbaordOffline");
                    Message msg1 = new Message();
                    msg1.obj = object1.toString();
                    Dashboard.messageHandler.sendMessage(msg1);
                    finish();
                } else {
                    // When no Dashboard handler exists, a new Dashboard is started instead of
                    // being sent a message.
                    Intent i = new Intent(NoInternet.this, Dashboard.class);
                    startActivity(i);
                    finish();
                }
                // finish does not end this method, so the login and playing screens are still told
                // about offline mode after this screen starts closing.
                if (LoginActivity.loginHandler != null) {
                    JSONObject object = new JSONObject();
                    object.put("en", "DashbaordOffline");
                    Message msg = new Message();
                    msg.obj = object.toString();
                    LoginActivity.loginHandler.sendMessage(msg);
                }
                if (PlayingActivityOnline.messageHandler != null) {
                    JSONObject object = new JSONObject();
                    object.put("en", "DashbaordOffline");
                    Message msg = new Message();
                    msg.obj = object.toString();
                    PlayingActivityOnline.messageHandler.sendMessage(msg);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Empty on purpose: back does nothing here, leaving only the two buttons.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every exit, so both buttons close with the popup_close animation.
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }
}
