/*
 * Shows a one-to-one chat with a buddy and sends new messages over the shared socket connection.
 * onCreate calls init, which creates the static handler, registers it with SocketManager, binds
 * and sizes the views, then reads the buddy id ("bdid") and the history JSON ("CSM") from the
 * intent. History entries, live "SM" socket events from that buddy and the user's own sends all go
 * into one messages list that the inner MessageAdapter reads directly, so each change is followed
 * by notifyDataSetChanged. onResume registers the handler again and points the shared CommonData
 * and SocketManager at this screen. finish clears the static handler.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;
import com.utils.TimeFormatter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The close and send buttons share onClick, and the Enter key on the input is routed through it
 * too, so all three paths pass the same debounce.
 */
public class Chat_Screen extends BaseActivity implements View.OnClickListener {
    Button closeButton;
    TextView titleText;
    private ListView messageList;
    private Button sendButton;
    private EditText chatInput;
    FontLoader fontLoader;
    SoundManager soundManager;
    /**
     * Shared CommonData singleton that scales design sizes to the screen and also carries the
     * socket manager, context and activity. setScaledSize writes its scaledWidth and scaledHeight
     * fields, which are read right after each call.
     */
    CommonData layoutScaler = CommonData.getInstance();
    Context context;
    /**
     * Static so code outside this activity can reach the open chat. It is set in createHandler,
     * registered again in onResume and set to null in finish.
     */
    public static Handler messageHandler;
    /**
     * The same list object is handed to MessageAdapter, so it is cleared in place and never
     * reassigned. Adding to it and calling notifyDataSetChanged is enough to show a new row.
     */
    ArrayList<ChatMessage> messages = new ArrayList<>();
    /**
     * Stays null until loadMessages completes. While null, the handler ignores live messages and a
     * send adds to the list without refreshing the view.
     */
    MessageAdapter adapter = null;
    /**
     * partnerId starts empty and is set only from history entries addressed to this user. Live
     * messages are matched against buddyId, which stays null until read from the intent.
     */
    String buddyId, partnerId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        init();

    }

    /**
     * Order matters: the handler must exist before it is passed to setHandler, and bindViews must
     * run before loadMessages, which clears chatInput and sets the adapter on messageList. buddyId
     * is read before any live message can be matched against it.
     */
    private void init() {
        fontLoader = new FontLoader(this);
        soundManager = SoundManager.getInstance(getApplicationContext());
        context = this;
        createHandler();
        layoutScaler.socketManager = SocketManager.getInstance(context);
        SocketManager.setHandler(messageHandler);
        bindViews();
        buddyId = getIntent().getStringExtra("bdid");
        loadMessages(getIntent().getStringExtra("CSM"));
        setupLayout();

    }

    /**
     * Rebuilds the list from the history JSON, keeping only entries whose "bl" is "0". For
     * example, three entries where the second has "bl" "1" give two rows. Any exception stops the
     * load: rows parsed so far stay in the list, but adapter remains null.
     */
    private void loadMessages(String json) {
        try {
            chatInput.setText("");
            messages.clear();
            adapter = null;
            // A missing intent extra, malformed JSON or a missing "data" array throws here and is
            // caught below, which leaves the screen empty.
            JSONArray jsonArray = new JSONObject(json).getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                ChatMessage chatMessage = new ChatMessage();
                if (jsonArray.getJSONObject(i).getString("bl").equalsIgnoreCase("0")) {
                    if (jsonArray.getJSONObject(i).getString("tu").equals(PrefrenceManager.getStoredUserId())) {
                        DebugLog.log("<<<<<<<<<<< 1");
                        partnerId = jsonArray.getJSONObject(i).getString("fu");
                    }
                    chatMessage.setPicture(jsonArray.getJSONObject(i).getString("pp"));
                    chatMessage.setUserName(jsonArray.getJSONObject(i).getString("un"));
                    chatMessage.setFromId(jsonArray.getJSONObject(i).getString("fu"));
                    chatMessage.setMessage(jsonArray.getJSONObject(i).getString("msg"));
                    chatMessage.setDate(jsonArray.getJSONObject(i).getString("cd"));
                    chatMessage.setBlockFlag(jsonArray.getJSONObject(i).getString("bl"));
                    messages.add(chatMessage);
                }
            }
            // After reversing, the last entry of "data" is the top row and the first entry sits at
            // the bottom. That bottom end is where sent and live messages are appended.
            Collections.reverse(messages);
            adapter = new MessageAdapter(messages);
            messageList.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.txt_title);
        closeButton = (Button) findViewById(R.id.btn_close);
        messageList = (ListView) findViewById(R.id.listView);
        chatInput = (EditText) findViewById(R.id.edit_chat);
        chatInput.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
        sendButton = (Button) findViewById(R.id.send_chat);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(40));
        titleText.setTypeface(FontLoader.bodyTypeface);
        chatInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(36));
        chatInput.setTypeface(FontLoader.bodyTypeface);
        sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(36));
        sendButton.setTypeface(FontLoader.bodyTypeface);
        chatInput.setPadding(layoutScaler.scaleWidthValue(15), 0, layoutScaler.scaleWidthValue(15), 0);
        closeButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        chatInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // EditorInfo.IME_NULL is the Enter key. Testing it first keeps event from being
                // read when it is null, as it is for other IME actions. Only ACTION_DOWN counts,
                // so one press sends once.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // The keyboard is hidden first, then the send goes through onClick so Enter
                    // gets the same debounce and empty-text check as the button.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    onClick(sendButton);
                    return true;
                } else
                    return false;
            }
        });
    }

    /**
     * Each setScaledSize call must come right before the params that read scaledWidth and
     * scaledHeight, because the next call overwrites both values.
     */
    private void setupLayout() {
        layoutScaler.setScaledSize(1042, 82);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
        params.width = layoutScaler.scaledWidth;
        params.height = layoutScaler.scaledHeight;
        params.topMargin = layoutScaler.scaleHeight(20);
        layoutScaler.setScaledSize(85, 85);
        FrameLayout.LayoutParams params1 = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
        params1.width = layoutScaler.scaledWidth;
        // Width is used for both sides so the close button comes out square.
        params1.height = layoutScaler.scaledWidth;
        params1.topMargin = layoutScaler.scaleHeight(25);
        params1.rightMargin = layoutScaler.scaleWidthValue(25);

        // Only the top margin is set here; the size of lin_main comes from the layout file.
        FrameLayout.LayoutParams params2 = (FrameLayout.LayoutParams) findViewById(R.id.lin_main).getLayoutParams();
        params2.topMargin = layoutScaler.scaleHeight(50);

        layoutScaler.setScaledSize(1112, 490);
        LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams) findViewById(R.id.lin_list).getLayoutParams();
        params3.width = layoutScaler.scaledWidth;
        params3.height = layoutScaler.scaledHeight;
        params3.bottomMargin = layoutScaler.scaleHeight(20);

        layoutScaler.setScaledSize(1060, 450);
        FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) findViewById(R.id.listView).getLayoutParams();
        listParams.width = layoutScaler.scaledWidth;
        listParams.height = layoutScaler.scaledHeight;


        layoutScaler.setScaledSize(838, 60);
        LinearLayout.LayoutParams inputParams = (LinearLayout.LayoutParams) findViewById(R.id.edit_chat).getLayoutParams();
        inputParams.width = layoutScaler.scaledWidth;
        inputParams.height = layoutScaler.scaledHeight;

        layoutScaler.setScaledSize(230, 60);
        LinearLayout.LayoutParams sendParams = (LinearLayout.LayoutParams) findViewById(R.id.send_chat).getLayoutParams();
        sendParams.width = layoutScaler.scaledWidth;
        sendParams.height = layoutScaler.scaledHeight;
        sendParams.leftMargin = layoutScaler.scaleWidthValue(20);
    }

    private void createHandler() {
        // A Handler built without a Looper binds to the current thread's Looper. Since this runs
        // from onCreate, callbacks run on the main thread, where the adapter and list views may be
        // changed.
        messageHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    String evtName = "";
                    // A cheap text check comes before parsing. Objects without "en" leave evtName
                    // empty, so neither branch below matches.
                    if (msg.obj != null && msg.obj.toString().contains("en")){
                        evtName = new JSONObject(msg.obj.toString()).getString("en");
                    }
                     // Live messages are dropped while adapter is null, such as after a failed
                     // history load.
                     if (evtName.equalsIgnoreCase("SM")) {
                        if (adapter != null) {

                            try {
                                JSONObject data = new JSONObject(msg.obj.toString()).getJSONObject("data");
                                // Only messages from the current chat partner are shown here.
                                if (data.getString("fu").equals(buddyId)) {
                                    ChatMessage chatMessage = new ChatMessage();
                                    // Entries with a block flag other than "0" are not added. The
                                    // notification and refresh below still run for them.
                                    if (data.getString("bl").equalsIgnoreCase("0")) {
                                        chatMessage.setPicture(data.getString("pp"));
                                        chatMessage.setMessage(data.getString("msg"));
                                        chatMessage.setUserName(data.getString("un"));
                                        chatMessage.setFromId(data.getString("fu"));
                                        chatMessage.setBlockFlag(data.getString("bl"));
                                        // The message is stamped with the local receive time in
                                        // GMT, so the Z field prints "+0000". This is the same
                                        // pattern onClick uses for sent messages, and getView
                                        // passes both to parseDate.
                                        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                                        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                                        String time = fmt.format(Calendar.getInstance().getTime());
                                        DebugLog.log("<<<<<< CURRENT TIME:: " + time);
                                        chatMessage.setDate(time);
                                        messages.add(chatMessage);
                                    }
                                    // Passes the sender id to MessageNotification with code 106,
                                    // but only when that handler is set.
                                    if (MessageNotification.messageHandler != null) {
                                        Message notifyMessage = new Message();
                                        notifyMessage.what = 106;
                                        notifyMessage.obj = data.getString("fu");
                                        MessageNotification.messageHandler.sendMessage(notifyMessage);
                                    }
                                    if (adapter != null)
                                    adapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (evtName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
                        layoutScaler.hideLoader();
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning false lets Handler.handleMessage run as well; its default does
                // nothing.
                return false;
            }
        });
    }

    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        // Taps within 500 ms of the last accepted tap are ignored. With the last accepted tap at
        // 1000 ms, a tap at 1300 ms is dropped and one at 1600 ms goes through. Both buttons share
        // the timer.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if (v == closeButton) {
            layoutScaler.animateClick(v);
            // The 100 ms delay gives the click animation time to show before the screen closes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 100);
        } else if (v == sendButton) {
            // Whitespace-only input is rejected, since the trimmed length is 0.
            if (!(chatInput.getText().toString().trim().length() == 0)) {
               layoutScaler.animateClick(v);
                ChatMessage chatMessage = new ChatMessage();
                // The fromId is the stored user id, so getView places this row on the right. The
                // picture and name also come from stored preferences.
                chatMessage.setPicture(PrefrenceManager.getProfilePicPath());
                chatMessage.setFromId(PrefrenceManager.getStoredUserId());
                chatMessage.setMessage(chatInput.getText().toString().trim());
                chatMessage.setUserName(PrefrenceManager.getUserName());
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                String time = fmt.format(Calendar.getInstance().getTime());
                DebugLog.log("<<<<<< CURRENT TIME:: " + time);
                chatMessage.setDate(time);
                messages.add(chatMessage);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                // Scrolling follows the local add, so the user's own message is visible before the
                // network send.
                scrollToBottom();
                // The text is read again here, so chatInput must be cleared only after sendEvent.
                // Clearing it first would send an empty message.
                layoutScaler.sendEvent("SM", RequestBuilder.buildBdidMessageData(buddyId, chatInput.getText().toString().trim()));
                chatInput.setText("");
            }
        }
    }

    /**
     * Posting runs the selection after the list has processed the data change, so the new last row
     * exists. setSelection uses count - 1 as its last index.
     */
    private void scrollToBottom() {
        messageList.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null)
                    messageList.setSelection(adapter.getCount() - 1);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Points the shared singletons back at this activity whenever it returns to the front, so
        // their context-dependent work targets the visible chat.
        layoutScaler.context = this;
        layoutScaler.activity = this;
        SocketManager.setHandler(messageHandler);
        SocketManager.context = this;
    }

    /**
     * Reads the activity's message list by reference. getItem and getItemId both return the
     * position itself.
     */
    private class MessageAdapter extends BaseAdapter {
        ArrayList<ChatMessage> messages;
        TimeFormatter timeFormatter;

        public MessageAdapter(ArrayList<ChatMessage> message) {
            this.messages = message;
            timeFormatter = new TimeFormatter(Chat_Screen.this);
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
        public View getView(int position, View convertView, ViewGroup parent) {
            MessageViewHolder holder;
            // A new row inflates the item layout and sizes and styles all its views once. A
            // recycled row reuses them through the holder stored in its tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.buddies_hub_message_screen_list_item, parent, false);
                holder = new MessageViewHolder();
                holder.leftFrame = (FrameLayout) convertView.findViewById(R.id.frmchatleft);
                holder.leftTextLayout = (LinearLayout) convertView.findViewById(R.id.llchatlefttext);
                holder.rightFrame = (FrameLayout) convertView.findViewById(R.id.frmchatright);
                holder.rightTextLayout = (LinearLayout) convertView.findViewById(R.id.llchatrighttext);
                holder.rightImageHolder = (FrameLayout) convertView.findViewById(R.id.frmchatrightuholder);
                holder.leftImageHolder = (FrameLayout) convertView.findViewById(R.id.frmchatleftuholder);
                holder.leftImage = (CircleImageView) convertView.findViewById(R.id.ivchatleftimg);
                holder.rightImage = (CircleImageView) convertView.findViewById(R.id.ivchatrightimg);
                holder.leftMessage = (TextView) convertView.findViewById(R.id.tvchatleftmsg);
                holder.leftTime = (TextView) convertView.findViewById(R.id.tvchatlefttime);
                holder.rightMessage = (TextView) convertView.findViewById(R.id.tvchatrightmsg);
                holder.rightTime = (TextView) convertView.findViewById(R.id.tvchatrighttime);
                holder.leftMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(30));
                holder.rightMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(30));
                holder.leftTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(20));
                holder.rightTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, layoutScaler.scaleWidthFloat(20));
                holder.leftTime.setTypeface(FontLoader.bodyTypeface);
                holder.rightTime.setTypeface(FontLoader.bodyTypeface);
                holder.rightMessage.setTypeface(FontLoader.bodyTypeface);
                holder.leftMessage.setTypeface(FontLoader.bodyTypeface);
                layoutScaler.applyLayoutMargins(holder.leftFrame, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, 0f, 15f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.rightFrame, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, 0f, 15f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.rightTextLayout, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0f, 0f, 0f, 5f);
                layoutScaler.applyLayoutMargins(holder.leftTextLayout, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0f, 0f, 0f, 5f);
                layoutScaler.applyLayoutMargins(holder.rightImageHolder, 100, 100, 0f, 0f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.leftImageHolder, 100, 100, 0f, 0f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.leftImage, 90, 90, 0f, 0f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.rightImage, 90, 90, 0f, 0f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.leftTime, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0f, 4f, 0f, 0f);
                layoutScaler.applyLayoutMargins(holder.rightTime, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, 0f, 4f, 0f, 0f);
                // The bubble width limit comes from scaleHeight, not scaleWidthValue.
                holder.rightMessage.setMaxWidth(layoutScaler.scaleHeight(900));
                holder.leftMessage.setMaxWidth(layoutScaler.scaleHeight(900));
                convertView.setTag(holder);
            } else {
                holder = (MessageViewHolder) convertView.getTag();
            }
            if (position % 2 == 0) {
                holder.rightFrame.setVisibility(View.VISIBLE);
                holder.leftFrame.setVisibility(View.GONE);
            } else {
                holder.leftFrame.setVisibility(View.VISIBLE);
                holder.rightFrame.setVisibility(View.GONE);
            }
            // Own messages are shown on the right, others on the left.
            if (messages.get(position).getFromId().equalsIgnoreCase(PrefrenceManager.getStoredUserId())) {
                holder.rightFrame.setVisibility(View.VISIBLE);
                holder.leftFrame.setVisibility(View.GONE);
                holder.rightMessage.setText("" + messages.get(position).getMessage());

                String picture = messages.get(position).getPicture();
                layoutScaler.loadUserImage(context, PrefrenceManager.resolveImageUrl(picture), holder.rightImage);
                // The stored date string goes through layoutScaler.parseDate and then
                // TimeFormatter to produce the shown time. History dates come from "cd"; local
                // dates come from the GMT pattern used in onClick and the handler.
                holder.rightTime.setText("" + timeFormatter.format(layoutScaler.parseDate(messages.get(position).getDate())));
            } else {
                holder.leftFrame.setVisibility(View.VISIBLE);
                holder.rightFrame.setVisibility(View.GONE);
                holder.leftMessage.setText("" + messages.get(position).getMessage());
                String picture = messages.get(position).getPicture();
                layoutScaler.loadUserImage(context, PrefrenceManager.resolveImageUrl(picture), holder.leftImage);
                holder.leftTime.setText("" + timeFormatter.format(layoutScaler.parseDate(messages.get(position).getDate())));
            }
            return convertView;
        }

        class MessageViewHolder {
            FrameLayout leftFrame, rightFrame, rightImageHolder, leftImageHolder;
            LinearLayout leftTextLayout, rightTextLayout;
            CircleImageView leftImage, rightImage;
            TextView leftMessage, leftTime, rightMessage, rightTime;
        }
    }

    @Override
    public void finish() {
        super.finish();
        messageHandler = null;
        overridePendingTransition(R.anim.none, R.anim.popup_close);
    }

    /**
     * Holds one chat row. Only the message, date, picture and fromId have getters and are read by
     * the adapter; fromId alone decides which side the row is drawn on.
     */
    public class ChatMessage {
        String userName, message, blockFlag;
        String date;
        String picture, fromId;

        public void setBlockFlag(String blockFlag) {
            this.blockFlag = blockFlag;
        }

        public void setUserName(String userName) {
            this.userName = userName;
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

        public String getPicture() {
            return picture;
        }

        public void setPicture(String picture) {
            this.picture = picture;
        }

        public String getFromId() {
            return fromId;
        }

        public void setFromId(String fromId) {
            this.fromId = fromId;
        }
    }

}
