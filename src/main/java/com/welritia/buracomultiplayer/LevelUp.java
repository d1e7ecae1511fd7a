/*
 * Shows a level-up popup whose level and bonus chips come from the JSON string in the "LI" intent
 * extra, read once in onCreate. The screen registers its own handler with SocketManager, and that
 * handler reacts only to the close-request event, by finishing. The collect button is debounced at
 * 500 ms and closes the screen 100 ms after its click animation starts. Nothing is sent over the
 * socket from this screen.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONObject;

public class LevelUp extends BaseActivity implements View.OnClickListener{

    Context context;
    TextView titleText,chipsText,levelText,labelText,collectButton;
    FontLoader fontLoader;
    SoundManager soundManager;

    /**
     * Shared singleton: each setScaledSize call must directly precede the scaledWidth and
     * scaledHeight reads it feeds.
     */
    CommonData app=CommonData.getInstance();
    /**
     * Created in createHandler, registered in init and onResume, and nulled in finish.
     */
    public static Handler messageHandler = null;
    /**
     * Holds the time of the last accepted collect tap, used for the 500 ms debounce.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_up);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();
        // showLevel runs after init because it writes into levelText and chipsText, which
        // bindViews sets up.
        showLevel(getIntent().getStringExtra("LI"));

    }

    //-----showing level---------
    private void showLevel(String message)
    {
        try {
            // A missing extra or key throws, and the catch leaves the text as it was. If "level"
            // is present but "bonus" is missing, the level is shown and the chips text keeps its
            // old value.
            JSONObject obj=new JSONObject(message);

            levelText.setText(obj.getJSONObject("data").getString("level"));

            // The bonus is read as a long and shown through formatCompactNumber.
            chipsText.setText((app.formatCompactNumber(obj.getJSONObject("data").getLong("bonus")))+"");
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    //------initialize field----------
    private void init()
    {
        fontLoader=new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());

        context=this;
        // createHandler must run before setHandler so SocketManager gets a handler and not null;
        // bindViews must run before applyLayout, which styles the bound TextViews.
        createHandler();
        app.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        bindViews();
        applyLayout();

    }
    /**
     * The collect button is the only view given a click listener.
     */
    private void bindViews()
    {
        titleText=(TextView)findViewById(R.id.txt_title);
        levelText=(TextView)findViewById(R.id.txt_level);
        labelText=(TextView)findViewById(R.id.txt1);
        chipsText=(TextView)findViewById(R.id.chips);
        collectButton=(TextView)findViewById(R.id.collect);


        collectButton.setOnClickListener(this);
    }

    /**
     * Converts design-unit sizes to screen pixels through CommonData and writes them into each
     * view's existing layout params.
     */
    private void applyLayout() {

        applyTextStyles();

        /*  ---------------------------------------------------------------
            ----------------- View intialization ---------------------
        */
        app.setScaledSize(850,720);
        FrameLayout.LayoutParams frmParent = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
        frmParent.width = app.scaledWidth;
        frmParent.height = app.scaledHeight;

        app.setScaledSize(823,720);
        FrameLayout.LayoutParams rel = (FrameLayout.LayoutParams)findViewById(R.id.main_frame).getLayoutParams();
        rel.width = app.scaledWidth;
        rel.height = app.scaledHeight;

        // The title and main blocks get only top margins, so the 823x720 size computed above does
        // not touch them.
        FrameLayout.LayoutParams title = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        title.topMargin = app.scaleHeight(40);

        FrameLayout.LayoutParams main = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
        main.topMargin = app.scaleHeight(190);

        app.setScaledSize(400,365);
        LinearLayout.LayoutParams lvl = (LinearLayout.LayoutParams) findViewById(R.id.txt_level).getLayoutParams();
        lvl.width = app.scaledWidth;
        lvl.height = app.scaledHeight;
        // The bottom padding of 65 design units raises the level number inside its 400x365 box.
        levelText.setPadding(app.scaleWidthValue(8),0,0,app.scaleHeight(65));

        app.setScaledSize(476,82);
        LinearLayout.LayoutParams lbl = (LinearLayout.LayoutParams) findViewById(R.id.lbl_frm).getLayoutParams();
        lbl.width = app.scaledWidth;
        lbl.height = app.scaledHeight;
        lbl.bottomMargin = app.scaleHeight(20);
        // A negative top margin pulls the label frame 60 design units up into the space above it.
        lbl.topMargin = app.scaleHeight(-60);

        app.setScaledSize(25,25);
        LinearLayout.LayoutParams chips = (LinearLayout.LayoutParams) findViewById(R.id.chipimg).getLayoutParams();
        chips.width = app.scaledWidth;
        // Width and height both take scaledWidth, so the chip icon stays square.
        chips.height = app.scaledWidth;

        app.setScaledSize(236,60);
        LinearLayout.LayoutParams collect = (LinearLayout.LayoutParams) findViewById(R.id.collect).getLayoutParams();
        collect.width = app.scaledWidth;
        collect.height = app.scaledHeight;

    }

    /**
     * Text sizes are set in pixels from scaleWidthFloat, so they follow screen width; this relies
     * on bindViews having run.
     */
    private void applyTextStyles(){
        /*  ---------------------------------------------------------------
            ----------------- Title Text ---------------------
        */
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- First label ---------------------
        */
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(25));
        labelText.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- Level Text ---------------------
        */
        levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(45));
        levelText.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- Chips Text ---------------------
        */
        chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(25));
        chipsText.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- Collect Text ---------------------
        */
        collectButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(40));
        collectButton.setTypeface(FontLoader.bodyTypeface);
    }

    /**
     * Only the close-request event is acted on; every other payload is ignored.
     */
    private void createHandler() {
        messageHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                String event = "";
                try {
                    // The event name is read only when the payload text contains "en"; a non-JSON
                    // payload that contains "en" throws and is caught below.
                    if (message.obj != null && message.obj.toString().contains("en")) {
                        event = new JSONObject(message.obj.toString()).getString("en");
                    }
                    if (event.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                        app.hideLoader();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false means Handler also runs its own handleMessage after this
                // callback.
                return false;
            }
        });
    }



    @Override
    protected void onResume() {
        super.onResume();
        app.context = this;
        app.activity = this;

        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;
    }

    @Override
    public void finish() {
        super.finish();
        messageHandler = null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    @Override
    public void onClick(View v) {

        // Taps within 500 ms of the last accepted tap are dropped, so a quick double tap triggers
        // only one close.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        if(v==collectButton)
        {
            app.animateClick(v);
            // finish runs 100 ms after animateClick starts, so the click animation shows before
            // the popup closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            },100);
        }
    }
}
