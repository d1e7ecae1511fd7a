/*
 * Popup screen that offers free chips for sharing a link on Facebook. onCreate inflates the
 * layout; initViews then builds the socket message handler, registers it with SocketManager, binds
 * the views and scales their sizes from design-pixel values through CommonData. Tapping share
 * either shares at once when a Facebook id is stored or logs in first and shares from the login
 * callback. A completed share sends a "UFC" event and closes the screen. The static
 * callbackHandler is handed to SocketManager at creation and on every resume and cleared in
 * finish; a socket message whose en is "Conn_message_remove_and_closeActivity" hides the loader
 * and closes the screen.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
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
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.Arrays;

import org.json.JSONObject;

public class GetFreechips extends BaseActivity implements View.OnClickListener {

    /**
     * elapsedRealtime of the last accepted tap, used to drop taps less than 500 ms apart.
     */
    private long lastClickTime = 0;


    /**
     * Static, so it is shared by all instances; created in createMessageHandler, passed to
     * SocketManager and set to null in finish.
     */
    public  static Handler  callbackHandler;

    CommonData appState = CommonData.getInstance();
    FontLoader fontHelper;
    SoundManager soundManager;
    Context context;

    TextView  titleText,subtitleText1,subtitleText2,
    chipsText1,chipsText2,shareText;

    Button  closeButton;

    LoginManager loginManager;
    CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_freechips);

        // Must exist before any Facebook result comes back through onActivityResult;
        // shareToFacebook later replaces it.
        callbackManager = CallbackManager.Factory.create();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initViews();
    }

    private void initViews() {
        fontHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());


        context = this;
        // The handler must be built before SocketManager.setHandler below, or null would be
        // registered.
        createMessageHandler();
        appState.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(callbackHandler);
        bindViews();
        applyLayoutParams();

    }

    private void bindViews() {

        titleText=(TextView) findViewById(R.id.txt_title);
        subtitleText1=(TextView) findViewById(R.id.txt_title1);
        subtitleText2=(TextView) findViewById(R.id.txt_title2);
        chipsText1=(TextView) findViewById(R.id.txt_chips1);
        chipsText2=(TextView) findViewById(R.id.txt_chips2);
        shareText=(TextView) findViewById(R.id.txt_share);

        closeButton=(Button) findViewById(R.id.btn_close);

        shareText.setPadding(appState.scaleWidthValue(70), 0, 0, 0);

        try{
            // Chip amount comes from server config key FC_FS in compact form; a missing key or
            // config throws, is caught, and the layout's own text stays.
            chipsText2.setText(appState.formatCompactNumber(appState.serverConfig.getLong("FC_FS"))+"");
        }catch (Exception e){
            e.printStackTrace();
        }

        shareText.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void applyLayoutParams() {

        applyTextStyles(); //To apply the font styling

        // setScaledSize writes appState.scaledWidth and scaledHeight, which each block reads right
        // after; the next call overwrites them, so each block must set its size first, e.g.
        // 850x720 for the outer frame, then 823x720 for the inner one.
        appState.setScaledSize(850, 720);
        FrameLayout.LayoutParams frm1Params = (FrameLayout.LayoutParams)findViewById(R.id.main_frm1).getLayoutParams();
        frm1Params.width =appState.scaledWidth;
        frm1Params.height =appState.scaledHeight;

        appState.setScaledSize(823, 720);
        FrameLayout.LayoutParams frmParams = (FrameLayout.LayoutParams)findViewById(R.id.main_frame).getLayoutParams();
        frmParams.width =appState.scaledWidth;
        frmParams.height =appState.scaledHeight;


        appState.setScaledSize(85, 85);
        FrameLayout.LayoutParams btnCloseParams = (FrameLayout.LayoutParams)findViewById(R.id.btn_close).getLayoutParams();
        btnCloseParams.width =appState.scaledWidth;
        // Height also takes scaledWidth, so the close button stays square however the height
        // scales.
        btnCloseParams.height =appState.scaledWidth;
        btnCloseParams.topMargin =appState.scaleHeight(160);
        btnCloseParams.leftMargin=appState.scaleWidthValue(380);


        FrameLayout.LayoutParams txttitle = (FrameLayout.LayoutParams)findViewById(R.id.txt_title).getLayoutParams();
        txttitle.topMargin =appState.scaleHeight(40);

        FrameLayout.LayoutParams linMain = (FrameLayout.LayoutParams)findViewById(R.id.lin_main).getLayoutParams();
        linMain.topMargin =appState.scaleHeight(200);

        // Both subtitle labels share one 257x70 size, just as both chip frames below share
        // 283x248.
        appState.setScaledSize(257,70);
        LinearLayout.LayoutParams text1Params = (LinearLayout.LayoutParams)findViewById(R.id.txt_title1).getLayoutParams();
        text1Params.width=appState.scaledWidth;
        text1Params.height=appState.scaledHeight;

        LinearLayout.LayoutParams text2Params = (LinearLayout.LayoutParams)findViewById(R.id.txt_title2).getLayoutParams();
        text2Params.width=appState.scaledWidth;
        text2Params.height=appState.scaledHeight;

        appState.setScaledSize(283,248);
        LinearLayout.LayoutParams chip1Params = (LinearLayout.LayoutParams)findViewById(R.id.frm_chip1).getLayoutParams();
        chip1Params.width=appState.scaledWidth;
        chip1Params.height=appState.scaledHeight;
        chip1Params.topMargin = chip1Params.bottomMargin = appState.scaleHeight(15);

        LinearLayout.LayoutParams chip2Params = (LinearLayout.LayoutParams)findViewById(R.id.frm_chip2).getLayoutParams();
        chip2Params.width=appState.scaledWidth;
        chip2Params.height=appState.scaledHeight;
        chip2Params.topMargin = chip2Params.bottomMargin = appState.scaleHeight(15);


        FrameLayout.LayoutParams txtChip1Params = (FrameLayout.LayoutParams)findViewById(R.id.txt_chips1).getLayoutParams();
        txtChip1Params.bottomMargin = appState.scaleHeight(25);

        FrameLayout.LayoutParams txtChip2Params = (FrameLayout.LayoutParams)findViewById(R.id.txt_chips2).getLayoutParams();
        txtChip2Params.bottomMargin = appState.scaleHeight(25);

        appState.setScaledSize(224,73);
        LinearLayout.LayoutParams txtshare = (LinearLayout.LayoutParams)findViewById(R.id.txt_share).getLayoutParams();
        txtshare.width=appState.scaledWidth;
        txtshare.height=appState.scaledHeight;

    }


    private void applyTextStyles() {

        // Sizes are in raw pixels (COMPLEX_UNIT_PX) because the values are already scaled to
        // screen width.
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);

        subtitleText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        subtitleText1.setTypeface(FontLoader.bodyTypeface);

        subtitleText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(20));
        subtitleText2.setTypeface(FontLoader.bodyTypeface);

        chipsText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(35));
        chipsText1.setTypeface(FontLoader.bodyTypeface);

        chipsText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(35));
        chipsText2.setTypeface(FontLoader.bodyTypeface);

        shareText.setTextSize(TypedValue.COMPLEX_UNIT_PX, appState.scaleWidthFloat(22));
        shareText.setTypeface(FontLoader.bodyTypeface);


    }

   private void createMessageHandler() {


	   callbackHandler = new Handler(new Handler.Callback() {

	          @Override
	          public boolean handleMessage(Message msg) {
	           // Starts empty, so a message without an "en" field matches nothing.
	           String en="";
	              try {
	                  // A substring test on the raw text; if it finds "en" but there is no en key,
	                  // getString throws and the catch below absorbs it.
	                  if (msg.obj != null && msg.obj.toString().contains("en")) {
	                      en = new  JSONObject(msg.obj.toString()).getString("en");
	                  }

	                  if (en.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
	                      appState.hideLoader();
	                      finish();
	                  }
	              } catch (Exception e) {
	                  e.printStackTrace();
	              }
	              // Returning false lets the Handler's own handleMessage run as well.
	              return false;
	          }
	      });
   }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume points shared state and SocketManager back at this activity, so socket
        // replies reach this handler even after another screen took them over.
        appState.activity = this;
        appState.context = this;
        SocketManager.setHandler(callbackHandler);
        SocketManager.context = this;

    }

    @Override
    public void finish() {
        super.finish();
        callbackHandler = null;
        // Plays the popup-close animation instead of the default exit transition.
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    @Override
    public void onClick(final View v) {

        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Example: a tap at 1000 ms is accepted, one at 1300 ms (300 ms later) is ignored, one at
        // 1600 ms (600 ms after the last accepted) goes through.
        if ((elapsedRealtime - lastClickTime) < 500) {
            return;
        }

        lastClickTime = SystemClock.elapsedRealtime();
        if(v==closeButton){

            appState.animateClick(v);
            // The 100 ms delay lets the click animation play before the screen closes.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    finish();
                }
            }, 100);

        }

        else if(v==shareText){
            appState.animateClick(v);
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {

                    // With a non-empty stored Facebook id the share dialog opens at once;
                    // otherwise login runs first and shares on success.
                    if(PrefrenceManager.getFbId().length()>0){

                        shareToFacebook();

                    }else{

                        loginWithFacebook();
                    }



                }
            }, 100);
        }
    }

    public void loginWithFacebook() {

        loginManager= LoginManager.getInstance();
        // Login starts before the callback is registered, but its result only arrives later
        // through onActivityResult, so the callback is in place by then.
        loginManager.logInWithReadPermissions(this, Arrays.asList("public_profile","email"));
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult result) {

                // The token is saved first; the me request's response object is not read, and
                // completion only triggers shareToFacebook, with a toast on failure.
                PrefrenceManager.setFbToken(result.getAccessToken().getToken());
                GraphRequest request = GraphRequest.newMeRequest(
                        AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {

                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {

                                try{

                                    shareToFacebook();

                                }catch(Exception e){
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
                parameters.putString("fields", "id,name,email,gender,birthday");
                request.setParameters(parameters);
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                DebugLog.log("FACEBOOK ONCANCEL");
            }

            @Override
            public void onError(FacebookException error) {
                DebugLog.log("FACEBOOK ONERROR:: "+ error.getMessage());
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try{
            // Every activity result is passed to the Facebook SDK so login and share callbacks
            // fire; exceptions are only printed.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }catch(Exception e){
            e.printStackTrace();
        }
    }



    private void shareToFacebook() {


        // A new CallbackManager replaces the field, so onActivityResult routes the share result to
        // this callback and no longer to the login callback on the old manager.
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                DebugLog.log("WWWWWW onSuccess");
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Toast.makeText(getApplicationContext(),
                                "Published Successfully.", Toast.LENGTH_SHORT).show();

                    }
                });


                // Reports the share to the server as event "UFC" with type fs and value 0 through
                // shared state, then closes the popup.
                appState.sendEvent("UFC", RequestBuilder.buildTypeValueData("fs", 0));
                finish();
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


        // If the link share dialog cannot be shown, nothing happens and the popup stays open.
        if (ShareDialog.canShow(ShareLinkContent.class)) {

            // The shared link is appState.shareLink, with a fixed quote text.
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setQuote("Buraco Multiplayer. Join me in world's largest Buraco Multiplayer and win free chips & Prizes every week.")
                    .setContentUrl(Uri.parse(appState.shareLink))
                    .build();
            shareDialog.show(linkContent);

        }

    }

}
