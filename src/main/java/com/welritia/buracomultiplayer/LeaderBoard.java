/*
 * Shows a leaderboard popup with a global tab and a friend tab, filled from "LB" socket replies.
 * onCreate builds the reply handler, registers it with SocketManager, sizes the views, then asks
 * for the global board. Each tab click sends a new "LB" request with a different filter, and the
 * reply is parsed into rows for a grid adapter. On the friend board, tapping an avatar sends a
 * "UPIT" request, and its reply opens ProfileActivity. The static messageHandler is shared with
 * SocketManager, so it is re-registered in onResume and nulled in finish. currentTab stops the
 * shown tab from being requested again, and boardType decides whether avatar taps do anything.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.Keys;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen with a friend tab and a global tab of leaderboard entries. Each request goes out over the
 * socket, and the replies come back through messageHandler. Every request path calls showLoader
 * first, and every reply path calls hideLoader.
 */
public class LeaderBoard extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this in init; the adapter passes it to loadUserImage.
     */
    Context context;
    /**
     * Created in createHandler, handed to SocketManager in init and again in onResume, and set to
     * null in finish.
     */
    public static Handler messageHandler = null;

    TextView titleText, friendTab, globalTab, noDataText;
    Button closeButton;

    GridView leaderGrid;
    SoundManager soundManager;
    FontLoader fontLoader;

    /**
     * Shared singleton: setScaledSize writes scaledWidth and scaledHeight, and each sizing block
     * reads them right after, so that call must come directly before the reads it feeds.
     */
    CommonData app = CommonData.getInstance();

    /**
     * Cleared and refilled on each successful "LB" reply; every adapter built in loadLeaderboard
     * holds this same list.
     */
    private ArrayList<HashMap<String, String>> rows = new ArrayList<>();
    ImageView bottomImage;
    /**
     * 1 means the global board and 0 the friend board; avatar taps act only when it is 0.
     */
    int boardType = 1;
    /**
     * 0 is global and 1 is friend; it starts at 0 to match the global request in onCreate and the
     * global tab styled active in bindViews.
     */
    int currentTab = 0;
    /**
     * Shared by the tab/close debounce (500 ms) and the avatar debounce (1000 ms), so a tap on
     * either one also holds off the other.
     */
    private long lastClickTime = 0L;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leader_board);
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // init runs before the request so the handler is registered and the grid and no-data views
        // are bound when the reply is handled.
        init();

        currentTab = 0;
        app.showLoader(LeaderBoard.this, this.getResources().getString(R.string.Please_Wait));
        // The first load is always the global board, which is why boardType starts at 1.
        app.sendEvent("LB", RequestBuilder.buildFilterData("global"));
    }
    //------------- Initialize field ------------
    private void init() {
        fontLoader = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());

        context = this;
        // createHandler must run before setHandler, or a null handler would be registered;
        // bindViews must run before applyLayout because applyTextStyles uses the bound TextViews.
        createHandler();
        app.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        bindViews();
        applyLayout();
    }

    /**
     * Each block converts design-unit sizes to screen pixels through CommonData, then writes them
     * into the view's existing layout params.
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

        app.setScaledSize(85,85);
        FrameLayout.LayoutParams close = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
        close.width = app.scaledWidth;
        // Width and height both take scaledWidth, so the close button stays square whatever the
        // height scale.
        close.height = app.scaledWidth;
        close.topMargin = app.scaleHeight(160);
        close.leftMargin = app.scaleWidthValue(380);

        // Only a top margin is set here, so the title keeps its layout size and the 823x720 result
        // above is not used.
        FrameLayout.LayoutParams title = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        title.topMargin = app.scaleHeight(40);

        app.setScaledSize(440,720);
        FrameLayout.LayoutParams select = (FrameLayout.LayoutParams) findViewById(R.id.frm_select).getLayoutParams();
        select.width = app.scaledWidth;
        select.topMargin = app.scaleHeight(125);

        app.setScaledSize(630,450);
        FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) findViewById(R.id.leader_grid).getLayoutParams();
        gridParams.width = app.scaledWidth;
        gridParams.height = app.scaledHeight;
        gridParams.topMargin = app.scaleHeight(200);

        app.setScaledSize(600,460);
        FrameLayout.LayoutParams nodata = (FrameLayout.LayoutParams) findViewById(R.id.txt_nodata).getLayoutParams();
        nodata.width = app.scaledWidth;
        nodata.height = app.scaledHeight;
        nodata.topMargin = app.scaleHeight(200);

        app.setScaledSize(690,188);
        FrameLayout.LayoutParams bottom = (FrameLayout.LayoutParams) findViewById(R.id.img_bottom).getLayoutParams();
        bottom.width = app.scaledWidth;
        bottom.height = app.scaledHeight;
        bottom.bottomMargin = app.scaleHeight(50);

        app.setScaledSize(238,49);
        FrameLayout.LayoutParams friend = (FrameLayout.LayoutParams) findViewById(R.id.txt_friend).getLayoutParams();
        friend.width = app.scaledWidth;
        friend.height = app.scaledHeight;

        // No setScaledSize call sits between the two tabs, so the global tab reuses the 238x49
        // size computed for the friend tab.
        FrameLayout.LayoutParams global = (FrameLayout.LayoutParams) findViewById(R.id.txt_global).getLayoutParams();
        global.width = app.scaledWidth;
        global.height = app.scaledHeight;
    }

    /**
     * Text sizes are given in pixels scaled from width, so text grows with screen width; this
     * relies on bindViews having run.
     */
    private void applyTextStyles(){
        /*  ---------------------------------------------------------------
            ----------------- Title Text ---------------------
        */
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- Friend Text ---------------------
        */
        friendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(35));
        friendTab.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- Global Text ---------------------
        */
        globalTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(35));
        globalTab.setTypeface(FontLoader.bodyTypeface);

        /*  ---------------------------------------------------------------
            ----------------- NA Data Text ---------------------
        */
        noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(35));
        noDataText.setTypeface(FontLoader.bodyTypeface);

    }

    /**
     * The initial styling marks global as the active tab, which matches currentTab 0 and the
     * request sent in onCreate.
     */
    private void bindViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        closeButton = (Button) findViewById(R.id.btn_close);
        leaderGrid = (GridView) findViewById(R.id.leader_grid);
        friendTab = (TextView) findViewById(R.id.txt_friend);
        globalTab = (TextView) findViewById(R.id.txt_global);
        noDataText = (TextView) findViewById(R.id.txt_nodata);
        bottomImage = (ImageView) findViewById(R.id.img_bottom);


        globalTab.setTextColor(getResources().getColor(R.color.colorWhite));
        // bringToFront moves the active tab above its sibling in the parent's drawing order; each
        // tab click repeats this for the tab it selects.
        globalTab.bringToFront();
        globalTab.setBackgroundResource(R.drawable.tab_active);

        friendTab.setBackgroundResource(R.drawable.tab_disable);
        friendTab.setTextColor(getResources().getColor(R.color.colorDisable));

        closeButton.setOnClickListener(this);
        friendTab.setOnClickListener(this);
        globalTab.setOnClickListener(this);
    }

    /**
     * Replies are sorted by their "en" field. Only "LB", "UPIT" and the close request are handled,
     * and any other event is ignored.
     */
    private void createHandler() {
        messageHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                String event = "";
                try {
                    // The event name is read only when the payload text contains "en". Otherwise
                    // event stays empty and no branch matches. A payload that contains "en" but is
                    // not JSON makes the constructor throw, and the catch below absorbs it.
                    if (message.obj != null && message.obj.toString().contains("en")) {
                        event = new JSONObject(message.obj.toString()).getString("en");
                    }
                    if (event.equalsIgnoreCase("LB")) {
                        app.hideLoader();
                        // The whole raw payload is passed on; loadLeaderboard parses it again.
                        loadLeaderboard(message.obj.toString());

                    } else if (event.equalsIgnoreCase("UPIT")) {
                        app.hideLoader();
                        // The raw "UPIT" reply travels unparsed as an extra, with MyProfile set to
                        // false and the caller marked as the leaderboard.
                        Intent i = new Intent(LeaderBoard.this, ProfileActivity.class);
                        i.putExtra(Keys.EXTRA_CALLER, Keys.openFromLeaderBoard);
                        i.putExtra("MyProfile", false);
                        i.putExtra("UPIT", message.obj.toString());
                        startActivity(i);
                    } else if (event.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                        app.hideLoader();
                        // finish also nulls messageHandler and plays the close animation.
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false means Handler also runs its own handleMessage after this
                // callback.
                return false;
            }
        });    }

    /**
     * There are three outcomes. If err is false and data has entries, the grid is filled. If err
     * is false and data is empty, the no-data text shows. If err is true, or parsing fails, the
     * adapter is detached and the no-data text shows. rows is cleared only in the first two cases,
     * but the grid drops it in every failure case.
     */
    private void loadLeaderboard(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            if (!obj.getBoolean("err")) {
                rows.clear();
                JSONArray array = obj.getJSONArray("data");
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // Every field is stored as a string, and "pp" is stored under "image". A
                        // missing field in any entry throws, so the catch shows the no-data text
                        // instead of a partial grid.
                        map.put("_id", object.getString("_id"));
                        map.put("un", object.getString("un"));
                        map.put("image", object.getString("pp"));
                        map.put("chips", object.getString("chips"));
                        map.put("level", object.getString("level"));
                        rows.add(map);
                    }
                    // A new adapter is built for each reply, so getView positions start again from
                    // rank 1.
                    leaderGrid.setAdapter(new LeaderBoardAdapter(rows));
                    noDataText.setVisibility(View.GONE);
                } else {
                    leaderGrid.setAdapter(null);
                    noDataText.setVisibility(View.VISIBLE);
                }
            } else {
                leaderGrid.setAdapter(null);
                noDataText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            leaderGrid.setAdapter(null);
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Points the shared CommonData and SocketManager back at this screen so replies and app
     * helpers reach it again after it returns to the foreground.
     */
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
        // Taps within 500 ms of the last accepted tap are dropped. For example, a tap at 10,000 ms
        // followed by one at 10,300 ms gives a gap of 300, which is under 500, so the second tap
        // is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == closeButton) {
            app.animateClick(v);
            // finish runs 100 ms after animateClick starts, so the click animation shows before
            // the popup closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else if (v == friendTab) {
            // Tapping the tab that is already shown returns early, with no loader and no request.
            if (currentTab == 1)
                return;
            currentTab = 1;
            app.animateClick(v);
            app.showLoader(LeaderBoard.this, this.getResources().getString(R.string.Please_Wait));
            friendTab.bringToFront();

            globalTab.setTextColor(getResources().getColor(R.color.colorDisable));
            friendTab.setTextColor(getResources().getColor(R.color.colorWhite));
            friendTab.setBackgroundResource(R.drawable.tab_active);
            globalTab.setBackgroundResource(R.drawable.tab_disable);
            // boardType changes as soon as the request is sent, so avatar taps on the grid still
            // showing global rows will send "UPIT" until the friend reply replaces them.
            app.sendEvent("LB", RequestBuilder.buildFilterData("friend"));
            boardType = 0;
        } else if (v == globalTab) {
            if (currentTab == 0)
                return;
            currentTab = 0;
            app.animateClick(v);
            app.showLoader(LeaderBoard.this, this.getResources().getString(R.string.Please_Wait));
            globalTab.bringToFront();
            globalTab.setTextColor(getResources().getColor(R.color.colorWhite));
            friendTab.setTextColor(getResources().getColor(R.color.colorDisable));
            globalTab.setBackgroundResource(R.drawable.tab_active);
            friendTab.setBackgroundResource(R.drawable.tab_disable);
            app.sendEvent("LB", RequestBuilder.buildFilterData("global"));
            boardType = 1;
        }


    }

    /**
     * getItem returns the position itself, not the row; getView reads rows directly from items.
     */
    private class LeaderBoardAdapter extends BaseAdapter {
        ArrayList<HashMap<String, String>> items;

        public LeaderBoardAdapter(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // Sizing and fonts are applied only when a cell is first inflated; a recycled cell
            // gets its holder back from the tag and skips that setup.
            GridItemHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.leaderboard_grid_item, viewGroup, false);
                holder = new GridItemHolder();

                holder.mainLayout = (LinearLayout) view.findViewById(R.id.main_linear);
                holder.bgLayout = (LinearLayout) view.findViewById(R.id.bg_lin);
                holder.frame = (FrameLayout) view.findViewById(R.id.main_frame);

                holder.avatar = (CircleImageView) view.findViewById(R.id.image);
                holder.nameText = (TextView) view.findViewById(R.id.txt_name);
                holder.levelText = (TextView) view.findViewById(R.id.txt_level);
                holder.chipsText = (TextView) view.findViewById(R.id.txt_chips);
                holder.rankText = (TextView) view.findViewById(R.id.txt_rank);
                holder.chipsIcon = (ImageView) view.findViewById(R.id.chips_icn);

                holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(20));
                holder.levelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(13));
                holder.chipsText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(13));
                holder.rankText.setTextSize(TypedValue.COMPLEX_UNIT_PX, app.scaleWidthFloat(15));

                holder.nameText.setTypeface(FontLoader.bodyTypeface);
                holder.levelText.setTypeface(FontLoader.bodyTypeface);
                holder.chipsText.setTypeface(FontLoader.bodyTypeface);
                holder.rankText.setTypeface(FontLoader.bodyTypeface);


                app.setScaledSize(200, 200);
                FrameLayout.LayoutParams rel = (FrameLayout.LayoutParams) holder.mainLayout.getLayoutParams();
                rel.width = app.scaledWidth;
                rel.height = app.scaledHeight;

                app.setScaledSize(108, 108);
                LinearLayout.LayoutParams cnt = (LinearLayout.LayoutParams) holder.frame.getLayoutParams();
                cnt.width = app.scaledWidth;
                cnt.height = app.scaledWidth;

                app.setScaledSize(92, 92);
                FrameLayout.LayoutParams profile = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
                profile.width = app.scaledWidth;
                profile.height = app.scaledWidth;


                app.setScaledSize(200, 71);
                LinearLayout.LayoutParams name = (LinearLayout.LayoutParams) view.findViewById(R.id.bg_lin).getLayoutParams();
                name.width = app.scaledWidth;
                name.height = app.scaledHeight;

                holder.bgLayout.setPadding(app.scaleWidthValue(10), app.scaleHeight(10), app.scaleWidthValue(10), app.scaleHeight(10));

                app.setScaledSize(15, 15);
                LinearLayout.LayoutParams chip = (LinearLayout.LayoutParams) view.findViewById(R.id.chips_icn).getLayoutParams();
                chip.width = app.scaledWidth;
                chip.height = app.scaledWidth;

                LinearLayout.LayoutParams rank = (LinearLayout.LayoutParams) view.findViewById(R.id.txt_rank).getLayoutParams();
                rank.leftMargin = rank.rightMargin = app.scaleWidthValue(5);

                view.setTag(holder);
            } else {
                holder = (GridItemHolder) view.getTag();
            }

            // Recycled cells can move between the trophy and numbered cases, so each branch sets
            // the rank size, text and background again. Positions 0 to 2 get a 28x44 trophy with
            // no text; later positions get a 28x28 yellow badge.
            if (i == 0 || i == 1 || i == 2) {
                app.setScaledSize(28, 44);
                LinearLayout.LayoutParams rank = (LinearLayout.LayoutParams) view.findViewById(R.id.txt_rank).getLayoutParams();
                rank.width = app.scaledWidth;
                rank.height = app.scaledHeight;

                holder.rankText.setText("");
                if (i == 0) {
                    holder.rankText.setBackgroundResource(R.drawable.trophy_1);
                }
                if (i == 1) {
                    holder.rankText.setBackgroundResource(R.drawable.trophy_2);
                }
                if (i == 2) {
                    holder.rankText.setBackgroundResource(R.drawable.trophy_3);
                }
            } else {
                app.setScaledSize(28, 28);
                LinearLayout.LayoutParams rank = (LinearLayout.LayoutParams) view.findViewById(R.id.txt_rank).getLayoutParams();
                rank.width = app.scaledWidth;
                rank.height = app.scaledWidth;

                // Inside this else branch i is always at least 3, so this test always passes.
                if (i > 2) {
                    // The shown rank is position + 1; for example position 4 shows "5".
                    holder.rankText.setText((i + 1) + "");
                    holder.rankText.setBackgroundResource(R.drawable.rank_yellow);
                }
            }


            final HashMap<String, String> item = items.get(i);

            holder.nameText.setText(app.getShortName(item.get("un")));
            // The level and chips strings are parsed as long before compact formatting.
            holder.levelText.setText("Level : " + app.formatCompactNumber(Long.valueOf(item.get("level")).longValue()));
            holder.chipsText.setText("" + app.formatCompactNumber(Long.valueOf(item.get("chips")).longValue()));
            app.loadUserImage(context, PrefrenceManager.resolveImageUrl(item.get("image")), holder.avatar);
            // A new listener is attached on every bind so it captures this row's item. It sends
            // "UPIT" with the row's _id only while boardType is 0 (the friend board), with a 1000
            // ms debounce.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000)
                        return;
                    lastClickTime = SystemClock.elapsedRealtime();
                    if (boardType == 0) {
                        app.animateClick(v);
                        app.showLoader(LeaderBoard.this, getResources().getString(R.string.Please_Wait));
                        app.sendEvent("UPIT", RequestBuilder.buildUidData(item.get("_id")));
                    }
                }
            });
            return view;
        }


        /**
         * Caches the cell's child views so recycled cells skip the findViewById calls.
         */
        class GridItemHolder {
            LinearLayout mainLayout,bgLayout;
            CircleImageView avatar;
            FrameLayout frame;
            TextView nameText, levelText, chipsText,rankText;
            ImageView chipsIcon;
        }
    }
}
