/*
 * Runs the game lobby. onCreate calls initialize, which creates the socket handler and takes the
 * shared CommonData and SocketManager instances, then sizes, styles and wires every view before
 * any later step reads them. Socket replies arrive as JSON text whose en value picks a branch in
 * the handler; the branches open table, reward, profile, level-up and login screens, restart the
 * maintenance countdown, show a timed challenge popup or switch the lobby offline. Lobby state
 * lives in CommonData fields and PrefrenceManager values rather than in the activity, so each
 * onResume points the shared activity, context and socket handler back at this screen. Separate
 * methods build the login, Facebook-connect, exit and challenge dialogs, and a chain of card and
 * label animations restarts itself in a loop.
 */
package com.welritia.buracomultiplayer;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.Keys;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main lobby screen. It sizes every control in design units of a 1280-wide screen, takes socket
 * replies through the static messageHandler, and switches between two control sets depending on
 * gameController.isOffline.
 */
public class Dashboard extends BaseActivity implements View.OnClickListener {

    /**
     * The view fields below are bound in findViews and sized in layoutViews, both reached from
     * initialize, so no method may read them before initialize has run.
     */
    ImageView shareImage, turboTextImage, classicTextImage;
    Button twoPlayerTurboButton, fourPlayerTurboButton, twoPlayerClassicButton, fourPlayerClassicButton;
    FrameLayout singleModeOptionFrame, multiModeOptionFrame;
    FrameLayout bootValueFrame, classicModeFrame;
    FrameLayout classicCardsFrame, turboModeButton;
    /**
     * activity holds this same Dashboard as a Context; refreshProfileViews and showChallengeDialog
     * pass it to loadUserImage.
     */
    Context activity;
    TextView usernameText, chipsText, versionText, messageCountText,
            facebookCountText, bootValueText;
    Button settingsButton, helpButton, leaderboardButton, inviteButton, buddiesButton, notificationButton;
    RelativeLayout profileButton, chipsButton;
    CircleImageView userImage;
    ImageView freeChipsImage;
    /**
     * gameController is the shared CommonData instance taken in initialize. Every setScaledSize
     * call overwrites its scaledWidth and scaledHeight fields, so each sizing block must read them
     * straight after its own call and before the next one.
     */
    CommonData gameController;
    FontLoader fontManager;
    /**
     * dashboardVisible is static, so it outlives any one Dashboard instance; onDestroy clears it
     * together with the stored preference of the same meaning.
     */
    static public boolean dashboardVisible;
    /**
     * turboOpen and classicOpen record which play panel is expanded. onClick toggles each one, a
     * tap on the empty lobby closes both, and starting a game or tapping the boot value closes the
     * panel involved.
     */
    boolean turboOpen, classicOpen;
    /**
     * messageHandler is static so socket code and other screens can post to the live lobby. It is
     * created in createMessageHandler, registered with SocketManager in initialize and onResume,
     * and set to null in finish and onDestroy, so every sender must check it for null first.
     */
    static public Handler messageHandler;
    RelativeLayout dashboardLayout, headerLayout, playButtonsLayout;
    TextView toastText;
    /**
     * Four turbo and five classic card images, resolved by the names turbo_card_1 to turbo_card_4
     * and classic_card_1 to classic_card_5; the animation methods index these arrays directly with
     * their cursors.
     */
    ImageView[] turboCardViews = new ImageView[4];
    ImageView[] classicCardViews = new ImageView[5];
    /**
     * bootMatched is set only in onCreate, when the stored bootValue equals one of the listed
     * entry values; while it stays false, onCreate snaps bootValue to the nearest lower entry.
     */
    boolean bootMatched = false;
    /**
     * turboCardIndex and classicCardIndex are the cursors of the card animation loop. Each is
     * advanced in an onAnimationEnd callback and wrapped back to 0 after its last card, index 3
     * for turbo and index 4 for classic.
     */
    int turboCardIndex = 0, classicCardIndex = 0;
    /**
     * lastClickTime is the elapsedRealtime of the last click onClick accepted; it drives the 500
     * ms debounce.
     */
    private long lastClickTime = 0;
    /**
     * maintenanceSecondsLeft is this screen's own countdown value. The Timer thread decrements it
     * once a second and the UI thread formats it; a config or Mmn reply overwrites it and restarts
     * the timer.
     */
    int maintenanceSecondsLeft;
    Timer maintenanceTimer;
    /**
     * shareMessage is the fixed body of the share intent; the share click appends a space and
     * gameController.shareLink.
     */
    String shareMessage = "Buraco Multiplayer. Join me in world's largest Buraco Multiplayer and win free chips & Prizes every week.";
    ImageView wifiImage;
    Dialog loginDialog;
    private Dialog facebookDialog;
    private Dialog exitDialog;
    SoundManager soundManager;
    CallbackManager callbackManager;
    LoginManager loginManager;
    com.facebook.share.widget.GameRequestDialog inviteDialog;
    CircleImageView challengeAvatar;
    TextView challengeUserName, challengeBetAmount, challengeInvitedText, challengePlayerCount;
    Button acceptButton, rejectButton, neverButton;
    /**
     * challengeDialog and challengeTimer are created by showChallengeDialog. The dialog object is
     * built once and reused for later challenges, while the timer is replaced on every challenge
     * and dismisses the dialog after 10 seconds.
     */
    Dialog challengeDialog = null;
    Timer challengeTimer = null;
    /**
     * challengeSeat and challengeJoinId hold the si and JTB_Id values of the last challenge shown;
     * the Accept button sends them back in the JTB event.
     */
    int challengeSeat;
    String challengeJoinId;
    /**
     * translateAnimation is shared by the turbo up and down steps. Each step builds a new
     * animation, stores it here and attaches the listener that starts the following step.
     */
    TranslateAnimation translateAnimation;
    /**
     * statusListener, when set, receives the same countdown text as the on-screen banner on every
     * maintenance tick.
     */
    static private StatusTextListener statusListener;
    public interface StatusTextListener {
        void setStatusText(String statusText);
    }


    /**
     * Order matters in onCreate: initialize must run first because it assigns gameController and
     * the views that every later step reads. After it come the one-time tutorial offer, the
     * maintenance resume, the boot value snap with the UEC send, then the weekly winner and daily
     * bonus screens, and last the SPR profile passed in the intent.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The CallbackManager has to exist before any Facebook login or invite is started;
        // onActivityResult forwards every result to it so the registered callbacks fire.
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.dashboard);
        // FLAG_KEEP_SCREEN_ON stops the display from sleeping while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
        // The tutorial offer appears at most once ever, because the flag is stored before the
        // dialog opens. With isOffline set it is offered on first arrival; otherwise only when the
        // login count is 1.
        if (gameController.isOffline) {
            if (!PrefrenceManager.isTutorialShown()) {
                PrefrenceManager.setTutorialShown(true);
                gameController.showMessageDialog(Dashboard.this, "Tutorial",
                        "Would you like to check How to Play?", 4);
            }
        } else if(PrefrenceManager.getFirstTime() == 1){
            if (!PrefrenceManager.isTutorialShown()) {
                PrefrenceManager.setTutorialShown(true);
                gameController.showMessageDialog(Dashboard.this, "Tutorial",
                        "Would you like to check How to Play?", 4);
            }
        }

        // maintenanceStartAfter keeps the StartAfter seconds from the last config reply, and maintenanceOn
        // keeps its maintenance flag. This activity counts down only its own copy, so a new
        // dashboard restarts from the stored value.
        if (gameController.maintenanceStartAfter > 0 && gameController.maintenanceOn == true) {
            maintenanceSecondsLeft = gameController.maintenanceStartAfter;
            startMaintenanceCountdown();
        }
        try {
            // The boot value is adjusted and UEC sent only when online; in the isOffline state the
            // listed entries are not read here at all.
            if (!gameController.isOffline) {
                // bootMatched is set when the current bootValue equals some listed
                // BootValue.
                for (int i = 0; i < gameController.bootValues.size(); i++) {
                    // Each entry's ENTRY_KEY value is a decimal string. One that fails to parse
                    // throws NumberFormatException, which the outer catch takes, skipping the rest
                    // of the snap and the UEC send.
                    if (Long.parseLong(gameController.bootValues.get(i).get(Keys.ENTRY_KEY)) == gameController.bootValue) {
                        bootMatched = true;
                    }
                }
                if (!bootMatched) {
                    // Without an exact match, walking from the end takes the first listed value
                    // not above the stored one, the nearest lower. It stays when every entry is
                    // higher. Example: entries 100, 500, 1000 with 700 stored take 500.
                    for (int i = gameController.bootValues.size() - 1; i >= 0; i--) {
                        if (Long.parseLong(gameController.bootValues.get(i).get(Keys.ENTRY_KEY)) <= gameController.bootValue) {
                            gameController.bootValue = Long.parseLong(gameController.bootValues.get(i).get(Keys.ENTRY_KEY));
                            break;
                        }
                    }
                }
                // A bootValue of 0 counts as unset, so no UEC event goes out. A non-zero value
                // lower than every entry is left unchanged by the search above, and UEC still goes
                // out.
                if (gameController.bootValue != 0) {
                    try {
                        gameController.sendEvent("UEC", RequestBuilder.buildChipsData());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // weeklyWinnerReply holds a weekly-winner reply. err true opens nothing. A non-empty WU list
        // opens the leaderboard with the list as WWN, and an empty one opens Weeklywinner_Ownuser.
        if (gameController.weeklyWinnerReply.length() > 0) {
            try {
                // The stored reply is parsed afresh on every onCreate; a missing err, data or WU
                // key throws JSONException, which the catch below takes, so nothing opens.
                JSONObject resJobj = new JSONObject(
                        gameController.weeklyWinnerReply);

                if (!resJobj.getBoolean("err")) {
                    if (resJobj.getJSONObject("data").getJSONArray("WU")
                            .length() > 0) {
                        // The WU array travels as its JSON text in the WWN extra; the receiving
                        // screen has to parse it again.
                        Intent intent = new Intent(this,
                                WeeklyWinnerLeaderboard.class);
                        intent.putExtra("WWN", resJobj.getJSONObject("data")
                                .getJSONArray("WU").toString());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this,
                                Weeklywinner_Ownuser.class);
                        startActivity(intent);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // dailyBonusPending is a one-shot flag and dailyBonusData the stored reply. An empty reply
        // leaves the flag set, so a later onCreate can still show the bonus once data arrives.
        if (gameController.dailyBonusPending) {
            if (gameController.dailyBonusData.length() > 0) {
                // dailyBonusPending is cleared before parsing, so the daily bonus is considered once per
                // login even when its JSON fails to parse.
                gameController.dailyBonusPending = false;
                try {
                    JSONObject resJobj = new JSONObject(
                            gameController.dailyBonusData.toString());

                    // Only collected equal to 0 opens DailyReward; the whole reply text goes along
                    // in the DB extra, the same extra the DB socket branch fills.
                    if (resJobj.getJSONObject("data").getInt("collected") == 0) {
                        Intent intent = new Intent(this, DailyReward.class);
                        intent.putExtra("DB", gameController.dailyBonusData.toString());
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // SPR is an intent extra holding a profile JSON object. It is applied last, after the
        // screens above have been started; a parse failure only prints the stack trace and leaves
        // the stored values as they were.
        if (getIntent().hasExtra("SPR")) {
            try {
                JSONObject data = new JSONObject(getIntent().getStringExtra("SPR"));
                DebugLog.log("<<<<<<<<<<<<<<<<  Dashboard "+data.toString());
                // applyUserProfile stores the profile, may send RJT to rejoin a table, then
                // redraws the views and the control state.
                applyUserProfile(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static state outlives the activity, so it is cleared here. messageHandler becomes null, and
     * code that checks it stops posting to this screen. A challenge dialog still showing is
     * dismissed so its window is not leaked, and the maintenance and challenge timers stop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DebugLog.log("<<<<<<<<<<<<<<<<<<< Dashboard onDestroy");
        // Both the static flag and its stored preference are cleared, so code reading either one
        // sees no dashboard.
        dashboardVisible = false;
        PrefrenceManager.setDashboardVisible(false);
        if (messageHandler != null) {
            messageHandler = null;
        }
        if (challengeDialog != null && challengeDialog.isShowing()) {
            challengeDialog.dismiss();
        }
        if (maintenanceTimer != null) {
            maintenanceTimer.cancel();
        }
        if (challengeTimer != null) {
            challengeTimer.cancel();
        }

        // Clean up image sources and backgrounds of the views
        clearViewBackgrounds(dashboardLayout);
    }
    
    /**
     * Recursively clears image sources and backgrounds of the child views.
     */
    private void clearViewBackgrounds(ViewGroup viewGroup) {
        if (viewGroup == null) return;
        
        // The walk recurses into each ViewGroup but clears backgrounds only on leaf views; the
        // groups themselves, dashboardLayout included, keep theirs. Leaf ImageViews also lose
        // their image source.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                clearViewBackgrounds((ViewGroup) child);
            } else if (child != null) {
                try {
                    // Clear ImageView source
                    if (child instanceof ImageView) {
                        // Resource id 0 removes the ImageView's drawable; a failure here is only
                        // logged, and the background below is still cleared.
                        try {
                            ((ImageView) child).setImageResource(0);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    // Clear background
                    child.setBackgroundResource(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * findViews binds every field the rest of the activity uses and then calls layoutViews, so
     * sizing, text styles, listeners and the first card animation all run inside this one call
     * from initialize.
     */
    private void findViews() {
        dashboardLayout=(RelativeLayout)findViewById(R.id.dashboard);
        // header
        headerLayout = (RelativeLayout) findViewById(R.id.frm_header);
        playButtonsLayout = (RelativeLayout) findViewById(R.id.frm_play_buttons);
        usernameText = (TextView) findViewById(R.id.txt_username);
        chipsText = (TextView) findViewById(R.id.txt_chips);
        messageCountText = (TextView) findViewById(R.id.message_cnt);
        facebookCountText = (TextView) findViewById(R.id.facebook_cnt);
        // Both badges start hidden; updateBadgeCounts shows them once counts are known, on resume,
        // after a profile and on NRC or OFC.
        facebookCountText.setVisibility(View.GONE);
        messageCountText.setVisibility(View.GONE);
        userImage = (CircleImageView) findViewById(R.id.img_user);

        settingsButton = (Button) findViewById(R.id.btn_setting);
        helpButton = (Button) findViewById(R.id.btn_help);
        leaderboardButton = (Button) findViewById(R.id.btn_leaderboard);
        inviteButton = (Button) findViewById(R.id.btn_invite);
        buddiesButton = (Button) findViewById(R.id.btn_buddies);
        notificationButton = (Button) findViewById(R.id.btn_noti);

        freeChipsImage = (ImageView) findViewById(R.id.img_btn_freechip);
        shareImage = (ImageView) findViewById(R.id.img_btn_share);
        wifiImage = (ImageView) findViewById(R.id.wifi_img);

        profileButton = (RelativeLayout) findViewById(R.id.btn_profile);
        chipsButton = (RelativeLayout) findViewById(R.id.btn_chips);

        // play buttons
        turboModeButton = (FrameLayout) findViewById(R.id.btn_turbomode);
        classicModeFrame = (FrameLayout) findViewById(R.id.btn_classicmode);

        bootValueFrame = (FrameLayout) findViewById(R.id.frm_boot_value);
        singleModeOptionFrame = (FrameLayout) findViewById(R.id.frm_singlemode_option);
        multiModeOptionFrame = (FrameLayout) findViewById(R.id.frm_multimode_option);
        classicCardsFrame = (FrameLayout) findViewById(R.id.frm_classic_cards);

        twoPlayerTurboButton = (Button) findViewById(R.id.btn_2_player_turbo);
        fourPlayerTurboButton = (Button) findViewById(R.id.btn_4_player_turbo);
        twoPlayerClassicButton = (Button) findViewById(R.id.btn_2_player_classic);
        fourPlayerClassicButton = (Button) findViewById(R.id.btn_4_player_classic);

        // footer
        versionText = (TextView) findViewById(R.id.txt_version_no);
        bootValueText = (TextView) findViewById(R.id.boot_value);

        turboTextImage = (ImageView) findViewById(R.id.img_txt_turbo);
        classicTextImage = (ImageView) findViewById(R.id.img_txt_classic);

        // Card views are found by name through getIdentifier. The layout must define every
        // turbo_card and classic_card id for these counts: a missing name gives id 0, findViewById
        // then returns null, and the layout and animation code later dereferences that element.
        for (int i = 0; i < turboCardViews.length; i++) {
            turboCardViews[i] = (ImageView) findViewById(getResources()
                    .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()));
        }
        for (int i = 0; i < classicCardViews.length; i++) {
            classicCardViews[i] = (ImageView) findViewById(getResources()
                    .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()));
        }

        layoutViews();
    }

    /**
     * layoutViews turns design sizes from the 1280-wide layout into pixels. setScaledSize writes
     * scaledWidth and scaledHeight on the shared controller and each block reads them right after
     * its own call, so a block cannot be moved away from its setScaledSize line without taking the
     * wrong size.
     */
    private void layoutViews() {
        // setSelected(true) lets the name scroll if the layout gives it marquee ellipsizing. The
        // play-button frame is then given scaleToScreen(1280), which is exactly screenWidth, and a
        // top margin of 60 units scaled by height.
        usernameText.setSelected(true);

        ((FrameLayout.LayoutParams) findViewById(R.id.frm_play_buttons)
                .getLayoutParams()).width = scaleToScreen(1280);
        ((FrameLayout.LayoutParams) findViewById(R.id.frm_play_buttons)
                .getLayoutParams()).topMargin = gameController.scaleHeight(60);

        // The 75-unit header buttons use scaledHeight for both width and height, so they stay
        // square on any aspect ratio; vertical margins use scaleHeight and horizontal ones
        // scaleWidthValue.
        gameController.setScaledSize(75, 75);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_setting)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_setting)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_setting)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_setting)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(10);

        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_help)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_help)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_help)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_help)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(20);

        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_invite)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_invite)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_invite)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_invite)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(20);

        ((RelativeLayout.LayoutParams) findViewById(R.id.da_fce_cnt_frm)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.da_fce_cnt_frm)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(20);

        ((FrameLayout.LayoutParams) findViewById(R.id.btn_buddies)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.btn_buddies)
                .getLayoutParams()).height = gameController.scaledHeight;

        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_leaderboard)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_leaderboard)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_leaderboard)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_leaderboard)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(20);

        ((RelativeLayout.LayoutParams) findViewById(R.id.da_messagefrm)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.da_messagefrm)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(20);

        ((FrameLayout.LayoutParams) findViewById(R.id.btn_noti)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.btn_noti)
                .getLayoutParams()).height = gameController.scaledHeight;

        // The 30-unit badges get negative margins, -8 units at the top and -5 at the right, so
        // each one sits partly outside its button's corner.
        gameController.setScaledSize(30, 30);
        ((FrameLayout.LayoutParams) findViewById(R.id.message_cnt)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.message_cnt)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.message_cnt)
                .getLayoutParams()).topMargin = gameController.scaleHeight(-8);
        ((FrameLayout.LayoutParams) findViewById(R.id.message_cnt)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(-5);
        ((FrameLayout.LayoutParams) findViewById(R.id.facebook_cnt)
                .getLayoutParams()).width = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.facebook_cnt)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.facebook_cnt)
                .getLayoutParams()).topMargin = gameController.scaleHeight(-8);
        ((FrameLayout.LayoutParams) findViewById(R.id.facebook_cnt)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(-5);

        // Profile and chips panels share one 230 by 75 size; only the left margin differs, 10
        // units for profile and 25 for chips.
        gameController.setScaledSize(230, 75);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_profile)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_profile)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_profile)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_profile)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(10);

        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_chips)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_chips)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_chips)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.btn_chips)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(25);

        // Only the header's height is set here; its width comes from the layout file.
        gameController.setScaledSize(1280, 130);
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_header)
                .getLayoutParams()).height = gameController.scaledHeight;

        // Both mode tiles start at 270 by 420 units. applyButtonState later resizes the classic
        // tile: 270 by 450 with a -30 top margin when offline, back to 420 with no offset when
        // online.
        gameController.setScaledSize(270, 420);
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_turbomode)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_turbomode)
                .getLayoutParams()).height = gameController.scaledHeight;

        ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                .getLayoutParams()).height = gameController.scaledHeight;

        // The boot-value frame is 270 units wide, the same width as the mode tiles.
        gameController.setScaledSize(270, 69);
        ((LinearLayout.LayoutParams) findViewById(R.id.frm_boot_value)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.frm_boot_value)
                .getLayoutParams()).height = gameController.scaledHeight;

        // The filter icon is 39 by 37 units, placed 10 units down and 20 from the right; the boot
        // text is placed 10 units down and 30 from the left.
        gameController.setScaledSize(39, 37);
        ((FrameLayout.LayoutParams) findViewById(R.id.ic_filter)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) findViewById(R.id.ic_filter)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.ic_filter)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((FrameLayout.LayoutParams) findViewById(R.id.ic_filter)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(20);

        ((FrameLayout.LayoutParams) findViewById(R.id.boot_value)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);
        ((FrameLayout.LayoutParams) findViewById(R.id.boot_value)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(30);

        // The two option panels share 371 by 349 units and differ only in left margin: 590 units
        // for the turbo options and 320 for the classic options. onClick makes each visible while
        // hiding the tile it stands in for.
        gameController.setScaledSize(371, 349);
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_singlemode_option)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_singlemode_option)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_singlemode_option)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(590);

        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_multimode_option)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_multimode_option)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((RelativeLayout.LayoutParams) findViewById(R.id.frm_multimode_option)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(320);

        // All four player-count buttons share one 186 by 157 size.
        gameController.setScaledSize(186, 157);
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_2_player_turbo)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_2_player_turbo)
                .getLayoutParams()).height = gameController.scaledHeight;

        ((LinearLayout.LayoutParams) findViewById(R.id.btn_4_player_turbo)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_4_player_turbo)
                .getLayoutParams()).height = gameController.scaledHeight;

        ((LinearLayout.LayoutParams) findViewById(R.id.btn_2_player_classic)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_2_player_classic)
                .getLayoutParams()).height = gameController.scaledHeight;

        ((LinearLayout.LayoutParams) findViewById(R.id.btn_4_player_classic)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.btn_4_player_classic)
                .getLayoutParams()).height = gameController.scaledHeight;

        // footer
        gameController.setScaledSize(45, 45);
        ((RelativeLayout.LayoutParams) findViewById(R.id.img_user)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.img_user)
                .getLayoutParams()).height = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) findViewById(R.id.img_user)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(15);

        ((RelativeLayout.LayoutParams) findViewById(R.id.lin_bottom)
                .getLayoutParams()).leftMargin = gameController
                .scaleWidthValue(35);
        ((RelativeLayout.LayoutParams) findViewById(R.id.lin_bottom)
                .getLayoutParams()).bottomMargin = gameController
                .scaleHeight(15);

        ((RelativeLayout.LayoutParams) findViewById(R.id.lin_bottom_right)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(30);
        ((RelativeLayout.LayoutParams) findViewById(R.id.lin_bottom_right)
                .getLayoutParams()).bottomMargin = gameController
                .scaleHeight(15);

        ((RelativeLayout.LayoutParams) findViewById(R.id.txt_version_no)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(10);
        ((RelativeLayout.LayoutParams) findViewById(R.id.txt_version_no)
                .getLayoutParams()).bottomMargin = gameController.scaleHeight(4);

        // The wifi and free-chips icons both use scaledWidth for width and height, so they stay
        // square at 124 units scaled by width.
        gameController.setScaledSize(124, 124);
        ((LinearLayout.LayoutParams) findViewById(R.id.wifi_img)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.wifi_img)
                .getLayoutParams()).height = gameController.scaledWidth;

        gameController.setScaledSize(124, 124);
        ((LinearLayout.LayoutParams) findViewById(R.id.img_btn_freechip)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.img_btn_freechip)
                .getLayoutParams()).height = gameController.scaledWidth;

        // The share button keeps its 158 by 141 shape and gets a 20-unit right margin.
        gameController.setScaledSize(158, 141);
        ((LinearLayout.LayoutParams) findViewById(R.id.img_btn_share)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) findViewById(R.id.img_btn_share)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((LinearLayout.LayoutParams) findViewById(R.id.img_btn_share)
                .getLayoutParams()).rightMargin = gameController
                .scaleWidthValue(20);

        // The mode label images, 138 by 94 and 175 by 95 units, each get a 30-unit bottom margin;
        // animateTurboLabel and animateClassicLabel shake them.
        gameController.setScaledSize(138, 94);
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_turbo)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_turbo)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_turbo)
                .getLayoutParams()).bottomMargin = gameController
                .scaleHeight(30);

        gameController.setScaledSize(175, 95);
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_classic)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_classic)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) findViewById(R.id.img_txt_classic)
                .getLayoutParams()).bottomMargin = gameController
                .scaleHeight(30);

        // The four turbo cards share an 80 by 105 size and fan out by left margins of 0, 25, 50
        // and 75 units with top margins of -25, -34, -34 and -22. Both margins are scaled by
        // width, and every property looks the view up by name again.
        gameController.setScaledSize(80, 105);
        for (int i = 0; i < turboCardViews.length; i++) {
            ((FrameLayout.LayoutParams) findViewById(getResources()
                    .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                    .getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) findViewById(getResources()
                    .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                    .getLayoutParams()).height = gameController.scaledHeight;

            switch (i) {
                case 0:
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(0);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(25);
                    break;
                case 1:
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(25);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(34);
                    break;
                case 2:
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(50);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(34);
                    break;
                case 3:
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(75);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("turbo_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(22);
                    break;
            }
        }
        // Each classic card sets its own size before its margins: card 1 is 62 by 65 at left 0,
        // top 0; card 2 is 58 by 60 at 50, -30; cards 3 and 4 are 59 by 58 at 50, 30 and 110, -20;
        // card 5 is 47 by 61 at 110, 30.
        for (int i = 0; i < classicCardViews.length; i++) {
            switch (i) {
                case 0:
                    gameController.setScaledSize(62, 65);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).width = gameController.scaledWidth;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).height = gameController.scaledHeight;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(0);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = gameController.scaleWidthValue(0);
                    break;
                case 1:
                    gameController.setScaledSize(58, 60);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).width = gameController.scaledWidth;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).height = gameController.scaledHeight;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(50);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(30);
                    break;
                case 2:
                    gameController.setScaledSize(59, 58);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).width = gameController.scaledWidth;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).height = gameController.scaledHeight;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(50);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = gameController.scaleWidthValue(30);
                    break;
                case 3:
                    gameController.setScaledSize(59, 58);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).width = gameController.scaledWidth;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).height = gameController.scaledHeight;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(110);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = -gameController.scaleWidthValue(20);
                    break;
                case 4:
                    gameController.setScaledSize(47, 61);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).width = gameController.scaledWidth;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).height = gameController.scaledHeight;
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).leftMargin = gameController.scaleWidthValue(110);
                    ((FrameLayout.LayoutParams) findViewById(getResources()
                            .getIdentifier("classic_card_" + (i + 1), "id", getPackageName()))
                            .getLayoutParams()).topMargin = gameController.scaleWidthValue(30);
                    break;
            }
        }
        // Text sizes need the controller's scale, so they come after the layout; applyButtonState
        // then attaches the click listeners and drawables for the current isOffline value.
        applyTextStyles();
        applyButtonState();
        // The animation loop starts with turbo card 0 rising. Each step then starts the next: the
        // turbo cards rise one by one, come down one by one, the classic cards jump one by one,
        // the turbo label shakes, the classic label shakes, and the turbo cards rise again.
        animateTurboCardUp(turboCardIndex);
    }

    /**
     * requestConfig shows the wait loader and sends config with det set to android. The config
     * branch of the handler hides the loader, stores the reply and continues with checkLoginState.
     */
    private void requestConfig() {
        try {
            gameController.showLoader(Dashboard.this,
                    getResources().getString(R.string.Please_Wait));
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("det", "android");
            gameController.sendEvent("config", jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ------------------ LOGO ANIM ------------------
    public void animateTurboLabel() {
        // The Tada shake on the turbo label lasts 1500 ms and the classic label starts after the
        // same 1500 ms, so the two shakes run one after the other.
        YoYo.with(Techniques.Tada).duration(1500).playOn(turboTextImage);
        // A Handler built without a Looper binds to the calling thread's looper; these methods are
        // called from animation callbacks on the main thread, so the delayed runnables run there
        // too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateClassicLabel();
            }
        }, 1500);
    }

    /**
     * After its own 1500 ms shake the classic label hands the loop back to the turbo cards at
     * turboCardIndex, which the down pass has already reset to 0.
     */
    public void animateClassicLabel() {
        YoYo.with(Techniques.Tada).duration(1500).playOn(classicTextImage);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                animateTurboCardUp(turboCardIndex);
            }
        }, 1500);
    }

    // ------------------ CLASSIC MODE ANIM ------------------
    private void animateClassicCard(final int cardIndex) {
        // Each classic card loads its own jump_shake_anim instance. The end callback advances
        // classicCardIndex and starts the next card; after index 4 it resets to 0 and moves on to
        // the turbo label.
        final Animation card_anim = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.jump_shake_anim);
        // The listener is attached just after startAnimation; the animation plays on later frames,
        // so its end callback still arrives.
        classicCardViews[cardIndex].startAnimation(card_anim);
        card_anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                classicCardIndex += 1;
                if (classicCardIndex > 4) {
                    classicCardIndex = 0;
                    animateTurboLabel();
                } else {
                    animateClassicCard(classicCardIndex);
                }
            }
        });
    }

    // ------------------ TURBO CARD ANIM ------------------
    private void animateTurboCardUp(final int cardIndex) {
        // Turbo card indexes 0 to 3 rise to x offsets of -30, -10, 10 and 30 units and y -15, all
        // scaled by height, so the outer cards move outward as they lift.
        switch (cardIndex) {
            case 0:
                translateAnimation = new TranslateAnimation(0,
                        -gameController.scaleHeight(30), 0,
                        -gameController.scaleHeight(15));
                break;
            case 1:
                translateAnimation = new TranslateAnimation(0,
                        -gameController.scaleHeight(10), 0,
                        -gameController.scaleHeight(15));
                break;
            case 2:
                translateAnimation = new TranslateAnimation(0,
                        gameController.scaleHeight(10), 0,
                        -gameController.scaleHeight(15));
                break;
            case 3:
                translateAnimation = new TranslateAnimation(0,
                        gameController.scaleHeight(30), 0,
                        -gameController.scaleHeight(15));
                break;
        }
        // The rise takes 300 ms, and fillAfter keeps each card at its raised spot until its down
        // animation replaces the transform.
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        turboCardViews[cardIndex].startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When the fourth card finishes rising, the index wraps to 0 and, after a 300 ms
                // pause, the cards come down in the same order.
                turboCardIndex += 1;
                if (turboCardIndex > 3) {
                    turboCardIndex = 0;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateTurboCardDown(turboCardIndex);
                        }
                    }, 300);
                } else {
                    animateTurboCardUp(turboCardIndex);
                }
            }
        });
    }

    /**
     * The down step moves each card from a raised offset back to its layout position, with the
     * same x offsets as the up step and a starting y of -20 units.
     */
    private void animateTurboCardDown(final int cardIndex) {
        switch (cardIndex) {
            case 0:
                translateAnimation = new TranslateAnimation(
                        -gameController.scaleHeight(30), 0,
                        -gameController.scaleHeight(20), 0);
                break;
            case 1:
                translateAnimation = new TranslateAnimation(
                        -gameController.scaleHeight(10), 0,
                        -gameController.scaleHeight(20), 0);
                break;
            case 2:
                translateAnimation = new TranslateAnimation(
                        gameController.scaleHeight(10), 0,
                        -gameController.scaleHeight(20), 0);
                break;
            case 3:
                translateAnimation = new TranslateAnimation(
                        gameController.scaleHeight(30), 0,
                        -gameController.scaleHeight(20), 0);
                break;
        }
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        turboCardViews[cardIndex].startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After the fourth card lands, the index wraps to 0 and, 300 ms later, the classic
                // cards start from classicCardIndex.
                turboCardIndex += 1;
                if (turboCardIndex > 3) {
                    turboCardIndex = 0;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            animateClassicCard(classicCardIndex);
                        }
                    }, 300);
                } else {
                    animateTurboCardDown(turboCardIndex);
                }
            }
        });
    }

    // ---------------------- INTERNAL METHODS -------------------------
    private void applyTextStyles() {
        // Text sizes are pixel values from scaleWidthFloat, so text grows with screen width: 26
        // units for name and chips, 20 for the badges, 22 for the version and 30 for the boot
        // value. FontLoader.bodyTypeface is read after initialize has constructed FontLoader.
        usernameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(26));
        usernameText.setTypeface(FontLoader.bodyTypeface);
        chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(26));
        chipsText.setTypeface(FontLoader.bodyTypeface);
        messageCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(20));
        messageCountText.setTypeface(FontLoader.bodyTypeface);
        facebookCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(20));
        facebookCountText.setTypeface(FontLoader.bodyTypeface);
        versionText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(22));
        versionText.setTypeface(FontLoader.bodyTypeface);
        bootValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(30));
        bootValueText.setTypeface(FontLoader.bodyTypeface);
    }

    /**
     * applyButtonState can run again at any time, from layoutViews, applyUserProfile,
     * closeAllScreens and the login dialog's close button; each run sets every affected listener
     * and drawable afresh from the current isOffline value.
     */
    private void applyButtonState() {
        // isOffline disables the profile, chips, classic mode, boot value, free chips, share,
        // settings, leaderboard, invite, buddies and notification controls. It removes their
        // listeners and swaps in the _dis drawables.
        if (gameController.isOffline) {
            classicModeFrame.setOnClickListener(null);
            bootValueFrame.setOnClickListener(null);
            freeChipsImage.setOnClickListener(null);
            shareImage.setOnClickListener(null);
            settingsButton.setOnClickListener(null);
            leaderboardButton.setOnClickListener(null);
            inviteButton.setOnClickListener(null);
            buddiesButton.setOnClickListener(null);
            notificationButton.setOnClickListener(null);
            profileButton.setOnClickListener(null);
            chipsButton.setOnClickListener(null);

            profileButton.setBackgroundResource(R.drawable.btn_profile_dis);
            inviteButton.setBackgroundResource(R.drawable.btn_invite_dis);
            buddiesButton.setBackgroundResource(R.drawable.btn_buddies_dis);
            notificationButton.setBackgroundResource(R.drawable.btn_noti_dis);
            settingsButton.setBackgroundResource(R.drawable.btn_settings_dis);
            bootValueFrame.setBackgroundResource(R.drawable.bg_boot_dis);
            freeChipsImage.setBackgroundResource(R.drawable.btn_freechips_dis);
            leaderboardButton.setBackgroundResource(R.drawable.btn_stats_dis);
            chipsButton.setBackgroundResource(R.drawable.btn_chips_dis);
            shareImage.setBackgroundResource(R.drawable.btn_share_dis);
            classicModeFrame.setBackgroundResource(R.drawable.btn_classicmode_dis);
            // Offline also hides the classic label and card fan and unhooks both classic
            // player-count buttons, so neither of them can send a PLAY event.
            classicTextImage.setVisibility(View.GONE);
            classicCardsFrame.setVisibility(View.GONE);
            twoPlayerClassicButton.setOnClickListener(null);
            fourPlayerClassicButton.setOnClickListener(null);
            // The avatar is drawn at half opacity while offline.
            userImage.setAlpha(0.5f);
            // With its label and cards gone, the classic tile grows to 450 units high and is
            // pulled up by a -30 unit top margin.
            gameController.setScaledSize(270, 450);
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).topMargin = gameController.scaleHeight(-30);
        } else {
            // Online restores every listener, the normal drawables, full avatar opacity and the
            // 270 by 420 classic tile with no top offset.
            userImage.setAlpha(1f);
            classicModeFrame.setOnClickListener(this);
            bootValueFrame.setOnClickListener(this);
            freeChipsImage.setOnClickListener(this);
            shareImage.setOnClickListener(this);
            settingsButton.setOnClickListener(this);
            leaderboardButton.setOnClickListener(this);
            inviteButton.setOnClickListener(this);
            buddiesButton.setOnClickListener(this);
            notificationButton.setOnClickListener(this);
            profileButton.setOnClickListener(this);
            chipsButton.setOnClickListener(this);
            profileButton.setBackgroundResource(R.drawable.btn_profile);
            inviteButton.setBackgroundResource(R.drawable.btn_invite);
            buddiesButton.setBackgroundResource(R.drawable.btn_buddies);
            notificationButton.setBackgroundResource(R.drawable.btn_noti);
            settingsButton.setBackgroundResource(R.drawable.btn_settings);
            bootValueFrame.setBackgroundResource(R.drawable.bg_boot);
            freeChipsImage.setBackgroundResource(R.drawable.btn_freechips);
            leaderboardButton.setBackgroundResource(R.drawable.btn_stats);
            chipsButton.setBackgroundResource(R.drawable.btn_chips);
            shareImage.setBackgroundResource(R.drawable.btn_share);
            classicModeFrame.setBackgroundResource(R.drawable.btn_classicmode);
            classicTextImage.setVisibility(View.VISIBLE);
            classicCardsFrame.setVisibility(View.VISIBLE);
            twoPlayerClassicButton.setOnClickListener(this);
            fourPlayerClassicButton.setOnClickListener(this);
            gameController.setScaledSize(270, 420);
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) findViewById(R.id.btn_classicmode)
                    .getLayoutParams()).topMargin = gameController.scaleHeight(0);
        }
        // These listeners are set in both states, so the lobby background, the turbo tile, both
        // turbo buttons, help and the wifi icon stay usable offline.
        dashboardLayout.setOnClickListener(this);
        turboModeButton.setOnClickListener(this);
        twoPlayerTurboButton.setOnClickListener(this);
        fourPlayerTurboButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        wifiImage.setOnClickListener(this);
    }

    /**
     * initialize runs once, from onCreate. The handler is created before SocketManager.setHandler
     * so a non-null handler is registered, and gameController is assigned before findViews because
     * the layout code reads its scale.
     */
    private void initialize() {
        createMessageHandler();
        soundManager = SoundManager.getInstance(getApplicationContext());
        activity = Dashboard.this;
        gameController = CommonData.getInstance(getApplicationContext());
        // From here on a failed reconnect falls back to this lobby offline (SocketManager.retryConnect).
        gameController.isInitialized = true;
        // The socket manager instance is stored on the shared controller; the handler branches,
        // onResume and the click handlers reach it there to test or close the connection.
        gameController.socketManager = SocketManager.getInstance(activity);
        SocketManager.setHandler(messageHandler);
        fontManager = new FontLoader(Dashboard.this);
        findViews();

        // toastText is a banner built in code for the maintenance countdown: white text on
        // toast_bg at 20 sp, centred in dashboardLayout and hidden until startMaintenanceCountdown
        // shows it.
        toastText = new TextView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        toastText.setTextColor(Color.WHITE);
        toastText.setBackgroundResource(R.drawable.toast_bg);
        toastText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        toastText.setVisibility(View.GONE);
        toastText.setTypeface(FontLoader.bodyTypeface);
        // Padding is 8 dp left and right and 4 dp top and bottom, converted to pixels with dpToPx.
        toastText.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));
        if (dashboardLayout != null) {
            dashboardLayout.addView(toastText, params);
        }
    }
    
    /**
     * dpToPx adds 0.5 before truncating, so it rounds to the nearest pixel with halves going up.
     * At density 2.625, 8 dp gives 21.0 + 0.5, truncated to 21, and 4 dp gives 10.5 + 0.5 = 11.
     */
    private int dpToPx(double dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * The callback runs on the looper of the thread that built the Handler, here the main thread
     * from onCreate, so any branch may touch views. Each message is expected to carry JSON text in
     * obj, and its en value selects the branch.
     */
    private void createMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // en stays empty for messages whose text lacks the characters en, so only the
                // msg.what 104 test at the end can act on them.
                String en = "";
                try {
                    // responseObject is parsed under the same contains test that sets en, so every
                    // named branch below sees a non-null responseObject. The test is a substring
                    // match: text containing en elsewhere but no en key makes getString throw, and
                    // the JSONException catch drops the whole message.
                    JSONObject responseObject = msg.obj != null
                            && msg.obj.toString().contains("en") ? new JSONObject(
                            msg.obj.toString()) : null;
                    if (msg.obj != null && msg.obj.toString().contains("en")) {
                        JSONObject resJobj = new JSONObject(msg.obj.toString());
                        en = resJobj.getString("en");
                        DebugLog.log("<<<<<<<<<<<<<<<<<<< en dashboard "
                                + resJobj.getString("en"));
                    }
                    // DB carries a daily bonus reply. DailyReward.isActive keeps a second reward
                    // screen from opening while one is already active.
                    if (en.equalsIgnoreCase("DB")) {
                        DebugLog.log("<<<<<<<<<<<<<<< DAILY_Bonus ");

                        if (responseObject.getJSONObject("data").getInt("collected") == 0) {
                            if (!DailyReward.isActive) {
                                Intent intent = new Intent(Dashboard.this,
                                        DailyReward.class);
                                intent.putExtra("DB", msg.obj.toString());
                                startActivity(intent);
                            }
                        }
                    } else if (en.equalsIgnoreCase("WW")) {
                        DebugLog.log("<<<<<<<<<<<<<<< weekly winner ");
                        // The WW message body is not read here. The winners come from
                        // gameController.weeklyWinnerReply, as in onCreate.
                        if (gameController.weeklyWinnerReply.length() > 0) {
                            try {
                                JSONObject resJobj = new JSONObject(gameController.weeklyWinnerReply);

                                if (!resJobj.getBoolean("err")) {
                                    if (resJobj.getJSONObject("data")
                                            .getJSONArray("WU").length() > 0) {
                                        Intent intent = new Intent(
                                                Dashboard.this,
                                                WeeklyWinnerLeaderboard.class);
                                        intent.putExtra("WWN", resJobj.getJSONObject("data")
                                                .getJSONArray("WU").toString());
                                        startActivity(intent);
                                    } else {
                                        Intent intent = new Intent(Dashboard.this,
                                                Weeklywinner_Ownuser.class);
                                        startActivity(intent);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A second if-chain starts here, so the msg.what 104 test at its end is
                    // reached for any en this chain does not name, including the empty string and
                    // the DB and WW events handled above.
                    if (en.equalsIgnoreCase("GTI")) {
                        // GTI answers a PLAY request with the table details. The loader is hidden
                        // in every case, but an err of true opens nothing further.
                        gameController.hideLoader();
                        if (!responseObject.getBoolean("err")) {
                            // twoPlayerTable is set true exactly when the table has two players.
                            // The same rule is followed in RJT, in SELECTED_BOOT_PLAY and by the
                            // play buttons in onClick.
                            if (responseObject.getJSONObject("data").getInt("player") == 2) {
                                gameController.twoPlayerTable = true;
                            } else {
                                gameController.twoPlayerTable = false;
                            }
                            // The full message text goes to PlayingActivityOnline in the GTI
                            // extra.
                            Intent intent = new Intent(Dashboard.this,
                                    PlayingActivityOnline.class);
                            intent.putExtra("GTI", msg.obj.toString());
                            startActivity(intent);
                            DebugLog.logWithTag("Dashboard.java", "PLAY EVENT RECEIVED ::: ");
                        }
                    } else if (en.equalsIgnoreCase("config")) {
                        gameController.hideLoader();
                        // serverConfig receives the config data object. refreshProfileViews loads
                        // the stored avatar only once this object has at least one key.
                        gameController.serverConfig = responseObject.getJSONObject("data");
                        // Key names must match the server reply exactly. From here on,
                        // maintenanceOn carries the maintenance-mode flag, and onCreate uses it
                        // together with maintenanceStartAfter to resume a countdown.
                        if (responseObject.getJSONObject("data").has("MAINTAINANCE_MODE")) {
                            gameController.maintenanceOn = responseObject.getJSONObject("data")
                                    .getBoolean("MAINTAINANCE_MODE");
                            if (gameController.maintenanceOn) {
                                gameController.maintenanceStartAfter = responseObject.getJSONObject("data")
                                        .getJSONObject("MAINTAINANCE_DATA").getInt("StartAfter");
                                gameController.maintenanceRemoveAfter = responseObject.getJSONObject("data")
                                        .getJSONObject("MAINTAINANCE_DATA").getInt("RemoveAfter");
                                // Negative StartAfter or RemoveAfter values are clamped to 0. A
                                // StartAfter of 0 then starts no countdown here. RemoveAfter is
                                // kept in maintenanceRemoveAfter and handed to Maintenance when a
                                // countdown ends.
                                if (gameController.maintenanceStartAfter < 0) {
                                    gameController.maintenanceStartAfter = 0;
                                }
                                if (gameController.maintenanceRemoveAfter < 0) {
                                    gameController.maintenanceRemoveAfter = 0;
                                }
                                if (gameController.maintenanceStartAfter > 0) {
                                    maintenanceSecondsLeft = gameController.maintenanceStartAfter;
                                    startMaintenanceCountdown();
                                }
                            }
                        }
                        // After config, checkLoginState either shows the login dialog or logs in
                        // again with the stored login type.
                        checkLoginState();
                    } else if (en.equalsIgnoreCase("Logincheck")) {
                        // Logincheck re-runs the server check with chooseServerUrl and this
                        // handler, so its results come back to this callback.
                        gameController.checkServerConnection(Dashboard.this,
                                gameController.chooseServerUrl, messageHandler);
                    } else if (en.equalsIgnoreCase("ERROR")) {
                        // ERROR hides the loader and shows the out-of-chips dialog; the message
                        // body is not read.
                        gameController.hideLoader();
                        gameController.showOutOfChipsDialog(Dashboard.this);
                    } else if (en.equalsIgnoreCase("showLoginButton")) {
                        requestConfig();
                        gameController.hideLoader();
                    } else if (en.equalsIgnoreCase("NRC") || en.equalsIgnoreCase("OFC")) {
                        // NRC and OFC only trigger a redraw: the numbers shown come from
                        // unreadMessageCount and facebookBadgeCount on the controller, not from
                        // this message.
                        updateBadgeCounts();
                    } else if (en.equalsIgnoreCase("SELECTED_BOOT_PLAY")) {
                        // SELECTED_BOOT_PLAY shows the loader at once and sends PLAY 200 ms later
                        // from a runnable posted on this same handler.
                        gameController.showLoader(Dashboard.this,
                                getResources().getString(R.string.Please_Wait));
                         final JSONObject selectedObject = responseObject;
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // player is read from the top level of this message, unlike
                                    // GTI and RJT, which read data.player. A value of 2 marks a
                                    // two-player table, and the same value is the player count
                                    // sent with PLAY along with the ABERTO and PU arguments.
                                    if (selectedObject.getInt("player") == 2) {
                                        gameController.twoPlayerTable = true;
                                    } else {
                                        gameController.twoPlayerTable = false;
                                    }
                                    gameController.sendEvent("PLAY", RequestBuilder.buildMatchData(
                                            PrefrenceManager.getStoredUserId(), "ABERTO", selectedObject.getInt("player"), "PU"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 200);
                    } else if (en.equalsIgnoreCase("Mmn")) {
                        // Mmn restarts the countdown from its own StartAfter. A negative value
                        // starts nothing; 0 passes the test, so the first tick one second later
                        // takes the count to -1, ends the countdown and opens Maintenance.
                        JSONObject data = new JSONObject(msg.obj.toString()).getJSONObject("data");
                        maintenanceSecondsLeft = data.getInt("StartAfter");
                        // RemoveAfter goes to Maintenance at the end, as from the config reply.
                        gameController.maintenanceRemoveAfter = data.optInt("RemoveAfter", gameController.maintenanceRemoveAfter);
                        if (maintenanceSecondsLeft >= 0) {
                            startMaintenanceCountdown();
                        }
                    } else if (en.equalsIgnoreCase("JTB")) {
                        // JTB answers an accepted challenge. The reply hides the loader and, when
                        // err is true, shows the server text found under Keys.ERROR_MESSAGE; a
                        // success opens nothing here.
                        boolean isError = responseObject.getBoolean("err");
                        gameController.hideLoader();
                        if (isError) {
                            gameController.showMessageDialog(Dashboard.this,
                                    "Alert", responseObject.getString(Keys.ERROR_MESSAGE), 0);
                        }
                    } else if (en.equalsIgnoreCase("CHP")) {
                        // A challenge already on screen is dismissed first, so only the newest one
                        // is shown.
                        if (challengeDialog != null && challengeDialog.isShowing()) {
                            challengeDialog.dismiss();
                        }
                        // isGameChallenge mirrors the profile's ic flag written by
                        // applyUserProfile and is switched off by the challenge dialog's Never
                        // button; while it is false, challenges are dropped.
                        if (PrefrenceManager.isGameChallenge()) {
                            showChallengeDialog(msg.obj.toString());
                        }
                    } else if (en.equalsIgnoreCase("LI")) {
                        // LI opens LevelUp only when data.lc equals 1, passing the whole message
                        // in the LI extra.
                        if (responseObject.getJSONObject("data").getInt("lc") == 1) {
                            Intent intent = new Intent(Dashboard.this, LevelUp.class);
                            intent.putExtra("LI", msg.obj.toString());
                            startActivity(intent);
                        }
                    } else if (en.equalsIgnoreCase("UPIT")) {
                        // UPIT answers the profile button's UPIT request: it hides the loader and
                        // opens ProfileActivity on the user's own profile, with the reply in the
                        // UPIT extra.
                        gameController.hideLoader();
                        Intent intent = new Intent(Dashboard.this,
                                ProfileActivity.class);
                        intent.putExtra(Keys.EXTRA_CALLER, Keys.openFromDashboard);
                        intent.putExtra("MyProfile", true);
                        intent.putExtra("UPIT", msg.obj.toString());
                        startActivity(intent);
                    } else if (en.equalsIgnoreCase("sendLoginData")) {
                        // sendLoginData logs in again with the stored session through
                        // RequestBuilder.
                        RequestBuilder.loginWithSession(gameController);
                    } else if (en.equalsIgnoreCase("RCONNECT")) {
                        // A live PlayingActivity instance decides between two outcomes. Either the
                        // user stays in play and this screen switches to its isOffline state, or
                        // the stored identity is wiped and the app returns to login.
                        if (PlayingActivity.currentInstance != null) {
                            // autoReconnect is cleared before the disconnect in both outcomes.
                            gameController.autoReconnect = false;
                            gameController.socketManager.disconnect();
                            gameController.isOffline = true;
                            // DashbaordOffline is posted to this same handler and is handled after
                            // the current message returns; its branch calls closeAllScreens, which
                            // applies the isOffline value just set.
                            if (messageHandler != null) {
                                JSONObject retObj = new JSONObject();
                                retObj.put("en", "DashbaordOffline");
                                Message newMsg = new Message();
                                newMsg.obj = retObj.toString();
                                messageHandler.sendMessage(newMsg);
                            }
                        } else {
                            // Logging out of the Facebook SDK and blanking every stored identity
                            // value leaves getLoginType empty, so the next checkLoginState shows
                            // the login dialog.
                            LoginManager.getInstance().logOut();
                            PrefrenceManager.setLoginType("");
                            PrefrenceManager.setFbToken("");
                            PrefrenceManager.setUserUniqueId("");
                            PrefrenceManager.setUserId("");
                            PrefrenceManager.setUserName("");
                            PrefrenceManager.setEmailId("");
                            PrefrenceManager.setFbId("");
                            PrefrenceManager.setProfilePicPath("");
                            gameController.autoReconnect = false;
                            gameController.socketManager.disconnect();
                            PrefrenceManager.setDashboardVisible(false);
                            Intent intent = new Intent(Dashboard.this,
                                    LoginActivity.class);
                            // NEW_TASK with CLEAR_TASK clears the whole task before LoginActivity
                            // starts, so no earlier screen stays below it; data.msg travels in the
                            // RCONNECT extra.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("RCONNECT", responseObject.getJSONObject(
                                    "data").getString("msg"));
                            startActivity(intent);
                            overridePendingTransition(R.anim.activity_transition_in,R.anim.activity_transition_out);
                            finish();
                        }
                    } else if (en.equalsIgnoreCase("SP")) {
                        DebugLog.logWithTag("Dashboard.java", "SP  on DB");
                        gameController.hideLoader();
                        // An SP reply carries the server profile. isOffline is cleared first, so
                        // applyUserProfile re-enables the controls through applyButtonState.
                        gameController.isOffline = false;
                        applyUserProfile(responseObject.getJSONObject("data"));
                        // getFirstTime returning 0 requests the daily bonus and weekly winners;
                        // their replies come back through the DB and WW branches above.
                        if (PrefrenceManager.getFirstTime() == 0) {
                            gameController.sendEvent("DB", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
                            gameController.sendEvent("WW", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));

                        }
                    } else if (en.equalsIgnoreCase("DashbaordOffline")) {
                        DebugLog.logWithTag("Dashboard.java", "SP  on DB");
                        // DashbaordOffline is sent by the RCONNECT branch; closeAllScreens
                        // switches this screen to its offline controls and sends a close request
                        // to the other screens' handlers.
                        closeAllScreens();
                    } else if (en.equalsIgnoreCase("GPTL")) {
                        // GPTL only redraws the boot label from gameController.bootValue.
                        updateBootValue();
                    } else if(en.equalsIgnoreCase("RJT")){
                        DebugLog.logWithTag("Dashboard.java", "RE_JOIN  on DB");
                       // An open table screen receives RJT itself. Otherwise twoPlayerTable is set
                       // from data.player and a new PlayingActivityOnline starts with the reply in
                       // the RJT extra.
                       if (PlayingActivityOnline.messageHandler != null) {
                            // A copy: msg itself is still being dispatched to this handler.
                            PlayingActivityOnline.messageHandler.sendMessage(Message.obtain(msg));
                       } else {
                           assert responseObject != null;
                           if (responseObject.getJSONObject("data").getInt("player") == 2) {
                               gameController.twoPlayerTable = true;
                           } else {
                               gameController.twoPlayerTable = false;
                           }
                           Intent intent = new Intent(Dashboard.this,
                                   PlayingActivityOnline.class);
                           intent.putExtra("RJT", responseObject.toString());
                           startActivity(intent);
                       }
                    }  else if (msg.what == 104) {
                        // what 104 acts only when the stored login type is guest: it shows the
                        // loader and starts Facebook login, whose cancel and error callbacks hide
                        // it.
                        String currentUserType = PrefrenceManager.getLoginType();
                        if (currentUserType.equals("guest")) {
                            gameController.showLoader(Dashboard.this, getResources().getString(R.string.Please_Wait));
                            startFacebookLogin();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Returning false lets Handler.handleMessage run afterwards; its default
                // implementation does nothing.
                return false;
            }
        });
    }

    /**
     * Shows bootValue as the boot amount after a coin icon. coin_icon is resolved by
     * DrawableImageGetter, and the two non-breaking spaces keep a fixed gap.
     */
    private void updateBootValue() {
        String bootValueHtml = "<img src='coin_icon'/>&nbsp;&nbsp;"
                + gameController
                .formatNumber(gameController.bootValue);
        bootValueText.setText(Html.fromHtml(bootValueHtml,
                new DrawableImageGetter(), null));
    }

    /**
     * An empty stored login type, whether never set or wiped by RCONNECT, brings up the login
     * dialog; otherwise the loader is shown and the stored session is used.
     */
    private void checkLoginState() {
        if (PrefrenceManager.getLoginType().equals("")) {
            showLoginDialog();
        } else {
            gameController.showLoader(Dashboard.this, getResources()
                    .getString(R.string.Please_Wait));
            RequestBuilder.loginWithSession(gameController);
        }
    }

    /**
     * DrawableImageGetter resolves an img src name as a drawable in this package first and then in
     * the framework's android package; a name found in neither returns null.
     */
    private class DrawableImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int id = getResources().getIdentifier(source, "drawable",
                    getPackageName());
            if (id == 0) {
                id = getResources().getIdentifier(source, "drawable", "android");
            }
            if (id == 0) {
                return null;
            } else {
                Drawable d = getResources().getDrawable(id);
                // Bounds are 30 by 30 units, both scaled by height, so the coin stays square next
                // to the text.
                d.setBounds(0, 0, gameController.scaleHeight(30),
                        gameController.scaleHeight(30));
                return d;
            }
        }
    };

    /**
     * closeAllScreens runs when the lobby drops offline. It hides the loader and the maintenance
     * banner, stops the countdown and sends a close request to each other screen's static handler.
     */
    private void closeAllScreens() {
        try {
            gameController.hideLoader();
            // applyButtonState reads isOffline, which the RCONNECT branch set just before sending
            // DashbaordOffline.
            applyButtonState();
            toastText.setVisibility(View.GONE);
            if (maintenanceTimer != null) {
                maintenanceTimer.cancel();
            }

            // Each listed handler is a static field of another screen; a null one is skipped.
            ArrayList<Handler> handlers = new ArrayList<Handler>();
            handlers.add(Activity_Buddies.messageHandler);
            handlers.add(AvatarScreen.callbackHandler);
            handlers.add(BootAmountTable.handler);
            handlers.add(Chat_Screen.messageHandler);
            handlers.add(Chat_screen_Playing.messageHandler);
            handlers.add(ChipsHistory.messageHandler);
            handlers.add(DailyReward.callbackHandler);
            handlers.add(FeedBack.messageHandler);
            handlers.add(GetFreechips.callbackHandler);
            handlers.add(Invite_FacebookFriend.handler);
            handlers.add(Invite_playing.messageHandler);
            handlers.add(LeaderBoard.messageHandler);
            handlers.add(LevelUp.messageHandler);
            handlers.add(MessageNotification.messageHandler);
            handlers.add(new_store.uiHandler);
            handlers.add(ProfileActivity.handler);
            handlers.add(ReportUser.messageHandler);
            handlers.add(Setting.messageHandler);
            handlers.add(Weeklywinner_Ownuser.callbackHandler);
            handlers.add(WeeklyWinnerLeaderboard.callbackHandler);

            // Each send uses a fresh Message and JSONObject, since one Message cannot be queued on
            // several handlers. The message carries only en set to
            // Conn_message_remove_and_closeActivity; what follows is up to each receiving screen.
            for (int i = 0; i < handlers.size(); i++) {
                if (handlers.get(i) != null) {
                    JSONObject retObj = new JSONObject();
                    retObj.put("en", "Conn_message_remove_and_closeActivity");
                    Message msg = new Message();
                    msg.obj = retObj.toString();
                    handlers.get(i).sendMessage(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only one countdown runs at a time: any earlier timer is cancelled and dropped before a new
     * one starts from the current maintenanceSecondsLeft.
     */
    private void startMaintenanceCountdown() {
        if (maintenanceTimer != null) {
        	try {
                maintenanceTimer.cancel();
			} catch (Exception e) {
			}
            maintenanceTimer = null;
        }
        // The banner is shown at once, but its text is first written on the first tick one second
        // later.
        toastText.setVisibility(View.VISIBLE);
        maintenanceTimer = new Timer();
        // The task first runs after 1000 ms and then every 1000 ms on the Timer's own thread; the
        // decrement happens there and all view work is handed to runOnUiThread.
        maintenanceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                maintenanceSecondsLeft--;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The remaining seconds are split into minutes and seconds, each printed
                        // with two digits: 125 before a tick becomes 124, shown as 02:04.
                        int minutes = maintenanceSecondsLeft / 60;
                        int seconds = maintenanceSecondsLeft % 60;
                        String timerString = String.format("%02d:%02d", minutes, seconds);
                        toastText.setText("Server goes in Maintenance after " + timerString);
                        if (statusListener != null) {
                            statusListener.setStatusText("Server goes in Maintenance after " + timerString);
                        }
                        try {
                            // An open table screen gets each tick as message what 107, whose obj
                            // is a JSONObject rather than a string, carrying timeString and en
                            // MAINTENACE.
                            if (PlayingActivityOnline.messageHandler != null) {
                                JSONObject obj = new JSONObject();
                                obj.put("timeString", timerString);
                                obj.put("en", "MAINTENACE");

                                Message msg = new Message();
                                msg.what = 107;
                                msg.obj = obj;
                                PlayingActivityOnline.messageHandler.sendMessage(msg);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // At zero the timer is cancelled, the banner is hidden, the socket
                        // listener is disconnected, and Maintenance starts with
                        // maintenanceRemoveAfter, which holds RemoveAfter from the config reply.
                        if (maintenanceSecondsLeft <= 0) {
                            if (maintenanceTimer != null) {
                            	try {
                                    maintenanceTimer.cancel();
    							} catch (Exception e) {
    							}
                                maintenanceTimer = null;
                            }
                            toastText.setText("Server goes in Maintenance after " + "00:00");
                            toastText.setVisibility(View.GONE);
                            gameController.autoReconnect = false;
                            gameController.socketManager.disconnect();
                            Intent intent = new Intent(Dashboard.this, Maintenance.class);
                            intent.putExtra("DATA", gameController.maintenanceRemoveAfter);
                            startActivity(intent);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * unreadMessageCount fills the message badge: 1 to 99 shows the number, above 99 shows "...", and 0
     * or less hides it. facebookBadgeCount fills the other badge and is shown as it is when at least 1.
     */
    private void updateBadgeCounts() {
        try {
            if (gameController.unreadMessageCount > 0) {
                messageCountText.setVisibility(View.VISIBLE);
                if (gameController.unreadMessageCount > 99) {
                    messageCountText.setText("...");
                } else {
                    messageCountText.setText("" + gameController.unreadMessageCount);
                }
            } else {
                messageCountText.setVisibility(View.GONE);
            }
            
            if (gameController.facebookBadgeCount >= 1) {
                facebookCountText.setVisibility(View.VISIBLE);
                facebookCountText.setText("" + gameController.facebookBadgeCount);
            } else {
                facebookCountText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * startFacebookLogin asks for the public_profile and email permissions and registers a
     * callback on the shared callbackManager; the outcome arrives through onActivityResult.
     */
    private void startFacebookLogin() {
        loginManager= LoginManager.getInstance();
        loginManager.logInWithReadPermissions(Dashboard.this, Arrays.asList("public_profile", "email"));
        loginManager.registerCallback(callbackManager,
                new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
                    @Override
                    public void onSuccess(com.facebook.login.LoginResult loginResult) {
                        // On success the access token is stored first, then a Graph me request
                        // fetches the fields listed below.
                        PrefrenceManager.setFbToken(loginResult.getAccessToken().getToken());
                        GraphRequest request = GraphRequest.newMeRequest(
                                com.facebook.AccessToken.getCurrentAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object,
                                                  GraphResponse response) {
                                        try {
                                            // A null profile object hides the loader and shows a
                                            // toast, posted to the UI thread.
                                            if (object == null) {
                                                gameController
                                                        .hideLoader();
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        Toast.makeText(
                                                                getApplicationContext(),
                                                                "There is error with your facebook account",
                                                                Toast.LENGTH_SHORT)
                                                                .show();
                                                    }
                                                });
                                            } else {
                                                // Clearing DailyReward.isActive lets the DB branch
                                                // open the reward screen again after this login.
                                                DailyReward.isActive = false;
                                                // A missing email is stored as an empty string, so
                                                // no earlier value remains.
                                                if (object.has("email")) {
                                                    if (object.getString("email") != null) {
                                                        PrefrenceManager.setEmailId(object.getString("email"));
                                                    } else {
                                                        PrefrenceManager.setEmailId("");
                                                    }
                                                } else {
                                                    PrefrenceManager.setEmailId("");
                                                }

                                                // id and name are required: getString throws
                                                // JSONException when either is missing, and the
                                                // catch below hides the loader and shows the same
                                                // toast.
                                                String fid = object.getString("id");
                                                String name = object.getString("name");
                                                PrefrenceManager.setFbId(fid);
                                                PrefrenceManager.setUserName(name);
                                                // unreadMessageCount is reset, which empties the message
                                                // badge on its next refresh.
                                                gameController.unreadMessageCount = 0;
                                                // The login type becomes fb and the session login is
                                                // sent only while the socket is connected; otherwise
                                                // the Facebook details are stored and nothing is
                                                // sent.
                                                if (gameController.socketManager.isConnected()) {
                                                    try {
                                                        PrefrenceManager.setLoginType("fb");
                                                        RequestBuilder.loginWithSession(gameController);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }

                                        } catch (JSONException e) {
                                            gameController.hideLoader();
                                            e.printStackTrace();
                                            Toast.makeText(
                                                    getApplicationContext(),
                                                    "There is error with your facebook account",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                        );
                        Bundle parameters = new Bundle();
                        parameters.putString("fields",
                                "id,name,email,gender,birthday");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error only hide the loader and log.
                        gameController.hideLoader();
                        DebugLog.log("FACEBOOK ONCANCEL");
                    }

                    @Override
                    public void onError(com.facebook.FacebookException error) {
                        gameController.hideLoader();
                        DebugLog.log("FACEBOOK ONERROR:: "
                                + error.getMessage());
                    }
                });
    }

    /**
     * Every resume points the shared controller's activity and context and the SocketManager
     * handler and context back at this screen, so socket replies and controller dialogs target the
     * lobby again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DebugLog.log("<<<<<<<<<< dashboard resume");
        gameController.activity = Dashboard.this;
        gameController.context = Dashboard.this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = Dashboard.this;

        // removedFromTable is a one-shot flag. It is cleared before the auto-leave notice is shown, and all
        // notifications are cancelled along with it.
        if (gameController.removedFromTable) {
            DebugLog.log(">>>>>>>>>>>> msg box auto leave");
            gameController.removedFromTable = false;
            gameController.showMessageDialog(
                    this,
                    "Sorry",
                    getResources()
                            .getString(
                                    R.string.You_didnt_take_action_2_times_so_system_automatically_lead_you_to_Dashboard),
                    0);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }

        // Badges, profile views and the connection icon are redrawn from a runnable posted to the
        // main looper, after onResume returns. The icon has three states: no network, network with
        // the socket down, and a connected socket.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateBadgeCounts();
                refreshProfileViews();
                if (gameController.isNetworkAvailable(Dashboard.this)) {
                    if (gameController.socketManager.isConnected()) {
                        wifiImage.setBackgroundResource(R.drawable.icnnetonconnect);
                    } else {
                        wifiImage.setBackgroundResource(R.drawable.icnneton);
                    }
                } else {
                    wifiImage.setBackgroundResource(R.drawable.icnnetoff);
                }
            }
        });
    }

    /**
     * refreshProfileViews draws the stored name, chips, version and avatar and ends by redrawing
     * the boot label.
     */
    private void refreshProfileViews() {
        usernameText.setText(PrefrenceManager.getUserName());
        chipsText.setText(gameController.formatNumber(PrefrenceManager.getChips()));
        versionText.setText(gameController.appVersion);
        // Guest replaces an empty stored name only on screen; the stored value stays empty.
        if (PrefrenceManager.getUserName().equals("")) {
            usernameText.setText("Guest");
        }
        // A stored picture is loaded only after a config reply has filled serverConfig. With no
        // picture and isOffline set, the built-in me image is used.
        if (PrefrenceManager.getProfilePicPath().length() > 0) {
            if (gameController.serverConfig.length() > 0) {
                gameController.loadUserImage(activity, PrefrenceManager.resolveImageUrl(PrefrenceManager.getProfilePicPath()), userImage);
            }
        } else {
            if (gameController.isOffline) {
                if(PrefrenceManager.getProfilePicPath().equals("")){
                    userImage.setImageResource(R.drawable.me);
                }
            }
        }
        // With isOffline set and zero stored chips, the label shows 5,000 while the stored value
        // stays 0.
        if(PrefrenceManager.getChips() == 0 && gameController.isOffline){
            chipsText.setText("5,000");
        }
        updateBootValue();
    }

    /**
     * playClickEffect shrinks the view to 95 percent about its centre in 50 ms and grows it back
     * in another 50 ms through one reversed repeat, 100 ms in all, the same length as the delays
     * in onClick.
     */
    private void playClickEffect(final View view) {
        final ScaleAnimation pressAnimation = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        // A running animation on the view, such as an unfinished press, is cleared before the new
        // one.
        if (view.getAnimation() != null) {
            view.clearAnimation();
        }
        pressAnimation.setRepeatCount(1);
        pressAnimation.setRepeatMode(Animation.REVERSE);
        pressAnimation.setDuration(50);
        // Starting is posted to the main looper, so it begins after the current click handling
        // returns.
        new Handler().post(new Runnable() {
            public void run() {
                view.startAnimation(pressAnimation);
            }
        });
        pressAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The click sound plays when the press animation starts, not when the click is
                // received.
                SoundManager.playButtonClick();
            }
        });
    }

    /**
     * onClick serves every lobby control. The first if-chain covers the player-count buttons and
     * the background, a second chain covers the rest, and each view appears in one chain only, so
     * one branch runs per click.
     */
    @Override
    public void onClick(View v) {
        // A click is dropped when under 500 ms have passed since the last accepted one, measured
        // with elapsedRealtime so clock changes do not matter; dropped clicks leave lastClickTime
        // alone. Accepted at 10,000 ms, a tap at 10,300 is dropped and one at 10,600 is accepted.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();

        if (v == fourPlayerTurboButton) {
            playClickEffect(v);
            // The button's listener is removed for the 100 ms delay and restored in the runnable
            // before the game starts; afterwards the turbo panel closes and the classic tile and
            // boot frame reappear.
            fourPlayerTurboButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fourPlayerTurboButton.setOnClickListener(Dashboard.this);
                    // Both turbo buttons start PlayingActivity without the socket. Only the
                    // two-player button sets twoPlayerTable.
                    gameController.gameMode = "CLASSIC";
                    gameController.twoPlayerTable = false;
                    startActivity(new Intent(Dashboard.this, PlayingActivity.class));
                    turboOpen = false;
                    singleModeOptionFrame.setVisibility(View.INVISIBLE);
                    classicModeFrame.setVisibility(View.VISIBLE);
                    bootValueFrame.setVisibility(View.VISIBLE);
                }
            }, 100);
        } else if (v == twoPlayerTurboButton) {
            playClickEffect(v);
            twoPlayerTurboButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    twoPlayerTurboButton.setOnClickListener(Dashboard.this);
                    gameController.gameMode = "CLASSIC";
                    gameController.twoPlayerTable = true;
                    startActivity(new Intent(Dashboard.this, PlayingActivity.class));
                    turboOpen = false;
                    singleModeOptionFrame.setVisibility(View.INVISIBLE);
                    classicModeFrame.setVisibility(View.VISIBLE);
                    bootValueFrame.setVisibility(View.VISIBLE);
                }
            }, 100);
        } else if (v == twoPlayerClassicButton) {
            playClickEffect(v);
            // The classic buttons show the loader, then after 100 ms send PLAY with the stored
            // user id, ABERTO, 2 or 4 players and PU, and close the classic panel.
            gameController.showLoader(Dashboard.this,
                    getResources().getString(R.string.Please_Wait));
            twoPlayerClassicButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    twoPlayerClassicButton.setOnClickListener(Dashboard.this);
                    gameController.twoPlayerTable = true;
                    gameController.sendEvent("PLAY", RequestBuilder.buildMatchData(PrefrenceManager.getStoredUserId(), "ABERTO", 2, "PU"));

                    classicOpen = false;
                    multiModeOptionFrame.setVisibility(View.INVISIBLE);
                    turboModeButton.setVisibility(View.VISIBLE);
                }
            }, 100);
        } else if (v == fourPlayerClassicButton) {
            playClickEffect(v);
            gameController.showLoader(Dashboard.this,
                    getResources().getString(R.string.Please_Wait));
            fourPlayerClassicButton.setOnClickListener(null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fourPlayerClassicButton.setOnClickListener(Dashboard.this);
                    gameController.twoPlayerTable = false;
                    gameController.sendEvent("PLAY", RequestBuilder.buildMatchData(PrefrenceManager.getStoredUserId(), "ABERTO", 4, "PU"));

                    classicOpen = false;
                    multiModeOptionFrame.setVisibility(View.INVISIBLE);
                    turboModeButton.setVisibility(View.VISIBLE);
                }
            }, 100);
        } else if (v == dashboardLayout) {
            // A tap on the lobby background closes whichever panels are open.
            if (classicOpen) {
                classicOpen = false;
                multiModeOptionFrame.setVisibility(View.INVISIBLE);
                turboModeButton.setVisibility(View.VISIBLE);
            }

            if (turboOpen) {
                turboOpen = false;
                singleModeOptionFrame.setVisibility(View.INVISIBLE);
                classicModeFrame.setVisibility(View.VISIBLE);
                bootValueFrame.setVisibility(View.VISIBLE);
            }
        }
        // The turbo tile toggles its option panel; opening it hides the classic tile and boot
        // frame, and closing it shows them again.
        if (v == turboModeButton) {
            playClickEffect(v);
            if (turboOpen) {
                turboOpen = false;
                singleModeOptionFrame.setVisibility(View.INVISIBLE);
                classicModeFrame.setVisibility(View.VISIBLE);
                bootValueFrame.setVisibility(View.VISIBLE);
            } else {
                turboOpen = true;
                singleModeOptionFrame.setVisibility(View.VISIBLE);
                classicModeFrame.setVisibility(View.INVISIBLE);
                bootValueFrame.setVisibility(View.INVISIBLE);
            }
        } else if (v == classicModeFrame) {
            playClickEffect(v);
            // The classic tile toggles its option panel and hides or shows the turbo tile in step.
            if (classicOpen) {
                classicOpen = false;
                multiModeOptionFrame.setVisibility(View.INVISIBLE);
                turboModeButton.setVisibility(View.VISIBLE);
            } else {
                classicOpen = true;
                multiModeOptionFrame.setVisibility(View.VISIBLE);
                turboModeButton.setVisibility(View.INVISIBLE);
            }
        } else if (v == profileButton) {
            playClickEffect(v);
            gameController.showLoader(Dashboard.this,
                    getResources().getString(R.string.Please_Wait));
            // The profile screen opens only after the UPIT reply; the handler's UPIT branch hides
            // this loader and starts ProfileActivity.
            gameController.sendEvent("UPIT", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
        } else if (v == chipsButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(Dashboard.this, new_store.class);
                    startActivity(intent);

                }
            }, 100);

        } else if (v == settingsButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this, Setting.class));
                }
            }, 100);
        } else if (v == shareImage) {
            playClickEffect(v);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            // The share text is the fixed message, a space, then gameController.shareLink.
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + " " + gameController.shareLink);
            sendIntent.setType("text/plain");
            startActivity(sendIntent);

        } else if (v == helpButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this, Help.class));
                }
            }, 100);
        } else if (v == leaderboardButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("_OFFER CLICKED");
                    Intent intent = new Intent(Dashboard.this, LeaderBoard.class);
                    startActivity(intent);
                }
            }, 100);
        } else if (v == inviteButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    DebugLog.log("_OFFER CLICKED");
                    // A stored Facebook id opens the friend invite screen; without one, the
                    // connect dialog offers Facebook login instead.
                    if (PrefrenceManager.getFbId().length() > 0) {
                        startActivity(new Intent(Dashboard.this, Invite_FacebookFriend.class));
                    } else {
                        showFacebookDialog("Connect Facebook", "Please Connect with Facebook to Invite Your Friends");
                    }
                }
            }, 100);
        } else if (v == freeChipsImage) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this, GetFreechips.class));
                }
            }, 100);
        } else if (v == buddiesButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this, Activity_Buddies.class));
                }
            }, 100);
        } else if (v == notificationButton) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this, MessageNotification.class));
                }
            }, 100);
        } else if (v == wifiImage) {
            playClickEffect(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With a network but no socket, the server check is re-run and registerGcm is
                    // called. With a socket but no stored user id, the login dialog appears and
                    // registerGcm is called. In any other case the tap does nothing.
                    if (gameController.isNetworkAvailable(Dashboard.this)
                            && !gameController.socketManager.isConnected()) {
                        gameController.checkServerConnection(Dashboard.this,
                                gameController.chooseServerUrl, messageHandler);
                        gameController.registerGcm();
                    } else if (gameController.socketManager.isConnected()
                            && PrefrenceManager.getStoredUserId().length() <= 0) {
                        showLoginDialog();
                        gameController.registerGcm();
                    }
                }
            }, 100);
            
        } else if (v == bootValueFrame) {
            playClickEffect(v);
            // The classic panel is closed and the turbo tile shown at once, before BootAmountTable
            // opens 100 ms later.
            classicOpen = false;
            multiModeOptionFrame.setVisibility(View.INVISIBLE);
            turboModeButton.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(Dashboard.this,
                            BootAmountTable.class));
                }
            }, 100);
        } 
    }

    /**
     * inviteFriends opens the Facebook game request dialog with a fixed title and message. On
     * success the recipient ids go to the server as an IFB event; cancel and errors are ignored.
     */
    private void inviteFriends() {

        inviteDialog = new com.facebook.share.widget.GameRequestDialog(this);
        inviteDialog.registerCallback(callbackManager,
                new com.facebook.FacebookCallback<com.facebook.share.widget.GameRequestDialog.Result>() {
                    @Override
                    public void onSuccess(com.facebook.share.widget.GameRequestDialog.Result result) {
                        try {
                            // The recipient list is wrapped in a JSONArray for
                            // RequestBuilder.buildFbIdsData; any failure is only logged.
                            JSONArray jsonarr = new JSONArray(result.getRequestRecipients());
                            gameController.sendEvent("IFB", RequestBuilder.buildFbIdsData(jsonarr));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(com.facebook.FacebookException error) {
                    }
                });

        com.facebook.share.model.GameRequestContent content = new com.facebook.share.model.GameRequestContent.Builder()
                .setTitle("Invite Friends")
                .setMessage("Invited you to play Buraco Multiplayer.").build();
        inviteDialog.show(content);
    }

    /**
     * showFacebookDialog replaces any earlier instance: a showing dialog is dismissed and the
     * field cleared before a new one is built on the shared dialog layout.
     */
    private void showFacebookDialog(String title, String message) {
        if (facebookDialog != null || (facebookDialog != null && facebookDialog.isShowing())) {
            if (facebookDialog.isShowing()) {
                facebookDialog.dismiss();
            }
            facebookDialog = null;
        }
        facebookDialog= new Dialog(Dashboard.this, R.style.Theme_Transparent4);
        facebookDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        facebookDialog.setContentView(R.layout.dialog);

        // The frame is 582 by 257 units, with a 34-unit title 10 units from the top, a 570 by 2
        // divider and a 26-unit message with 25-unit side margins.
        gameController.setScaledSize(582, 257);
        ((FrameLayout.LayoutParams) facebookDialog.findViewById(R.id.main_frame_dialog)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) facebookDialog.findViewById(R.id.main_frame_dialog)
                .getLayoutParams()).height = gameController.scaledHeight;
        TextView tvtitle = (TextView) facebookDialog.findViewById(R.id.tvTitle);
        tvtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(34));
        tvtitle.setTypeface(FontLoader.bodyTypeface);
        tvtitle.setText(title);
        ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.tvTitle)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);

        gameController.setScaledSize(570, 2);
        ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.line)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.line)
                .getLayoutParams()).height = gameController.scaledHeight;
        TextView tvMsg = (TextView) facebookDialog.findViewById(R.id.tvMessage);
        tvMsg.setTypeface(FontLoader.titleTypeface);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(26));
        tvMsg.setText(message);
        ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.tvMessage)
                .getLayoutParams()).leftMargin = ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.tvMessage)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(25);
        Button btnFbLogin = (Button) facebookDialog.findViewById(R.id.button1);
        btnFbLogin.setTypeface(FontLoader.titleTypeface);
        btnFbLogin.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(24));
        btnFbLogin.setText("FaceBook Login");
        btnFbLogin.setBackgroundResource(R.drawable.btn_fb_login);
        Button btnCancel = (Button) facebookDialog.findViewById(R.id.button2);
        btnCancel.setTypeface(FontLoader.titleTypeface);
        btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(24));
        btnCancel.setText("No, Thanks");
        facebookDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);

        gameController.setScaledSize(250, 55);
        ((LinearLayout.LayoutParams) facebookDialog.findViewById(R.id.button1)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((LinearLayout.LayoutParams) facebookDialog.findViewById(R.id.button1)
                .getLayoutParams()).width = gameController.scaledWidth;
        // Left padding is one twenty-fifth of the button width: a scaled width of 375 px gives 375
        // * 10 / 250 = 15 px.
        btnFbLogin.setPadding(gameController.scaledWidth * 10 / 250, 0, 0, 0);

        gameController.setScaledSize(156, 55);
        ((LinearLayout.LayoutParams) facebookDialog.findViewById(R.id.button2)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((LinearLayout.LayoutParams) facebookDialog.findViewById(R.id.button2)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) facebookDialog.findViewById(R.id.button2)
                .getLayoutParams()).leftMargin = gameController.scaleWidthValue(20);
        ((RelativeLayout.LayoutParams) facebookDialog.findViewById(R.id.llButtons)
                .getLayoutParams()).bottomMargin = gameController.scaleHeight(30);

        // Login dismisses the dialog at once and shows the loader before startFacebookLogin, whose
        // cancel and error callbacks hide it.
        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickEffect(v);
                facebookDialog.dismiss();
                gameController.showLoader(
                        Dashboard.this,
                        getResources().getString(R.string.Please_Wait));
                startFacebookLogin();
            }
        });

        // No, Thanks dismisses after 100 ms, once the press effect has played.
        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playClickEffect(v);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        facebookDialog.dismiss();
                    }
                }, 100);

            }
        });
        // Nothing is shown while the activity is finishing. The window is shown unfocusable, its
        // decor view is given the activity's system UI visibility, and only then is the flag
        // cleared so the buttons can take input.
        if (!isFinishing()) {
            facebookDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            facebookDialog.show();
            facebookDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            facebookDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // ------------------------ for facebook ----------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to the Facebook callbackManager, which delivers login and
        // game request outcomes to the callbacks registered in startFacebookLogin and
        // inviteFriends.
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * showExitDialog builds the same dialog layout as showFacebookDialog, titled Exit, with two
     * 156 by 55 buttons; an earlier instance is dismissed and dropped first.
     */
    private void showExitDialog() {
    	 if (exitDialog != null || (exitDialog != null && exitDialog.isShowing())) {
         	if (exitDialog.isShowing()) {
         		exitDialog.dismiss();
             }
         	exitDialog = null;
         }
        exitDialog = new Dialog(Dashboard.this, R.style.Theme_Transparent4);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog);

        gameController.setScaledSize(582, 257);
        ((FrameLayout.LayoutParams) exitDialog.findViewById(R.id.main_frame_dialog)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) exitDialog.findViewById(R.id.main_frame_dialog)
                .getLayoutParams()).height = gameController.scaledHeight;
        TextView tvtitle = (TextView) exitDialog.findViewById(R.id.tvTitle);
        tvtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(34));
        tvtitle.setTypeface(FontLoader.bodyTypeface);
        tvtitle.setText("Exit");
        ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.tvTitle)
                .getLayoutParams()).topMargin = gameController.scaleHeight(10);

        gameController.setScaledSize(570, 2);
        ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.line)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.line)
                .getLayoutParams()).height = gameController.scaledHeight;
        TextView tvMsg = (TextView) exitDialog.findViewById(R.id.tvMessage);
        tvMsg.setTypeface(FontLoader.titleTypeface);
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(26));
        tvMsg.setText("Are you sure?\nYou want to exit?");
        ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.tvMessage)
                .getLayoutParams()).leftMargin = ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.tvMessage)
                .getLayoutParams()).rightMargin = gameController.scaleWidthValue(25);
        Button btnYes = (Button) exitDialog.findViewById(R.id.button1);
        btnYes.setTypeface(FontLoader.titleTypeface);
        btnYes.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(24));
        btnYes.setText("Yes");
        Button btnNo = (Button) exitDialog.findViewById(R.id.button2);
        btnNo.setTypeface(FontLoader.titleTypeface);
        btnNo.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(24));
        btnNo.setText("No");
        exitDialog.findViewById(R.id.btn_close).setVisibility(View.GONE);

        gameController.setScaledSize(156, 55);
        ((LinearLayout.LayoutParams) exitDialog.findViewById(R.id.button1)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((LinearLayout.LayoutParams) exitDialog.findViewById(R.id.button1)
                .getLayoutParams()).width = gameController.scaledWidth;

        ((LinearLayout.LayoutParams) exitDialog.findViewById(R.id.button2)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((LinearLayout.LayoutParams) exitDialog.findViewById(R.id.button2)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((LinearLayout.LayoutParams) exitDialog.findViewById(R.id.button2)
                .getLayoutParams()).leftMargin = gameController.scaleWidthValue(20);
        ((RelativeLayout.LayoutParams) exitDialog.findViewById(R.id.llButtons)
                .getLayoutParams()).bottomMargin = gameController.scaleHeight(30);

        // Yes dismisses the dialog, finishes this activity and then ends the whole process, so
        // static state from this run goes with it.
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickEffect(v);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitDialog.dismiss();
                        finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                }, 100);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playClickEffect(v);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitDialog.dismiss();
                    }
                }, 100);
            }
        });
        // The exit dialog uses the same unfocusable-then-focusable show sequence and is skipped
        // while finishing.
        if (!isFinishing()) {
            exitDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            exitDialog.show();
            exitDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            exitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back never closes the lobby directly; it always asks through the exit dialog.
        showExitDialog();
    }

    /**
     * scaleToScreen multiplies before dividing so integer division keeps the ratio: on a 1920 px
     * screen, 270 units give 1920 * 270 / 1280 = 405, while dividing first would give 1 * 270 =
     * 270.
     */
    private int scaleToScreen(int units) {
        return gameController.screenWidth * units / 1280;
    }

   
    /**
     * showChallengeDialog builds the challenge dialog on its first call and reuses it afterwards;
     * every call refills the fields, rebinds the three buttons and restarts a 10 second
     * auto-dismiss timer.
     */
    private void showChallengeDialog(String response) {
    	DebugLog.log(">>>>>>>>>>>><< challengeDialog " + response);
        if (challengeDialog == null) {
            challengeDialog = new Dialog(this, R.style.Theme_Transparent4);
            challengeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            challengeDialog.setContentView(R.layout.challenge_popup);
            // With setCancelable(false), back presses do not close the dialog; only Accept,
            // Reject, Never or the timer do.
            challengeDialog.setCancelable(false);
            challengeDialog.getWindow().getAttributes().windowAnimations = R.style.animation_translucent_translate;

            TextView title = (TextView) challengeDialog.findViewById(R.id.title);
            TextView txtTitle = (TextView) challengeDialog.findViewById(R.id.txt_title);
            challengeAvatar = (CircleImageView) challengeDialog.findViewById(R.id.profile_avtarimage);
            challengeUserName = (TextView) challengeDialog.findViewById(R.id.user_name);
            challengeInvitedText = (TextView) challengeDialog.findViewById(R.id.invited_text);
            TextView txtAmount = (TextView) challengeDialog.findViewById(R.id.txt_amt);
            TextView txtPlayer = (TextView) challengeDialog.findViewById(R.id.txt_player);
            txtAmount.setSelected(true);
            challengeBetAmount = (TextView) challengeDialog.findViewById(R.id.bet_amount);
            challengePlayerCount = (TextView) challengeDialog.findViewById(R.id.player);
            acceptButton = (Button) challengeDialog.findViewById(R.id.accept_btn);
            rejectButton = (Button) challengeDialog.findViewById(R.id.reject_btn);
            neverButton = (Button) challengeDialog.findViewById(R.id.never_btn);

            // Sizes in design units: an 850 by 720 outer frame and 823 by 720 body, an 800 by 134
            // title band, a 155-unit ring round a 135-unit avatar, 240 and 200 by 80 value boxes,
            // a 600 by 3 divider and three 179 by 55 buttons, the middle one with 10-unit side
            // margins.
            gameController.setScaledSize(850, 720);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.main_frm1).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.main_frm1).getLayoutParams()).height = gameController.scaledHeight;

            gameController.setScaledSize(823, 720);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.main_frame).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.main_frame).getLayoutParams()).height = gameController.scaledHeight;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.txt_title).getLayoutParams()).topMargin = gameController.scaleHeight(40);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.lnr_data).getLayoutParams()).topMargin = gameController.scaleHeight(210);

            gameController.setScaledSize(800, 134);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.title).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.title).getLayoutParams()).height = gameController.scaledHeight;
            title.setPadding(0, 0, 0, gameController.scaleHeight(5));

            gameController.setScaledSize(155, 155);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.profile_bg).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.profile_bg).getLayoutParams()).height = gameController.scaledWidth;

            gameController.setScaledSize(135, 135);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.profile_avtarimage).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.profile_avtarimage).getLayoutParams()).height = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.lin_middle).getLayoutParams()).leftMargin = gameController.scaleWidthValue(30);

            gameController.setScaledSize(240, 80);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_amount).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_amount).getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_amount).getLayoutParams()).topMargin = gameController.scaleHeight(5);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_amount).getLayoutParams()).rightMargin = gameController.scaleWidthValue(10);

            gameController.setScaledSize(200, 80);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_player).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_player).getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.bg_player).getLayoutParams()).topMargin = gameController.scaleHeight(5);

            gameController.setScaledSize(192, 40);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.txt_amt).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.txt_amt).getLayoutParams()).height = gameController.scaledHeight;

            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.bet_amount).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.bet_amount).getLayoutParams()).height = gameController.scaledHeight;

            gameController.setScaledSize(192, 40);
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.txt_player).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.txt_player).getLayoutParams()).height = gameController.scaledHeight;

            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.player).getLayoutParams()).width = gameController.scaledWidth;
            ((FrameLayout.LayoutParams) challengeDialog.findViewById(R.id.player).getLayoutParams()).height = gameController.scaledHeight;

            gameController.setScaledSize(600, 3);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.line).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.line).getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.line).getLayoutParams()).topMargin = gameController.scaleHeight(40);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.line).getLayoutParams()).bottomMargin = gameController.scaleHeight(30);

            gameController.setScaledSize(179, 55);
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.accept_btn).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.accept_btn).getLayoutParams()).height = gameController.scaledHeight;

            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.reject_btn).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.reject_btn).getLayoutParams()).height = gameController.scaledHeight;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.reject_btn).getLayoutParams()).leftMargin =
                    ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.reject_btn).getLayoutParams()).rightMargin = gameController.scaleWidthValue(10);

            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.never_btn).getLayoutParams()).width = gameController.scaledWidth;
            ((LinearLayout.LayoutParams) challengeDialog.findViewById(R.id.never_btn).getLayoutParams()).height = gameController.scaledHeight;

            // Text scales with width: 40 units for the heading and the name, 36 for the title
            // band, 30 for the invite line and the buttons, 25 for the amount and player values,
            // 20 for their labels.
            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(40));
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(36));
            challengeUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(40));
            challengeInvitedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(30));
            txtAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(20));
            txtPlayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(20));
            challengeBetAmount.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(25));
            challengePlayerCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(25));
            acceptButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(30));
            rejectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(30));
            neverButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameController.scaleWidthFloat(30));

            txtTitle.setTypeface(FontLoader.bodyTypeface);
            title.setTypeface(FontLoader.bodyTypeface);
            challengeUserName.setTypeface(FontLoader.bodyTypeface);
            txtAmount.setTypeface(FontLoader.bodyTypeface);
            txtPlayer.setTypeface(FontLoader.bodyTypeface);
            challengeInvitedText.setTypeface(FontLoader.bodyTypeface);
            challengeBetAmount.setTypeface(FontLoader.bodyTypeface);
            challengePlayerCount.setTypeface(FontLoader.bodyTypeface);
            acceptButton.setTypeface(FontLoader.bodyTypeface);
            rejectButton.setTypeface(FontLoader.bodyTypeface);
            neverButton.setTypeface(FontLoader.bodyTypeface);
        }
        if (challengeDialog != null && challengeDialog.isShowing()) {
            challengeDialog.dismiss();
        }
        // Fields come from data: un shortened, bv and player formatted, pp as the avatar, si and
        // JTB_Id kept for Accept. A missing key throws, and the fields not yet reached keep the
        // values of the previous challenge.
        try {
            JSONObject jsonObj = new JSONObject(response).getJSONObject("data");
            challengeUserName.setText("" + gameController.getShortName(jsonObj.getString("un")));
            challengeBetAmount.setText("" + gameController.formatNumber(jsonObj.getLong("bv")));
            gameController.loadUserImage(activity,
                    PrefrenceManager.resolveImageUrl(jsonObj.getString("pp")), challengeAvatar);
            challengePlayerCount.setText("" + gameController.formatNumber(jsonObj.getLong("player")));
            challengeSeat = jsonObj.getInt("si");
            challengeJoinId = jsonObj.getString("JTB_Id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // New listeners are attached on each call; Accept reads challengeJoinId and challengeSeat
        // from the fields at click time, so it answers the latest challenge.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    playClickEffect(v);
                    if (challengeDialog != null && challengeDialog.isShowing()) {
                        challengeDialog.dismiss();
                    }
                    if (challengeTimer != null) {
                        challengeTimer.cancel();
                        challengeTimer = null;
                    }
                    gameController.showLoader(
                            Dashboard.this,
                            getResources().getString(R.string.Please_Wait));
                    // JTB carries the join id, 1 and the seat; the JTB branch of the handler hides
                    // the loader and shows any error.
                    gameController.sendEvent("JTB", RequestBuilder.buildInquirySlotData(challengeJoinId, 1, challengeSeat));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Reject only closes the dialog and stops the timer; nothing is sent to the server.
        rejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gameController.animateClick(v);
                    if (challengeDialog != null && challengeDialog.isShowing()) {
                        challengeDialog.dismiss();
                    }
                    if (challengeTimer != null) {
                        challengeTimer.cancel();
                        challengeTimer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Never also switches challenges off in the stored settings and sends them with ST, so the
        // CHP branch skips later challenges.
        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gameController.animateClick(v);
                    if (challengeDialog != null && challengeDialog.isShowing()) {
                        challengeDialog.dismiss();
                    }
                    if (challengeTimer != null) {
                        challengeTimer.cancel();
                        challengeTimer = null;
                    }
                    PrefrenceManager.setGameChallenge(false);
                    gameController.sendEvent("ST", RequestBuilder.buildSettingsData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The dialog is shown only when it is not already showing, with the same
        // unfocusable-then-focusable sequence as the other dialogs.
        if (challengeDialog != null && !challengeDialog.isShowing()) {
            challengeDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            challengeDialog.show();
            challengeDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            challengeDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        // Any earlier timer is cancelled. The new one first fires after 10000 ms, and its
        // UI-thread runnable dismisses the dialog and cancels the timer.
        if (challengeTimer != null) {
            challengeTimer.cancel();
            challengeTimer = null;
        }
        challengeTimer = new Timer();
        challengeTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (challengeDialog != null && challengeDialog.isShowing()) {
                                challengeDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (challengeTimer != null) {
                            challengeTimer.cancel();
                            challengeTimer = null;
                        }
                    }
                });
            }
        }, 10000, 10000);
    }

    /**
     * applyUserProfile stores the server profile, then asks to rejoin a table or tells an open
     * table screen to go offline, and finally redraws the lobby. A missing or wrongly typed key
     * throws and skips every later step: a profile without vi stores sound, notification and
     * challenge but sends no rejoin and redraws nothing.
     */
    private void applyUserProfile(JSONObject profileData) {
        try {
            PrefrenceManager.setUserId(profileData.getString("_id"));
            PrefrenceManager.setUserName(profileData.getString("un"));
            PrefrenceManager.setProfilePicPath(profileData.getString("pp"));
            PrefrenceManager.setChips(profileData.getLong("chips"));
            PrefrenceManager.setUserUniqueId(profileData.getString("uin"));
            // su, noti, ic and vi are integer switches: 1 stores true and any other value stores
            // false.
            if (profileData.getInt("su") == 1) {
                PrefrenceManager.setGameSound(true);
            } else {
                PrefrenceManager.setGameSound(false);
            }
            if (profileData.getInt("noti") == 1) {
                PrefrenceManager.setGameNotification(true);
            } else {
                PrefrenceManager.setGameNotification(false);
            }
            if (profileData.getInt("ic") == 1) {
                PrefrenceManager.setGameChallenge(true);
            } else {
                PrefrenceManager.setGameChallenge(false);
            }

            if (profileData.getInt("vi") == 1) {
                PrefrenceManager.setGameVibrate(true);
            } else {
                PrefrenceManager.setGameVibrate(false);
            }
            if (profileData.has("uin")) {
                PrefrenceManager.setUserUniqueId(profileData.getString("uin"));
                DebugLog.log("_uin : " + PrefrenceManager.getUserUniqueId());
            }
            // Rejoin the table when the server reports one
            if (profileData.has(Keys.RejoinAvailable)) {
                // With RejoinAvailable true, an RJT request carries the table id and stored user
                // id, and the RJT branch handles the reply. With false and a table screen open,
                // that screen gets DashbaordOffline. When the key is absent, neither happens.
                if (profileData.getBoolean(Keys.RejoinAvailable)) {
                    JSONObject obj = new JSONObject();
                    obj.put("t_id", profileData.getString(Keys.TableId));
                    obj.put("uid", PrefrenceManager.getStoredUserId());
                    gameController.sendEvent("RJT", obj);
                } else {
                    if (PlayingActivityOnline.messageHandler != null) {
                        JSONObject retObj = new JSONObject();
                        retObj.put("en", "DashbaordOffline");
                        Message newMsg = new Message();
                        newMsg.obj = retObj.toString();
                        PlayingActivityOnline.messageHandler.sendMessage(newMsg);
                    }
                }
            }
            // The redraw follows the stored writes because refreshProfileViews reads them back;
            // applyButtonState applies the current isOffline value, which the SP branch clears
            // before calling here.
            refreshProfileViews();
            updateBadgeCounts();
            applyButtonState();
            if (gameController.isNetworkAvailable(Dashboard.this)) {
                if (gameController.socketManager.isConnected()) {
                    wifiImage
                            .setBackgroundResource(R.drawable.icnnetonconnect);
                } else {
                    wifiImage.setBackgroundResource(R.drawable.icnneton);
                }
            } else {
                wifiImage.setBackgroundResource(R.drawable.icnnetoff);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * finish clears messageHandler as soon as the activity starts finishing, before onDestroy, so
     * senders that check it stop posting here.
     */
    @Override
    public void finish() {
        super.finish();
        if (messageHandler != null) {
            messageHandler = null;
        }
    }

    /**
     * showLoginDialog replaces any earlier login dialog with a non-cancelable one offering guest
     * login, Facebook login and a close button.
     */
    private void showLoginDialog() {
        if (loginDialog != null) {
            if (loginDialog.isShowing()) {
                loginDialog.dismiss();
            }
            loginDialog = null;
        }
        loginDialog = new Dialog(this,
                R.style.Theme_Transparent4);
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(R.layout.login_dialog);
        loginDialog.setCancelable(false);
        TextView guest_btn = (TextView) loginDialog
                .findViewById(R.id.guest_btn);
        TextView fb_btn = (TextView) loginDialog.findViewById(R.id.fb_btn);
        TextView getchips = (TextView) loginDialog.findViewById(R.id.getchips);
        ImageView closeImage = (ImageView) loginDialog
                .findViewById(R.id.close);

        guest_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(34));
        fb_btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(25));
        getchips.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                gameController.scaleWidthFloat(22));

        fb_btn.setTypeface(FontLoader.bodyTypeface);
        guest_btn.setTypeface(FontLoader.bodyTypeface);
        getchips.setTypeface(FontLoader.bodyTypeface);

        // Left padding of 70 and 40 units sets the guest and Facebook labels in from their
        // buttons' left edges.
        guest_btn.setPadding(gameController.scaleWidthValue(70), 0, 0, 0);
        fb_btn.setPadding(gameController.scaleWidthValue(40), 0, 0, 0);

        // Sizes: a 670 by 380 outer frame, a 620 by 310 inner frame, two 371 by 82 buttons at top
        // margins 20 and 170, and the 150 by 50 divider image at 110 between them.
        gameController.setScaledSize(670, 380);
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.main_frm)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.main_frm)
                .getLayoutParams()).height = gameController.scaledHeight;

        gameController.setScaledSize(620, 310);
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.dialog_frame11)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.dialog_frame11)
                .getLayoutParams()).height = gameController.scaledHeight;

        gameController.setScaledSize(371, 82);
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.guest_btn)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.guest_btn)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.guest_btn)
                .getLayoutParams()).topMargin = gameController.scaleHeight(20);

        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.fb_btn)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.fb_btn)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.fb_btn)
                .getLayoutParams()).topMargin = gameController.scaleHeight(170);

        gameController.setScaledSize(150, 50);
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.or)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.or)
                .getLayoutParams()).height = gameController.scaledHeight;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.or)
                .getLayoutParams()).topMargin = gameController.scaleHeight(110);

        gameController.setScaledSize(90, 90);
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.close)
                .getLayoutParams()).width = gameController.scaledWidth;
        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.close)
                .getLayoutParams()).height = gameController.scaledWidth;

        ((FrameLayout.LayoutParams) loginDialog.findViewById(R.id.getchips)
                .getLayoutParams()).bottomMargin = gameController
                .scaleHeight(20);
        guest_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gameController.animateClick(v);
                    loginDialog.dismiss();
                    gameController.showLoader(Dashboard.this,
                            getResources().getString(R.string.Please_Wait));
                    // guest is stored as the login type before the session login, so a later
                    // checkLoginState logs in the same way without the dialog.
                    PrefrenceManager.setLoginType("guest");
                    RequestBuilder.loginWithSession(gameController);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // For Facebook, the login type is set only after the profile request succeeds, inside
        // startFacebookLogin.
        fb_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    gameController.animateClick(v);
                    loginDialog.dismiss();
                    gameController.showLoader(Dashboard.this,
                            getResources().getString(R.string.Please_Wait));
                    startFacebookLogin();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameController.animateClick(v);
                loginDialog.dismiss();
                // Closing without logging in sets isOffline, so the dashboard switches to its
                // disabled-controls state.
                gameController.isOffline = true;
                applyButtonState();
            }
        });
        // The login dialog is shown with the same focus sequence as the others and skipped while
        // finishing.
        if (!isFinishing()) {
            loginDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            loginDialog.show();
            loginDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            loginDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }
}
