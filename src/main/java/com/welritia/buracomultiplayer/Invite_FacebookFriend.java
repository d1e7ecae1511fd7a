/*
 * Shows the player's Facebook friends who can be invited in a grid, lets the user filter them by
 * name and pick some or all of them, and sends game requests in batches of up to 50 ids. On start,
 * if a Facebook id is stored, it checks the user_friends permission through the Graph API and
 * either loads the friends or asks for a Facebook login first. Loaded friends go into allFriends,
 * and typing in the search field builds filteredFriends from them. selectedFlags is shared between
 * the adapter and the invite code and is indexed by row position in whichever list the grid is
 * showing. The invite buttons group the chosen ids into batches and open one game request dialog
 * per batch, and each successful dialog opens the next one. A static handler receives socket
 * messages and closes the screen on one event name.
 */
package com.welritia.buracomultiplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also handles its own button clicks, so onClick tells the close, invite and
 * invite-all views apart by reference.
 */
public class Invite_FacebookFriend extends BaseActivity implements View.OnClickListener {
	FontLoader fontLoader;
	Context context;
	SoundManager soundManager;
	
	/**
	 * Shared singleton that holds the current context and activity, the socket manager, the
	 * scaling helpers and the loader and message dialogs used throughout this screen.
	 */
	CommonData gameUtils = CommonData.getInstance();

	TextView titleText, inviteText, noDataText, inviteAllText;
	EditText searchField;
	LinearLayout mainLayout;
	Button closeButton;
	GridView friendGrid;
	CallbackManager callbackManager;
	LoginManager loginManager;
	FriendAdapter friendAdapter;
	/**
	 * Number of batches built by the last prepareInviteBatches call. sendInvite compares it with
	 * batchIndex to decide whether another dialog follows.
	 */
	int batchCount;

	private ArrayList<HashMap<String, String>> allFriends = new ArrayList<HashMap<String, String>>();
	/**
	 * Friends whose names contain the current search text. The grid shows this list whenever the
	 * search has been applied.
	 */
	private ArrayList<HashMap<String, String>> filteredFriends = new ArrayList<HashMap<String, String>>();
	/**
	 * One flag per row of the list the grid currently shows. It is recreated, all false, every
	 * time that list is rebuilt, so the array length always matches the adapter's item count.
	 */
	private boolean[] selectedFlags;

	private long lastClickTime = 0;
	/**
	 * Maximum number of ids joined into one game request dialog.
	 */
	private final int batchSize = 50;
	/**
	 * batchIndex is the position in batches of the dialog currently shown.
	 */
	private int searchLength;	int batchIndex = 0;
	/**
	 * Comma-joined id strings, one per dialog, built by prepareInviteBatches.
	 */
	JSONArray batches = new JSONArray();

	/**
	 * Set by the button that was tapped. When true, every row of the shown list is invited
	 * whatever its flag is.
	 */
	boolean inviteAll = false;

	/**
	 * Static so that SocketManager can be pointed at it. finish() sets it back to null.
	 */
	public static Handler handler;
	private String searchText = "";

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ APP LIFECYCLE ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any login or game request dialog registers a callback on it.
		// onActivityResult passes results through it.
		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.activity_invite_facebook_friend);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		initialize();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared context and the socket handler back at this screen each time it comes
		// to the front, so socket messages reach this handler again.
		gameUtils.context = this;
		gameUtils.activity = this;
		SocketManager.setHandler(handler);
		SocketManager.context = this;
	}

	@Override
	public void finish() {
		super.finish();
		handler = null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ INITIALIZATION ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private void initialize() {
		fontLoader = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());
		context = this;
		// The handler must exist before SocketManager.setHandler is called just below, otherwise a
		// null or stale handler would be registered.
		initHandler();
		gameUtils.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(handler);
		bindViews();
		applyLayoutParams();

		// Without a stored Facebook id, nothing is requested and the grid stays empty.
		if (!PrefrenceManager.getFbId().equals("")) {
			try {
				// The loader stays up until the permission check asks for a login or the friend
				// request completes.
				gameUtils.showLoader(this, getResources().getString(R.string.Please_Wait));
			} catch (Exception e) {
				e.printStackTrace();
			}
			checkPermission();
		}
	}

	private void bindViews() {
		titleText = (TextView) findViewById(R.id.txt_title);
		inviteText = (TextView) findViewById(R.id.invite);
		inviteAllText = (TextView) findViewById(R.id.inviteall);
		noDataText = (TextView) findViewById(R.id.no_data);
		searchField = (EditText) findViewById(R.id.search);
		closeButton = (Button) findViewById(R.id.btn_close);
		mainLayout = (LinearLayout) findViewById(R.id.lin_main);
		friendGrid = (GridView) findViewById(R.id.friend_grid);

		closeButton.setOnClickListener(this);
		inviteText.setOnClickListener(this);
		inviteAllText.setOnClickListener(this);

		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);

		// Search listener
		TextWatcher tw = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// A null adapter means no friends were loaded yet, so there is nothing to filter.
				if (friendAdapter == null) return;

				searchText = searchField.getText().toString();
				// Only leading whitespace is removed from the field.
				String trimmedLeft = searchText.replaceAll("^\\s+", "");

				// For example, typing a space before "ab" gives "  ab", which becomes "ab". The
				// watcher is removed while the field is rewritten so setText does not call this
				// method again. If only spaces were typed, the method returns and the previous
				// results stay.
				if (searchText.length() != trimmedLeft.length()) {
					searchText = trimmedLeft;
					searchField.removeTextChangedListener(this);
					searchField.setText(searchText);
					searchField.addTextChangedListener(this);
					if (searchText.length() == 0) return;
				}

				// Rebuilt from allFriends on every change, so the filter always applies to the
				// full list.
				filteredFriends.clear();
				try {
					searchLength = searchText.length();
					for (int i = 0; i < allFriends.size(); i++) {
						String friendName = allFriends.get(i).get("name");
						if (searchLength <= allFriends.get(i).get("name").length()) {
							// Case-insensitive substring match. An empty search text matches every
							// name, because indexOf("") is 0, so clearing the field lists all
							// friends again.
							if (friendName.toLowerCase().indexOf(searchText.toLowerCase()) != -1) {
								filteredFriends.add(allFriends.get(i));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (filteredFriends.size() <= 0) {
					// In both branches the flags are recreated for the new list, so any selection
					// is dropped as soon as the search text changes.
					selectedFlags = new boolean[filteredFriends.size()];
					for (int i = 0; i < selectedFlags.length; i++) selectedFlags[i] = false;
					friendGrid.setAdapter(null);
					mainLayout.setVisibility(View.GONE);
					noDataText.setVisibility(View.VISIBLE);
				} else {
					selectedFlags = new boolean[filteredFriends.size()];
					for (int i = 0; i < selectedFlags.length; i++) selectedFlags[i] = false;
					friendGrid.setAdapter(null);
					mainLayout.setVisibility(View.VISIBLE);
					// A new adapter over filteredFriends, so grid positions and selectedFlags now
					// refer to filteredFriends.
					friendAdapter = new FriendAdapter(filteredFriends);
					friendGrid.setAdapter(friendAdapter);
					noDataText.setVisibility(View.GONE);
				}

				searchField.requestFocus();
				// Keeps the cursor at the end of the text after the grid is replaced.
				searchField.setSelection(searchField.length());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				if (searchField.getText().toString().equals("")) {}
			}
		};

		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search key only hides the keyboard. Filtering has already happened as the
				// user typed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
				}
				// Puts back the text that was kept after trimming, with the watcher detached so
				// the grid is not rebuilt.
				searchField.removeTextChangedListener(tw);
				searchField.setText(searchText);
				searchField.addTextChangedListener(tw);
				// Returning false leaves the editor action to its default handling.
				return false;
			}
		});

		searchField.addTextChangedListener(tw);
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ FACEBOOK PERMISSIONS ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private void checkPermission() {
		com.facebook.AccessToken accessToken = com.facebook.AccessToken.getCurrentAccessToken();
		DebugLog.log("<<<<<<<<<<<<<<<< CheckPermissionGranted " + accessToken);
		// With no access token, the user is sent straight to the Facebook login.
		if (accessToken == null) {
			gameUtils.hideLoader();
			requestFacebookLogin();
			return;
		}

		// Asks the Graph API for the permissions granted to the stored Facebook id.
		String graphPath = "/" + PrefrenceManager.getFbId() + "/permissions";
		new GraphRequest(com.facebook.AccessToken.getCurrentAccessToken(), graphPath, null, HttpMethod.GET, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				try {
					JSONObject jsonObj = new JSONObject(response.getRawResponse());
					JSONArray dataArray = jsonObj.getJSONArray("data");
					boolean permissionGranted = false;
					// Looks for the user_friends entry. If its status is granted, friends are
					// loaded. If it has any other status, or if there is no such entry, a login is
					// requested.
					for (int i = 0; i < dataArray.length(); i++) {
						if (dataArray.getJSONObject(i).getString("permission").equals("user_friends")) {
							permissionGranted = true;
							if (dataArray.getJSONObject(i).getString("status").equals("granted")) {
								// The loader is hidden later, when the friend request completes.
								loadInvitableFriends();
							} else {
								gameUtils.hideLoader();
								requestFacebookLogin();
							}
							break;
						}
					}
					if (!permissionGranted) {
						gameUtils.hideLoader();
						requestFacebookLogin();
					}
				} catch (Exception e) { e.printStackTrace(); }
			}
		}).executeAsync();
	}

	private void requestFacebookLogin() {
		loginManager = LoginManager.getInstance();
		// Asks for the two read permissions that the permission check looks for.
		List<String> fbPermissions = Arrays.asList("public_profile", "user_friends");
		loginManager.logInWithReadPermissions(this, fbPermissions);
		// The login result comes back through onActivityResult, then callbackManager, then this
		// callback.
		loginManager.registerCallback(callbackManager, new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
			@Override
			public void onSuccess(com.facebook.login.LoginResult loginResult) {
				// The new token is stored before the friend list is requested.
				PrefrenceManager.setFbToken(loginResult.getAccessToken().getToken());
				// When recently denied permissions are returned, login is requested again with
				// "invitable_friends" added. Otherwise the friends are loaded at once.
				if (loginResult.getRecentlyDeniedPermissions().size() > 0) {
					LoginManager.getInstance().logInWithReadPermissions(Invite_FacebookFriend.this, Arrays.asList("public_profile", "user_friends", "invitable_friends"));
				} else {
					loadInvitableFriends();
				}
			}
			@Override
			public void onCancel() { finish(); }
			@Override
			public void onError(FacebookException error) {}
		});
	}

	protected void loadInvitableFriends() {
		// Without a current access token, nothing is requested and the loader stays up.
		if (com.facebook.AccessToken.getCurrentAccessToken() != null) {
			// Requests each friend's name and a 150 by 150 picture, with the page size set to 50.
			String graphPath = "me/invitable_friends?fields=name,picture.width(150).height(150)&access_token="
					+ com.facebook.AccessToken.getCurrentAccessToken().getToken();
			try {
				graphPath += "&limit=" + 50;
			} catch (Exception e) {
				DebugLog.log("_INVITABLE exception");
			}
			new GraphRequest(com.facebook.AccessToken.getCurrentAccessToken(), graphPath, null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// The loader is hidden as soon as any response arrives, before it is parsed.
					gameUtils.hideLoader();
					try {
						DebugLog.log("_INVITABLE response null? : " + (response == null));
						DebugLog.log("_INVITABLE response : " + response.toString());

						JSONObject jsonObj = new JSONObject(response.getRawResponse());
						DebugLog.log("<<<<<<<<<<<<<<< faceook frnd " + jsonObj.toString());
						JSONArray dataArray = jsonObj.getJSONArray("data");
						if (dataArray.length() > 0) {
							for (int i = 0; i < dataArray.length(); i++) {
								// Each friend becomes a map with _id, name, the picture url under
								// image, and position, which is its index in this response. Maps
								// are appended to allFriends.
								HashMap<String, String> friendMap = new HashMap<String, String>();
								friendMap.put("_id", dataArray.getJSONObject(i).getString("id"));
								friendMap.put("name", dataArray.getJSONObject(i).getString("name"));
								friendMap.put("image", dataArray.getJSONObject(i).getJSONObject("picture")
										.getJSONObject("data").getString("url"));
								friendMap.put("position", i + "");
								allFriends.add(friendMap);
							}
							// The flags are sized to allFriends because the grid now shows the
							// full list.
							selectedFlags = new boolean[allFriends.size()];
							for (int i = 0; i < selectedFlags.length; i++) selectedFlags[i] = false;
							friendAdapter = new FriendAdapter(allFriends);
							friendGrid.setAdapter(friendAdapter);
							mainLayout.setVisibility(View.VISIBLE);
							noDataText.setVisibility(View.GONE);
							searchField.setVisibility(View.VISIBLE);
						} else {
							// With no friends returned, the search field, the grid and the buttons
							// are hidden and only the no-data text shows.
							searchField.setVisibility(View.GONE);
							friendGrid.setAdapter(null);
							mainLayout.setVisibility(View.GONE);
							noDataText.setVisibility(View.VISIBLE);
						}
					} catch (Exception e) { e.printStackTrace(); }
				}
			}).executeAsync();
		}
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ HANDLER ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private void initHandler() {
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String eventName = "";
				try {
					// The text is parsed as JSON only when it contains "en", and the event name is
					// read from that key. Other messages leave eventName empty.
					if (msg.obj != null && msg.obj.toString().contains("en")) {
						JSONObject json = new JSONObject(msg.obj.toString());
						eventName = json.getString("en");
					}
					// This socket event hides the loader and closes the screen.
					if (eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {
						gameUtils.hideLoader();
						finish();
					}
				} catch (Exception e) { e.printStackTrace(); }
				// Returning false leaves the message for any further handling.
				return false;
			}
		});
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ PREPARE INVITE ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private boolean prepareInviteBatches() {
		JSONArray ids = new JSONArray();
		// A non-empty search field means the grid shows filteredFriends, whose positions match
		// selectedFlags, so the ids are taken from that list. Otherwise they come from allFriends.
		if (searchField.getText().toString().length() > 0) {
			for (int i = 0; i < filteredFriends.size(); i++) {
				// A row is taken if its flag is set, or if invite-all was tapped.
				if (selectedFlags[i]) ids.put(filteredFriends.get(i).get("_id"));
				else if (inviteAll) ids.put(filteredFriends.get(i).get("_id"));
			}
		} else {
			if (allFriends != null) {
				for (int i = 0; i < allFriends.size(); i++) {
					if (selectedFlags[i]) ids.put(allFriends.get(i).get("_id"));
					else if (inviteAll) ids.put(allFriends.get(i).get("_id"));
				}
			}
		}

		// Group the chosen ids into comma-separated strings, one per request dialog
		int total = ids.length();
		String batchStr = "";
		JSONArray batchesArr = new JSONArray();
		if (total > 0) {
			for (int i = 0; i < total; i++) {
				// A batch is flushed when i reaches a multiple of 50, before id i is appended.
				// With 120 ids, the flush at i = 50 holds ids 0–49, the flush at i = 100 holds
				// ids 50–99, and the final put holds ids 100–119.
				if (i > 0 && i % batchSize == 0) {
					// Drops the trailing comma before the batch is stored.
					batchesArr.put(batchStr.substring(0, batchStr.length() - 1));
					batchStr = "";
				}
				try { batchStr = batchStr + ids.getString(i) + ","; }
				catch (JSONException e) { e.printStackTrace(); }
			}
			// Stores the last, possibly partial, batch.
			batchesArr.put(batchStr.substring(0, batchStr.length() - 1));
			// Resets the cursor so sending starts at the first batch.
			batchIndex = 0;
			batchCount = batchesArr.length();
			batches = batchesArr;
			return true;
		} else {
			// No id was chosen. The caller shows a message instead of opening a dialog.
			return false;
		}
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ UI STYLING ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private void applyLayoutParams() {
		applyTextStyles();
		// Main frame
		gameUtils.setScaledSize(850, 720);
		FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
		flp.width = gameUtils.scaledWidth; flp.height = gameUtils.scaledHeight;

		gameUtils.setScaledSize(823, 720);
		FrameLayout.LayoutParams mflp = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
		mflp.width = gameUtils.scaledWidth; mflp.height = gameUtils.scaledHeight;

		// Close button
		gameUtils.setScaledSize(85, 85);
		FrameLayout.LayoutParams cblp = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		// Height also uses scaledWidth, which keeps the close button square.
		cblp.width = gameUtils.scaledWidth; cblp.height = gameUtils.scaledWidth;
		cblp.topMargin = gameUtils.scaleHeight(160);
		cblp.leftMargin = gameUtils.scaleWidthValue(380);

		// Title
		FrameLayout.LayoutParams tlp = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		tlp.topMargin = gameUtils.scaleHeight(40);

		// Main layout
		FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) mainLayout.getLayoutParams();
		mlp.topMargin = gameUtils.scaleHeight(250);

		// No data text
		gameUtils.setScaledSize(750, 450);
		FrameLayout.LayoutParams ndlp = (FrameLayout.LayoutParams) noDataText.getLayoutParams();
		ndlp.width = gameUtils.scaledWidth; ndlp.height = gameUtils.scaledHeight;
		ndlp.topMargin = gameUtils.scaleHeight(200);

		// Search field
		gameUtils.setScaledSize(490, 45);
		FrameLayout.LayoutParams slp = (FrameLayout.LayoutParams) searchField.getLayoutParams();
		slp.width = gameUtils.scaledWidth; slp.height = gameUtils.scaledHeight;
		slp.topMargin = gameUtils.scaleHeight(200);
		// The padding keeps the design ratio of 60 and 15 out of 490. For example, a scaled width
		// of 980 gives 120 on the left and 30 on the right.
		searchField.setPadding(gameUtils.scaledWidth * 60 / 490, 0, gameUtils.scaledWidth * 15 / 490, 0);

		// Grid
		gameUtils.setScaledSize(600, 300);
		LinearLayout.LayoutParams glp = (LinearLayout.LayoutParams) friendGrid.getLayoutParams();
		glp.width = gameUtils.scaledWidth; glp.height = gameUtils.scaledHeight;
		glp.topMargin = glp.bottomMargin = gameUtils.scaleHeight(10);

		// Linear image
		gameUtils.setScaledSize(638, 4);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) findViewById(R.id.lin_img).getLayoutParams();
		llp.width = gameUtils.scaledWidth; llp.height = gameUtils.scaledHeight;
		llp.bottomMargin = gameUtils.scaleHeight(20);

		// Invite button
		gameUtils.setScaledSize(175, 50);
		LinearLayout.LayoutParams ilp = (LinearLayout.LayoutParams) inviteText.getLayoutParams();
		ilp.width = gameUtils.scaledWidth; ilp.height = gameUtils.scaledHeight;

		LinearLayout.LayoutParams iallp = (LinearLayout.LayoutParams) inviteAllText.getLayoutParams();
		iallp.width = gameUtils.scaledWidth; iallp.height = gameUtils.scaledHeight;
		iallp.leftMargin = gameUtils.scaleWidthValue(30);
	}

	private void applyTextStyles() {
		// Text sizes are given in pixels from the same width scaling, so they grow with the
		// layout.
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(40));
		titleText.setTypeface(FontLoader.bodyTypeface);
		inviteText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(30));
		inviteText.setTypeface(FontLoader.bodyTypeface);
		inviteAllText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(30));
		inviteAllText.setTypeface(FontLoader.bodyTypeface);
		searchField.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(28));
		searchField.setTypeface(FontLoader.bodyTypeface);
		noDataText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(32));
		noDataText.setTypeface(FontLoader.bodyTypeface);
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ON CLICK ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	@Override
	public void onClick(final View view) {
		// Ignore taps that follow the previous one within 500 ms
		if (SystemClock.elapsedRealtime() - lastClickTime < 500) return;
		// The time is stored before dispatch, so a second tap within 500 ms is ignored whichever
		// view it hits.
		lastClickTime = SystemClock.elapsedRealtime();

		if (view == closeButton) {
			gameUtils.animateClick(view);
			// The screen closes 100 ms after the click animation starts.
			new Handler().postDelayed(new Runnable() {
				public void run() { finish(); }
			}, 100);
		} else if (view == inviteText) {
			gameUtils.animateClick(view);
			// Only rows whose flags are set will be invited.
			inviteAll = false;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					// Nothing happens until friends are loaded.
					if (allFriends.size() > 0) {
						try {
							batches = new JSONArray();
							if (prepareInviteBatches()) {
								// Starts with the first batch. The later batches are sent one at a
								// time from sendInvite's success callback.
								String ids = batches.getString(batchIndex);
								DebugLog.log("<<<<<<<<<<<<<<< invite " + ids);
								batchIndex = 0;
								sendInvite(ids);
							} else {
								// Shown when no friend is selected.
								gameUtils.showMessageDialog(Invite_FacebookFriend.this, "Invite", "Please select Friends to be Invite", 0);
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}, 100);
		} else if (view == inviteAllText) {
			gameUtils.animateClick(view);
			// Every row of the list the grid currently shows will be invited.
			inviteAll = true;
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (allFriends.size() > 0) {
						try {
							batches = new JSONArray();
							if (prepareInviteBatches()) {
								String ids = batches.getString(batchIndex);
								DebugLog.log("<<<<<<<<<<<<<<< invite " + ids);
								batchIndex = 0;
								sendInvite(ids);
							} else {
								gameUtils.showMessageDialog(Invite_FacebookFriend.this, "Invite", "Please select Friends to be Invite", 0);
							}
						} catch (Exception e) { e.printStackTrace(); }
					}
				}
			}, 100);
		}
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ SEND INVITE ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	private void sendInvite(String userIds) {
		com.facebook.share.widget.GameRequestDialog gameRequestDialog = new com.facebook.share.widget.GameRequestDialog(this);
		gameRequestDialog.registerCallback(callbackManager,
				new com.facebook.FacebookCallback<com.facebook.share.widget.GameRequestDialog.Result>() {
					public void onSuccess(com.facebook.share.widget.GameRequestDialog.Result result) {
						try {
							DebugLog.log("_INVITED : " + result.getRequestRecipients());
							// Reports the ids that Facebook says received the request to the game
							// server as the IFB event.
							gameUtils.sendEvent("IFB", RequestBuilder.buildFbIdsData(new JSONArray(result.getRequestRecipients())));
							gameUtils.showMessageDialog(Invite_FacebookFriend.this, "Invite",
									"Your friends are successfully invited.", 1);
							try {
								// Moves to the next batch. With three batches, successes advance
								// the index to 1, 2 and then 3, and at 3 the chain stops because 3
								// is not below batchCount. Cancelling or an error in a dialog also
								// ends the chain.
								batchIndex++;
								if (batchCount > batchIndex && batches.length() > 0) {
									String nextIds = batches.get(batchIndex).toString();
									sendInvite(nextIds);
								}
							} catch (Exception e) { e.printStackTrace(); }
						} catch (Exception e) { e.printStackTrace(); }
						// When the field held text, clearing it makes the watcher rebuild the grid
						// from allFriends with no selections.
						searchField.setText("");
					}
					@Override
					public void onCancel() {}
					@Override
					public void onError(FacebookException error) { error.printStackTrace(); }
				});
		List<String> recipientIds = new ArrayList<String>();
		// The whole comma-joined batch is passed as a single recipient string.
		recipientIds.add(userIds);
		com.facebook.share.model.GameRequestContent content = new com.facebook.share.model.GameRequestContent.Builder()
				.setTitle("Invite Friends").setMessage("Invited you to play Buraco Multiplayer").setData(gameUtils.shareLink)
				.setRecipients(recipientIds).build();
		gameRequestDialog.show(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed for both the login callback and the game request callbacks, since both are
		// registered on callbackManager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/*~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ ADAPTER ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~*/
	public class FriendAdapter extends BaseAdapter {
		ArrayList<HashMap<String, String>> items;
		private ArrayList<Integer> selectedIds = new ArrayList<Integer>();

		public FriendAdapter(ArrayList<HashMap<String, String>> items) {
			this.items = items;
		}

		public int getCount() { return items.size(); }
		/**
		 * Returns the position rather than the map. Rows read their data directly from items.
		 */
		public Object getItem(int position) { return position; }
		public long getItemId(int position) { return position; }

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new row is inflated and scaled once. Recycled rows reuse the holder stored in the
			// tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.invite_list_item, parent, false);

				holder = new ViewHolder();
				holder.frame = (FrameLayout) convertView.findViewById(R.id.main_frame);
				holder.rowLayout = (LinearLayout) convertView.findViewById(R.id.main_linear);
				holder.avatar = (CircleImageView) convertView.findViewById(R.id.image);
				holder.checkIcon = (ImageView) convertView.findViewById(R.id.check);
				holder.nameText = (TextView) convertView.findViewById(R.id.name);

				gameUtils.setScaledSize(108, 150);
				FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) holder.rowLayout.getLayoutParams();
				rlp.width = gameUtils.scaledWidth; rlp.height = gameUtils.scaledHeight;

				gameUtils.setScaledSize(108, 108);
				LinearLayout.LayoutParams mflp = (LinearLayout.LayoutParams) holder.frame.getLayoutParams();
				// Square frame. Its height uses scaledWidth like the width.
				mflp.width = gameUtils.scaledWidth; mflp.height = gameUtils.scaledWidth;

				gameUtils.setScaledSize(92, 92);
				FrameLayout.LayoutParams ilp = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
				ilp.width = gameUtils.scaledWidth; ilp.height = gameUtils.scaledWidth;

				// The check icon gets the same 92 by 92 size as the avatar and sits over it inside
				// the frame.
				ilp = (FrameLayout.LayoutParams) holder.checkIcon.getLayoutParams();
				ilp.width = gameUtils.scaledWidth; ilp.height = gameUtils.scaledWidth;

				holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, gameUtils.scaleWidthFloat(25));
				holder.nameText.setTypeface(FontLoader.bodyTypeface);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> entry = items.get(position);

			holder.nameText.setSelected(true);
			holder.nameText.setText(gameUtils.getShortName(entry.get("name")));
			gameUtils.loadUserImage(context, PrefrenceManager.resolveImageUrl(entry.get("image")), holder.avatar);

			// The icon is reset on every bind, so a recycled row never keeps the mark of its
			// previous position.
			if (selectedFlags[position]) {
				holder.checkIcon.setBackgroundResource(R.drawable.selected_avatar);
			} else {
				holder.checkIcon.setBackgroundResource(0);
			}

			holder.frame.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					gameUtils.animateClick(view);
					// Toggles the flag for this position. notifyDataSetChanged redraws the grid so
					// the mark appears or disappears.
					if (selectedFlags[position]) selectedFlags[position] = false;
					else selectedFlags[position] = true;
					DebugLog.log("<<<<<<<<<<<< isMark " + selectedFlags.length + " >> " + selectedFlags[position]);
					friendAdapter.notifyDataSetChanged();
				}
			});

			return convertView;
		}

		/**
		 * Caches a row's child views so that recycled rows skip the findViewById calls and the
		 * scaling.
		 */
		class ViewHolder {
			FrameLayout frame;
			LinearLayout rowLayout;
			CircleImageView avatar;
			ImageView checkIcon;
			TextView nameText;
		}
	}
}
