/*
 * Shows a two-tab grid of players who can be invited to the current table, built from the JSON
 * passed in the "IFL" intent extra. loadInvites splits the "data" array by "type" into a buddy
 * list and a global list, fills parallel arrays for each, and installs an InvitePlayingAdapter for
 * the active tab. Tapping a grid item marks that entry selected and rebuilds the adapter. A socket
 * message with what == 1 records an id as sent, collects the selected ids of the active tab,
 * clears the selection and sends a "JTR" event. The message handler is registered with
 * SocketManager in initialize and again in onResume, and is dropped in finish.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Invite_playing extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    Context context;
    TextView titleView, friendTab, globalTab, emptyView;
    Button closeButton;
    GridView leaderGrid;
    InvitePlayingAdapter adapter;
    /**
     * Shared CommonData singleton: it holds the scaled sizes used for layout, the socket manager,
     * and the event-sending and loader helpers.
     */
    CommonData screenScaler = CommonData.getInstance();
    FontLoader fontHelper;
    SoundManager soundManager;

    /**
     * Parallel arrays for the global list; index i in each refers to the same player, and all of
     * them are sized in loadInvites.
     */
    String[] globalNames, globalIds, globalPictures;
    boolean[] globalInvited, globalSelected;
    String[] friendNames, friendIds, friendPictures;
    boolean[] friendInvited, friendSelected;
    /**
     * Only the "si" of the last entry in each list is kept, because loadInvites overwrites these
     * fields on every entry.
     */
    int globalSeatIndex, friendSeatIndex;
    /**
     * 0 means the grid shows the global arrays and 1 means it shows the friend arrays; the message
     * handler and onItemClick branch on it.
     */
    int tabIndex = 0;
    /**
     * Static, so it stays reachable without an activity reference; createMessageHandler sets it
     * and finish sets it back to null.
     */
    public static Handler messageHandler;
    ArrayList<String> globalInvitesJson = new ArrayList<>();
    ArrayList<String> friendsJson = new ArrayList<>();
    /**
     * Ids already invited on each tab, passed into every adapter built for that tab.
     */
    ArrayList<String> globalSentIds = new ArrayList<>(), friendSentIds = new ArrayList<>();
    JSONObject intentData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_playing);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initialize();
        try {
            // Throws JSONException if the extra is not valid JSON, or later if a required key is
            // missing; the exception is only printed, which leaves the grid empty.
            intentData = new JSONObject(getIntent().getExtras().getString("IFL"));
            loadInvites(intentData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills both lists from jsonObject's "data" string, which must itself be a JSON array; each
     * entry needs "type", and buddy or global entries also need "un", "_id", "si" and "pp", or
     * getString/getInt throws.
     */
    protected void loadInvites(JSONObject jsonObject) throws JSONException {

        JSONArray jsonArray = new JSONArray(jsonObject.getString("data"));

        // With an empty array the data arrays stay null, and only the empty-state text is shown.
        if (jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                emptyView.setVisibility(View.GONE);
                // Entries whose type is neither "buddy" nor "global" are skipped and never appear
                // on either tab.
                if (jsonArray.getJSONObject(i).getString("type").equals("buddy"))
                    friendsJson.add(jsonArray.getJSONObject(i).toString());
                if (jsonArray.getJSONObject(i).getString("type").equals("global"))
                    globalInvitesJson.add(jsonArray.getJSONObject(i).toString());
            }

            // The arrays are sized only after sorting, so their lengths match the two JSON lists
            // exactly.
            globalInvited = new boolean[globalInvitesJson.size()];
            globalNames = new String[globalInvitesJson.size()];
            globalIds = new String[globalInvitesJson.size()];
            globalSelected = new boolean[globalInvitesJson.size()];
            globalPictures = new String[globalInvitesJson.size()];
            friendInvited = new boolean[friendsJson.size()];
            friendNames = new String[friendsJson.size()];
            friendIds = new String[friendsJson.size()];
            friendSelected = new boolean[friendsJson.size()];
            friendPictures = new String[friendsJson.size()];
            for (int i = 0; i < friendsJson.size(); i++) {
                emptyView.setVisibility(View.GONE);
                JSONObject data = new JSONObject(friendsJson.get(i));
                friendInvited[i] = false;
                friendNames[i] = data.getString("un");
                friendIds[i] = data.getString("_id");
                // Overwritten on each pass: with entries whose "si" is 2 and then 3,
                // friendSeatIndex ends as 3.
                friendSeatIndex = data.getInt("si");
                friendPictures[i] = (data.getString("pp"));
                friendSelected[i] = false;
            }

            for (int i = 0; i < globalInvitesJson.size(); i++) {
                emptyView.setVisibility(View.GONE);
                JSONObject data = new JSONObject(globalInvitesJson.get(i));
                globalInvited[i] = false;
                globalNames[i] = data.getString("un");
                globalIds[i] = data.getString("_id");
                globalSeatIndex = data.getInt("si");
                globalPictures[i] = (data.getString("pp"));
                globalSelected[i] = false;
            }

            // Builds the first view from the current tab; in onCreate tabIndex is still 0, so the
            // global list is shown, or the no-data text if it is empty.
            if (tabIndex == 0) {
                if (globalInvitesJson.size() > 0) {
                    adapter = new InvitePlayingAdapter(this, globalNames, globalIds, globalSeatIndex, globalSelected, globalPictures, globalSentIds);
                    leaderGrid.setAdapter(adapter);
                    emptyView.setVisibility(View.GONE);
                } else {
                    leaderGrid.setAdapter(null);
                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText(getResources().getString(R.string.NoDataAvailable1));
                }

            } else if (tabIndex == 1) {
                adapter = new InvitePlayingAdapter(this, friendNames, friendIds, friendSeatIndex, friendSelected, friendPictures, friendSentIds);
                leaderGrid.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
            }

        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

    }


    private void initialize() {
        fontHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        this.context = this;
        // The handler must exist before the next line hands it to SocketManager, or a null handler
        // would be registered.
        createMessageHandler();

        screenScaler.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        // bindViews has to run before resizeLayouts, because applyTextStyles reads the view fields
        // it sets.
        bindViews();
        resizeLayouts();
    }

    /**
     * Each setScaledSize call overwrites the shared scaledWidth and scaledHeight, so every block
     * must read them right after its own call; moving a block changes the sizes it gets.
     */
    private void resizeLayouts() {

        applyTextStyles();

        screenScaler.setScaledSize(850, 720);
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
        rootParams.width = screenScaler.scaledWidth;
        rootParams.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(823, 720);
        FrameLayout.LayoutParams mainParams = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
        mainParams.width = screenScaler.scaledWidth;
        mainParams.height = screenScaler.scaledHeight;

        screenScaler.setScaledSize(85, 85);
        FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
        closeParams.width = screenScaler.scaledWidth;
        // Uses scaledWidth for both sides, which keeps the close button square.
        closeParams.height = screenScaler.scaledWidth;
        closeParams.topMargin = screenScaler.scaleHeight(160);
        closeParams.leftMargin = screenScaler.scaleWidthValue(380);

        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        titleParams.topMargin = screenScaler.scaleHeight(40);

        screenScaler.setScaledSize(440, 720);
        FrameLayout.LayoutParams tabsParams = (FrameLayout.LayoutParams) findViewById(R.id.frm_select).getLayoutParams();
        tabsParams.width = screenScaler.scaledWidth;
        tabsParams.topMargin = screenScaler.scaleHeight(125);

        screenScaler.setScaledSize(630, 450);
        FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) findViewById(R.id.leader_grid).getLayoutParams();
        gridParams.width = screenScaler.scaledWidth;
        gridParams.height = screenScaler.scaledHeight;
        gridParams.topMargin = screenScaler.scaleHeight(200);

        screenScaler.setScaledSize(600, 460);
        FrameLayout.LayoutParams noDataParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_nodata).getLayoutParams();
        noDataParams.width = screenScaler.scaledWidth;
        noDataParams.height = screenScaler.scaledHeight;
        noDataParams.topMargin = screenScaler.scaleHeight(200);

        screenScaler.setScaledSize(238, 49);
        // Both tabs reuse the size from setScaledSize(238, 49), so they come out the same size.
        FrameLayout.LayoutParams friendTabParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_friend).getLayoutParams();

        friendTabParams.width = screenScaler.scaledWidth;
        friendTabParams.height = screenScaler.scaledHeight;

        FrameLayout.LayoutParams globalTabParams = (FrameLayout.LayoutParams) findViewById(R.id.txt_global).getLayoutParams();
        globalTabParams.width = screenScaler.scaledWidth;
        globalTabParams.height = screenScaler.scaledHeight;

    }

    private void applyTextStyles() {

        // Font sizes are given in pixels from the width-scaled value, so text grows with the same
        // scale as the layout.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(40));
        titleView.setTypeface(FontLoader.bodyTypeface);

        friendTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(23));
        friendTab.setTypeface(FontLoader.bodyTypeface);

        globalTab.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(23));
        globalTab.setTypeface(FontLoader.bodyTypeface);

        emptyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenScaler.scaleWidthFloat(35));
        emptyView.setTypeface(FontLoader.bodyTypeface);
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        closeButton = (Button) findViewById(R.id.btn_close);
        leaderGrid = (GridView) findViewById(R.id.leader_grid);
        friendTab = (TextView) findViewById(R.id.txt_friend);
        globalTab = (TextView) findViewById(R.id.txt_global);
        emptyView = (TextView) findViewById(R.id.txt_nodata);

        // Initial styling marks the friend tab as active, while tabIndex stays 0.
        friendTab.setTextColor(this.getResources().getColor(R.color.colorWhite));
        friendTab.bringToFront();
        friendTab.setBackgroundResource(R.drawable.tab_active);
        globalTab.setBackgroundResource(R.drawable.tab_disable);
        globalTab.setTextColor(this.getResources().getColor(R.color.colorDisable));
        closeButton.setOnClickListener(this);
        friendTab.setOnClickListener(this);
        globalTab.setOnClickListener(this);
        leaderGrid.setOnItemClickListener(this);
    }


    private void createMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Any message whose text contains "en" is parsed as JSON; the close event
                    // hides the loader and finishes the activity.
                    if (msg.obj != null && msg.obj.toString().contains("en")) {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        if (json.getString("en").equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                            screenScaler.hideLoader();
                            finish();
                        }
                    }
                    //For invite Data
                    if (msg.what == 1) {
                        int position = 0;
                        int seatIndex = msg.arg1;
                        if (tabIndex == 0) {
                            // indexOf returns -1 when the id is not in the active tab's list; in
                            // that case nothing is marked, but the selected ids are still sent.
                            position = Arrays.asList(globalIds).indexOf(msg.obj.toString());
                        } else if (tabIndex == 1) {
                            position = Arrays.asList(friendIds).indexOf(msg.obj.toString());
                        }
                        if (position != -1) {
                            if (tabIndex == 0) {
                                globalInvited[position] = true;
                                globalSelected[position] = true;
                                globalSentIds.add(msg.obj.toString());
                            } else if (tabIndex == 1) {
                                friendInvited[position] = true;
                                friendSelected[position] = true;
                                friendSentIds.add(msg.obj.toString());
                            }
                        }
                        // Collects every selected id on the active tab, including the one just
                        // marked. Example: global ids [a, b, c], b tapped earlier, message for c,
                        // so ids becomes [b, c].
                        JSONArray ids = new JSONArray();

                        if (tabIndex == 0) {
                            for (int i = 0; i < globalIds.length; i++) {
                                if (globalSelected[i])
                                    ids.put(globalIds[i]);
                            }
                        } else if (tabIndex == 1) {
                            for (int i = 0; i < friendIds.length; i++) {
                                if (friendSelected[i])
                                    ids.put(friendIds[i]);
                            }
                        }

                        // Clearing the selection after building ids means the next send carries
                        // only the items picked after this one.
                        if (tabIndex == 0)
                            Arrays.fill(globalSelected, false);
                        else if (tabIndex == 1)
                            Arrays.fill(friendSelected, false);
                        screenScaler.sendEvent("JTR", RequestBuilder.buildReceiversData(ids, seatIndex));
                    }

                } catch (Exception e) {
                    // Any exception, such as null arrays when loadInvites never ran, is printed
                    // and the message is still reported as unhandled.
                    e.printStackTrace();
                }
                return false;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The shared singletons are pointed back at this activity so that socket events and loader
        // calls reach it again after another screen has set them.
        screenScaler.context = this;
        screenScaler.activity = this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;
    }

    @Override
    public void finish() {
        super.finish();
        // Cleared after super.finish so that later code finds no handler for this closed screen.
        messageHandler = null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        // Ignore clicks that come within 500 ms of the previous one
        if (SystemClock.elapsedRealtime() - lastClickTime < 500)
            return;
        lastClickTime = SystemClock.elapsedRealtime();

        // Finish runs 100 ms later on a new Handler created on the UI thread.
        if (v == closeButton) {
            screenScaler.animateClick(v);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else if (v == friendTab) {

            screenScaler.animateClick(v);


            friendTab.bringToFront();
            globalTab.setTextColor(this.getResources().getColor(R.color.colorDisable));
            friendTab.setTextColor(this.getResources().getColor(R.color.colorWhite));
            friendTab.setBackgroundResource(R.drawable.tab_active);
            globalTab.setBackgroundResource(R.drawable.tab_disable);
            // This tab selects index 0, which shows the global arrays or the no-data text.
            tabIndex = 0;
            if (globalInvitesJson.size() > 0) {
                adapter = new InvitePlayingAdapter(this, globalNames, globalIds, globalSeatIndex, globalSelected, globalPictures, globalSentIds);
                leaderGrid.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
            } else {
                leaderGrid.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getResources().getString(R.string.NoDataAvailable1));
            }
        } else if (v == globalTab) {

            screenScaler.animateClick(v);
            globalTab.bringToFront();
            globalTab.setTextColor(this.getResources().getColor(R.color.colorWhite));
            friendTab.setTextColor(this.getResources().getColor(R.color.colorDisable));
            globalTab.setBackgroundResource(R.drawable.tab_active);
            friendTab.setBackgroundResource(R.drawable.tab_disable);
            // This tab selects index 1, which shows the friend arrays or the "no friends" text.
            tabIndex = 1;
            if (friendsJson.size() > 0) {
                adapter = new InvitePlayingAdapter(this, friendNames, friendIds, friendSeatIndex, friendSelected, friendPictures, friendSentIds);
                leaderGrid.setAdapter(adapter);
                emptyView.setVisibility(View.GONE);
            } else {
                leaderGrid.setAdapter(null);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.setText(getResources().getString(R.string.You_have_no_Friends));
            }
        }
    }

    /**
     * position indexes the active tab's arrays because the adapter is built from them; a tap only
     * sets selected to true and never clears it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (tabIndex == 0) {
            globalSelected[position] = true;
            adapter = new InvitePlayingAdapter(this, globalNames, globalIds, globalSeatIndex, globalSelected, globalPictures, globalSentIds);
        } else if (tabIndex == 1) {
            friendSelected[position] = true;
            adapter = new InvitePlayingAdapter(this, friendNames, friendIds, friendSeatIndex, friendSelected, friendPictures, friendSentIds);
        }

        // A new adapter is set instead of calling notifyDataSetChanged, so the grid rebuilds from
        // the updated selected array.
        leaderGrid.setAdapter(adapter);
    }
}
