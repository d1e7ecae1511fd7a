/*
 * Shows a maintenance countdown built from the seconds passed in the "DATA" extra, and restarts
 * the app at SplashActivity when it reaches zero. onCreate sizes the views through the shared
 * CommonData, then startCountdown runs a Timer that takes one off remainingSeconds each second and
 * posts the mm:ss text to the UI thread. The Timer thread and the UI thread share
 * remainingSeconds. The screen stays on, back does nothing, and onDestroy cancels the timer.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.SoundManager;

import java.util.Timer;
import java.util.TimerTask;

public class Maintenance extends BaseActivity  {

    FontLoader fontHelper;
    SoundManager soundManager;
    TextView titleText, timerText, infoText;
    Context context;
    Timer countdownTimer;
    /**
     * The shared CommonData; each setScaledSize call overwrites its scaledWidth and scaledHeight,
     * which the layout code reads right after.
     */
    CommonData layoutHelper = CommonData.getInstance();
    int remainingSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        // Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initHelpers();
        // Without extras the timer text keeps its layout default and no countdown starts; a
        // missing "DATA" key reads as 0 and shows the "up shortly" text.
        if (getIntent().getExtras() != null) {
            remainingSeconds = getIntent().getExtras().getInt("DATA");
            if (remainingSeconds <= 0)
                timerText.setText(getResources().getString(R.string.up_shortly));
            else {

                // For example, 125 seconds gives 2 and 5, shown as "02:05". Minutes are not
                // capped, so 3725 seconds shows "62:05". The time replaces "##" in the up_in_time
                // string.
                int min = remainingSeconds / 60;
                int sec = remainingSeconds % 60;
                String time = String.format("%02d:%02d", min, sec);
                timerText.setText(getResources().getString(R.string.up_in_time)
                        .replace("##", time));
                startCountdown();
            }
        }
    }

    private void startCountdown() {
        // Cancels any earlier Timer first, so only one countdown ever ticks.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        countdownTimer = new Timer();
        // The first tick comes one second after the start, and one follows each second after that.
        countdownTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                remainingSeconds = remainingSeconds - 1;
                // On the tick that reaches zero the timer is cancelled and the app restarts, but
                // this run still goes on and posts the update below, so "00:00" is shown last. A
                // start value of 1 restarts after about one second.
                if (remainingSeconds <= 0) {
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                        countdownTimer = null;
                    }
                    PrefrenceManager.setDashboardVisible(false);
                    DebugLog.log("_isAppisRunning : Class : "
                            + getClass().getName() + " : "
                            + PrefrenceManager.isDashboardVisible());
                    Intent intent = new Intent(getApplicationContext(),
                            SplashActivity.class);
                    // NEW_TASK is needed because the application context starts the activity;
                    // CLEAR_TASK clears the current task, this screen included.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int min = remainingSeconds / 60;
                        int sec = remainingSeconds % 60;
                        String time = String.format("%02d:%02d", min, sec);
                        timerText.setText(getResources().getString(
                                R.string.up_in_time).replace("##", time));
                    }
                });

            }
        }, 1000, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the Timer thread, which otherwise keeps counting and would restart the app after
        // this screen has gone.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

    }

    /**
     * Initializes the helpers which are used on this activity
     */
    private void initHelpers() {
        fontHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        context = this;
        // Both must run before onCreate writes to timerText, and bindViews must come first because
        // layoutViews reads the views it found.
        bindViews();
        layoutViews();
    }

    /**
     * Binds the views of this activity to their fields and
     * sets the font sizes
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        timerText = (TextView) findViewById(R.id.Timer);
        infoText = (TextView) findViewById(R.id.txt1);
        // Padding is scaled by width horizontally and by height vertically, 10 design units each.
        timerText.setPadding(layoutHelper.scaleWidthValue(10),
                layoutHelper.scaleHeight(10), layoutHelper.scaleWidthValue(10),
                layoutHelper.scaleHeight(10));

        // Set text sizes for the views
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                layoutHelper.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);

        timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                layoutHelper.scaleWidthFloat(25));
        timerText.setTypeface(FontLoader.bodyTypeface);

        infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                layoutHelper.scaleWidthFloat(25));
        infoText.setTypeface(FontLoader.bodyTypeface);

    }

    /**
     * Layouts the views on this activity
     */
    private void layoutViews() {
        // Common header
        layoutHelper.setScaledSize(1042, 82);
        // Each block reads the size set by the setScaledSize call just before it, so keep that
        // order when adding views.
        FrameLayout.LayoutParams tParams = (FrameLayout.LayoutParams) findViewById(
                R.id.txt_title).getLayoutParams();
        tParams.width = layoutHelper.scaledWidth;
        tParams.height = layoutHelper.scaledHeight;
        tParams.topMargin = layoutHelper.scaleHeight(20);

        FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) findViewById(
                R.id.lin_main).getLayoutParams();
        mainParams.topMargin = layoutHelper.scaleHeight(50);

        layoutHelper.setScaledSize(1112, 600);
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) findViewById(
                R.id.lin_list).getLayoutParams();
        lParams.width = layoutHelper.scaledWidth;
        lParams.height = layoutHelper.scaledHeight;

        FrameLayout.LayoutParams linParams = (FrameLayout.LayoutParams) findViewById(
                R.id.lin_top).getLayoutParams();
        linParams.topMargin = layoutHelper.scaleHeight(60);

        layoutHelper.setScaledSize(553, 81);
        LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) findViewById(
                R.id.txt1).getLayoutParams();
        txtParams.width = layoutHelper.scaledWidth;
        txtParams.height = layoutHelper.scaledHeight;

        layoutHelper.setScaledSize(700, 300);
        LinearLayout.LayoutParams iParams = (LinearLayout.LayoutParams) findViewById(
                R.id.img).getLayoutParams();
        iParams.width = layoutHelper.scaledWidth;
        iParams.height = layoutHelper.scaledHeight;
        iParams.topMargin = layoutHelper.scaleHeight(15);
        iParams.bottomMargin = layoutHelper.scaleHeight(20);

        layoutHelper.setScaledSize(554, 55);
        LinearLayout.LayoutParams tiParams = (LinearLayout.LayoutParams) findViewById(
                R.id.Timer).getLayoutParams();
        tiParams.width = layoutHelper.scaledWidth;
        tiParams.height = layoutHelper.scaledHeight;

    }

    @Override
    public void onBackPressed() {
        // Disable back button on this screen
        return;
    }

}
