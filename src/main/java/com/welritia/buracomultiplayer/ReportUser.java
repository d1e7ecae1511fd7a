/*
 * Dialog-style screen for reporting another player: it shows the player's name and picture from
 * the launching intent's "name", "pp" and "id" extras, lets the user pick one of four reasons and
 * type feedback, and sends the report as an "FM" event through CommonData. A Handler built here is
 * registered with SocketManager in init and again in onResume, so socket replies reach
 * handleMessage; an "FM" reply clears the loader and thanks the user, while a close event ends the
 * screen. finish drops the static handler and plays a closing animation.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

public class ReportUser extends BaseActivity implements View.OnClickListener {
    /**
     * Static so it can be handed to SocketManager; null until createHandler runs and again after
     * finish.
     */
    public static Handler messageHandler;
    TextView titleText, reasonOneText, reasonTwoText, reasonThreeText, reasonFourText,
            reportNameText, submitText;
    Button closeButton;
    CheckBox cheatingCheck, abusingCheck, pictureCheck, otherCheck;
    CircleImageView profileImage;
    EditText feedbackEdit;
    CommonData screenScaler = CommonData.getInstance();
    Context activityContext;
    SoundManager soundManager;
    FontLoader fontHelper;
    /**
     * reportReason starts as "Cheating" to match the check box that initViews checks by default.
     */
    String feedbackText, reportReason = "Cheating", userId, userName, profilePicUrl;
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // getStringExtra returns null for a missing extra, so any of these three can be null.
        userName = getIntent().getStringExtra("name");
        profilePicUrl = getIntent().getStringExtra("pp");
        userId = getIntent().getStringExtra("id");
        init();
    }

    private void init() {
        fontHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        activityContext = this;
        // The handler must exist before the next two lines register it with SocketManager, or a
        // null or older handler would be registered.
        createHandler();
        screenScaler.socketManager = SocketManager.getInstance(activityContext);
        SocketManager.setHandler(messageHandler);

        initViews();
        applyLayout();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        submitText = (TextView) findViewById(R.id.report_submit);
        closeButton = (Button) findViewById(R.id.btn_close);

        profileImage = (CircleImageView) findViewById(R.id.profile_avtarimage);
        reportNameText = (TextView) findViewById(R.id.report_name);
        reasonOneText = (TextView) findViewById(R.id.report_rdotxt1);
        reasonTwoText = (TextView) findViewById(R.id.report_rdotxt2);
        reasonThreeText = (TextView) findViewById(R.id.report_rdotxt3);
        reasonFourText = (TextView) findViewById(R.id.report_rdotxt4);

        cheatingCheck = (CheckBox) findViewById(R.id.checkBox1);
        abusingCheck = (CheckBox) findViewById(R.id.checkBox2);
        pictureCheck = (CheckBox) findViewById(R.id.checkBox3);
        otherCheck = (CheckBox) findViewById(R.id.checkBox4);

        feedbackEdit = (EditText) findViewById(R.id.report_edittext);
        // One scaled value is used on all four sides so the text sits evenly inside the box.
        int padding = screenScaler.scaleHeight(10);
        feedbackEdit.setPadding(padding, padding, padding, padding);
        cheatingCheck.setChecked(true);
        reportReason = "Cheating";
        reportNameText.setText("" + screenScaler.getShortName(userName));
        // The raw "pp" extra passes through resolveImageUrl before being loaded into the round
        // image view.
        String profilePic = PrefrenceManager.resolveImageUrl(profilePicUrl);
        screenScaler.loadUserImage(activityContext, profilePic, profileImage);

        //setting the on click listener
        closeButton.setOnClickListener(this);
        submitText.setOnClickListener(this);
        // The check boxes share onClick with the buttons; onClick makes them behave as a
        // single-choice group.
        cheatingCheck.setOnClickListener(this);
        abusingCheck.setOnClickListener(this);
        pictureCheck.setOnClickListener(this);
        otherCheck.setOnClickListener(this);

    }

    private void applyLayout() {
        // Must follow initViews, which init calls first, because applyTextStyles uses the view
        // fields it fills.
        applyTextStyles();

        // Each setScaledSize call changes the shared scaledWidth and scaledHeight, so each block
        // reads them right after its own call.
        screenScaler.setScaledSize(850, 720);
        FrameLayout.LayoutParams fl_params = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        fl_params.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(823, 720);
        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        fl_params.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(85, 85);
        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        // Height is taken from scaledWidth so the close button stays square on any screen.
        fl_params.height = screenScaler.scaledWidth;
        fl_params.topMargin = screenScaler.scaleHeight(160);
        fl_params.leftMargin = screenScaler.scaleWidthValue(380);

        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        fl_params.topMargin = screenScaler.scaleHeight(40);


        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
        fl_params.topMargin = screenScaler.scaleHeight(200);

        LinearLayout.LayoutParams ll_param = (LinearLayout.LayoutParams) findViewById(R.id.lin_userimg).getLayoutParams();
        ll_param.leftMargin = screenScaler.scaleWidthValue(50);

        screenScaler.setScaledSize(150, 150);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.profile_bg).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        // Width is used for both sides here and for the avatar below, keeping both circles round.
        ll_param.height = screenScaler.scaledWidth;

        screenScaler.setScaledSize(130, 130);
        fl_params = (FrameLayout.LayoutParams) findViewById(R.id.profile_avtarimage).getLayoutParams();
        fl_params.width = screenScaler.scaledWidth;
        fl_params.height = screenScaler.scaledWidth;

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_name).getLayoutParams();
        ll_param.topMargin = screenScaler.scaleHeight(5);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.lin_main_check1).getLayoutParams();
        // Chained assignment gives the left and right margins the same scaled value.
        ll_param.leftMargin = ll_param.rightMargin = screenScaler.scaleWidthValue(10);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.lin_check1).getLayoutParams();
        ll_param.bottomMargin = screenScaler.scaleHeight(20);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.lin_check2).getLayoutParams();
        ll_param.bottomMargin = screenScaler.scaleHeight(20);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_rdotxt1).getLayoutParams();
        ll_param.leftMargin = screenScaler.scaleWidthValue(10);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_rdotxt2).getLayoutParams();
        ll_param.leftMargin = screenScaler.scaleWidthValue(10);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_rdotxt3).getLayoutParams();
        ll_param.leftMargin = screenScaler.scaleWidthValue(10);

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_rdotxt4).getLayoutParams();
        ll_param.leftMargin = screenScaler.scaleWidthValue(10);

        // One 33x34 size is set once and reused for all four check boxes.
        screenScaler.setScaledSize(33, 34);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.checkBox1).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.checkBox2).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.checkBox3).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.checkBox4).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(572, 148);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_edittext).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;

        // A 638x4 strip, with scaled margins above and below it.
        screenScaler.setScaledSize(638, 4);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.lin_img).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;
        ll_param.bottomMargin = screenScaler.scaleHeight(30);
        ll_param.topMargin = screenScaler.scaleHeight(15);

        screenScaler.setScaledSize(236, 60);
        ll_param = (LinearLayout.LayoutParams) findViewById(R.id.report_submit).getLayoutParams();
        ll_param.width = screenScaler.scaledWidth;
        ll_param.height = screenScaler.scaledHeight;
    }

    private void applyTextStyles() {
        //setting the fonts
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);
        submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(36));
        submitText.setTypeface(FontLoader.bodyTypeface);
        reasonOneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        reasonOneText.setTypeface(FontLoader.bodyTypeface);
        reasonTwoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        reasonTwoText.setTypeface(FontLoader.bodyTypeface);
        reasonThreeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        reasonThreeText.setTypeface(FontLoader.bodyTypeface);
        reasonFourText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        reasonFourText.setTypeface(FontLoader.bodyTypeface);
        reportNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        reportNameText.setTypeface(FontLoader.bodyTypeface);
        feedbackEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(25));
        feedbackEdit.setTypeface(FontLoader.bodyTypeface);
    }

    private void createHandler() {
        // Built without a Looper argument, so it binds to the thread that runs init, the UI
        // thread, and dialogs and finish can be called from handleMessage.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                JSONObject obj;
                // When the payload lacks "en", eventName stays empty and matches neither branch, so
                // the message is ignored.
                String eventName = "";
                try {
                    // This is a plain substring test, so a non-JSON string that contains "en"
                    // makes the JSONObject constructor throw; the catch below logs it and the
                    // message is dropped.
                    if (msg.obj != null && msg.obj.toString().contains("en")) {
                        obj = new JSONObject(msg.obj.toString());
                        eventName = obj.getString("en");
                    }
                    if (eventName.equalsIgnoreCase("FM")) {
                        // The "FM" reply ends the wait started by submit: the loader goes and a
                        // thank-you dialog appears.
                        screenScaler.hideLoader();
                        screenScaler.showMessageDialog(ReportUser.this, "Report", "Thanks for the feedback!", 1);
                    } else if (eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                        screenScaler.hideLoader();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets Handler.handleMessage also run, which for a plain Handler
                // does nothing more.
                return false;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared CommonData and SocketManager state back at this screen, so dialogs and
        // socket replies target it after another screen has taken them over.
        screenScaler.context = this;
        screenScaler.activity = this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;
    }

    @Override
    public void finish() {
        super.finish();
        // The static reference is cleared after super.finish so it no longer points at this
        // closing screen's handler.
        messageHandler=null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    @Override
    public void onClick(View v) {
        // Forcing the box back to checked means tapping an already checked box cannot clear it, so
        // isChecked is always true and exactly one of the four boxes stays checked, its reason
        // stored in reportReason.
        if (v == cheatingCheck) {
            screenScaler.animateClick(v);
            cheatingCheck.setChecked(true);
            boolean isChecked = ((CheckBox) v).isChecked();
            if (isChecked) {
                reportReason = "Cheating";
                abusingCheck.setChecked(false);
                pictureCheck.setChecked(false);
                otherCheck.setChecked(false);
                DebugLog.log("<<<<<<<<<<<<<<<< sendString 1 " + reportReason);
            }
        }
        // Same pattern for "Abusing": check this box, clear the other three.
        if (v == abusingCheck) {
            screenScaler.animateClick(v);
            abusingCheck.setChecked(true);
            boolean isChecked = ((CheckBox) v).isChecked();
            if (isChecked) {
                reportReason = "Abusing";
                cheatingCheck.setChecked(false);
                pictureCheck.setChecked(false);
                otherCheck.setChecked(false);
                DebugLog.log("<<<<<<<<<<<<<<<< sendString 2 " + reportReason);
            }
        }
        // Same pattern for "Inappropriate Profile Picture".
        if (v == pictureCheck) {
            screenScaler.animateClick(v);
            pictureCheck.setChecked(true);
            boolean isChecked = ((CheckBox) v).isChecked();
            if (isChecked) {
                reportReason = "Inappropriate Profile Picture";
                cheatingCheck.setChecked(false);
                abusingCheck.setChecked(false);
                otherCheck.setChecked(false);
                DebugLog.log("<<<<<<<<<<<<<<<< sendString 3 " + reportReason);
            }
        }
        // Same pattern for "Other".
        if (v == otherCheck) {
            screenScaler.animateClick(v);
            otherCheck.setChecked(true);
            boolean isChecked = ((CheckBox) v).isChecked();
            if (isChecked) {
                reportReason = "Other";
                cheatingCheck.setChecked(false);
                abusingCheck.setChecked(false);
                pictureCheck.setChecked(false);
                DebugLog.log("<<<<<<<<<<<<<<<< sendString 4 " + reportReason);
            }
        }
        // Check box taps are handled above this line and are never throttled; only close and
        // submit are debounced at 500 ms.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == closeButton) {
            screenScaler.animateClick(v);
            // finish is posted 100 ms after the click animation starts instead of running at once.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        }
        if (v == submitText) {
            screenScaler.animateClick(v);
            // Trimmed first, so feedback made only of spaces counts as empty and gets the alert
            // below.
            feedbackText = feedbackEdit.getText().toString().trim();
            if (feedbackText.length() > 0 && feedbackText.trim().length() != 0) {
                // The loader stays up until the "FM" reply or the close event reaches
                // messageHandler and hides it.
                screenScaler.showLoader(ReportUser.this, getResources().getString(R.string.Please_Wait));
                // The text is read again and trimmed here, giving the same value as feedbackText.
                JSONObject requestData = RequestBuilder.buildReportData(userId,
                        feedbackEdit.getText().toString().trim(), reportReason, userName);
                screenScaler.sendEvent("FM", requestData);
            } else {
                screenScaler.showMessageDialog(ReportUser.this, "Alert", "Please Enter Your feedback!", 0);
            }
        }
    }
}
