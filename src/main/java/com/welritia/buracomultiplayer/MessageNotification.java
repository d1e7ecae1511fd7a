/*
 * Shows the signed-in user's notifications and inbox in two tabs over one list, and acts on them
 * through socket events. onCreate creates a static Handler, registers it with SocketManager, and
 * sends GN and GGCH requests. Their replies reach handleResponse, which keeps the JSON in
 * notificationData and inboxData and puts counts on the tab labels. showNotifications and
 * showInbox turn that stored JSON into rows and install a fresh adapter each time. Row buttons
 * send events such as AB, RBR, DUN, DCM and CSM, edit the stored JSON in place and rebuild the
 * list from it. A CSM reply opens Chat_Screen.
 */
package com.welritia.buracomultiplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageNotification extends BaseActivity implements
        OnClickListener {
    /**
     * Status values given to real inbox rows. The placeholder rows added for an empty group carry
     * lowercase "unread" and "read" instead.
     */
    private final String statusUnread = "UNREAD";
    private final String statusRead = "READ";
    /**
     * Values of currentTab. It becomes "noti" once showNotifications has drawn the list and
     * "inbox" once showInbox has. handleResponse reads it to decide whether a GGCH reply should
     * redraw the list.
     */
    private final String tagNoti = "noti";
    private final String tagInbox = "inbox";
    Context context;
    CommonData app = CommonData.getInstance();
    FontLoader typefaceHelper;
    SoundManager soundManager;
    ListView listView;
    Button closeButton;
    private TextView notificationTab, inboxTab;
    TextView titleView;
    /**
     * Last GN and GGCH replies as parsed JSON. Row listeners remove or edit entries in these
     * objects directly and then rebuild the list from them, so local changes show before any new
     * reply arrives. Both start as empty objects with no "data" key, so drawing from them before a
     * reply lands in the catch branches that show the no-data text.
     */
    private JSONObject notificationData = new JSONObject();
    private JSONObject inboxData = new JSONObject();
    /**
     * Event names whose reply handleResponse has processed. Only true is ever stored, and it is
     * stored before parsing, so a reply that fails to parse still counts as loaded.
     */
    private HashMap<String, Boolean> loadedTypes = new HashMap<>();
    /**
     * Empty until the first list is drawn. Until then a GGCH reply does not draw the inbox unless
     * inboxPending is set.
     */
    private String currentTab = "";
    /**
     * Set when the inbox tab is tapped before the GGCH reply has been handled. handleResponse then
     * draws the inbox on arrival and clears it.
     */
    private boolean inboxPending = false;
    /**
     * Time of the last accepted tap, in SystemClock.elapsedRealtime milliseconds. The tab handler
     * uses a 500 ms window and the row buttons use 1000 ms, all measured against this one value.
     * For example, a tab tap at 0 ms blocks a row tap at 800 ms, since 800 < 1000.
     */
    private long lastClickTime = 0;
    /**
     * Raw "t" values from the GN reply. showNotifications stores both buddy kinds with the display
     * type "other" and broadcasts with "News".
     */
    private final String tagBroadcast = "broadcast";
    private final String tagNews = "News";
    private final String tagBuddyRequest = "buddyReq";

    private final String tagBuddyResponse = "buddyRes";


    private final String tagOther = "other";
    TextView noDataView;
    /**
     * Inbox message id saved by a row's Read tap just before the CSM request. The handler passes
     * it to Chat_Screen as "bdid" when the CSM reply comes back.
     */
    String buddyId;
    /**
     * At most one news dialog is kept. showNewsDialog dismisses the previous one before building a
     * new one.
     */
    Dialog newsDialog;
    TextView userNameView, dialogMessageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notification);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupScreen();
    }

    /**
     * The order matters. The handler must exist before SocketManager.setHandler receives it, and
     * views must be bound before layoutViews sizes and styles them. Requests go out last, because
     * their replies write into the bound views.
     */
    private void setupScreen() {
        typefaceHelper = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        context = this;
        createMessageHandler();
        app.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        bindViews();
        layoutViews();
        loadInitialData();
    }

    /**
     * Resets the loaded flags and both stored replies, then asks for both lists at once. The two
     * replies can arrive in either order. handleResponse copes with a GGCH reply that comes before
     * GN by labelling the notification tab without a count.
     */
    private void loadInitialData() {
        loadedTypes = new HashMap<>();
        notificationData = new JSONObject();
        inboxData = new JSONObject();
        requestNotifications();
        requestInbox();
    }

    /**
     * Each request shows the shared loader, and the handler hides it when the matching reply
     * arrives. Both requests send only the stored user id.
     */
    private void requestNotifications() {
        app.showLoader(MessageNotification.this, getResources().getString(R.string.Please_Wait));
        app.sendEvent("GN", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
    }

    private void requestInbox() {
        app.showLoader(MessageNotification.this, getResources().getString(R.string.Please_Wait));
        app.sendEvent("GGCH", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
    }

    /**
     * Sizes are given in design units and scaled by CommonData. setScaledSize stores scaledWidth
     * and scaledHeight on the shared app object, and each block reads them straight after its own
     * call, since the next call overwrites them. A block moved above its setScaledSize call would
     * take the previous block's values.
     */
    private void layoutViews() {
        applyFonts();
        // set main width and height
        app.setScaledSize(850, 720);
        FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1)
                .getLayoutParams();
        rootParams.width = app.scaledWidth;
        rootParams.height = app.scaledHeight;

        app.setScaledSize(823, 720);
        FrameLayout.LayoutParams mainParam = (FrameLayout.LayoutParams) findViewById(R.id.main_frame)
                .getLayoutParams();
        mainParam.width = app.scaledWidth;
        mainParam.height = app.scaledHeight;

        // set title and click button width and height
        app.setScaledSize(85, 85);
        FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) findViewById(R.id.btn_close)
                .getLayoutParams();
        closeParams.width = app.scaledWidth;
        // The height also takes scaledWidth, so the close button stays square whatever the
        // screen's aspect ratio.
        closeParams.height = app.scaledWidth;
        closeParams.topMargin = app.scaleHeight(160);
        closeParams.leftMargin = app.scaleWidthValue(380);

        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) findViewById(
                R.id.txt_title).getLayoutParams();
        // Only the title's top margin is set; its width and height stay as the layout gives them.
        titleParams.topMargin = app.scaleHeight(40);


        // The tab strip gets only a width and a top margin; its height comes from the layout.
        app.setScaledSize(440, 720);
        FrameLayout.LayoutParams buttonLayoutParams = (FrameLayout.LayoutParams) findViewById(
                R.id.frm_select).getLayoutParams();

        buttonLayoutParams.width = app.scaledWidth;
        buttonLayoutParams.topMargin = app.scaleHeight(125);


        app.setScaledSize(630, 470);
        FrameLayout.LayoutParams lvParams = (FrameLayout.LayoutParams) findViewById(R.id.grid_message_not)
                .getLayoutParams();
        lvParams.width = app.scaledWidth;
        lvParams.height = app.scaledHeight;
        lvParams.topMargin = app.scaleHeight(200);

        // The no-data text sits at the same top margin as the list, so it takes the list's place
        // whenever the list is hidden.
        app.setScaledSize(600, 460);
        FrameLayout.LayoutParams noDataParams = (FrameLayout.LayoutParams) findViewById(
                R.id.txt_nodata).getLayoutParams();
        noDataParams.width = app.scaledWidth;
        noDataParams.height = app.scaledHeight;
        noDataParams.topMargin = app.scaleHeight(200);

        app.setScaledSize(238, 49);
        FrameLayout.LayoutParams notifyParams = (FrameLayout.LayoutParams) findViewById(
                R.id.txt_notification).getLayoutParams();
        notifyParams.width = app.scaledWidth;
        notifyParams.height = app.scaledHeight;

        // The inbox tab reuses the 238 x 49 values computed for the notification tab, so both tabs
        // come out the same size.
        FrameLayout.LayoutParams inboxParams = (FrameLayout.LayoutParams) findViewById(
                R.id.txt_inbox).getLayoutParams();
        inboxParams.width = app.scaledWidth;
        inboxParams.height = app.scaledHeight;

    }

    /**
     * Text sizes are given in pixels scaled from the screen width. Text therefore grows in step
     * with the scaled layout and ignores the device's font scale setting.
     */
    private void applyFonts() {
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(40));
        titleView.setTypeface(FontLoader.bodyTypeface);

        notificationTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(23));
        notificationTab.setTypeface(FontLoader.bodyTypeface);

        inboxTab.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(23));
        inboxTab.setTypeface(FontLoader.bodyTypeface);

        noDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(35));
        noDataView.setTypeface(FontLoader.bodyTypeface);
    }

    /**
     * Views must be bound before applyFonts and layoutViews run. The notification tab is styled as
     * active at once, before any data arrives, because the GN reply is drawn first.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.txt_title);
        closeButton = (Button) findViewById(R.id.btn_close);
        listView = (ListView) findViewById(R.id.grid_message_not);
        notificationTab = (TextView) findViewById(R.id.txt_notification);
        inboxTab = (TextView) findViewById(R.id.txt_inbox);
        noDataView = (TextView) findViewById(R.id.txt_nodata);
        selectNotificationTab();
        closeButton.setOnClickListener(this);
        notificationTab.setOnClickListener(this);
        inboxTab.setOnClickListener(this);
    }

    /**
     * bringToFront raises the active tab inside its FrameLayout parent, so the active tab is drawn
     * on top wherever the two tabs overlap.
     */
    private void selectNotificationTab() {
        notificationTab.setTextColor(getResources().getColor(R.color.colorWhite));
        notificationTab.bringToFront();
        notificationTab.setBackgroundResource(R.drawable.tab_active);
        inboxTab.setBackgroundResource(R.drawable.tab_disable);
        inboxTab.setTextColor(getResources().getColor(R.color.colorDisable));
    }

    /**
     * Mirror of selectNotificationTab with the roles swapped. It only restyles the tabs and does
     * not change the list.
     */
    private void selectInboxTab() {
        inboxTab.setTextColor(getResources().getColor(R.color.colorWhite));
        inboxTab.bringToFront();
        inboxTab.setBackgroundResource(R.drawable.tab_active);
        notificationTab.setBackgroundResource(R.drawable.tab_disable);
        notificationTab.setTextColor(getResources().getColor(R.color.colorDisable));
    }

    /**
     * All socket replies for this screen pass through this callback. The Handler is created on the
     * main thread during onCreate, so the callback runs there and may touch views directly. The
     * reply's "en" field names the event and picks the branch. Any exception is printed and
     * swallowed, so one bad reply does not close the screen.
     */
    private void createMessageHandler() {
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                String eventName = "";
                JSONObject resultJson = null;
                try {
                    // Plain text check before parsing. Text without "en" leaves eventName empty, so
                    // only the msg.what test below can match it.
                    if (msg.obj != null && msg.obj.toString().contains("en")) {
                        resultJson = new JSONObject(msg.obj.toString());
                        eventName = resultJson.getString("en");
                    }

                    // GN and GGCH replies hide the loader shown by requestNotifications and
                    // requestInbox, then pass the raw text to handleResponse, which parses it
                    // again.
                    if (eventName.equalsIgnoreCase("GN")) {
                        app.hideLoader();
                        handleResponse("GN", msg.obj.toString());
                    } else if (eventName.equalsIgnoreCase("GGCH")) {
                        app.hideLoader();
                        handleResponse("GGCH", msg.obj.toString());
                    } else if (eventName.equalsIgnoreCase("CSM")) {
                        app.hideLoader();
                        Intent chatScreen = new Intent(getApplicationContext(), Chat_Screen.class);
                        chatScreen.putExtra("CSM", msg.obj.toString());
                        chatScreen.putExtra("bdid", buddyId);
                        startActivity(chatScreen);
                    } else if (eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                        app.hideLoader();
                        finish();
                    } else if (eventName.equalsIgnoreCase("AB")) {
                        // AB is the reply to Accept on a buddy request. It shows the reply's title
                        // and data.msg in a dialog and, unlike the branches above, does not touch
                        // the loader.
                        app.showMessageDialog(MessageNotification.this, resultJson.getString("title"), resultJson.getJSONObject("data").getString("msg"), 0);
                    } else if (msg.what == 106) {
                        app.hideLoader();
                        if (listView != null && listView.getAdapter() != null && listView.getAdapter() instanceof InboxAdapter) {
                            ((InboxAdapter) listView.getAdapter()).markAsRead(msg.obj.toString());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets Handler.handleMessage run next; the plain Handler built
                // here does nothing in it.
                return false;
            }
        });
    }

    /**
     * Marks the event as loaded before parsing, then updates the stored JSON and the tab labels. A
     * good GN reply is drawn on the notification tab whatever currentTab holds, because
     * showNotifications switches tabs itself. A GGCH reply is drawn only when the inbox is
     * selected or was asked for early. Exceptions are printed and swallowed.
     */
    private void handleResponse(String event, String result) {
        loadedTypes.put(event, true);
        if (event.equals("GN")) {
            try {
                JSONObject resultObject = new JSONObject(result);
                // Goes on when "err" is missing or false. A true "err" shows the no-data text
                // instead and leaves notificationData as it was. A value that getBoolean cannot
                // read as a boolean throws and lands in the catch below.
                if (!resultObject.has("err") || !new JSONObject(result).getBoolean("err")) {
                    if (currentTab.equals(tagNoti)) {
                        notificationData = new JSONObject(result);
                        // The label counts every entry in data.requests, of any type. Three
                        // entries give the tab text followed by " (3)", and none give the plain
                        // tab text.
                        if (notificationData.getJSONObject("data").getJSONArray("requests").length() > 0) {
                            notificationTab.setText(getResources().getString(R.string.notification_tab_text) + " (" + notificationData.getJSONObject("data").getJSONArray("requests").length() + ")");
                        } else {
                            notificationTab.setText(getResources().getString(R.string.notification_tab_text));
                        }

                        showNotifications(notificationData);
                    } else {
                        notificationData = new JSONObject(result);
                        if (notificationData.getJSONObject("data").getJSONArray("requests").length() > 0) {
                            notificationTab.setText(getResources().getString(R.string.notification_tab_text) + " (" + notificationData.getJSONObject("data").getJSONArray("requests").length() + ")");
                        } else {
                            notificationTab.setText(getResources().getString(R.string.notification_tab_text));
                        }

                        showNotifications(notificationData);
                    }
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (event.equals("GGCH")) {
            try {
                // The reply is stored before any checks, so a later inbox tab tap draws whatever
                // arrived, even a reply without data.msg.
                inboxData = new JSONObject(result);
                // Also refreshes the notification tab label from the stored notification data,
                // which has no data yet when this reply comes first or the notification reply erred.
                if (notificationData.has("data") && notificationData.getJSONObject("data").getJSONArray("requests").length() > 0) {
                    notificationTab.setText(getResources().getString(R.string.notification_tab_text) + " (" + notificationData.getJSONObject("data").getJSONArray("requests").length() + ")");
                } else {
                    notificationTab.setText(getResources().getString(R.string.notification_tab_text));
                }
                // Unread here means "ir" is exactly 0. A message without "ir" makes getInt throw,
                // so the inbox label is then left unchanged and the inbox is not drawn.
                JSONArray inbox = inboxData.getJSONObject("data").getJSONArray("msg");
                JSONArray unreadMsg = new JSONArray();

                for (int index = 0; index < inbox.length(); index++) {
                    if (inbox.getJSONObject(index).getInt("ir") == 0) {
                        unreadMsg.put(inbox.getJSONObject(index));
                    }
                }

                if (unreadMsg.length() > 0) {
                    inboxTab.setText(getResources().getString(R.string.inbox_tab_text) + " (" + unreadMsg.length() + ")");
                } else {
                    inboxTab.setText(getResources().getString(R.string.inbox_tab_text));
                }
                // Draws the inbox if it is already selected or was tapped while waiting. Otherwise
                // the reply is only stored and labelled, and a later tap on the inbox tab draws
                // it.
                if (inboxPending || currentTab.equals(tagInbox)) {
                    showInbox(inboxData);
                    inboxPending = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared app object and SocketManager back at this screen each time it comes to
        // the foreground, so socket replies are routed to this handler while the screen is in
        // front.
        app.context = this;
        app.activity = this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;

    }


    @Override
    public void finish() {
        // After finishing, clears the static handler field and plays popup_close as the exit
        // animation, with R.anim.none for the screen beneath.
        super.finish();
        messageHandler = null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    @Override
    public void onClick(View v) {

        // mis-clicking prevention, using threshold of 500 ms
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == closeButton) {
            app.animateClick(v);

            // Finishing 100 ms later gives animateClick that long to play on the close button
            // first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);

        } else if (v == notificationTab) {
            app.animateClick(v);
            selectNotificationTab();
            // Redraws from the stored GN reply. Before one has arrived, notificationData has no
            // "data", so showNotifications shows the no-data text.
            showNotifications(notificationData);
        } else if (v == inboxTab) {
            app.animateClick(v);
            selectInboxTab();
            // The inbox is drawn only once a GGCH reply has been handled, that is, when
            // loadedTypes holds true for it. Before that, the tab is only restyled and the list
            // keeps showing the notifications. inboxPending then asks handleResponse to draw the
            // inbox when the reply lands.
            if (loadedTypes.containsKey("GGCH") && (!loadedTypes.containsKey("GGCH") || loadedTypes.get("GGCH"))) {
                showInbox(inboxData);
            } else {
                inboxPending = true;
            }

        }
    }

    /**
     * Returns a new array holding every element except the one at pos, in order, and leaves the
     * input untouched. A pos outside 0 to length-1 gives a full copy. The row listeners use it
     * below KitKat, where JSONArray.remove is not available.
     */
    public JSONArray removeJsonItem(JSONArray jsonarray, int pos) {
        JSONArray res = new JSONArray();
        int len = jsonarray.length();
        for (int i = 0; i < len; i++) {
            if (i != pos) {
                try {
                    res.put(jsonarray.get(i));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return res;
    }

    /**
     * Turns an item's age into one unit of text, measured against the reply's server "date" rather
     * than the device clock. Both strings take the form yyyy-MM-ddTHH:mm:ss followed by '.' and
     * fractional seconds. Each T, - and : becomes a space and everything from the '.' on is
     * dropped, which matches the pattern below. Each replacement swaps one character for one, so
     * the index of '.' in the raw string still fits the new text.
     */
    private String formatTimeAgo(String time, String serverTime) {
        // Both strings must contain a '.'. These cuts run outside the try, so without one,
        // substring throws out of this method to the row's getView.
        String serverText = serverTime.replace("T", " ").replace("-", " ").replace(":", " ").substring(0, serverTime.indexOf("."));
        String timeText = time.replace("T", " ").replace("-", " ").replace(":", " ").substring(0, time.indexOf("."));
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy MM dd HH mm ss");
        Date serverDate = null;
        Date itemDate = null;
        try {
            serverDate = dateFormat.parse(serverText);
            itemDate = dateFormat.parse(timeText);
            // in milli seconds
            long diff = serverDate.getTime() - itemDate.getTime();
            // The largest whole unit wins. A difference of 90,061,000 ms is 1 day, 1 hour, 1
            // minute and 1 second, so diffDays is 1 and the result is "1 " plus the Day string.
            // 3,700,000 ms gives 0 days and 1 hour, so "1 " plus Hour. 45,000 ms has no whole
            // minute and gives the few-seconds text. An item dated after the server time makes
            // every part zero or negative, so it also gets the few-seconds text.
            long diffSeconds = diff / 1000 % 60;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffDays = diff / (24 * 60 * 60 * 1000);
            if (diffDays > 0) {
                return String.valueOf(diffDays) + " " + getResources().getString(R.string.Day);
            } else if (diffHours > 0) {
                return String.valueOf(diffHours) + " " + getResources().getString(R.string.Hour);
            } else if (diffMinutes > 0) {
                return String.valueOf(diffMinutes) + " " + getResources().getString(R.string.Minute);
            } else {
                return getResources().getString(R.string.few_seconds_ago);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A date the pattern cannot parse is printed and returns an empty string, which leaves the
        // time label blank.
        return "";
    }

    /**
     * Rebuilds the notification list from a GN-shaped object and makes it the current tab. Each
     * entry of data.requests becomes one row, keyed on its "t" value, and entries of any other
     * type are skipped. Both sections end up with at least one row, either a real item or an
     * invalid placeholder. Rows are sorted by display type before a new adapter is installed. Any
     * JSON error, such as a missing data object, falls to the outer catch and shows the no-data
     * text.
     */
    private void showNotifications(JSONObject notifications) {
        ArrayList<NotificationItem> notificationItems = new ArrayList<>();
        HashMap<String, Integer> sectionCounts = new HashMap<>();
        sectionCounts.put(tagOther, 0);
        sectionCounts.put(tagBroadcast, 0);
        // currentTab is set before parsing, so even a failed draw counts as the notification tab
        // for handleResponse.
        currentTab = tagNoti;
        try {
            selectNotificationTab();


            JSONArray sectionItems = notifications.getJSONObject("data").getJSONArray("requests");

            for (int index = 0; index < sectionItems.length(); index++) {
                NotificationItem notificationItem = new NotificationItem();
                JSONObject sectionItem = (JSONObject) sectionItems.get(index);
                notificationItem.setType(sectionItem.getString("t"));
                // Buddy requests take their id from "s", and that id is what Accept and delete
                // send. requestId holds "_id" and is used to find the entry in notificationData
                // again. The type is overwritten with "other" here, so the buddyRes and broadcast
                // checks below no longer match this item.
                if (notificationItem.getType().equals(tagBuddyRequest)) {
                    notificationItem.setRequestId(sectionItem.getString("_id"));
                    notificationItem.setUserName(sectionItem.getString("un"));
                    notificationItem.setPicture(sectionItem.getString("pp"));
                    notificationItem.setType(tagOther);
                    notificationItem.setDate(sectionItem.getString("cd"));
                    notificationItem.setId(sectionItem.getString("s"));
                    notificationItem.setRequest(true);
                    notificationItem.setActionable(true);
                    notificationItem.setHidden(false);
                    notificationItems.add(notificationItem);

                    sectionCounts.put(tagOther, sectionCounts.get(tagOther) + 1);
                }
                // set result items as request response
                if (notificationItem.getType().equals(tagBuddyResponse)) {
                    // Buddy answers use "_id" as both id and requestId and store "ac". A value of
                    // 1 is drawn as accepted and any other value as rejected. request is false, so
                    // the row has no Accept button and its delete sends DUN.
                    notificationItem.setRequestId(sectionItem.getString("_id"));
                    notificationItem.setUserName(sectionItem.getString("un"));
                    notificationItem.setPicture(sectionItem.getString("pp"));
                    notificationItem.setType(tagOther);
                    notificationItem.setDate(sectionItem.getString("cd"));
                    notificationItem.setId(sectionItem.getString("_id"));
                    notificationItem.setAccepted(sectionItem.getInt("ac"));
                    notificationItem.setRequest(false);
                    notificationItem.setActionable(true);
                    notificationItem.setHidden(false);
                    notificationItems.add(notificationItem);
                    sectionCounts.put(tagOther, sectionCounts.get(tagOther) + 1);
                }
                // set result items as news
                if (notificationItem.getType().equals(tagBroadcast)) {
                    // Broadcasts get the display type "News" but are counted under tagBroadcast.
                    // No requestId is set, and the news Read button sends the "_id" stored as id.
                    notificationItem.setId(sectionItem.getString("_id"));
                    notificationItem.setUserName(sectionItem.getString("un"));
                    notificationItem.setDate(sectionItem.getString("cd"));
                    notificationItem.setMessage(sectionItem.getString("msg"));
                    notificationItem.setPicture(sectionItem.getString("pp"));
                    notificationItem.setType(tagNews);
                    notificationItems.add(notificationItem);
                    sectionCounts.put(tagBroadcast, sectionCounts.get(tagBroadcast) + 1);
                }

            }
            // The label is counted from the stored notificationData, not from the argument. Every
            // caller passes notificationData itself, so the two match.
            if (notificationData.getJSONObject("data").getJSONArray("requests").length() > 0) {
                notificationTab.setText(getResources().getString(R.string.notification_tab_text) + " (" + notificationData.getJSONObject("data").getJSONArray("requests").length() + ")");
            } else {
                notificationTab.setText(getResources().getString(R.string.notification_tab_text));
            }

            // An empty section still gets a row: an invalid item of that section's type, which
            // getView draws as a section tag over the no-data note. The broadcast placeholder
            // keeps the type "broadcast", while real broadcast rows use "News".
            if (sectionCounts.get(tagOther) == 0) {
                NotificationItem notificationItem = new NotificationItem();
                notificationItem.setValid(false);
                notificationItem.setType(tagOther);
                notificationItems.add(notificationItem);
            }
            if (sectionCounts.get(tagBroadcast) == 0) {
                NotificationItem notificationItem = new NotificationItem();
                notificationItem.setValid(false);
                notificationItem.setType(tagBroadcast);
                notificationItems.add(notificationItem);
            }


            if (notificationItems.size() > 0) {
                noDataView.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                try {
                    // Sorting compares display types as plain strings, where uppercase letters
                    // come first: "News" < "broadcast" < "other". News rows, or the broadcast
                    // placeholder in their place, therefore come before buddy rows.
                    // Collections.sort is stable, so rows of one type keep the reply's order. For
                    // example, two buddy requests and one broadcast sort to News, other, other,
                    // with section tags at positions 0 and 1 only.
                    Collections.sort(notificationItems, new NotificationComparator());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // The old adapter is dropped before the new one is set, so each draw starts
                    // from a fresh adapter.
                    listView.setAdapter(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (notificationItems.size() > 0) {
                    // The reply's data.date becomes the adapter's reference time for every row's
                    // time-ago text. If it is missing, getString throws and the outer catch shows
                    // the no-data text.
                    listView.setAdapter(new NotificationAdapter(notificationItems, notifications.getJSONObject("data").getString("date")));
                } else {
                    noDataView.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                }

            } else {
                try {
                    listView.setAdapter(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the inbox list from a GGCH-shaped object and makes inbox the current tab. Messages
     * with "ir" equal to 1 count as read and any other value as unread. Unread rows come first,
     * then read rows, each group in the reply's order. An empty group gets one placeholder row,
     * and any JSON error shows the no-data text instead.
     */
    private void showInbox(JSONObject messages) {
        DebugLog.log("<<<<<<<<<<<<<<<<<<<< set inbox " + messages.toString());
        ArrayList<InboxMessage> inboxMessages = new ArrayList<InboxMessage>();
        currentTab = tagInbox;
        try {

            JSONArray unreadMessages = new JSONArray();
            JSONArray readMessage = new JSONArray();

            JSONArray inbox = messages.getJSONObject("data").getJSONArray("msg");
            DebugLog.log("<<<<<<<<<<<<<<<<<<<<<<<< set inbox readMessage");
            for (int index = 0; index < inbox.length(); index++) {
                if (inbox.getJSONObject(index).getInt("ir") == 1) {
                    readMessage.put(inbox.getJSONObject(index));
                } else {
                    unreadMessages.put(inbox.getJSONObject(index));
                }
            }

            // The label counts this draw's unread rows. For example, ir values 0, 1, 0 give the
            // rows UNREAD, UNREAD, READ, section tags at positions 0 and 2, and the tab text
            // followed by " (2)".
            if (unreadMessages.length() > 0) {
                inboxTab.setText(getResources().getString(R.string.inbox_tab_text) + " (" + unreadMessages.length() + ")");
            } else {
                inboxTab.setText(getResources().getString(R.string.inbox_tab_text));
            }

            if (unreadMessages.length() > 0) {
                for (int index = 0; index < unreadMessages.length(); index++) {
                    InboxMessage inboxMessage = new InboxMessage();

                    JSONObject messageObject = (JSONObject) unreadMessages.get(index);
                    inboxMessage.setId(messageObject.getString("_id"));
                    inboxMessage.setMessage(messageObject.getString("m"));
                    inboxMessage.setDate(messageObject.getString("cd"));
                    // A message without "fun" shows "Admin" as its sender, and one without "pp"
                    // gets an empty picture path. "_id", "m" and "cd" are required; a missing one
                    // ends the whole draw in the outer catch.
                    try {
                        inboxMessage.setFrom(messageObject.getString("fun"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        inboxMessage.setFrom("Admin");
                    }
                    try {
                        inboxMessage.setPicture(messageObject.getString("pp"));
                    } catch (Exception e) {
                        inboxMessage.setPicture("");
                    }
                    inboxMessage.setStatus(statusUnread);
                    inboxMessages.add(inboxMessage);
                }
            } else {
                // Placeholder for an empty unread group. unread set to false makes getView draw it
                // as a tag over the no-data note. Its lowercase status still shows as "Unread ",
                // because the tag text capitalises the first letter and lowercases the rest.
                InboxMessage inboxMessage = new InboxMessage();
                inboxMessage.setStatus("unread");
                inboxMessage.setUnread(false);
                inboxMessages.add(inboxMessage);
            }


            if (readMessage.length() > 0) {
                for (int index = 0; index < readMessage.length(); index++) {
                    InboxMessage inboxMessage = new InboxMessage();

                    JSONObject messageObject = (JSONObject) readMessage.get(index);

                    inboxMessage.setId(messageObject.getString("_id"));
                    inboxMessage.setMessage(messageObject.getString("m"));
                    inboxMessage.setDate(messageObject.getString("cd"));
                    try {
                        inboxMessage.setFrom(messageObject.getString("fun"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        inboxMessage.setFrom("Admin");
                    }
                    try {
                        inboxMessage.setPicture(messageObject.getString("pp"));
                    } catch (Exception e) {
                        inboxMessage.setPicture("");
                    }
                    inboxMessage.setStatus(statusRead);
                    inboxMessages.add(inboxMessage);
                }
            } else {
                // The same kind of placeholder for an empty read group, tagged "Read ".
                InboxMessage inboxMessage = new InboxMessage();
                inboxMessage.setStatus("read");
                inboxMessage.setUnread(false);
                inboxMessages.add(inboxMessage);
            }


            try {
                listView.setAdapter(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (inboxMessages.size() > 0) {
                // The reply's data.date is the reference time for every row's time-ago text. A
                // missing date throws to the outer catch.
                listView.setAdapter(new InboxAdapter(inboxMessages, messages.getJSONObject("data").getString("date")));
                listView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.INVISIBLE);
            }


        } catch (Exception e) {
            e.printStackTrace();
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Orders notification rows by display type with String.compareTo, so the order follows
     * character codes and uppercase letters sort before lowercase ones.
     */
    public class NotificationComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            NotificationItem s1 = (NotificationItem) o1;
            NotificationItem s2 = (NotificationItem) o2;
            return compareItems(s1, s2);
        }

        public int compareItems(NotificationItem o1,
                                NotificationItem o2) {
            return o1.getType().compareTo(o2.getType());
        }
    }

    /**
     * One notification row. valid false marks a section placeholder, and request and actionable
     * choose the buttons getView shows. id is what the buttons send; requestId finds the entry in
     * notificationData again. Fields that showNotifications does not set keep the defaults here,
     * so broadcast rows stay request true and actionable false.
     */
    private class NotificationItem {
        private String id;
        private String userName;
        private String picture;
        private String type;
        private String requestId;
        private String date;
        private String message;
        private boolean valid = true;
        private boolean request = true;
        private boolean hidden = true;
        private boolean actionable = false;
        private int accepted = 0;
        private long timestamp = 0;

        public boolean isActionable() {
            return actionable;
        }

        public void setActionable(boolean actionable) {
            this.actionable = actionable;
        }

        public boolean isRequest() {
            return request;
        }

        public void setRequest(boolean request) {
            this.request = request;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        public int getAccepted() {
            return accepted;
        }

        public void setAccepted(int accepted) {
            this.accepted = accepted;
        }


        public boolean isValid() {
            return valid;
        }

        public void setValid(boolean valid) {
            this.valid = valid;
        }


        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }


        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    ;

    /**
     * Draws the sorted notification rows into recycled notification_item views. Because views are
     * reused, each call sets the visibility of every part an earlier item may have changed. Every
     * button listener here edits notificationData and then calls showNotifications, which installs
     * a new adapter in place of this one.
     */
    private class NotificationAdapter extends BaseAdapter {
        private ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();
        private String date;
        HashMap<String, Integer> typeIndex = new HashMap<String, Integer>();

        public NotificationAdapter(ArrayList<NotificationItem> list, String date) {
            items = list;
            this.date = date;
            DebugLog.log("<<<<<<<<<<<<<<<<<<<< NotificationAdapter " + list.size());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself, not the item; getView reads items from the list directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            final NotificationViewHolder holder;
            // Finding, sizing and styling the views happens once per inflated row. The holder kept
            // in the row's tag supplies the same views when the row is reused.
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.notification_item,
                        parent, false);
                holder = new NotificationViewHolder();

                holder.tagLayout = (LinearLayout) row.findViewById(R.id.tag_linear);
                holder.tagLayout.setVisibility(View.GONE);
                holder.tagText = (TextView) row.findViewById(R.id.tag);
                holder.tagBackground = (FrameLayout) row.findViewById(R.id.tag_bg);
                holder.profileBackground = (FrameLayout) row.findViewById(R.id.profile_bg);
                holder.messageLayout = (RelativeLayout) row.findViewById(R.id.message);
                holder.userImage = (CircleImageView) row.findViewById(R.id.user_image);
                holder.userTimeFrame = (LinearLayout) row.findViewById(R.id.user_time_frame);
                holder.fromText = (TextView) row.findViewById(R.id.txtFrom);
                holder.whenText = (TextView) row.findViewById(R.id.txtWhen);
                holder.shortMessageText = (TextView) row.findViewById(R.id.short_message);
                holder.readButton = (Button) row.findViewById(R.id.btn_read);
                holder.deleteButton = (ImageView) row.findViewById(R.id.deleteMessage);
                holder.noDataText = (TextView) row.findViewById(R.id.no_data_note);
                holder.divider = (ImageView) row.findViewById(R.id.divider);

                app.applyLayoutMargins(holder.tagText, WRAP_CONTENT, WRAP_CONTENT, 27f, 0f, 0f, 0f);
                app.applyLayoutMargins(holder.tagBackground, 48, 590, 0f, 20f, 0f, 0f);
                holder.tagText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(25));
                holder.tagText.setTypeface(FontLoader.bodyTypeface);

                LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
                // Integer math with the multiplication first. On a screen 1080 pixels high this
                // gives 10 * 1080 / 720 = 15 pixels, where dividing first would give 10.
                lineParams.topMargin = 10 * app.screenHeight / 720;

                app.applyLayoutParams(holder.messageLayout, 80, 630, 0f, 0f, 0f, 0f, 20, 0, 20, 0);

                app.applyLayoutMargins(holder.profileBackground, 70, 70, 0f, 0f, 20f, 0f);


                app.applyLayoutMargins(holder.userImage, 60, 60, 0f, 0f, 0f, 0f);

                holder.fromText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(28));
                holder.fromText.setTypeface(FontLoader.bodyTypeface);
                holder.whenText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(15));
                holder.whenText.setTypeface(FontLoader.bodyTypeface);


                app.applyLayoutMargins(holder.noDataText, WRAP_CONTENT, WRAP_CONTENT, 25f, 10f, 0f, 10f);
                holder.noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(25));
                holder.noDataText.setTypeface(FontLoader.bodyTypeface);

                app.applyLayoutMargins(holder.shortMessageText, MATCH_PARENT, WRAP_CONTENT, 0f, 0f, 10f, 0f);
                app.applyLayoutMargins(holder.whenText, WRAP_CONTENT, WRAP_CONTENT, 10f, 0f, 10f, 0f);
                holder.shortMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(20));
                holder.shortMessageText.setTypeface(FontLoader.bodyTypeface);

                app.applyLayoutMargins(holder.readButton, 54, 110, 0f, 0f, 10f, 0f);
                app.applyLayoutMargins(holder.deleteButton, 50, 35, 0f, 0f, 0f, 0f);
                holder.readButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthFloat(25));
                holder.readButton.setTypeface(FontLoader.bodyTypeface);


                row.setTag(holder);

            } else {
                holder = (NotificationViewHolder) row.getTag();
            }

            holder.shortMessageText.setSelected(true);
            final NotificationItem notification = items.get(position);

            if (notification.isValid()) {

                app.loadUserImage(context, PrefrenceManager.resolveImageUrl(notification.getPicture()), holder.userImage);
                holder.fromText.setText(notification.getUserName());
                // A buddy answer's row wraps its name; every other row keeps it on one line.
                holder.fromText.setSingleLine(true);
                // A section tag shows on the first row and wherever the type differs from the row
                // above; sorting keeps each type in one block. The type is capitalised, so "other"
                // shows as "Other " and "News" stays "News ".
                if (position == 0) {
                    holder.tagLayout.setVisibility(View.VISIBLE);
                    holder.tagText.setText(notification.getType().substring(0, 1).toUpperCase() + notification.getType().substring(1) + " ");

                } else {
                    if (items.get(position - 1).getType().equals(notification.getType())) {
                        holder.tagLayout.setVisibility(View.GONE);
                    } else {
                        holder.tagLayout.setVisibility(View.VISIBLE);
                        holder.tagText.setText(notification.getType().substring(0, 1).toUpperCase() + notification.getType().substring(1) + " ");
                    }
                }


                holder.whenText.setText(formatTimeAgo(notification.getDate(), date));
                holder.fromText.setText(notification.getUserName());

                // Both buddy kinds are built with actionable set, so every buddy row shows the
                // delete button.
                if (notification.getType().equals(tagOther)) {
                    if (notification.isActionable()) {
                        holder.deleteButton.setVisibility(View.VISIBLE);
                        if (notification.isRequest()) {
                            holder.shortMessageText.setText(getResources().getString(R.string.Send_Buddy_Request));
                            holder.readButton.setVisibility(View.VISIBLE);
                            holder.readButton.setText("Accept");
                            holder.readButton.setTag(notification.getRequestId());
                            // Accept sends AB with the row's id, then removes the entry whose
                            // "_id" equals requestId from notificationData and redraws. The local
                            // removal happens at once, before the server's AB reply, which the
                            // handler only shows as a dialog.
                            holder.readButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                                        return;
                                    }
                                    lastClickTime = SystemClock.elapsedRealtime();
                                    app.animateClick(v);

                                    try {
                                        app.sendEvent("AB", RequestBuilder.buildBdidData(notification
                                                .getId()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {

                                        JSONArray sectionItems = notificationData.getJSONObject("data").getJSONArray("requests");
                                        for (int index = 0; index < sectionItems.length(); index++) {
                                            JSONObject sectionItem = (JSONObject) sectionItems.get(index);
                                            if (sectionItem.has("_id") && sectionItem.getString("_id").equals(notification.getRequestId())) {
                                                // JSONArray.remove is available from KitKat on;
                                                // older systems replace the array with a copy made
                                                // by removeJsonItem. Either way the loop stops at
                                                // the first match, since the indexes after it have
                                                // shifted.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                    notificationData.getJSONObject("data").getJSONArray("requests").remove(index);
                                                } else {
                                                    notificationData.getJSONObject("data").put("requests", removeJsonItem(notificationData.getJSONObject("data").getJSONArray("requests"), index));
                                                }
                                                break;
                                            }
                                        }
                                        NotificationAdapter.this.items.remove(NotificationAdapter.this.items.get(position));
                                        showNotifications(notificationData);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                }
                            });
                        } else {
                            DebugLog.log("<<<<<<<<<< notification.getIsAccepted() " + notification.getAccepted());
                            // Buddy answers have no button and an empty message line. The name
                            // line carries the whole sentence, built from the short name and the
                            // accepted or rejected text.
                            holder.readButton.setVisibility(View.GONE);
                            holder.shortMessageText.setText("");
                            holder.fromText.setSingleLine(false);
                            if (notification.getAccepted() == 1) {
                                holder.fromText.setText(app.getShortName(notification.getUserName()) + " " + getResources().getString(R.string.accepted_your_friend_request));
                            } else {
                                holder.fromText.setText(app.getShortName(notification.getUserName()) + " " + getResources().getString(R.string.rejected_your_friend_request));
                            }
                        }
                    }
                } else if (notification.getType().equals(tagNews)) {
                    // show news item
                    holder.shortMessageText.setText(notification.getMessage());
                    // Read on a news row sends DUN with the row's id and opens the text in the
                    // news dialog. The row stays in notificationData, so it is still listed
                    // afterwards.
                    holder.readButton.setText(getResources().getString(R.string.Read));
                    holder.readButton.setTag(notification.getRequestId());
                    holder.readButton.setVisibility(View.VISIBLE);
                    // INVISIBLE hides the delete button on news rows but keeps its space in the
                    // row.
                    holder.deleteButton.setVisibility(View.INVISIBLE);
                    holder.readButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            app.animateClick(v);
                            try {
                                app.sendEvent("DUN", RequestBuilder.buildNidData(notification.getId()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            showNewsDialog(notification.getMessage());
                        }

                    });
                }

                // The delete listener is attached to every valid row. News rows cannot reach it
                // because their button is invisible.
                holder.deleteButton.setTag(notification.getId());
                holder.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        // remove record

                        app.animateClick(v);

                        // Buddy requests are refused with RBR and the row's id. Any other row, in
                        // practice a buddy answer, is cleared with DUN and its requestId. Both
                        // paths then remove the entry with that "_id" from notificationData.
                        if (notification.isActionable() && notification.isRequest()) {

                            try {
                                app.sendEvent("RBR", RequestBuilder.buildBdidData(notification
                                        .getId()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // remove request from the stored data
                            try {
                                JSONArray sectionItems = notificationData.getJSONObject("data").getJSONArray("requests");
                                for (int index = 0; index < sectionItems.length(); index++) {
                                    JSONObject sectionItem = (JSONObject) sectionItems.get(index);
                                    if (sectionItem.has("_id") && sectionItem.getString("_id").equals(notification.getRequestId())) {
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                notificationData.getJSONObject("data").getJSONArray("requests").remove(index);
                                            } else {
                                                notificationData.getJSONObject("data").put("requests", removeJsonItem(notificationData.getJSONObject("data").getJSONArray("requests"), index));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    showNotifications(notificationData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                app.sendEvent("DUN", RequestBuilder.buildNidData(notification.getRequestId()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // remove request from the stored data
                            try {
                                JSONArray sectionItems = notificationData.getJSONObject("data").getJSONArray("requests");
                                for (int index = 0; index < sectionItems.length(); index++) {
                                    JSONObject sectionItem = (JSONObject) sectionItems.get(index);
                                    if (sectionItem.has("_id") && sectionItem.getString("_id").equals(notification.getRequestId())) {
                                        try {
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                notificationData.getJSONObject("data").getJSONArray("requests").remove(index);
                                            } else {
                                                notificationData.getJSONObject("data").put("requests", removeJsonItem(notificationData.getJSONObject("data").getJSONArray("requests"), index));
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    }
                                    showNotifications(notificationData);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                        // This final redraw runs even when no entry matched, so the list is
                        // rebuilt after every delete tap that passes the time check.
                        showNotifications(notificationData);

                    }
                });
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.noDataText.setVisibility(View.GONE);
            } else {
                // Placeholder rows show only the section tag and the no-data note. Their type
                // comes unchanged from showNotifications, so the empty broadcast section is tagged
                // "Broadcast " and the empty buddy section "Other ".
                holder.tagLayout.setVisibility(View.VISIBLE);
                holder.tagText.setText(notification.getType().substring(0, 1).toUpperCase() + notification.getType().substring(1) + " ");
                holder.messageLayout.setVisibility(View.GONE);
                holder.noDataText.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
            }


            return row;
        }

        /**
         * Views of one notification_item row, found once and kept in the row's tag.
         */
        class NotificationViewHolder {
            LinearLayout tagLayout;
            TextView tagText;
            FrameLayout tagBackground;
            FrameLayout profileBackground;
            TextView noDataText;
            RelativeLayout messageLayout;
            CircleImageView userImage;
            LinearLayout userTimeFrame;
            TextView fromText;
            TextView whenText;
            TextView shortMessageText;
            Button readButton;
            ImageView deleteButton;
            ImageView divider;
        }
    }

    ;

    /**
     * One inbox row. status is READ or UNREAD for real messages and lowercase read or unread for
     * placeholders. unread set to false marks a placeholder, not a read message.
     */
    private class InboxMessage {
        private String id;
        private String message;
        private String date;
        private String from;
        private String status;
        private String picture;
        private boolean unread = true;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;

        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public boolean isUnread() {
            return unread;
        }

        public void setUnread(boolean unread) {
            this.unread = unread;
        }
    }

    /**
     * Draws inbox rows in the same notification_item layout as the notification list. Delete and
     * Read edit inboxData and call showInbox, which replaces this adapter. markAsRead is also
     * reached from the handler's message 106.
     */
    private class InboxAdapter extends BaseAdapter {
        private ArrayList<InboxMessage> messages;
        private String date = "";

        public InboxAdapter(ArrayList<InboxMessage> list, String date) {
            messages = list;
            this.date = date;
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(final int position, View row, ViewGroup parent) {
            final InboxViewHolder holder;
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.notification_item,
                        parent, false);
                holder = new InboxViewHolder();

                holder.tagLayout = (LinearLayout) row.findViewById(R.id.tag_linear);
                holder.tagLayout.setVisibility(View.GONE);
                holder.tagText = (TextView) row.findViewById(R.id.tag);
                holder.tagBackground = (FrameLayout) row.findViewById(R.id.tag_bg);
                holder.profileBackground = (FrameLayout) row.findViewById(R.id.profile_bg);
                holder.messageLayout = (RelativeLayout) row.findViewById(R.id.message);
                holder.userImage = (CircleImageView) row.findViewById(R.id.user_image);
                holder.userTimeFrame = (LinearLayout) row.findViewById(R.id.user_time_frame);
                holder.fromText = (TextView) row.findViewById(R.id.txtFrom);
                holder.whenText = (TextView) row.findViewById(R.id.txtWhen);
                holder.shortMessageText = (TextView) row.findViewById(R.id.short_message);
                holder.readButton = (Button) row.findViewById(R.id.btn_read);
                holder.deleteButton = (ImageView) row.findViewById(R.id.deleteMessage);
                holder.noDataText = (TextView) row.findViewById(R.id.no_data_note);
                holder.divider = (ImageView) row.findViewById(R.id.divider);

                app.applyLayoutMargins(holder.tagText, WRAP_CONTENT, WRAP_CONTENT, 27f, 0f, 0f, 0f);
                app.applyLayoutMargins(holder.tagBackground, 48, 590, 0f, 20f, 0f, 0f);
                holder.tagText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(25));
                holder.tagText.setTypeface(FontLoader.bodyTypeface);

                LinearLayout.LayoutParams lineParams = (LinearLayout.LayoutParams) holder.divider.getLayoutParams();
                lineParams.topMargin = 10 * app.screenHeight / 720;

                app.applyLayoutParams(holder.messageLayout, 80, 630, 0f, 0f, 0f, 0f, 20, 0, 20, 0);

                app.applyLayoutMargins(holder.profileBackground, 70, 70, 0f, 0f, 20f, 0f);
                app.applyLayoutMargins(holder.userImage, 60, 60, 0f, 0f, 0f, 0f);

                holder.fromText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(28));
                holder.fromText.setTypeface(FontLoader.bodyTypeface);
                holder.whenText.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(15));
                holder.whenText.setTypeface(FontLoader.bodyTypeface);


                app.applyLayoutMargins(holder.noDataText, WRAP_CONTENT, WRAP_CONTENT, 25f, 10f, 0f, 10f);
                holder.noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(25));
                holder.noDataText.setTypeface(FontLoader.bodyTypeface);

                app.applyLayoutMargins(holder.shortMessageText, MATCH_PARENT, WRAP_CONTENT, 0f, 0f, 10f, 0f);
                app.applyLayoutMargins(holder.whenText, WRAP_CONTENT, WRAP_CONTENT, 10f, 0f, 10f, 0f);
                holder.shortMessageText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(20));
                holder.shortMessageText.setTypeface(FontLoader.bodyTypeface);

                app.applyLayoutMargins(holder.readButton, 54, 110, 0f, 0f, 10f, 0f);
                app.applyLayoutMargins(holder.deleteButton, 50, 35, 0f, 0f, 0f, 0f);
                holder.readButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        app.scaleWidthValue(25));
                holder.readButton.setTypeface(FontLoader.bodyTypeface);


                row.setTag(holder);

            } else {
                holder = (InboxViewHolder) row.getTag();
            }

            holder.shortMessageText.setSelected(true);
            final InboxMessage inbox = messages.get(position);

            // isUnread is false only on placeholders, so a real read message also takes this
            // branch.
            if (inbox.isUnread()) {
                holder.tagLayout.setVisibility(View.GONE);
                holder.messageLayout.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);
                holder.noDataText.setVisibility(View.GONE);
                holder.deleteButton.setTag(inbox.getId());
                // Delete looks up the message whose "_id" equals the id in the button's tag and
                // removes it from inboxData. It sends DCM with that id only when a match is found,
                // and the inbox is redrawn either way.
                holder.deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();
                        app.animateClick(v);

                        try {
                            JSONArray sectionItems = inboxData.getJSONObject("data").getJSONArray("msg");
                            for (int index = 0; index < sectionItems.length(); index++) {
                                JSONObject sectionItem = (JSONObject) inboxData.getJSONObject("data").getJSONArray("msg").get(index);
                                if (sectionItem.getString("_id").equals(v.getTag().toString())) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        inboxData.getJSONObject("data").getJSONArray("msg").remove(index);
                                    } else {
                                        inboxData.getJSONObject("data").put("msg", removeJsonItem(inboxData.getJSONObject("data").getJSONArray("msg"), index));
                                    }
                                    try {
                                        app.sendEvent("DCM", RequestBuilder.buildBdidData(v.getTag().toString()));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    break;
                                }

                            }

                            showInbox(inboxData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });

                holder.readButton.setTag(inbox.getId());
                // Read first marks an unread message as read, which redraws the inbox and lowers
                // the tab count. It then saves the message id in buddyId and sends CSM with it
                // under the loader, and the CSM reply opens Chat_Screen.
                holder.readButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        app.animateClick(v);

                        try {
                            if (messages.get(position).getStatus().equals(statusUnread)) {
                                markAsRead(v.getTag().toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {

                            buddyId = inbox.getId();
                            app.showLoader(MessageNotification.this, getResources().getString(R.string.Please_Wait));
                            app.sendEvent("CSM", RequestBuilder.buildBdidData(inbox.getId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });
                String file = messages.get(position).getPicture();

                app.loadUserImage(context, PrefrenceManager.resolveImageUrl(file), holder.userImage);
                holder.fromText.setText(inbox.getFrom());
                String time = formatTimeAgo(inbox.getDate(), date);
                holder.whenText.setText(time);
                holder.shortMessageText.setText(inbox.getMessage());


                // Section tags follow the same rule as the notification list: the first row, or a
                // status that differs from the row above. Unread tags get the txt_name_feeb
                // background, and the status is shown capitalised, so UNREAD reads "Unread ".
                if (position == 0) {

                    holder.tagLayout.setVisibility(View.VISIBLE);
                    if (inbox.getStatus().equalsIgnoreCase(statusUnread)) {
                        holder.tagBackground.setBackgroundResource(R.drawable.txt_name_feeb);
                    }
                    holder.tagText.setText(inbox.getStatus().substring(0, 1).toUpperCase() + inbox.getStatus().substring(1).toLowerCase() + " ");
                    holder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    if (messages.get(position - 1).getStatus().equals(inbox.getStatus())) {
                        holder.tagLayout.setVisibility(View.GONE);
                    } else {
                        if (inbox.getStatus().equalsIgnoreCase(statusUnread)) {
                            holder.tagBackground.setBackgroundResource(R.drawable.txt_name_feeb);
                        }
                        holder.tagLayout.setVisibility(View.VISIBLE);
                        holder.tagText.setText(inbox.getStatus().substring(0, 1).toUpperCase() + inbox.getStatus().substring(1).toLowerCase() + " ");
                    }
                }

            } else {
                // Placeholder rows: the tag names the empty group and the no-data note fills the
                // row.
                holder.tagLayout.setVisibility(View.VISIBLE);
                holder.tagText.setText(inbox.getStatus().substring(0, 1).toUpperCase() + inbox.getStatus().substring(1).toLowerCase() + " ");
                if (inbox.getStatus().equalsIgnoreCase(statusUnread)) {
                    holder.tagBackground.setBackgroundResource(R.drawable.txt_name_feeb);
                }
                holder.divider.setVisibility(View.GONE);
                holder.messageLayout.setVisibility(View.GONE);
                holder.noDataText.setVisibility(View.VISIBLE);
            }


            return row;
        }

        /**
         * Sets "ir" to 1 on the first stored message with this "_id", then redraws the inbox,
         * which moves it to the read group and lowers the unread count. The redraw runs even when
         * no message matches. For example, ir values 0, 1, 0 with the first one marked give rows
         * UNREAD, READ, READ and a tab count of 1.
         */
        private void markAsRead(String id) {
            try {
                JSONArray sectionItems = inboxData.getJSONObject("data").getJSONArray("msg");
                for (int index = 0; index < sectionItems.length(); index++) {
                    JSONObject sectionItem = (JSONObject) inboxData.getJSONObject("data").getJSONArray("msg").get(index);
                    if (sectionItem.getString("_id").equals(id)) {
                        inboxData.getJSONObject("data").getJSONArray("msg").getJSONObject(index).put("ir", 1);
                        break;
                    }

                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            showInbox(inboxData);
        }

        /**
         * Views of one inbox row, found once and kept in the row's tag.
         */
        class InboxViewHolder {
            LinearLayout tagLayout;
            TextView tagText;
            FrameLayout tagBackground;
            FrameLayout profileBackground;
            TextView noDataText;
            RelativeLayout messageLayout;
            CircleImageView userImage;
            LinearLayout userTimeFrame;
            TextView fromText;
            TextView whenText;
            TextView shortMessageText;
            Button readButton;
            ImageView deleteButton;
            ImageView divider;
        }
    }

    ;

    /**
     * Static field. createMessageHandler sets it, setupScreen and onResume hand it to
     * SocketManager, and finish sets it to null.
     */
    public static Handler messageHandler;

    /**
     * Builds a fresh, non-cancelable news dialog for one message, so only its close text dismisses
     * it. Layout sizes follow the same pattern as layoutViews: each block reads scaledWidth and
     * scaledHeight right after its own setScaledSize call.
     */
    private void showNewsDialog(String message) {
        if (newsDialog != null) {
            newsDialog.dismiss();
        }
        newsDialog = new Dialog(MessageNotification.this, R.style.Theme_Transparent4);
        newsDialog.setContentView(R.layout.dialog_news);
        newsDialog.setCancelable(false);
        Window window = newsDialog.getWindow();

        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.windowAnimations = R.style.animation_translucent_translate;
        FrameLayout insideLayout = (FrameLayout) newsDialog
                .findViewById(R.id.main_frame);

        TextView title = (TextView) newsDialog.findViewById(R.id.dialog_title);

        userNameView = (TextView) newsDialog
                .findViewById(R.id.user_name);

        dialogMessageView = (TextView) newsDialog
                .findViewById(R.id.dialog_message);
        TextView closeTxt = (TextView) newsDialog
                .findViewById(R.id.dialog_btn1);

        title.setTypeface(FontLoader.bodyTypeface);
        dialogMessageView.setTypeface(FontLoader.bodyTypeface);
        userNameView.setTypeface(FontLoader.bodyTypeface);
        closeTxt.setTypeface(FontLoader.bodyTypeface);
        dialogMessageView.setPadding(app.scaleWidthValue(20), app.scaleHeight(5), app.scaleHeight(20), 0);

        userNameView.setPadding(app.scaleWidthValue(20), app.scaleHeight(20), 0, 0);
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(35));
        dialogMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(26));
        closeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                app.scaleWidthFloat(24));

        // set width to the main layout

        app.setScaledSize(823, 720);
        FrameLayout.LayoutParams mainParam = (FrameLayout.LayoutParams) insideLayout
                .getLayoutParams();
        mainParam.width = app.scaledWidth;
        mainParam.height = app.scaledHeight;
        FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) title
                .getLayoutParams();
        titleParams.topMargin = app.scaleHeight(40);

        app.setScaledSize(630, 400);
        FrameLayout.LayoutParams scrollParams = (FrameLayout.LayoutParams) newsDialog.findViewById(R.id.news_scroll).getLayoutParams();
        scrollParams.height = app.scaledHeight;
        scrollParams.width = app.scaledWidth;
        scrollParams.topMargin = app.scaleHeight(200);


        app.setScaledSize(600, 320);
        LinearLayout.LayoutParams scrollInnerParams = (LinearLayout.LayoutParams) newsDialog.findViewById(R.id.news_scroll1).getLayoutParams();
        scrollInnerParams.width = app.scaledWidth;
        scrollInnerParams.height = app.scaledHeight;
        scrollInnerParams.topMargin = scrollInnerParams.bottomMargin = app.scaleHeight(6);

        FrameLayout.LayoutParams messageLayoutParams = (FrameLayout.LayoutParams) newsDialog.findViewById(R.id.dialog_message).getLayoutParams();
        messageLayoutParams.leftMargin = messageLayoutParams.rightMargin = app.scaleHeight(20);

        app.setScaledSize(110, 54);
        FrameLayout.LayoutParams buttonParams = (FrameLayout.LayoutParams) newsDialog.findViewById(R.id.dialog_btn1).getLayoutParams();
        buttonParams.width = app.scaledWidth;
        buttonParams.height = app.scaledHeight;
        buttonParams.bottomMargin = app.scaleHeight(60);


        closeTxt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                app.animateClick(v);
                if (newsDialog != null && newsDialog.isShowing())
                    newsDialog.dismiss();
            }
        });

        // The greeting uses the stored user name. The message is joined to an empty string, so a
        // null message would show as the text "null".
        userNameView.setText("Hello " + PrefrenceManager.getUserName() + ",");
        dialogMessageView.setText("" + message);

        // display dialog
        if (!isFinishing() && newsDialog != null) {
            // The window cannot take focus while it is shown and receives the activity's system UI
            // flags. Focus is then allowed again, so the dialog keeps the activity's system bar
            // state.
            newsDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            newsDialog.show();
            newsDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
            newsDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        if (isFinishing() && newsDialog != null && newsDialog.isShowing()) {
            newsDialog.dismiss();
        }

    }

}
