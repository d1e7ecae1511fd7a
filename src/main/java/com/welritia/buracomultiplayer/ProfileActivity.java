/*
 * Shows a player's profile card built from a JSON string passed in the launching intent, lets the
 * user edit their own name and picture, and lets them block, report, message or befriend another
 * player. Taps are debounced and animated, then a short delayed step sends a named event through
 * the shared CommonData instance while a loader is shown. Messages arriving on the static handler
 * carry JSON whose "en" key picks the reaction, such as saving a new name or opening the avatar or
 * chat screen. A new picture goes through a storage permission check, a choice dialog, gallery or
 * camera into one temp file, a square crop and then PictureUploadTask. The static handler is
 * created in init, handed to SocketManager on create and on every resume, and cleared in finish.
 */
package com.welritia.buracomultiplayer;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.Keys;
import com.utils.PictureUploadTask;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import de.hdodenhof.circleimageview.CircleImageView;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ProfileActivity extends BaseActivity implements
		View.OnClickListener,
		EasyPermissions.PermissionCallbacks {

	/**
	 * Shared singleton used for scaling, loaders, images and sending events; every setScaledSize
	 * call overwrites its scaledWidth and scaledHeight, so each layout block must read them before
	 * the next setScaledSize.
	 */
	CommonData scaler = CommonData.getInstance();
	// declaring views variable
	FrameLayout mainFrame;
	LinearLayout profileDataLayout, bottomBar;
	EditText nameInput;
	ImageView chipsIcon;
	TextView titleView, chipsView, usernameView, levelView, gamesWonView,
			gamesPlayedView, gamesLostView, biggestHandView, buddiesView,
			highChipsView, blockView, reportView, messageView, sendChipsView,
			addBuddyView, uniqueIdView;
	CircleImageView avatarView;
	Button closeButton, editPicButton, editNameButton;

	SoundManager soundManager;
	FontLoader fontHolder;

	Context context;
	private Dialog dialog;

	/**
	 * Static so other code can reach it, and set to null in finish; delayed work checks it for
	 * null before posting so nothing more is queued once the screen has closed.
	 */
	public static Handler handler;
	/**
	 * isMyProfile defaults to true, so when the "MyProfile" extra is absent onResume refreshes the
	 * card from stored preferences. isBlocked and isFriend are set by loadProfile and flipped by
	 * the dialog and buddy actions. They choose which confirm dialog or request a tap leads to.
	 */
	private boolean isBlocked = false, isFriend = false, isMyProfile = true;
	/**
	 * Elapsed-realtime stamp of the last accepted tap, used by onClick to drop taps that come
	 * within 500 ms of it.
	 */
	private long lastClickTime = 0;

	/**
	 * userId, userName and picturePath come from the profile JSON and are sent with the block,
	 * report, message and buddy actions; they stay null if parsing stops before they are read.
	 */
	String callerTag, userId, userName, picturePath;

	private Dialog avatarDialog;
	/**
	 * Request code given to the app settings dialog; a return from settings reaches
	 * onActivityResult with it and matches none of the switch cases.
	 */
	int settingsCode = 100;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		overridePendingTransition(R.anim.popup, R.anim.none);

		setContentView(R.layout.profile_activity);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// init must run first because it binds the views that loadProfile and the text watcher
		// use.
		init();
		// callerTag is read before loadProfile because that method compares it with the
		// leaderboard key when the profile is the user's own.
		if (getIntent().hasExtra(Keys.EXTRA_CALLER)) {
			callerTag = getIntent().getStringExtra(Keys.EXTRA_CALLER);
		}

		Bundle b = getIntent().getExtras();

		if (b != null) {
			if (b.containsKey("MyProfile")) {
				isMyProfile = b.getBoolean("MyProfile");
			}
		}

		// The profile arrives as a JSON string in the "UPIT" extra; loadProfile fills the views
		// from it before onResume runs.
		loadProfile(getIntent().getStringExtra("UPIT"));

		// tempPhoto is shared by the gallery copy, the camera output and the crop input, so all
		// three steps read and write the same file.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			tempPhoto = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
		} else {
			tempPhoto = new File(getFilesDir(), "temp_photo.jpg");
		}

		nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);

		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		TextWatcher fieldValidatorTextWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				String sText = nameInput.getText().toString();

				// only leading whitespace is stripped
				String sFilteredText = sText.replaceAll("^\\s+", "");

				if (sText.length() != sFilteredText.length()) {
					// The watcher is detached around setText because setText fires onTextChanged
					// again; without this the listener would run on its own edit.
					nameInput.removeTextChangedListener(this);
					nameInput.setText(sFilteredText);
					nameInput.addTextChangedListener(this);
					if (sFilteredText.length() == 0) {
						return;
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		nameInput.addTextChangedListener(fieldValidatorTextWatcher);

		nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// The Done key follows the same path as the second tap on the edit button: an
				// empty or all-space name shows an error, otherwise the field is hidden and an
				// "EN" event with the stored user id and trimmed name is sent.
				if (actionId == EditorInfo.IME_ACTION_DONE) {

					if (nameInput.getText().toString().trim().isEmpty()) {
						nameInput.setError("Please enter name");
					} else {
						nameInput.setVisibility(View.GONE);
						editNameButton.setBackgroundResource(R.drawable.btn_edit);
						usernameView.setVisibility(View.VISIBLE);
						scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));
						scaler.sendEvent("EN", RequestBuilder.buildUserData(PrefrenceManager.getStoredUserId(), nameInput.getText().toString().trim()));
					}
				}

				// Returning false leaves the action unconsumed, so the platform's default Done
				// handling still runs after the request is sent.
				return false;
			}
		});
	}
	
	/**
	 * Order matters: the handler must exist before it is passed to SocketManager, and the views
	 * must be bound before layoutViews resizes them and registers their listeners.
	 */
	private void init() {
		fontHolder = new FontLoader(this);
		soundManager = SoundManager.getInstance(getApplicationContext());

		context = ProfileActivity.this;

		createHandler();
		scaler.socketManager = SocketManager.getInstance(context);
		SocketManager.setHandler(handler);
		bindViews();
		layoutViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// For the user's own profile the name, chips and picture come from stored preferences.
		// Because onResume follows onCreate, these values replace what loadProfile took from the
		// JSON and pick up a name or picture saved while the screen was open.
		if (isMyProfile) {

			DebugLog.log("<<<<<<<<<<<< image path " + PrefrenceManager.getProfilePicPath());

			usernameView.setText(PrefrenceManager.getUserName());
			chipsView.setText(scaler.formatCompactNumber(PrefrenceManager.getChips()));
			scaler.loadUserImage(context, PrefrenceManager.resolveImageUrl(PrefrenceManager.getProfilePicPath()), avatarView);
		}

		// The shared scaler and SocketManager are pointed back at this activity on every resume,
		// so after returning from another screen loaders, dialogs and handler messages use this
		// one again.
		scaler.context = ProfileActivity.this;
		scaler.activity = ProfileActivity.this;
		SocketManager.setHandler(handler);
		SocketManager.context = ProfileActivity.this;
	}

	/**
	 * Every value is read from the "data" object of the given JSON. A missing key or a bad string
	 * throws, the catch prints it, and the rest of the method is skipped, so later views keep
	 * their layout defaults and later fields stay unset.
	 */
	private void loadProfile(String data) {
		try {
			JSONObject PRFL = new JSONObject(data);
			// Each stat is formatted by formatCompactNumber and wrapped in a font tag so
			// Html.fromHtml colours only the number, leaving the label in the view's own colour.
			String levelText = "Level : <font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("level"))
					+ "</font>";
			levelView.setText(Html.fromHtml(levelText));

			String wonText = "Games Won<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("gw"))
					+ "</font>";
			String playedText = "Games Played<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("gp"))
					+ "</font>";
			String lostText = "Games Lost<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("gl"))
					+ "</font>";

			gamesWonView.setText(Html.fromHtml(wonText));
			gamesPlayedView.setText(Html.fromHtml(playedText));
			gamesLostView.setText(Html.fromHtml(lostText));

			String biggestHandText = "Biggest hand Won<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("hpw"))
					+ "</font>";
			String buddiesText = "Buddies<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("fc"))
					+ "</font>";
			String highestChipText = "Highest Chips Level<br><font color=#ebce1f>"
					+ scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("hcl"))
					+ "</font>";

			biggestHandView.setText(Html.fromHtml(biggestHandText));
			buddiesView.setText(Html.fromHtml(buddiesText));
			highChipsView.setText(Html.fromHtml(highestChipText));

			usernameView.setText(PRFL.getJSONObject("data").getString("un"));
			chipsView.setText(scaler.formatCompactNumber(PRFL.getJSONObject("data").getLong("chips")));
			scaler.loadUserImage(context, PrefrenceManager.resolveImageUrl(PRFL.getJSONObject("data").getString("pp")), avatarView);

			userId = PRFL.getJSONObject("data").getString("uid");
			userName = PRFL.getJSONObject("data").getString("un");
			picturePath = PRFL.getJSONObject("data").getString("pp");

			// The card counts as the user's own when the JSON uid equals the stored user id,
			// ignoring case. Then the action bar is hidden and the unique id shown; otherwise the
			// edit buttons are hidden and the action bar shown.
			if (PRFL.getJSONObject("data").getString("uid")
					.equalsIgnoreCase(PrefrenceManager.getStoredUserId())) {
				if (callerTag.equalsIgnoreCase(Keys.openFromLeaderBoard)) {
					editNameButton.setVisibility(View.GONE);
					editPicButton.setVisibility(View.GONE);
				}

				// A non-empty Fb id hides only name editing; picture editing stays available
				// unless the caller was the leaderboard.
				if (PrefrenceManager.getFbId().length() > 0) {
					editNameButton.setVisibility(View.GONE);
				}
				bottomBar.setVisibility(View.GONE);
				String uinText = "Unique ID : <font color=#ebce1f>"
						+ PRFL.getJSONObject("data").getString("uin")
						+ "</font>";
				uniqueIdView.setText(Html.fromHtml(uinText));
				uniqueIdView.setVisibility(View.VISIBLE);
			} else {
				uniqueIdView.setVisibility(View.GONE);
				bottomBar.setVisibility(View.VISIBLE);
				editNameButton.setVisibility(View.GONE);
				editPicButton.setVisibility(View.GONE);
				
				JSONObject profileJson = new JSONObject(data);
				JSONObject jsonobject = profileJson.getJSONObject("data");
				// The flags are checked in order isFB, isRS, isbuddy, so the first one equal to 1
				// wins. For example isFB 0, isRS 1, isbuddy 1 shows a disabled "Request Sent" and
				// leaves isFriend at its false default.
				if(jsonobject.getInt("isFB") == 1) {
					addBuddyView.setText("Remove Buddy");
					addBuddyView.setBackgroundResource(R.drawable.btn_disable);
					addBuddyView.setEnabled(false);
				} else if(jsonobject.getInt("isRS") == 1) {
					addBuddyView.setText("Request Sent");
					addBuddyView.setBackgroundResource(R.drawable.btn_disable);
					addBuddyView.setEnabled(false);
				} else if(jsonobject.getInt("isbuddy") == 1) {
					addBuddyView.setText("Remove Buddy");
					addBuddyView.setBackgroundResource(R.drawable.btn_buy);
					addBuddyView.setEnabled(true);
					isFriend = true;
				} else {
					addBuddyView.setText("Add Friend");
					addBuddyView.setBackgroundResource(R.drawable.btn_buy);
					addBuddyView.setEnabled(true);
					isFriend = false;
				}
				
				// A blocked user gets an "UnBlock" label and a disabled message button; isBlocked
				// then makes the block button open the unblock dialog.
				if(jsonobject.getInt("isBL") == 1) {
					blockView.setText("UnBlock");
					messageView.setEnabled(false);
					messageView.setBackgroundResource(R.drawable.btn_disable);
					isBlocked = true;
				} else {
					blockView.setText("Block");
	 				isBlocked = false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method to bind all views from the profile_activity layout
	private void bindViews() {
		mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		profileDataLayout = (LinearLayout) findViewById(R.id.lnr_profile_data);
		bottomBar = (LinearLayout) findViewById(R.id.lin_bottom);

		titleView = (TextView) findViewById(R.id.txt_title);
		chipsView = (TextView) findViewById(R.id.txt_chips);
		usernameView = (TextView) findViewById(R.id.txt_username);
		levelView = (TextView) findViewById(R.id.txt_level);
		uniqueIdView = (TextView) findViewById(R.id.txt_uniqueid);
		gamesWonView = (TextView) findViewById(R.id.txt_gameWon);
		gamesLostView = (TextView) findViewById(R.id.txt_gameLost);
		gamesPlayedView = (TextView) findViewById(R.id.txt_gameplayed);
		biggestHandView = (TextView) findViewById(R.id.txt_biggesthandwon);
		buddiesView = (TextView) findViewById(R.id.txt_buddies);
		highChipsView = (TextView) findViewById(R.id.txt_highchipslevel);
		blockView = (TextView) findViewById(R.id.txt_blockuser);
		reportView = (TextView) findViewById(R.id.txt_reportuser);
		messageView = (TextView) findViewById(R.id.txt_message);
		sendChipsView = (TextView) findViewById(R.id.txt_sendchips);
		addBuddyView = (TextView) findViewById(R.id.txt_Addbuddies);
		chipsIcon = (ImageView) findViewById(R.id.img_chips);

		avatarView = (CircleImageView) findViewById(R.id.img_user);

		closeButton = (Button) findViewById(R.id.btn_close);
		editPicButton = (Button) findViewById(R.id.btn_edit_pic);
		editNameButton = (Button) findViewById(R.id.btn_edit_name);

		nameInput = (EditText) findViewById(R.id.edt_user_name);
	}

	// Method to size and place all views from the profile_activity layout
	private void layoutViews() {
		// Text sizes are applied first; each later block sets a design size on the scaler and
		// copies the scaled result into one view's layout params.
		applyTextStyles();

		scaler.setScaledSize(850, 720);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) findViewById(R.id.main_frm1).getLayoutParams();
		params.width = scaler.scaledWidth;
		params.height = scaler.scaledHeight;

		scaler.setScaledSize(823, 720);
		FrameLayout.LayoutParams mainFrameParam = (FrameLayout.LayoutParams) findViewById(R.id.main_frame).getLayoutParams();
		mainFrameParam.width = scaler.scaledWidth;
		mainFrameParam.height = scaler.scaledHeight;

		// Square views such as this close button take scaledWidth for both sides, so they stay
		// square whatever the screen's aspect ratio.
		scaler.setScaledSize(85, 85);
		FrameLayout.LayoutParams closeBtn = (FrameLayout.LayoutParams) findViewById(R.id.btn_close).getLayoutParams();
		closeBtn.width = scaler.scaledWidth;
		closeBtn.height = scaler.scaledWidth;
		closeBtn.topMargin = scaler.scaleHeight(160);
		closeBtn.leftMargin = scaler.scaleWidthValue(380);

		FrameLayout.LayoutParams headingParam = (FrameLayout.LayoutParams) findViewById(R.id.txt_title).getLayoutParams();
		headingParam.topMargin = scaler.scaleHeight(40);

		FrameLayout.LayoutParams profileParam = (FrameLayout.LayoutParams) findViewById(R.id.lnr_profile_data)
				.getLayoutParams();
		profileParam.topMargin = scaler.scaleHeight(190);

		// Only the scaled height of this 1280 by 60 size is used, for the name row; its width
		// comes from the layout.
		scaler.setScaledSize(1280, 60);

		LinearLayout.LayoutParams nameParam = (LinearLayout.LayoutParams) findViewById(R.id.frm_name).getLayoutParams();
		nameParam.height = scaler.scaledHeight;

		scaler.setScaledSize(250, 60);
		FrameLayout.LayoutParams editTextParam = (FrameLayout.LayoutParams) findViewById(R.id.edt_user_name)
				.getLayoutParams();
		editTextParam.width = scaler.scaledWidth;
		editTextParam.height = scaler.scaledHeight;

		scaler.setScaledSize(40, 40);

		LinearLayout.LayoutParams editNameParam = (LinearLayout.LayoutParams) findViewById(R.id.btn_edit_name)
				.getLayoutParams();
		editNameParam.width = scaler.scaledWidth;
		editNameParam.height = scaler.scaledWidth;

		// All six stat cells share the 226 by 73 size; the middle column adds vertical margins and
		// the side columns add left or right margins to space the grid.
		scaler.setScaledSize(226, 73);
		LinearLayout.LayoutParams gameWonParam = (LinearLayout.LayoutParams) this.gamesWonView.getLayoutParams();
		gameWonParam.width = scaler.scaledWidth;
		gameWonParam.height = scaler.scaledHeight;

		LinearLayout.LayoutParams gamePlayedParam = (LinearLayout.LayoutParams) this.gamesPlayedView
				.getLayoutParams();
		gamePlayedParam.width = scaler.scaledWidth;
		gamePlayedParam.height = scaler.scaledHeight;
		gamePlayedParam.topMargin = scaler.scaleHeight(10);
		gamePlayedParam.bottomMargin = scaler.scaleHeight(10);
		gamePlayedParam.leftMargin = scaler.scaleWidthValue(20);

		LinearLayout.LayoutParams gameLostParam = (LinearLayout.LayoutParams) this.gamesLostView.getLayoutParams();
		gameLostParam.width = scaler.scaledWidth;
		gameLostParam.height = scaler.scaledHeight;
		gameLostParam.leftMargin = scaler.scaleWidthValue(40);

		LinearLayout.LayoutParams biggestHandParam = (LinearLayout.LayoutParams) this.biggestHandView.getLayoutParams();
		biggestHandParam.width = scaler.scaledWidth;
		biggestHandParam.height = scaler.scaledHeight;

		LinearLayout.LayoutParams buddiesParam = (LinearLayout.LayoutParams) this.buddiesView.getLayoutParams();
		buddiesParam.width = scaler.scaledWidth;
		buddiesParam.height = scaler.scaledHeight;
		buddiesParam.topMargin = scaler.scaleHeight(10);
		buddiesParam.bottomMargin = scaler.scaleHeight(10);
		buddiesParam.rightMargin = scaler.scaleWidthValue(20);

		LinearLayout.LayoutParams highChipsParam = (LinearLayout.LayoutParams) this.highChipsView.getLayoutParams();
		highChipsParam.width = scaler.scaledWidth;
		highChipsParam.height = scaler.scaledHeight;
		highChipsParam.rightMargin = scaler.scaleWidthValue(40);

		scaler.setScaledSize(180, 180);
		LinearLayout.LayoutParams imageLayoutParam = (LinearLayout.LayoutParams) findViewById(R.id.frm_profile)
				.getLayoutParams();
		imageLayoutParam.width = scaler.scaledWidth;
		imageLayoutParam.height = scaler.scaledWidth;

		scaler.setScaledSize(150, 150);
		FrameLayout.LayoutParams imageLayoutParam1 = (FrameLayout.LayoutParams) findViewById(R.id.img_user)
				.getLayoutParams();
		imageLayoutParam1.width = scaler.scaledWidth;
		imageLayoutParam1.height = scaler.scaledWidth;

		scaler.setScaledSize(40, 40);

		FrameLayout.LayoutParams editImageParam = (FrameLayout.LayoutParams) findViewById(R.id.btn_edit_pic)
				.getLayoutParams();
		editImageParam.width = scaler.scaledWidth;
		editImageParam.height = scaler.scaledWidth;
		editImageParam.bottomMargin = scaler.scaleHeight(20);
		editImageParam.rightMargin = scaler.scaleWidthValue(10);

		LinearLayout.LayoutParams lnrChipsParam = (LinearLayout.LayoutParams) findViewById(R.id.lin_chips).getLayoutParams();
		lnrChipsParam.topMargin = scaler.scaleHeight(10);

		scaler.setScaledSize(30, 30);

		LinearLayout.LayoutParams chipsParam = (LinearLayout.LayoutParams) findViewById(R.id.img_chips).getLayoutParams();
		chipsParam.width = scaler.scaledWidth;
		chipsParam.height = scaler.scaledWidth;

		LinearLayout.LayoutParams chipsTextParam = (LinearLayout.LayoutParams) findViewById(R.id.txt_chips)
				.getLayoutParams();
		chipsTextParam.leftMargin = scaler.scaleWidthValue(10);

		scaler.setScaledSize(638, 4);

		LinearLayout.LayoutParams lineParam = (LinearLayout.LayoutParams) findViewById(R.id.lin_img).getLayoutParams();
		lineParam.width = scaler.scaledWidth;
		lineParam.height = scaler.scaledHeight;
		lineParam.bottomMargin = scaler.scaleHeight(20);
		lineParam.topMargin = scaler.scaleHeight(10);

		// The five action buttons share one 182 by 52 size, so their scaledWidth and scaledHeight
		// are read before the unique-id size replaces them.
		scaler.setScaledSize(182, 52);
		LinearLayout.LayoutParams blockparam = (LinearLayout.LayoutParams) this.blockView.getLayoutParams();
		blockparam.width = scaler.scaledWidth;
		blockparam.height = scaler.scaledHeight;
		blockparam.leftMargin = scaler.scaleWidthValue(20);

		LinearLayout.LayoutParams reportParam = (LinearLayout.LayoutParams) this.reportView.getLayoutParams();
		reportParam.width = scaler.scaledWidth;
		reportParam.height = scaler.scaledHeight;
		reportParam.leftMargin = scaler.scaleWidthValue(20);

		LinearLayout.LayoutParams messageParam = (LinearLayout.LayoutParams) this.messageView.getLayoutParams();
		messageParam.width = scaler.scaledWidth;
		messageParam.height = scaler.scaledHeight;

		LinearLayout.LayoutParams sendChipsParam = (LinearLayout.LayoutParams) this.sendChipsView.getLayoutParams();
		sendChipsParam.width = scaler.scaledWidth;
		sendChipsParam.height = scaler.scaledHeight;

		LinearLayout.LayoutParams addBuddyParam = (LinearLayout.LayoutParams) this.addBuddyView.getLayoutParams();
		addBuddyParam.width = scaler.scaledWidth;
		addBuddyParam.height = scaler.scaledHeight;

		LinearLayout.LayoutParams btnBarParam = (LinearLayout.LayoutParams) findViewById(R.id.lin_btn2).getLayoutParams();
		btnBarParam.topMargin = scaler.scaleHeight(20);

		scaler.setScaledSize(335, 46);
		LinearLayout.LayoutParams uniqueParam = (LinearLayout.LayoutParams) uniqueIdView.getLayoutParams();
		uniqueParam.width = scaler.scaledWidth;
		uniqueParam.height = scaler.scaledHeight;
		uniqueParam.topMargin = scaler.scaleHeight(40);

		// Set on click listener over here..
		registerClickListeners();

	}

	// Registers this activity as click listener of the profile buttons
	private void registerClickListeners() {
		closeButton.setOnClickListener(this);
		editPicButton.setOnClickListener(this);
		editNameButton.setOnClickListener(this);
		blockView.setOnClickListener(this);
		reportView.setOnClickListener(this);
		messageView.setOnClickListener(this);
		sendChipsView.setOnClickListener(this);
		addBuddyView.setOnClickListener(this);
	}

	// Applies text sizes and typefaces to the profile views
	private void applyTextStyles() {
		// Sizes are in raw pixels from scaleWidthFloat, so text grows with screen width like the
		// layout does; only the title uses the body typeface.
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(40));
		titleView.setTypeface(FontLoader.bodyTypeface);

		usernameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(30));
		usernameView.setTypeface(FontLoader.titleTypeface);

		levelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		levelView.setTypeface(FontLoader.titleTypeface);

		chipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		chipsView.setTypeface(FontLoader.titleTypeface);

		gamesWonView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		gamesWonView.setTypeface(FontLoader.titleTypeface);

		gamesLostView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		gamesLostView.setTypeface(FontLoader.titleTypeface);

		gamesPlayedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		gamesPlayedView.setTypeface(FontLoader.titleTypeface);

		biggestHandView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		biggestHandView.setTypeface(FontLoader.titleTypeface);

		buddiesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		buddiesView.setTypeface(FontLoader.titleTypeface);

		highChipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(20));
		highChipsView.setTypeface(FontLoader.titleTypeface);

		blockView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		blockView.setTypeface(FontLoader.titleTypeface);

		reportView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		reportView.setTypeface(FontLoader.titleTypeface);

		messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		messageView.setTypeface(FontLoader.titleTypeface);

		sendChipsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		sendChipsView.setTypeface(FontLoader.titleTypeface);

		addBuddyView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		addBuddyView.setTypeface(FontLoader.titleTypeface);

		nameInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		nameInput.setTypeface(FontLoader.titleTypeface);

		uniqueIdView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
		uniqueIdView.setTypeface(FontLoader.titleTypeface);

	}

	@Override
	public void onClick(final View view) {

		// Taps within 500 ms of the last accepted tap are dropped. For example taps at 1000 ms and
		// 1300 ms elapsed: the second gives 300, below 500, and is ignored, while one at 1600 ms
		// gives 600 and is handled. The stamp moves only on accepted taps.
		if (SystemClock.elapsedRealtime() - lastClickTime < 500) {
			return;
		}

		lastClickTime = SystemClock.elapsedRealtime();
		if (view == closeButton) {
			// Close finishes at once, without the 100 ms delay the other buttons use.
			animateClick(view);
			finish();

		} else if (view == editPicButton) {

			animateClick(view);

			if (handler != null) {
				// Each action waits 100 ms, the length of the press animation (50 ms shrink and 50
				// ms reverse), so the button visibly springs back before a dialog or new screen
				// appears.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// From Jelly Bean up the picture dialog opens only after the storage
						// permission check; below it the dialog opens directly.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							requestStoragePermissions();
						} else {
							showAvatarDialog();
						}
					}
				}, 100);
			}

		}  else if (view == editNameButton) {

			animateClick(view);

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// The edit button toggles two states: when the field is hidden it is
						// shown, filled with the stored name, and the icon becomes a check mark;
						// when shown, the tap validates and sends the name like the Done key.
						if (nameInput.getVisibility() == View.GONE) {
							nameInput.setVisibility(View.VISIBLE);
							usernameView.setVisibility(View.GONE);
							nameInput.setText(PrefrenceManager.getUserName());
							editNameButton.setBackgroundResource(R.drawable.icn_check);
						} else {

							if (nameInput.getText().toString().trim().isEmpty()) {
								nameInput.setError("Please enter name");
							} else {
								nameInput.setVisibility(View.GONE);
								editNameButton.setBackgroundResource(R.drawable.btn_edit);
								usernameView.setVisibility(View.VISIBLE);
								scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));
								scaler.sendEvent("EN", RequestBuilder.buildUserData(PrefrenceManager.getStoredUserId(), nameInput.getText().toString().trim()));
							}
						}
					}
				}, 100);
			}

		}else if (view == reportView) {

			animateClick(view);

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// The reported user's name, picture path and id are passed to ReportUser,
						// and this screen closes so going back does not return to it.
						Intent reportIntent = new Intent(ProfileActivity.this,
								ReportUser.class);
						reportIntent.putExtra("name", userName);
						reportIntent.putExtra("pp", picturePath);
						reportIntent.putExtra("id", userId);
						startActivity(reportIntent);
						finish();
					}
				}, 100);
			}
		} else if (view == blockView) {

			animateClick(view);

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// isBlocked picks the action code passed to showConfirmDialog: 1 unblocks
						// and 0 blocks.
						if (isBlocked) {
							showConfirmDialog("Unblock", "Are you sure, want to Unblock this user?", 1);
						} else {
							showConfirmDialog("Block", "Are you sure, want to Block this user?", 0);
						}
					}
				}, 100);
			}
		} else if (view == addBuddyView) {

			animateClick(view);

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						// A current friend gets a confirm dialog with action 3. Otherwise the
						// "ABR" request is sent at once and the button is set to a disabled
						// "Request Sent" without waiting for a reply.
						if (isFriend) {
							showConfirmDialog("Remove Friend", "Are you sure, want to remove this user from your friend list?", 3);

						} else {
							scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));
							isFriend = true;
							scaler.sendEvent("ABR", RequestBuilder.buildBdidData(userId));
							addBuddyView.setText("Request Sent");
							addBuddyView.setBackgroundResource(R.drawable.btn_disable);
							addBuddyView.setEnabled(false);

							if (handler != null) {
								// The loader is hidden after 500 ms on a timer, not on a reply to
								// "ABR".
								handler.postDelayed(new Runnable() {

									@Override
									public void run() {
										scaler.hideLoader();
									}
								}, 500);
							}
						}

					}
				}, 100);

			}

		} else if (view == messageView) {

			animateClick(view);

			if (handler != null) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));
						// Only the "CSM" request is sent here; the handler opens the chat screen
						// when a "CSM" message arrives.
						scaler.sendEvent("CSM", RequestBuilder.buildBdidData(userId));
					}
				}, 100);
			}
		}
	}

	/**
	 * action picks the request sent on "Yes": 1 sends "UBU", 0 sends "BU", and 3 sends "RB". Any
	 * other value shows the loader and hides it after 500 ms without sending anything.
	 */
	public void showConfirmDialog(String title, String message, final int action) {
		try {

			// Only one confirm dialog is kept; an earlier one is dismissed before the new one
			// replaces it.
			if (dialog != null) {

				if (dialog.isShowing()) {

					dialog.dismiss();
				}
				dialog = null;
			}

			dialog = new Dialog(this,
					R.style.Theme_Transparent4);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog);

			scaler.setScaledSize(600, 300);
			FrameLayout.LayoutParams alertFrameParam = (FrameLayout.LayoutParams) dialog
					.findViewById(R.id.main_frame_dialog).getLayoutParams();
			alertFrameParam.width = scaler.scaledWidth;
			alertFrameParam.height = scaler.scaledHeight;

			TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(34));
			tvTitle.setTypeface(FontLoader.bodyTypeface);
			tvTitle.setText("" + title);

			RelativeLayout.LayoutParams alertHeadingParam = (RelativeLayout.LayoutParams) dialog
					.findViewById(R.id.tvTitle).getLayoutParams();
			alertHeadingParam.topMargin = scaler.scaleHeight(10);

			scaler.setScaledSize(570, 2);

			RelativeLayout.LayoutParams alertLineParam = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.line)
					.getLayoutParams();
			alertLineParam.width = scaler.scaledWidth;
			alertLineParam.height = scaler.scaledHeight;

			TextView tvMessage = (TextView) dialog.findViewById(R.id.tvMessage);
			tvMessage.setTypeface(FontLoader.titleTypeface);
			tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(26));
			tvMessage.setText("" + message);

			// Set message layout margin......
			RelativeLayout.LayoutParams msgParams = (RelativeLayout.LayoutParams) dialog
					.findViewById(R.id.tvMessage).getLayoutParams();
			msgParams.leftMargin = msgParams.rightMargin = scaler.scaleWidthValue(25);

			Button button1 = (Button) dialog.findViewById(R.id.button1);
			button1.setTypeface(FontLoader.titleTypeface);
			button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
			button1.setText("Yes");

			Button button2 = (Button) dialog.findViewById(R.id.button2);
			button2.setVisibility(View.VISIBLE);
			button2.setTypeface(FontLoader.titleTypeface);
			button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(24));
			button2.setText("No");

			Button btnclose = (Button) dialog.findViewById(R.id.btn_close);

			btnclose.setVisibility(View.GONE);

			scaler.setScaledSize(156, 55);

			LinearLayout.LayoutParams button1Param = (LinearLayout.LayoutParams) dialog
					.findViewById(R.id.button1).getLayoutParams();
			button1Param.height = scaler.scaledHeight;
			button1Param.width = scaler.scaledWidth;

			scaler.setScaledSize(156, 55);

			LinearLayout.LayoutParams button2Param = (LinearLayout.LayoutParams) dialog
					.findViewById(R.id.button2).getLayoutParams();
			button2Param.height = scaler.scaledHeight;
			button2Param.width = scaler.scaledWidth;
			button2Param.leftMargin = scaler.scaleWidthValue(20);

			RelativeLayout.LayoutParams llButtonsParam = (RelativeLayout.LayoutParams) dialog.findViewById(R.id.llButtons)
					.getLayoutParams();
			llButtonsParam.bottomMargin = scaler.scaleHeight(30);

			button1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					scaler.animateClick(v);
					SoundManager.playButtonClick();
					dialog.dismiss();
					scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));

					if (action == 1) {
						scaler.sendEvent("UBU", RequestBuilder.buildBdidData(userId));
						// Activity_Buddies is told with what 105 after each of the three actions,
						// when its handler exists, and the labels and flags here change right away
						// instead of waiting for a server reply.
						if (Activity_Buddies.messageHandler != null) {
							Message msg = new Message();
							msg.what = 105;
							Activity_Buddies.messageHandler.sendMessage(msg);
						}
						blockView.setText("Block");
						messageView.setBackgroundResource(R.drawable.btn_buy);
						messageView.setEnabled(true);
						isBlocked = false;
					} else if (action == 0) {
						scaler.sendEvent("BU", RequestBuilder.buildBdidData(userId));
						if (Activity_Buddies.messageHandler != null) {
							Message msg = new Message();
							msg.what = 105;
							Activity_Buddies.messageHandler.sendMessage(msg);
						}
						blockView.setText("Unblock");
						messageView.setBackgroundResource(R.drawable.btn_disable);
						messageView.setEnabled(false);
						isBlocked = true;
					} else if (action == 3) {
						isFriend = false;
						scaler.sendEvent("RB", RequestBuilder.buildBdidData(userId));
						if (Activity_Buddies.messageHandler != null) {
							Message msg = new Message();
							msg.what = 105;
							Activity_Buddies.messageHandler.sendMessage(msg);
						}
						addBuddyView.setText("Add Friend");
						addBuddyView.setEnabled(true);
						addBuddyView.setBackgroundResource(R.drawable.btn_buy);
					}

					// The loader is hidden by a 500 ms timer for every action code.
					if (handler != null) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								scaler.hideLoader();
							}
						}, 500);
					}
				}
			});

			button2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					scaler.animateClick(v);
					SoundManager.playButtonClick();
					dialog.dismiss();
				}
			});

			// The window is made unfocusable while it is shown, given the activity's system UI
			// visibility flags, and then made focusable, so the dialog starts with the same bar
			// settings as the activity. Nothing is shown while the activity is finishing.
			if (!isFinishing()) {
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
				dialog.show();
				dialog.getWindow().getDecorView()
						.setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				DebugLog.logWithTag("CANASTA",
						"Activity is finishing................!");
			}
		} catch (Exception e) {
			DebugLog.logWithTag("CANASTA", "EEEEEEEE " + e);
			e.printStackTrace();
		}
	}

	private void createHandler() {
		// Built without a Looper argument, the handler uses the looper of the thread running
		// createHandler, which is the one running onCreate. Its callback reads the event name from
		// msg.obj, which holds JSON text.
		handler = new Handler((new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {

				String eventName = "";
				try {

					if (msg.obj != null && msg.obj.toString().contains("en")) {
						eventName = new JSONObject(msg.obj.toString()).getString("en");

					}

					// eventName stays empty unless the reply text contains "en", in which case it comes
					// from the "en" key. An empty eventName falls through every named branch to the
					// msg.what check. Every branch returns false.
					if (eventName.equalsIgnoreCase("EN")) {
						scaler.hideLoader();
						if (!new JSONObject(msg.obj.toString()).getBoolean("err")) {
							// The name is saved only when the reply's "err" flag is false; the
							// text saved is the current field content, and the label is then reset
							// from the saved value.
							PrefrenceManager.setUserName(nameInput.getText().toString());

							usernameView.setText(PrefrenceManager.getUserName());
						}

					} else if (eventName.equalsIgnoreCase("GAA")) {
						scaler.hideLoader();

						Intent avatarIntent = new Intent(getApplicationContext(),
								AvatarScreen.class);
						// The full "GAA" reply is passed to AvatarScreen, which opens on top of
						// this screen.
						avatarIntent.putExtra("GAA", msg.obj.toString());
						startActivity(avatarIntent);

					}
					else if (eventName.equalsIgnoreCase("CSM")) {
						scaler.hideLoader();

						Intent chatScreen = new Intent(getApplicationContext(),
								Chat_Screen.class);
						chatScreen.putExtra("CSM", msg.obj.toString());
						chatScreen.putExtra("bdid", userId);
						startActivity(chatScreen);
						ProfileActivity.this.finish();

					}else if (eventName.equalsIgnoreCase("FBFI")) {

						if (Activity_Buddies.messageHandler != null) {
							Message responseMessage = new Message();
							// A new Message is filled with copyFrom because the one being handled
							// is still in use by this dispatch and cannot be sent again.
							responseMessage.copyFrom(msg);
							Activity_Buddies.messageHandler.sendMessage(responseMessage);
						}

					} else if (eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity")) {

						scaler.hideLoader();
						ProfileActivity.this.finish();
					}

					else if(msg.what == 103){
						DebugLog.log("WWWWWWWWWWWWWWWW IMAGE_UPLOAD:: "+msg.obj.toString());
						JSONObject jsonObject = new JSONObject(msg.obj.toString());

						if(jsonObject.getBoolean("isUploaded")){
							String image = jsonObject.getString("image");

							PrefrenceManager.setProfilePicPath(PrefrenceManager.resolveImageUrl(image));

							scaler.loadUserImage(context, PrefrenceManager.resolveImageUrl(image), avatarView);

						}
						else{
							scaler.showMessageDialog(ProfileActivity.this, "Alert", "Image upload failed", 0);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				// Returning false lets the Handler's own handleMessage run after this callback.
				return false;
			}
		}));
	}

	/**
	 * Builds the three-choice picture dialog from the shared dialog layout, replacing any earlier
	 * one: "Avatar" sends "GAA", "Gallery" opens an image picker and "Camera" opens the capture
	 * screen.
	 */
	private void showAvatarDialog() {

		if (avatarDialog != null
				|| (null != avatarDialog && avatarDialog.isShowing())) {

			if (avatarDialog.isShowing()) {
				avatarDialog.dismiss();
			}
			avatarDialog = null;
		}

		avatarDialog = new Dialog(ProfileActivity.this,
				R.style.Theme_Transparent4);
		// Requesting to show dialog without title...
		avatarDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		avatarDialog.setContentView(R.layout.dialog);

		scaler.setScaledSize(582, 257);
		FrameLayout.LayoutParams alertFrameParam = (FrameLayout.LayoutParams) avatarDialog
				.findViewById(R.id.main_frame_dialog).getLayoutParams();
		alertFrameParam.width = scaler.scaledWidth;
		alertFrameParam.height = scaler.scaledHeight;
		alertFrameParam.topMargin = scaler.scaleHeight(20);
		alertFrameParam.rightMargin = scaler.scaleWidthValue(20);

		TextView tvTitle = (TextView) avatarDialog
				.findViewById(R.id.tvTitle);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaler.scaleWidthFloat(34));
		tvTitle.setTypeface(FontLoader.bodyTypeface);
		tvTitle.setText("Profile Picture");

		scaler.setScaledSize(85, 85);
		FrameLayout.LayoutParams btnCloseParam = (FrameLayout.LayoutParams) avatarDialog.findViewById(R.id.btn_close)
				.getLayoutParams();
		btnCloseParam.height = scaler.scaledWidth;
		btnCloseParam.width = scaler.scaledWidth;

		RelativeLayout.LayoutParams alertHeadingParam = (RelativeLayout.LayoutParams) avatarDialog
				.findViewById(R.id.tvTitle).getLayoutParams();
		alertHeadingParam.topMargin = scaler.scaleHeight(15);

		scaler.setScaledSize(570, 2);

		RelativeLayout.LayoutParams alertLineParam = (RelativeLayout.LayoutParams) avatarDialog.findViewById(R.id.line)
				.getLayoutParams();
		alertLineParam.width = scaler.scaledWidth;
		alertLineParam.height = scaler.scaledHeight;

		TextView tvMessage = (TextView) avatarDialog.findViewById(R.id.tvMessage);
		tvMessage.setTypeface(FontLoader.titleTypeface);
		// These text sizes use scaleSize, which scales from a 1280-pixel design width, while the
		// title uses the scaler's float method.
		tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(26));
		tvMessage.setText("Select your Avatar!");

		RelativeLayout.LayoutParams msgParams = (RelativeLayout.LayoutParams) avatarDialog.findViewById(R.id.tvMessage)
				.getLayoutParams();

		Button button1 = (Button) avatarDialog.findViewById(R.id.button1);
		button1.setTypeface(FontLoader.titleTypeface);
		button1.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(24));
		button1.setText("Avatar");

		Button button2 = (Button) avatarDialog.findViewById(R.id.button2);
		button2.setTypeface(FontLoader.titleTypeface);
		button2.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(24));
		button2.setText("Gallery");

		Button button3 = (Button) avatarDialog.findViewById(R.id.button3);
		button3.setTypeface(FontLoader.titleTypeface);
		button3.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaleSize(24));
		button3.setText("Camera");
		button3.setVisibility(View.VISIBLE);

		scaler.setScaledSize(156, 55);

		LinearLayout.LayoutParams button1Param = (LinearLayout.LayoutParams) avatarDialog.findViewById(R.id.button1)
				.getLayoutParams();
		button1Param.height = scaler.scaledHeight;
		button1Param.width = scaler.scaledWidth;

		LinearLayout.LayoutParams button2Param = (LinearLayout.LayoutParams) avatarDialog.findViewById(R.id.button2)
				.getLayoutParams();
		button2Param.height = scaler.scaledHeight;
		button2Param.width = scaler.scaledWidth;
		button2Param.leftMargin = button2Param.rightMargin = scaler
				.scaleWidthValue(20);

		LinearLayout.LayoutParams button3Param = (LinearLayout.LayoutParams) avatarDialog.findViewById(R.id.button3)
				.getLayoutParams();
		button3Param.height = scaler.scaledHeight;
		button3Param.width = scaler.scaledWidth;
		button3Param.leftMargin = scaler.scaleWidthValue(0);

		RelativeLayout.LayoutParams llButtonsParam = (RelativeLayout.LayoutParams) avatarDialog.findViewById(R.id.llButtons)
				.getLayoutParams();
		llButtonsParam.bottomMargin = scaler.scaleHeight(30);

		Button btnclose = (Button) avatarDialog.findViewById(R.id.btn_close);

		button1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playButtonClick();
				// The "GAA" request is sent 100 ms after the tap, and the dialog is dismissed
				// right away without waiting for it.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scaler.showLoader(ProfileActivity.this, getResources().getString(R.string.Please_Wait));
						scaler.sendEvent("GAA", RequestBuilder.buildUidData(PrefrenceManager.getStoredUserId()));
					}
				}, 100);
				avatarDialog.dismiss();
			}
		});


		button2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				try {
					SoundManager.playButtonClick();
					try {
						Intent i = new Intent(Intent.ACTION_PICK);
						i.setType("image/*");
						// The picked image comes back to onActivityResult under PICK_FROM_ALBUM.
						startActivityForResult(i, PICK_FROM_ALBUM);
						overridePendingTransition(R.anim.from_righttoleft, 0);

						avatarDialog.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});

		button3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SoundManager.playButtonClick();
				avatarDialog.dismiss();
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri captureUri = null;
				try {
					// The capture is directed to tempPhoto only when external storage is mounted;
					// otherwise the EXTRA_OUTPUT extra is null.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						captureUri = Uri.fromFile(tempPhoto);
					}
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
					cameraIntent.putExtra("return-data", true);
					// A missing camera app throws ActivityNotFoundException, which is caught and
					// printed, and the dialog stays closed.
					startActivityForResult(cameraIntent, PICK_FROM_CAMERA);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		btnclose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animateClick(v);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						avatarDialog.dismiss();
					}
				}, 100);
			}
		});

		if (!isFinishing()) {
			avatarDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			avatarDialog.show();
			avatarDialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
			avatarDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
	}

	private void animateClick(final View view) {
		// Scales to 95% about the view's centre; duration 50 ms with one reverse repeat gives a
		// 100 ms shrink and return.
		final ScaleAnimation anim = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		// A running animation is cleared so repeated taps restart the press from full size.
		if (view.getAnimation() != null) {
			view.clearAnimation();
		}
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(50);

		// The start is posted, so the listener set below is attached before the animation begins
		// and the click sound plays at its start.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				view.startAnimation(anim);
			}
		});

		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation paramAnimation) {
				SoundManager.playButtonClick();
			}

			@Override
			public void onAnimationRepeat(Animation paramAnimation) {

			}

			@Override
			public void onAnimationEnd(Animation paramAnimation) {

			}
		});
	}

	/**
	 * Request codes that tell onActivityResult which step returned: gallery pick, camera capture
	 * and crop.
	 */
	private static final int PICK_FROM_ALBUM = 1;
	private static final int PICK_FROM_CAMERA = 2;
	private static final int CROP_IMAGE = 3;
	private File tempPhoto;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored, so the picture flow stops at whichever step the
		// user backed out of.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode)
		{
		case PICK_FROM_ALBUM:
		{

			try
			{
				// The picked content is copied into tempPhoto because the crop screen is given a
				// file path, not a content Uri.
				// Both streams close even when the copy fails.
				try (InputStream in = getContentResolver().openInputStream(data.getData());
						FileOutputStream out = new FileOutputStream(tempPhoto)) {
					copyStream(in,out);
				}

				// Cropping starts only after both streams have closed, so the crop screen reads a
				// fully written file; a failed copy skips cropping.
				openCropImage();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			break;
		}

		case PICK_FROM_CAMERA:
		{
			// The camera was told to write into tempPhoto, so the crop reads that file directly.
			openCropImage();
			break;
		}

		case CROP_IMAGE:
		{
			String outputPath = data.getStringExtra(eu.janmuller.android.simplecropimage.CropImage.IMAGE_PATH);
			// A crop result without an image path is dropped; otherwise the cropped file is
			// uploaded by PictureUploadTask.
			if (outputPath == null)
				return;

			PictureUploadTask pictureUploadTask = new PictureUploadTask(ProfileActivity.this, outputPath);
			pictureUploadTask.execute();
		}

		}

	}

	/**
	 * Copies until read returns -1. Each write uses n, the count actually read, so a 2500-byte
	 * image goes out as 1024, 1024 and 452 bytes. The streams are closed by the caller.
	 */
	private void copyStream(final InputStream input, final OutputStream output) throws IOException {
		final byte[] buffer = new byte[1024];
		int n = 0;
		while ((n = input.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
	}

	/**
	 * Opens the crop screen on tempPhoto with scaling on and a 6 by 6 aspect, which gives a square
	 * crop; its result returns under CROP_IMAGE.
	 */
	private void openCropImage() {
		try {

			final Intent intent = new Intent(getApplicationContext(), CropImage.class);
			intent.putExtra(CropImage.IMAGE_PATH, tempPhoto.getPath());
			intent.putExtra(CropImage.SCALE, true);

			intent.putExtra(CropImage.ASPECT_X, 6);
			intent.putExtra(CropImage.ASPECT_Y, 6);

			startActivityForResult(intent, CROP_IMAGE);

			overridePendingTransition(R.anim.from_righttoleft, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Scales a size from a 1280-pixel design width with integer division. For example on a
	 * 1920-pixel-wide screen, 26 gives 26 * 1920 / 1280 = 39, and on 1000 pixels 24 gives 24000 /
	 * 1280 = 18.
	 */
	private int scaleSize(int size) {
		return size * scaler.screenWidth / 1280;
	}

	@Override
	public void finish() {
		super.finish();

		// Clearing the static handler stops later posts, which check it for null, and drops the
		// static reference to this activity's callback.
		handler = null;
		overridePendingTransition(R.anim.none, R.anim.popup_close);
	}

	/**
	 * With this annotation EasyPermissions calls the method again once every permission asked for
	 * under code 123 is granted, and it then opens the picture dialog.
	 */
	@AfterPermissionGranted(123)
	private void requestStoragePermissions() {
		String[] perms = new String[0];
		// Read and write storage permissions are asked for from Jelly Bean up; onClick calls this
		// method only on those versions.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN){
			perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		}

		if (EasyPermissions.hasPermissions(this, perms)) {
			showAvatarDialog();
		} else {
			// Do not have permissions, request them now
			EasyPermissions.requestPermissions(this, "Give Permission.", 123, perms);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to EasyPermissions routes it to the granted and denied callbacks and
		// re-runs the annotated method when the permissions are granted.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Empty because a full grant is handled by the annotated requestStoragePermissions.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {

	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A plain denial does nothing; only a permanent denial opens the app settings dialog,
		// since the system will no longer show the permission prompt.
		if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
			new AppSettingsDialog.Builder(this).setTitle(getString(R.string.title_settings_dialog)).setRationale("You may not update image without requested permissions. Open the phone settings screen to modify app permission.").setPositiveButton("SETTING").setNegativeButton("CANCEL").setRequestCode(settingsCode).build().show();
		}
	}
}
