/*
 * Runs the login screen: while a server is chosen it shows an animated progress bar, then it
 * either logs in again with the stored login type or shows the guest, Facebook and offline
 * buttons. initialize() builds the static loginHandler, and onResume() hands it to SocketManager,
 * so server replies come back as messages whose JSON "en" field picks a branch. The usual path is
 * showLoginButton, then requestConfig, then a config event, then handleStartup, then an SP event,
 * then Dashboard. A new user gets one more step, a DB event, before Dashboard opens. The Facebook
 * path joins it through finishFacebookLogin. loaderLevel and loaderTimer are shared between the UI
 * thread and the loader's Timer thread.
 */
package com.welritia.buracomultiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    String logTag = LoginActivity.class.getSimpleName();
    CommonData appHelper;
    FontLoader fontHelper;
    Context context;
    TextView guestLoginButton, facebookButton, facebookText, loaderText,
            orText, offlineButton;

    LinearLayout progressLayout, bottomButtons;
    ImageView progressBarBg, logoImage;
    /**
     * Static, so socket code can post to it through SocketManager.setHandler; createHandler fills
     * it on each onCreate and finish() sets it back to null.
     */
    public static Handler loginHandler;
    FrameLayout mainFrame;
    private final boolean enabled = true;

    CallbackManager callbackManager;
    LoginManager loginManager;
    /**
     * The "data" object of the last SP event with err false; the DB branch reads it, so when no
     * such SP event has arrived first, userData.toString() throws inside handleMessage, the catch
     * logs it and no Dashboard opens.
     */
    JSONObject userData;

    // current level of the progress bar drawable
    int loaderLevel = 0;
    /**
     * Each call to startLoaderAnimation cancels the Timer kept here and creates a new one, which
     * finish() and onDestroy() cancel.
     */
    Timer loaderTimer;
    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime(); onClick drops taps that
     * come less than 500 ms after it.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before any login can start, because onActivityResult forwards every result to it
        // and loginWithFacebook registers its callback on it.
        callbackManager = CallbackManager.Factory.create();
        setContentView(R.layout.activity_login);
        initialize();
    }

    /**
     * initialize the views , listeners objects used in activity
     */
    private void initialize() {

        // Must run before openServerPopup below, which passes loginHandler to
        // checkServerConnection; the callback only touches appHelper when a message arrives, so
        // appHelper can still be unset at this point.
        createHandler();
        context = LoginActivity.this;
        appHelper = CommonData.getInstance(context);
        fontHelper = new FontLoader(context);
        appHelper.socketManager = SocketManager.getInstance(context);
        // The same URL is rebuilt in openServerPopup; finishFacebookLogin reuses the value kept
        // here when the socket is not connected.
        appHelper.chooseServerUrl = getString(R.string.server_url) + "/chooseServer?det=android&v="
                + appHelper.appVersion;
        bindViews();
        appHelper.registerGcm();
        startLoaderAnimation(1);

        // show the reconnect message if one was passed, otherwise pick a server
        if (getIntent().hasExtra("RCONNECT")) {
            DebugLog.logWithTag(logTag,
                    "Login has Reconnect data.................!");
            // With a reconnect message no server check starts here; the text from the "RCONNECT"
            // extra is shown in a dialog instead.
            appHelper.showMessageDialog(LoginActivity.this, "Alert",
                    getIntent().getStringExtra("RCONNECT"), 2);
        } else {
            DebugLog.logWithTag(logTag,
                    "Login has NOT Reconnect data.................!");

            // Open popup to select the server
            openServerPopup(1);
        }
        appHelper.logFacebookKeyHash(this);
    }

    /**
     * caller is used only in the log line: 1 from initialize, 2 from the RCONNECT event and 3 from
     * the Logincheck event. Without network it opens the no-internet screen. Any exception is
     * printed and then ignored, so a failure leaves the loader running with no buttons shown.
     */
    private void openServerPopup(int caller) {
        try {
            DebugLog.logWithTag(logTag,
                    "openPopup_SelectServer called from " + caller);
            if (appHelper.isNetworkAvailable(context)) {
                appHelper.chooseServerUrl = getString(R.string.server_url) + "/chooseServer?det=android&v="
                        + appHelper.appVersion;
                appHelper.checkServerConnection(LoginActivity.this,
                        appHelper.chooseServerUrl, loginHandler);
            } else {
                appHelper.startNoInternetActivity((Activity) context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * show the main buttons on UI
     */
    private void showLoginButtons() {
        // Swaps the progress panel for the buttons but leaves loaderTimer running; only finish()
        // and onDestroy() cancel it.
        progressLayout.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.VISIBLE);
        offlineButton.setVisibility(View.VISIBLE);
    }

    /**
     * show the loading views on UI
     */
    private void showLoadingPanel() {
        // Each call replaces the loader's timer with a new one on the shared loaderLevel.
        startLoaderAnimation(1);
        progressLayout.setVisibility(View.VISIBLE);
        bottomButtons.setVisibility(View.GONE);
        offlineButton.setVisibility(View.GONE);

    }

    /**
     * bind the view and create the required objects used in views
     */

    private void bindViews() {
        guestLoginButton = (TextView) findViewById(R.id.btnGuestLogin);
        facebookButton = (TextView) findViewById(R.id.fb_btn);
        facebookText = (TextView) findViewById(R.id.fb_txt);
        offlineButton = (TextView) findViewById(R.id.btnOffline);
        orText = (TextView) findViewById(R.id.txt_or);
        loaderText = (TextView) findViewById(R.id.loadertext);
        progressBarBg = (ImageView) findViewById(R.id.progressbarbg);
        logoImage = (ImageView) findViewById(R.id.logo);
        mainFrame = (FrameLayout) findViewById(R.id.main_frm);
        progressLayout = (LinearLayout) findViewById(R.id.progress_lin);
        bottomButtons = (LinearLayout) findViewById(R.id.bottom_btn);
        // Both button groups start hidden and appear only through showLoginButtons once startup
        // decides that no automatic login will happen.
        bottomButtons.setVisibility(View.GONE);
        offlineButton.setVisibility(View.GONE);
        guestLoginButton.setOnClickListener(this);
        offlineButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        // Set the text sizes
        guestLoginButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(32));
        // Sizes use COMPLEX_UNIT_PX with values scaled by appHelper, so they follow appHelper's
        // screen scaling and not the system font-size setting.
        facebookButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(32));
        facebookText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(20));
        loaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(30));
        orText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(30));
        offlineButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                appHelper.scaleWidthFloat(30));

        // Set the fonts
        guestLoginButton.setTypeface(FontLoader.bodyTypeface);
        facebookButton.setTypeface(FontLoader.bodyTypeface);
        facebookText.setTypeface(FontLoader.bodyTypeface);
        loaderText.setTypeface(FontLoader.bodyTypeface);
        orText.setTypeface(FontLoader.bodyTypeface);
        offlineButton.setTypeface(FontLoader.bodyTypeface);

        // Set margins and heights to controls
        layoutViews();
    }

    /**
     * animates the progress bar
     */
    private void startLoaderAnimation(final int caller) {
        try {
            // One timer at a time: the one this replaces stops.
            if (loaderTimer != null) {
                loaderTimer.cancel();
            }
            loaderTimer = new Timer();
            // The first tick comes after 200 ms and then one every 20 ms, each adding 14 to
            // loaderLevel. The level passes the Drawable maximum of 10000 on tick 715 (715 × 14 =
            // 10010), so one sweep takes about 14.3 s before it wraps to 0.
            loaderTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // This runs on the Timer thread, while the runnable posted below reads
                    // loaderLevel later on the UI thread, so it may show a value from a later
                    // tick.
                    loaderLevel = loaderLevel + 14;
                    LoginActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Runs on every tick so the bar stays drawn above its siblings even
                            // after other views are brought forward.
                            progressBarBg.bringToFront();
                            progressBarBg.setVisibility(View.VISIBLE);
                            progressBarBg.setImageLevel(loaderLevel);
                        }
                    });

                    // The runnable above may already carry the overflowing level (for example
                    // 10010); this second runnable is posted after it, so the bar then drops back
                    // to 0.
                    if (loaderLevel > 10000) {
                        loaderLevel = 0;
                        LoginActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                progressBarBg.setImageLevel(loaderLevel);
                            }
                        });

                    }

                }
            }, 200, 20);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Set margins and sizes to controls
     */
    private void layoutViews() {
        // common layout
        appHelper.setScaledSize(673, 635);
        // setScaledSize writes appHelper.scaledWidth and scaledHeight, and the lines after it read
        // them; every block depends on the last setScaledSize call made before it, so keep each
        // call in front of its block.
        FrameLayout.LayoutParams fParams = (FrameLayout.LayoutParams) findViewById(
                R.id.logo).getLayoutParams();
        fParams.width = appHelper.scaledWidth;
        fParams.height = appHelper.scaledHeight;

        // off button
        appHelper.setScaledSize(250, 60);
        FrameLayout.LayoutParams OffParams = (FrameLayout.LayoutParams) offlineButton
                .getLayoutParams();
        OffParams.bottomMargin = appHelper.scaleHeight(10);
        OffParams.width = appHelper.scaledWidth;
        OffParams.height = appHelper.scaledHeight;
        FrameLayout.LayoutParams buttonsParams = (FrameLayout.LayoutParams) bottomButtons
                .getLayoutParams();
        buttonsParams.bottomMargin = appHelper.scaleHeight(90);

        appHelper.setScaledSize(371, 82);
        LinearLayout.LayoutParams fbParams = (LinearLayout.LayoutParams) facebookButton
                .getLayoutParams();
        fbParams.width = appHelper.scaledWidth;
        fbParams.height = appHelper.scaledHeight;
        // The left padding keeps the 40/371 ratio of the design width; for example, a scaled width
        // of 742 gives 80 px.
        facebookButton.setPadding(appHelper.scaledWidth * 40 / 371, 0, 0, 0);

        LinearLayout.LayoutParams gLParams = (LinearLayout.LayoutParams) guestLoginButton
                .getLayoutParams();
        gLParams.width = appHelper.scaledWidth;
        gLParams.height = appHelper.scaledHeight;
        // Divides by 400, not by the 371 the size was set from; with a scaled width of 371 this
        // gives 18550 / 400 = 46 px after integer division.
        guestLoginButton.setPadding(appHelper.scaledWidth * 50 / 400, 0, 0, 0);
        appHelper.setScaledSize(56, 56);
        LinearLayout.LayoutParams orParams = (LinearLayout.LayoutParams) orText
                .getLayoutParams();
        orParams.width = appHelper.scaledWidth;
        // The height is set from scaledWidth too, so the "or" view is always square.
        orParams.height = appHelper.scaledWidth;
        orParams.leftMargin = orParams.rightMargin = appHelper.scaleWidthValue(50);
        FrameLayout.LayoutParams progressParams = (FrameLayout.LayoutParams) progressLayout
                .getLayoutParams();
        progressParams.bottomMargin = appHelper.scaleHeight(60);
        LinearLayout.LayoutParams loaderParams = (LinearLayout.LayoutParams) findViewById(
                R.id.progressbar_contlogin).getLayoutParams();
        loaderParams.topMargin = appHelper.scaleHeight(8);
        appHelper.setScaledSize(648, 65);
        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams) progressBarBg
                .getLayoutParams();
        barParams.width = appHelper.scaledWidth;
        barParams.height = appHelper.scaledHeight;

    }

    /**
     * releases the background images before the activity is destroyed
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The loader Timer runs on its own thread and keeps calling runOnUiThread until it is
        // cancelled.
        if (loaderTimer != null) {
            loaderTimer.cancel();
        }

        // Resource id 0 removes these backgrounds, so their drawables are no longer held by the
        // views.
        logoImage.setBackgroundResource(0);

        mainFrame.setBackgroundResource(0);
    }

    @Override
    public void finish() {
        // handleMessage calls this after it starts Dashboard and on a DashbaordOffline event, and
        // the offline button calls it after its delay, so each of those paths stops the loader and
        // hides the dialog here; the static handler is cleared here and not in onDestroy.
        super.finish();
        try {
            if (loginHandler != null) {
                loginHandler = null;
            }
            if (loaderTimer != null) {
                loaderTimer.cancel();
                loaderTimer = null;
            }
            appHelper.hideLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the handler to handle responses sent by the server
     */

    private void createHandler() {
        // Built on the UI thread, so messages are handled there. Each msg.obj must be text holding
        // a JSON object with an "en" event name, which is matched without regard to case.
        // Returning false lets the Handler's own handleMessage run afterwards as well.
        loginHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Text that is not JSON, or has no "en" key, throws; the catch at the end
                    // prints it and the message is dropped.
                    JSONObject jData = new JSONObject(msg.obj.toString());
                    String eventName = jData.getString("en");
                    if (eventName.equalsIgnoreCase("showLoginButton")) {
                        // The config request is sent before hideLoader is called.
                        requestConfig();

                        appHelper.hideLoader();

                    } else if (eventName.equalsIgnoreCase("SP")) {
                        // A missing "err" key also throws and falls into the catch, so neither the
                        // buttons nor Dashboard appear.
                        if (!jData.getBoolean("err")) {
                            PrefrenceManager.setUserId(jData
                                    .getJSONObject("data").getString("_id"));
                            PrefrenceManager.setUserUniqueId(jData
                                    .getJSONObject("data").getString("uin"));
                            // When getFirstTime() is 0, Dashboard does not open yet: the WW and DB
                            // events go out, and the DB reply further down opens Dashboard with
                            // the userData saved here.
                            if (PrefrenceManager.getFirstTime() == 0) {
                                userData = jData.getJSONObject("data");
                                appHelper.sendEvent("WW",
                                        RequestBuilder.buildUidData(PrefrenceManager
                                                .getStoredUserId()));
                                appHelper.sendEvent("DB",
                                        RequestBuilder.buildUidData(PrefrenceManager
                                                .getStoredUserId()));
                            } else {
                                userData = jData.getJSONObject("data");
                                Intent intent = new Intent(LoginActivity.this,
                                        Dashboard.class);
                                // Dashboard gets the player's data as a JSON string under "SPR".
                                intent.putExtra("SPR", userData.toString());
                                startActivity(intent);
                                finish();
                            }

                        } else {
                            // When err is true, the loader closes and the user gets the manual login
                            // buttons.
                            appHelper.hideLoader();
                            showLoginButtons();
                        }
                    } else if (eventName.equalsIgnoreCase("config")) {
                        DebugLog.logWithTag(logTag,
                                "CONFIG EVENT RECEIVED ::: ");
                        appHelper.serverConfig = jData.getJSONObject("data");
                        // The key is optional; when it is missing, maintenanceOn keeps whatever
                        // value it had before.
                        if (jData.getJSONObject("data").has("MAINTAINANCE_MODE")) {
                            appHelper.maintenanceOn = jData.getJSONObject("data")
                                    .getBoolean("MAINTAINANCE_MODE");
                            if (appHelper.maintenanceOn) {
                                appHelper.maintenanceStartAfter = jData
                                        .getJSONObject("data")
                                        .getJSONObject("MAINTAINANCE_DATA")
                                        .getInt("StartAfter");
                                appHelper.maintenanceRemoveAfter = jData
                                        .getJSONObject("data")
                                        .getJSONObject("MAINTAINANCE_DATA")
                                        .getInt("RemoveAfter");

                                // Negative delays are clamped, so a StartAfter of -30 is stored as
                                // 0.
                                if (appHelper.maintenanceStartAfter < 0)
                                    appHelper.maintenanceStartAfter = 0;
                                if (appHelper.maintenanceRemoveAfter < 0)
                                    appHelper.maintenanceRemoveAfter = 0;
                            }
                        }
                        // Startup goes on whether or not maintenance is on; only the stored values
                        // change.
                        handleStartup();
                    } else if (eventName.equalsIgnoreCase("RCONNECT")) {
                        // A reconnect and a Logincheck both run the whole server check again,
                        // which leads back through showLoginButton and config.
                        openServerPopup(2);

                    } else if (eventName.equalsIgnoreCase("Logincheck")) {
                        openServerPopup(3);

                    } else if (eventName.equalsIgnoreCase("DashbaordOffline")) {
                        // Closes this screen without opening another one.
                        LoginActivity.this.finish();
                    } else if (eventName.equalsIgnoreCase("DB")) {
                        // The whole DB message is stored, not only its data part;
                        // dailyBonusPending tells other screens it is waiting.
                        appHelper.dailyBonusData = new JSONObject(msg.obj
                                .toString());

                        appHelper.dailyBonusPending = true;
                        DebugLog.log("<<<<<<<<<<<< DAILY_Bonus login "
                        );

                        Intent intent = new Intent(LoginActivity.this,
                                Dashboard.class);
                        intent.putExtra("SPR", userData.toString());
                        startActivity(intent);
                        finish();
                    }
                } catch (Exception e) {

                    e.printStackTrace();
                }

                return false;
            }
        });
    }

    private void handleStartup() {
        // An empty login type means no earlier login, so the buttons are shown. Any stored type,
        // such as "guest" or "fb" written by onClick and finishFacebookLogin, starts a session
        // login straight away.
        if (PrefrenceManager.getLoginType().equals("")) {
            showLoginButtons();
        } else {
            startLoaderAnimation(0);
            RequestBuilder.loginWithSession(appHelper);
        }
    }

    @Override
    public void onClick(View v) {

        // Uses elapsedRealtime, so clock changes do not affect it; a second tap 300 ms after an
        // accepted one returns here, and lastClickTime is not moved.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (v == guestLoginButton) {
            appHelper.animateClick(v);
            appHelper.showLoader(LoginActivity.this, getResources()
                    .getString(R.string.Please_Wait));
            showLoadingPanel();
            // Stored before the request, so a later handleStartup finds a type and logs in
            // automatically.
            PrefrenceManager.setLoginType("guest");
            RequestBuilder.loginWithSession(appHelper);
        } else if (v == facebookButton) {
            appHelper.animateClick(v);
            appHelper.showLoader(LoginActivity.this, getResources()
                    .getString(R.string.Please_Wait));
            showLoadingPanel();
            loginWithFacebook();
        } else if (v == offlineButton) {
            // No server login happens here. The socket is disconnected, isOffline is set, and
            // Dashboard opens after 1000 ms with no "SPR" extra.
            showLoadingPanel();
            appHelper.autoReconnect = false;

            appHelper.socketManager.disconnect();
            appHelper.isOffline = true;
            loginHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LoginActivity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Intent intent = new Intent(LoginActivity.this,
                                    Dashboard.class);
                            startActivity(intent);
                            finish();
                        }
                    });

                }
            }, 1000);

        }

    }

    // ========================================================================
    // Functions for facebook login
    // ========================================================================

    public void loginWithFacebook() {
        loginManager = LoginManager.getInstance();
        String[] permissions = {"public_profile", "email"};
        // Facebook delivers the result through onActivityResult, which forwards it to
        // callbackManager, so the callback registered next still receives it.
        loginManager.logInWithReadPermissions(this, Arrays.asList(permissions));
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is saved before the profile request; it is saved even when the profile
                // fetch below fails.
                PrefrenceManager.setFbToken(loginResult.getAccessToken().getToken());
                // The fields parameter set below asks for id, name, email, gender and birthday;
                // only id, name and email are read.
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject user, GraphResponse response) {
                                try {
                                    if (user != null) {
                                        // Email is optional in the reply, so an empty string is
                                        // stored when it is absent.
                                        if (user.has("email")
                                                && user.getString("email") != null) {
                                            PrefrenceManager.setEmailId(user
                                                    .getString("email"));
                                        } else {
                                            PrefrenceManager.setEmailId("");
                                        }
                                        // A missing id or name throws a JSONException and ends in
                                        // the catch, which shows the buttons and the toast.
                                        String userId = user.getString("id");
                                        String name = user.getString("name");
                                        PrefrenceManager.setFbId(userId);
                                        PrefrenceManager.setUserName(name);
                                        finishFacebookLogin();
                                    } else {
                                        appHelper.hideLoader();
                                        showLoginButtons();

                                        Toast.makeText(
                                                getApplicationContext(),
                                                "There is error with your facebook account",
                                                Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    appHelper.hideLoader();
                                    showLoginButtons();
                                    Toast.makeText(
                                            getApplicationContext(),
                                            "There is error with your facebook account",
                                            Toast.LENGTH_SHORT)
                                            .show();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters
                        .putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();

            }

            @Override
            public void onCancel() {
                DebugLog.log("FACEBOOK ONCANCEL");
                // Cancel and error both close the loader and bring the buttons back, so the user
                // can try again.
                appHelper.hideLoader();
                showLoginButtons();
            }

            @Override
            public void onError(FacebookException exception) {

                DebugLog.log("FACEBOOK ONERROR:: " + exception.getMessage());
                appHelper.hideLoader();
                showLoginButtons();
            }
        });
    }

    protected void finishFacebookLogin() {
        // With a live socket the "fb" type is stored and a session login is sent. Otherwise the
        // server check runs again, and its showLoginButton and config events end in handleStartup,
        // which acts on the login type stored at that time.
        if (appHelper.socketManager.isConnected()) {
            try {

                PrefrenceManager.setLoginType("fb");
                RequestBuilder.loginWithSession(appHelper);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            showLoadingPanel();
            if (appHelper.isNetworkAvailable(context)) {
                appHelper.checkServerConnection(LoginActivity.this,
                        appHelper.chooseServerUrl, loginHandler);
            } else {
                appHelper.startNoInternetActivity((Activity) context);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared helpers back at this activity each time it comes to the front, so
        // socket events reach loginHandler again after another screen had taken them.
        appHelper.context = this;
        appHelper.activity = this;
        SocketManager.setHandler(loginHandler);
        SocketManager.context = this;
    }

    private void requestConfig() {
        try {
            // Sends {"det":"android"}; the reply comes back to loginHandler as the "config" event.
            JSONObject jData = new JSONObject();
            jData.put("det", "android");
            appHelper.sendEvent("config", jData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forwarding the Facebook login callback would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        DebugLog.log("<<<<<<<<<< requestCode " + requestCode);
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling it clears the dashboard flag and kills the whole process,
        // not just this screen.
        super.onBackPressed();

        try {
            PrefrenceManager.setDashboardVisible(false);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
