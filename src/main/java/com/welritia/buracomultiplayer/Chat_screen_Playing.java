/*
 * Runs the in-game chat screen: it shows chat history passed in the launching intent, a list of
 * preset quick messages and a text box. Sending either kind of message posts a "CM" event that
 * carries the intent's index, the text and the table id through gameData.sendEvent. Socket events
 * arrive at a static Handler that is registered with SocketManager in initViews and again in
 * onResume. A "CM" event adds to the shared messages list and redraws the history, and a close
 * event ends the screen. Layout sizes come from calling gameData.setScaledSize and then reading
 * scaledWidth/scaledHeight, so each read must directly follow its own setScaledSize call.
 */
package com.welritia.buracomultiplayer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.FontLoader;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Chat_screen_Playing extends BaseActivity implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener {

	/**
	 * Shared singleton. onResume points its context and activity at this screen, and its
	 * serverConfig supplies the preset messages.
	 */
	CommonData gameData = CommonData.getInstance();
	SoundManager soundManager;
	FrameLayout rootLayout;
	ImageView closeButton;
	EditText messageInput;
	TextView titleView;
	Button sendButton;
	Context context;
	FontLoader fontLoader;
	ListView quickMessageList, historyList;
	String[] presetMessages;
	/**
	 * Read from the "index" intent extra (0 when absent) and sent with every outgoing message.
	 */
	int index;
	/**
	 * Static so it can be handed to SocketManager. Each initViews creates a new one, and finish
	 * sets the field back to null.
	 */
	public static Handler messageHandler;

	String tableId;
	PresetMessageAdapter presetAdapter;

	/**
	 * One list shared by loadHistory, the handler's CM case and MessageAdapter, which holds this
	 * same reference, so adding here changes what the history list shows.
	 */
	ArrayList<ChatMessage> messages = new ArrayList<Chat_screen_Playing.ChatMessage>();
	MessageAdapter chatAdapter;
	/**
	 * Time of the last accepted click, used by onClick to drop repeat clicks within 500 ms.
	 */
	private long lastClickTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_screen_playing);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initViews();

	}

	/**
	 * Expects an object whose "data" array holds objects with "msg" and "s_name", and appends them
	 * in array order. For example, {"data":[{"msg":"hi","s_name":"A"}]} adds one entry "hi" from
	 * A. A null or malformed string throws, the exception is printed, and entries added before the
	 * failure stay.
	 */
	private void loadHistory(String jsonString) {
		try {
			JSONObject json = new JSONObject(jsonString);
			JSONArray chatHistoryArray = json.getJSONArray("data");
			if (chatHistoryArray.length() > 0) {
				for (int i = 0; i < chatHistoryArray.length(); i++) {
					ChatMessage msg = new ChatMessage();
					msg.setText(chatHistoryArray.getJSONObject(i).getString(
							"msg"));
					msg.setSenderName(chatHistoryArray.getJSONObject(i)
							.getString("s_name"));
					messages.add(msg);

				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void initViews() {

		fontLoader = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = this;
		// The handler must exist before setHandler, or a null handler would be registered.
		createMessageHandler();
		gameData.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(messageHandler);

		// Views are bound first because the sizing and adapter steps below dereference these
		// fields.
		bindViews();

		applyLayoutSizes();
		loadPresetMessages();
		// History is loaded before setupHistoryList so the adapter starts with the existing
		// messages.
		loadHistory(getIntent().getStringExtra("CH"));
		index = getIntent().getIntExtra("index", 0);
		tableId = getIntent().getStringExtra("t_id");
		setupHistoryList();

		messageInput
		.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_ACTION_SEND is the action set on this field in bindViews, so the keyboard's
				// send key posts the text like the send button does.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					// Send message string to server.
					sendMessage();
					return true;
				}
				return false;
			}
		});


	}
	/**
	 * Whitespace-only input is ignored, and the text is trimmed, so "  gg " sends "gg". The box is
	 * cleared only if sendEvent does not throw. The text is not added to messages here; the
	 * history grows only when a CM event comes back through the handler.
	 */
	private void sendMessage() {
		if (messageInput.getText().toString().trim().length() > 0) {
			try {
				gameData.sendEvent("CM", RequestBuilder.buildIndexMessageData(index, messageInput.getText().toString().trim(),
						tableId));
				messageInput.getText().clear();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Sends the tapped preset at once. It does not use the onClick debounce and leaves the
		// text box untouched.
		try{
			
			gameData.animateClick(view);
			gameData.sendEvent("CM", RequestBuilder.buildIndexMessageData(index, presetMessages[position],
					tableId));
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * The selection is posted so that it runs after the list has laid out its rows, which scrolls
	 * to the newest message.
	 */
	private void setupHistoryList() {
		chatAdapter = new MessageAdapter(Chat_screen_Playing.this,
				R.layout.adapter_chat_history, messages);
		historyList.setAdapter(chatAdapter);
		historyList.post(new Runnable() {
			@Override
			public void run() {
				historyList.setSelection(chatAdapter.getCount() - 1);
			}
		});

	}

	/**
	 * Copies the server's CHAT_MESSAGE strings when that array is non-empty. An empty array, or
	 * any exception such as a missing key, falls back to the same 11 built-in phrases.
	 */
	public void loadPresetMessages() {

		try {
			if (gameData.serverConfig.getJSONArray("CHAT_MESSAGE").length() > 0) {
				presetMessages = new String[gameData.serverConfig.getJSONArray(
						"CHAT_MESSAGE").length()];
				for (int i = 0; i < gameData.serverConfig.getJSONArray(
						"CHAT_MESSAGE").length(); i++) {
					presetMessages[i] = gameData.serverConfig.getJSONArray(
							"CHAT_MESSAGE").getString(i);
				}
		
				presetAdapter = new PresetMessageAdapter(R.layout.adapter_simplerow,
						presetMessages);

			} else {
				presetMessages = new String[] { "Hello all!", "Thanks!", "Yeah!",
						"Yes!", "Nice game!", "Well played!", "Excellent!",
						"Good job!", "Please play fast!",
						"It is your day today!", "I love Buraco!" };
				presetAdapter = new PresetMessageAdapter(R.layout.adapter_simplerow,
						presetMessages);
			}
			// Both the server branch and the default branch reach this line, so the list always
			// gets an adapter unless something above throws.
			quickMessageList.setAdapter(presetAdapter);
		} catch (Exception ex) {
			presetMessages = new String[] { "Hello all!", "Thanks!", "Yeah!",
					"Yes!", "Nice game!", "Well played!", "Excellent!",
					"Good job!", "Please play fast!", "It is your day today!",
					"I love Buraco!" };
			presetAdapter = new PresetMessageAdapter(R.layout.adapter_simplerow,
					presetMessages);
			quickMessageList.setAdapter(presetAdapter);
		}
	}

	/**
	 * Each block gives a design size to setScaledSize and then applies the resulting scaledWidth
	 * (and, for some views, scaledHeight) to that view's layout params.
	 */
	private void applyLayoutSizes() {

		applyTextStyles();
		// Only the width is applied to the background; the 720 height is not used.
		gameData.setScaledSize(564, 720);
		((FrameLayout.LayoutParams)findViewById(R.id.chat_mainbg).getLayoutParams()).width = gameData.scaledWidth;

		gameData.setScaledSize(75, 75);

		FrameLayout.LayoutParams closeButtonParams = (FrameLayout.LayoutParams) closeButton
				.getLayoutParams();
		closeButtonParams.width = gameData.scaledWidth;
		// The height also takes scaledWidth, which keeps the close button square.
		closeButtonParams.height = gameData.scaledWidth;

		closeButtonParams.topMargin = gameData.scaleHeight(5);
		closeButtonParams.rightMargin = gameData.scaleWidthValue(10);


		gameData.setScaledSize(350, 545);
		((LinearLayout.LayoutParams)findViewById(R.id.history).getLayoutParams()).width = gameData.scaledWidth;
		
		gameData.setScaledSize(200, 550);
		((LinearLayout.LayoutParams)findViewById(R.id.listView1).getLayoutParams()).width = gameData.scaledWidth;
		
		gameData.setScaledSize(419, 54);
		LinearLayout.LayoutParams messageInputParams = (LinearLayout.LayoutParams) messageInput
				.getLayoutParams();
		messageInputParams.width = gameData.scaledWidth;
		messageInputParams.height = gameData.scaledHeight;

		messageInputParams.leftMargin = messageInputParams.rightMargin = gameData
				.scaleWidthValue(10);

		gameData.setScaledSize(108, 54);
		LinearLayout.LayoutParams sendButtonParams = (LinearLayout.LayoutParams) sendButton
				.getLayoutParams();
		sendButtonParams.width = gameData.scaledWidth;
		sendButtonParams.height = gameData.scaledHeight;
	}

	private void applyTextStyles() {

		// Text sizes are in pixels from scaleWidthFloat, so text scales with screen width rather
		// than with the user's font setting.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				gameData.scaleWidthFloat(50));
		titleView.setTypeface(FontLoader.bodyTypeface);

		messageInput.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				gameData.scaleWidthFloat(35));
		messageInput.setTypeface(FontLoader.bodyTypeface);

		sendButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				gameData.scaleWidthFloat(35));
		sendButton.setTypeface(FontLoader.bodyTypeface);
	}

	private void bindViews() {

		rootLayout = (FrameLayout) findViewById(R.id.main);
		sendButton = (Button) findViewById(R.id.chat_sendbtn);
		titleView = (TextView) findViewById(R.id.title);

		closeButton = (ImageView) findViewById(R.id.chat_close);
		historyList = (ListView) findViewById(R.id.history);
		messageInput = (EditText) findViewById(R.id.text);
		quickMessageList = (ListView) findViewById(R.id.listView1);

		sendButton.setOnClickListener(this);
		rootLayout.setOnClickListener(this);
		closeButton.setOnClickListener(this);
		messageInput.setOnTouchListener(this);
		// Horizontal padding is scaled the same way as the layout sizes.
		messageInput.setPadding(gameData.scaleWidthValue(20), 0, gameData.scaleWidthValue(20), 0);
		messageInput.setImeOptions(EditorInfo.IME_ACTION_SEND);
		InputFilter[] filters = new InputFilter[1];
		// Limits typed messages to 140 characters.
		filters[0] = new InputFilter.LengthFilter(140);
		messageInput.setFilters(filters);
		messageInput.setOnTouchListener(this);
		quickMessageList.setOnItemClickListener(this);
	}

	// creating message handler
	private void createMessageHandler() {

		messageHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg_from_server) {
				JSONObject jsonRoot = null;
				String eventName = "";
				try {
					if (msg_from_server.obj != null
							&& msg_from_server.obj.toString().contains("en")) {
						jsonRoot = new JSONObject(msg_from_server.obj
								.toString());
						eventName = jsonRoot.getString("en");
					}
					if (eventName.equalsIgnoreCase("CM")) {
						ChatMessage msg = new ChatMessage();
						msg.setText(jsonRoot.getJSONObject("data").getString(
								"msg"));
						msg.setSenderName(jsonRoot.getJSONObject("data")
								.getString("s_name"));
						messages.add(msg);
						chatAdapter = null;
						if (chatAdapter == null) {

							// A new adapter over the same messages list is set for each received
							// message, so the new entry appears.
							chatAdapter = new MessageAdapter(
									Chat_screen_Playing.this,
									R.layout.adapter_chat_history, messages);
							historyList.setAdapter(chatAdapter);
						} else {
							chatAdapter.notifyDataSetChanged();
						}

						// Posted so the scroll happens after the list has been redrawn with the
						// new row.
						historyList.post(new Runnable() {
							@Override
							public void run() {
								historyList.setSelection(chatAdapter
										.getCount() - 1);
							}
						});

					} else if (eventName
							.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
						// The close event hides the shared loader and ends this screen.
						gameData.hideLoader();
						finish();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Other screens may have taken the shared context and socket handler, so returning here
		// takes them back.
		gameData.context = this;
		gameData.activity = this;
		SocketManager.setHandler(messageHandler);
		SocketManager.context = this;

	}

	@Override
	public void finish() {

		super.finish();
		// Clears the static field so it no longer references this screen's handler after it
		// closes.
		messageHandler = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the touch unconsumed, so the text box still gets focus and opens
		// the keyboard.
		return false;
	}

	@Override
	public void onClick(View v) {

		// A click less than 500 ms after the last accepted one is dropped without updating
		// lastClickTime. For example, with clicks at 1000 and 1300 ms, the second is ignored.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500)
			return;
		lastClickTime = SystemClock.elapsedRealtime();

		if (v == closeButton) {
			gameData.animateClick(v);
			// The 100 ms delay lets the click animation play before the screen closes and slides
			// out.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					finish();
					overridePendingTransition(R.anim.none,
							R.anim.to_righttoleft);
				}
			}, 100);

		} else if (v == rootLayout) {

			// Tapping the background closes immediately, with no animation delay.
			finish();
			overridePendingTransition(R.anim.none, R.anim.to_righttoleft);
		} else if (v == sendButton) {
			gameData.animateClick(v);
			sendMessage();
		}
	}

	/**
	 * Each row shows one preset string. The array is cloned, so later reassignment or edits of the
	 * caller's array do not change the rows.
	 */
	public class PresetMessageAdapter extends BaseAdapter {

		String[] messages;
		LayoutInflater inflater = null;
		int layoutId;

		public PresetMessageAdapter(int resource, String[] objects) {

			layoutId = resource;
			messages = objects.clone();

			inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return messages.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the string; onItemClick reads
			// presetMessages[position] directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			RowHolder holder = null;
			View row = convertView;
			// Margins are set only when a row is first inflated. Recycled rows keep theirs and get
			// only new text and style.
			if (row == null) {
				holder = new RowHolder();

				row = inflater.inflate(R.layout.adapter_simplerow, parent,
						false);

				holder.textView = (TextView) row.findViewById(R.id.rowTextView);
				((FrameLayout.LayoutParams)holder.textView.getLayoutParams()).setMargins(gameData.scaleWidthValue(10),gameData.scaleHeight(10),gameData.scaleWidthValue(10),gameData.scaleHeight(10));
				row.setTag(holder);
			} else {
				holder = (RowHolder) row.getTag();
			}

			// Concatenating with "" turns a null entry into the text "null".
			holder.textView.setText(messages[position] + "");

			holder.textView.setTypeface(FontLoader.bodyTypeface);
			holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					gameData.scaleWidthFloat(20));

			return row;
		}

		public class RowHolder {
			TextView textView;
		}

	}

	/**
	 * Renders each ChatMessage as "name:" plus its text from the shared list.
	 */
	public class MessageAdapter extends ArrayAdapter<ChatMessage> {

		ArrayList<ChatMessage> items = new ArrayList<ChatMessage>();
		Activity activity;
		int layoutId;

		public MessageAdapter(Context context, int resource,
				ArrayList<ChatMessage> objects) {

			super(context, resource, objects);

			layoutId = resource;
			activity = (Activity) context;

			items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder viewHolder;

			if (convertView == null) {
				LayoutInflater inflater = activity.getLayoutInflater();

				convertView = inflater.inflate(layoutId, parent, false);

				// The screen width is recorded on first inflation, and scale() depends on it.
				screenHeight = convertView.getResources().getDisplayMetrics().heightPixels;
				screenWidth = convertView.getResources().getDisplayMetrics().widthPixels;
				viewHolder = new ViewHolder();

				viewHolder.usernameView = (TextView) convertView
						.findViewById(R.id.username);
				viewHolder.usernameView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, scale(18));
				viewHolder.usernameView.setTypeface(FontLoader.bodyTypeface);

				viewHolder.messageView = (TextView) convertView
						.findViewById(R.id.text);
				viewHolder.messageView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX, scale(20));
				viewHolder.messageView.setTypeface(FontLoader.titleTypeface);

				convertView.setTag(viewHolder);

				((LinearLayout.LayoutParams)convertView.findViewById(R.id.chat_top_ad_lin).getLayoutParams()).leftMargin = scale(20);

				((LinearLayout.LayoutParams)convertView.findViewById(R.id.text).getLayoutParams()).leftMargin = scale(10);

			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			ChatMessage chatMessage = items.get(position);

			viewHolder.usernameView.setText(chatMessage.getSenderName() + ":");
			viewHolder.messageView.setText(chatMessage.getText());

			return convertView;
		}

		class ViewHolder {
			TextView usernameView;
			TextView messageView;

		}

		int screenHeight, screenWidth;

		/**
		 * Scales a size given for a 1280-pixel-wide design by the real screen width, using integer
		 * division. For example, width 1920 and size 20 give 30; width 1000 and size 18 give
		 * 18000/1280, which truncates to 14.
		 */
		private int scale(int size) {

			return (screenWidth * size) / 1280;
		}

	}

	/**
	 * Plain holder for a sender name and text. As an inner class it needs an instance of this
	 * activity to be created.
	 */
	public class ChatMessage {
		String senderName;
		String text;

		public String getSenderName() {
			return senderName;
		}

		public void setSenderName(String senderName) {
			this.senderName = senderName;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}
}
