/*
 * Shows the result of a finished round as a two-column score table and sends the player's next
 * step back to the game screen. onCreate reads the JSON in the "windata" extra and copies each
 * side's nine score fields into two index-aligned lists. The inner adapter renders those lists row
 * by row beside fixed titles, and the TOTAL entry also decides the heading. Sizes come from the
 * shared CommonData singleton, whose setScaledSize must run before each read of scaledWidth or
 * scaledHeight. The exit and play-again buttons post a small JSON string to whichever game
 * activity handler is set and then close, and in online play a ten-second timer presses play again
 * by itself.
 */
package com.welritia.buracomultiplayer;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A full-screen result dialog; the back key is ignored, so the screen closes through its buttons
 * or the online timer.
 */
public class Scoreboard extends BaseActivity implements View.OnClickListener {

	FrameLayout mainFrame;
	LinearLayout buttonsLayout;
	TextView titleText, usLabel, themLabel, timerText;
	Button closeButton, exitButton, playAgainButton;
	CountDownTimer countDownTimer;
	ListView resultList;
	/**
	 * Handed to SocketManager on every resume, so socket events reach this screen while it is in
	 * front.
	 */
	public static Handler handler;
	Random random;

	LinearLayout classicTotalLayout;
	TextView classicTitleText, classicUsText, classicThemText;
	ImageView classicLineImage;

	FontLoader fontManager;

	SoundManager soundManager;
	/**
	 * A singleton holding scaling state: setScaledSize stores a design size whose scaled result
	 * later reads pick up, so each read must follow the matching set, both here and in the
	 * adapter.
	 */
	CommonData screenScaler = CommonData.getInstance();
	/**
	 * Filled in the order of rowTitles, so index i of either list belongs to title i and index 8
	 * is the total. Both lists stay empty when the data has err set.
	 */
	ArrayList<Integer> myScores = new ArrayList<Integer>();
	ArrayList<Integer> opponentScores = new ArrayList<Integer>();
	ArrayList<String> rowTitles = new ArrayList<String>();
	JSONObject scoreData;
	boolean scoreSubmitted = false;

	String sampleJson = " {\n"
			+ "     \"err\": false,\n"
			+ "     \"msg\": \"\",\n"
			+ "     \"errcode\": 1000,\n"
			+ "     \"en\": \"WIN\",\n"
			+ "     \"data\": {\n"
			+ "         \"score\": [{\n"
			+ "             \"DC\": 100,\n"
			+ "             \"CC\": 200,\n"
			+ "             \"C5\": 0,\n"
			+ "             \"RC\": 0,\n"
			+ "             \"T\": 470,\n"
			+ "             \"GO\": 0,\n"
			+ "             \"CH\": -85,\n"
			+ "             \"pot\": -100,\n"
			+ "             \"TOTAL\": -645\n"
			+ "         }, {\n"
			+ "             \"DC\": 0,\n"
			+ "             \"CC\": 200,\n"
			+ "             \"C5\": 0,\n"
			+ "             \"RC\": 0,\n"
			+ "             \"T\": 295,\n"
			+ "             \"GO\": 100,\n"
			+ "             \"CH\": 0,\n"
			+ "             \"pot\": 0,\n"
			+ "             \"TOTAL\": -645\n"
			+ "         }],\n"
			+ "         \"newRoundTime\": 10000\n" + "     },\n"
			+ "     \"title\": \"Alert\"\n" + " }";
	int counter = 0;

	/**
	 * Builds the screen in a fixed order: views are found before scaling, scaling also styles text
	 * and binds clicks, then the scores are parsed and the heading and timer set. Callers must put
	 * a PlayType string in the intent; the value "Online" selects seat-based side mapping and the
	 * round timer.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		overridePendingTransition(R.anim.popup, R.anim.none);

		// Logs every frame of the current call stack, numbered from 0, to trace how the screen was
		// opened.
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		for (int i = 0; i < stackTrace.length; i++)
			DebugLog.log("_SCOREBOARD : " + i + " : " + stackTrace[i].toString());

		setContentView(R.layout.score_board);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// findViews must fill the view fields before applyLayoutScale, which reads each view's
		// layout params.
		initHelpers();
		findViews();
		applyLayoutScale();
		// Without windata no titles or scores are added, the adapter is never set, and the heading
		// keeps its layout text.
		if (getIntent().hasExtra("windata")) {
			// The nine titles follow the order in which the keys are read below, so title i pairs
			// with the i-th key of each score entry.
			rowTitles.add("Dirty Canasta");
			rowTitles.add("Clean Canasta");
			rowTitles.add("Canasta 500");
			rowTitles.add("Real Canasta");
			rowTitles.add("Table");
			rowTitles.add("Going Out");
			rowTitles.add("Card Hand");
			rowTitles.add("Pot");
			rowTitles.add("Total");

			try {
				scoreData = new JSONObject(getIntent()
						.getStringExtra("windata"));
				// When err is true the score loop is skipped, yet the adapter is still set, so the
				// table shows titles with empty score cells.
				if (!scoreData.getBoolean("err")) {
					JSONArray infoArray = scoreData.getJSONObject("data")
							.getJSONArray("score");
					// Each array entry is one side. A parse failure such as a missing key jumps to
					// the catch, which leaves the adapter unset and may leave one list only partly
					// filled; the size check after the try then rejects them.
					for (int i = 0; i < infoArray.length(); i++) {
						JSONObject info = infoArray.getJSONObject(i);
						if (getIntent().getStringExtra("PlayType")
								.equalsIgnoreCase("Online")) {

							// A true Player flag gives the short labels You and Opponent at 30
							// scaled pixels, while false gives the longer team labels at 20. The
							// labels are set again for each entry with the same result.
							if (getIntent().hasExtra("Player")) {
								if (getIntent().getExtras().getBoolean(
										"Player")) {
									usLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(30));
									themLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(30));
									usLabel.setText("You");
									themLabel.setText("Opponent ");
								} else {
									usLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(20));
									themLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(20));
									usLabel.setText("Your Team");
									themLabel.setText("Opponent Team");
								}

							}

							// Online, seats 0 and 2 own the first score entry and any other seat
							// owns the second. For example, userSeat 1 puts entry 1 in myScores
							// and entry 0 in opponentScores.
							if (screenScaler.userSeat == 0 || screenScaler.userSeat == 2) {
								if (i == 0) {
									myScores.add(info.getInt("DC"));
									myScores.add(info.getInt("CC"));
									myScores.add(info.getInt("C5"));
									myScores.add(info.getInt("RC"));
									myScores.add(info.getInt("T"));
									myScores.add(info.getInt("GO"));
									myScores.add(info.getInt("CH"));
									myScores.add(info.getInt("pot"));
									myScores.add(info.getInt("TOTAL"));
								} else {
									opponentScores.add(info.getInt("DC"));
									opponentScores.add(info.getInt("CC"));
									opponentScores.add(info.getInt("C5"));
									opponentScores.add(info.getInt("RC"));
									opponentScores.add(info.getInt("T"));
									opponentScores.add(info.getInt("GO"));
									opponentScores.add(info.getInt("CH"));
									opponentScores.add(info.getInt("pot"));
									opponentScores.add(info.getInt("TOTAL"));
								}
							} else {
								if (i == 1) {
									myScores.add(info.getInt("DC"));
									myScores.add(info.getInt("CC"));
									myScores.add(info.getInt("C5"));
									myScores.add(info.getInt("RC"));
									myScores.add(info.getInt("T"));
									myScores.add(info.getInt("GO"));
									myScores.add(info.getInt("CH"));
									myScores.add(info.getInt("pot"));
									myScores.add(info.getInt("TOTAL"));
								} else {
									opponentScores.add(info.getInt("DC"));
									opponentScores.add(info.getInt("CC"));
									opponentScores.add(info.getInt("C5"));
									opponentScores.add(info.getInt("RC"));
									opponentScores.add(info.getInt("T"));
									opponentScores.add(info.getInt("GO"));
									opponentScores.add(info.getInt("CH"));
									opponentScores.add(info.getInt("pot"));
									opponentScores.add(info.getInt("TOTAL"));
								}
							}

						} else {
							// Offline, the first entry goes to myScores and every later entry to
							// opponentScores, with no seat check.
							if (i == 0) {
								myScores.add(info.getInt("DC"));
								myScores.add(info.getInt("CC"));
								myScores.add(info.getInt("C5"));
								myScores.add(info.getInt("RC"));
								myScores.add(info.getInt("T"));
								myScores.add(info.getInt("GO"));
								myScores.add(info.getInt("CH"));
								myScores.add(info.getInt("pot"));
								myScores.add(info.getInt("TOTAL"));
							} else {
								opponentScores.add(info.getInt("DC"));
								opponentScores.add(info.getInt("CC"));
								opponentScores.add(info.getInt("C5"));
								opponentScores.add(info.getInt("RC"));
								opponentScores.add(info.getInt("T"));
								opponentScores.add(info.getInt("GO"));
								opponentScores.add(info.getInt("CH"));
								opponentScores.add(info.getInt("pot"));
								opponentScores.add(info.getInt("TOTAL"));
							}

							if (getIntent().hasExtra("Player")) {
								if (getIntent().getExtras().getBoolean(
										"Player")) {
									usLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(30));
									themLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(30));
									usLabel.setText("You");
									themLabel.setText("Opponent ");
								} else {
									usLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(20));
									themLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,
											screenScaler.scaleWidthFloat(20));
									usLabel.setText("Your Team");
									themLabel.setText("Opponent Team");
								}

							}
						}

					}

				}
				resultList.setAdapter(new ScoreListAdapter());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Only when both lists hold all nine values (no err and the data parsed). Index 8 is the
		// TOTAL key, the last one added for each side.
		if (myScores.size() > 8 && opponentScores.size() > 8) {
			classicUsText.setText("" + String.valueOf(myScores.get(8)));
			classicThemText.setText("" + String.valueOf(opponentScores.get(8)));
			// When both totals are negative, the one nearer zero wins: -100 against -300 gives You
			// Won, and equal totals such as -645 and -645 give Draw. In every other case the
			// larger total wins.
			if (myScores.get(8) < 0 && opponentScores.get(8) < 0) {
				if (Math.abs(myScores.get(8)) > Math.abs(opponentScores.get(8))) {
					titleText.setText("You Lose");
				} else if (Math.abs(myScores.get(8)) < Math.abs(opponentScores
						.get(8))) {
					titleText.setText("You Won");
				} else {
					titleText.setText("Draw");
				}
			} else {
				if (myScores.get(8) > opponentScores.get(8)) {
					titleText.setText("You Won");
				} else if (myScores.get(8) < opponentScores.get(8)) {
					titleText.setText("You Lose");
				} else {
					titleText.setText("Draw");
				}
			}
		}

		// Offline, the timer text is hidden and no timer is made, so countDownTimer stays null,
		// which onDestroy and the play-again branch both check.
		if (getIntent().getStringExtra("PlayType").equalsIgnoreCase("Online")) {
			// Counts down 10000 ms in 1000 ms steps. Each tick shows whole seconds by integer
			// division, so 9999 ms left reads as 9 seconds.
			countDownTimer = new CountDownTimer(10000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
					timerText.setText("New round begins in "
							+ millisUntilFinished / 1000 + " seconds.");
				}

				@Override
				public void onFinish() {
					DebugLog.log("_TIMER END");
					// Starts the next round through the same path as a tap, which cancels this
					// timer and sends RESET_ALL.
					playAgainButton.performClick();
				}
			};
			timerText.setVisibility(View.VISIBLE);
			countDownTimer.start();
		} else {
			timerText.setVisibility(View.GONE);
		}
	}

	/**
	 * Cancelling the timer keeps onFinish from clicking play again after the screen is gone.
	 * Clearing the views drops the image and background drawables they hold.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		unbindViews(mainFrame);
		try {
			// Only a request to the runtime to collect garbage once the views are cleared.
			Runtime.getRuntime().gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Walks the tree from the last child to the first, recursing into groups. Each leaf gets
	 * background resource 0, and each ImageView also gets image resource 0, which clears them. An
	 * error on one view is logged and the walk goes on.
	 */
	private void unbindViews(ViewGroup viewGroup) {
		if (viewGroup == null)
			return;
		for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
			View child = viewGroup.getChildAt(i);
			if (child instanceof ViewGroup)
				unbindViews((ViewGroup) child);
			else {
				if (child != null) {
					try {
						if (child instanceof ImageView) {
							try {
								((ImageView) child).setImageResource(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						child.setBackgroundResource(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Each block first sets a design size on screenScaler and then copies the scaled width and
	 * height into a view's params. Moving a block above a different setScaledSize call would give
	 * it another view's size. Margins instead pass single numbers to scaleHeight or
	 * scaleWidthValue.
	 */
	private void applyLayoutScale() {
		screenScaler.setScaledSize(850, 720);
		FrameLayout.LayoutParams mlp = (FrameLayout.LayoutParams) findViewById(
				R.id.main_frame).getLayoutParams();
		mlp.width = screenScaler.scaledWidth;
		mlp.height = screenScaler.scaledHeight;

		screenScaler.setScaledSize(80, 80);
		FrameLayout.LayoutParams closeParams = (FrameLayout.LayoutParams) findViewById(
				R.id.btn_close).getLayoutParams();
		closeParams.width = screenScaler.scaledWidth;
		closeParams.height = screenScaler.scaledHeight;
		closeParams.topMargin = screenScaler.scaleHeight(160);
		closeParams.rightMargin = screenScaler.scaleWidthValue(5);

		FrameLayout.LayoutParams titleParams = (FrameLayout.LayoutParams) findViewById(
				R.id.txt_title).getLayoutParams();
		titleParams.topMargin = screenScaler.scaleHeight(38);

		screenScaler.setScaledSize(500, 370);
		LinearLayout.LayoutParams resultParams = (LinearLayout.LayoutParams) findViewById(
				R.id.list_result).getLayoutParams();
		resultParams.width = screenScaler.scaledWidth;
		resultParams.height = screenScaler.scaledHeight;

		FrameLayout.LayoutParams listParams = (FrameLayout.LayoutParams) findViewById(
				R.id.lnr_score_list).getLayoutParams();
		listParams.topMargin = screenScaler.scaleHeight(38);

		// Only the width of the 500 by 335 size is used for the classic total row; its height
		// stays as the layout sets it.
		screenScaler.setScaledSize(500, 335);
		LinearLayout.LayoutParams classicParams = (LinearLayout.LayoutParams) findViewById(
				R.id.lnr_classic_total).getLayoutParams();
		classicParams.width = screenScaler.scaledWidth;

		// The three classic total cells get the same 150 by 720 size that the adapter gives the
		// score cells.
		screenScaler.setScaledSize(150, 720);
		LinearLayout.LayoutParams classicScoreUsParams = (LinearLayout.LayoutParams) findViewById(
				R.id.txt_classic_score_us).getLayoutParams();
		classicScoreUsParams.width = screenScaler.scaledWidth;
		classicScoreUsParams.topMargin = classicScoreUsParams.bottomMargin = screenScaler
				.scaleHeight(5);

		LinearLayout.LayoutParams classicScoreThemParams = (LinearLayout.LayoutParams) findViewById(
				R.id.txt_classic_score_them).getLayoutParams();
		classicScoreThemParams.width = screenScaler.scaledWidth;
		classicScoreThemParams.topMargin = classicScoreThemParams.bottomMargin = screenScaler
				.scaleHeight(5);

		LinearLayout.LayoutParams classicScoreTitleParams = (LinearLayout.LayoutParams) findViewById(
				R.id.txt_classic_score_title).getLayoutParams();
		classicScoreTitleParams.width = screenScaler.scaledWidth;
		classicScoreTitleParams.topMargin = classicScoreTitleParams.bottomMargin = screenScaler
				.scaleHeight(5);

		FrameLayout.LayoutParams buttonsParams = (FrameLayout.LayoutParams) findViewById(
				R.id.lnr_buttons).getLayoutParams();
		buttonsParams.bottomMargin = screenScaler.scaleHeight(55);

		// Set again before the label widths so the labels take that same 150 size.
		screenScaler.setScaledSize(150, 720);
		LinearLayout.LayoutParams usLabelParams = (LinearLayout.LayoutParams) findViewById(
				R.id.txt_lbl_us).getLayoutParams();
		usLabelParams.width = screenScaler.scaledWidth;

		LinearLayout.LayoutParams themLabelParams = (LinearLayout.LayoutParams) findViewById(
				R.id.txt_lbl_them).getLayoutParams();
		themLabelParams.width = screenScaler.scaledWidth;

		screenScaler.setScaledSize(156, 55);
		LinearLayout.LayoutParams playParams = (LinearLayout.LayoutParams) findViewById(
				R.id.btn_play_again).getLayoutParams();
		playParams.width = screenScaler.scaledWidth;
		playParams.height = screenScaler.scaledHeight;

		LinearLayout.LayoutParams exitParams = (LinearLayout.LayoutParams) findViewById(
				R.id.btn_exit).getLayoutParams();
		exitParams.width = screenScaler.scaledWidth;
		exitParams.height = screenScaler.scaledHeight;

		// Text styling and click binding run last, after every view has its scaled params.
		applyTextStyles();
		bindClickListeners();
	}

	private void bindClickListeners() {
		closeButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		playAgainButton.setOnClickListener(this);
	}

	/**
	 * Sizes are in raw pixels from scaleWidthFloat, so text follows screen width and not the
	 * system font scale.
	 */
	private void applyTextStyles() {
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(40));
		titleText.setTypeface(FontLoader.bodyTypeface);

		usLabel.setTypeface(FontLoader.bodyTypeface);
		themLabel.setTypeface(FontLoader.bodyTypeface);

		timerText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(18));
		timerText.setTypeface(FontLoader.bodyTypeface);

		playAgainButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(24));
		playAgainButton.setTypeface(FontLoader.bodyTypeface);

		exitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(24));
		exitButton.setTypeface(FontLoader.bodyTypeface);

		classicTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(24));
		classicUsText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(24));
		classicThemText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(24));

		classicTitleText.setTypeface(FontLoader.bodyTypeface);
		classicUsText.setTypeface(FontLoader.bodyTypeface);
		classicThemText.setTypeface(FontLoader.bodyTypeface);
	}

	// Retrieve all UI references
	private void findViews() {
		mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		buttonsLayout = (LinearLayout) findViewById(R.id.lnr_buttons);
		titleText = (TextView) findViewById(R.id.txt_title);
		usLabel = (TextView) findViewById(R.id.txt_lbl_us);
		themLabel = (TextView) findViewById(R.id.txt_lbl_them);
		timerText = (TextView) findViewById(R.id.txt_timer);
		closeButton = (Button) findViewById(R.id.btn_close);
		playAgainButton = (Button) findViewById(R.id.btn_play_again);
		exitButton = (Button) findViewById(R.id.btn_exit);
		resultList = (ListView) findViewById(R.id.list_result);

		classicTotalLayout = (LinearLayout) findViewById(R.id.lnr_classic_total);
		classicTitleText = (TextView) findViewById(R.id.txt_classic_score_title);
		classicUsText = (TextView) findViewById(R.id.txt_classic_score_us);
		classicThemText = (TextView) findViewById(R.id.txt_classic_score_them);
		classicLineImage = (ImageView) findViewById(R.id.img_classic_line);

	}

	// / <summary>
	// / Creates the font and sound helper instances.
	// / </summary>
	private void initHelpers() {
		fontManager = new FontLoader(getApplicationContext());
		soundManager = SoundManager.getInstance(getApplicationContext());
	}

	// Handle click events for buttons
	@Override
	public void onClick(View target) {
		// Both branches post to every game handler that is not null, the online one first. Each
		// handler gets its own JSON string message, and finish is called after each send. If
		// neither handler is set, the tap only animates and the screen stays open.
		if (target == exitButton) {
			playClickAnimation(target);
			try {
				if (PlayingActivityOnline.messageHandler != null) {
					JSONObject message = new JSONObject();
					message.put("en", "BL");
					Message msg = new Message();
					msg.obj = message.toString();
					PlayingActivityOnline.messageHandler.sendMessage(msg);
					finish();
				}
				if (PlayingActivity.messageHandler != null) {
					JSONObject message = new JSONObject();
					message.put("en", "BL");
					Message msg = new Message();
					msg.obj = message.toString();
					PlayingActivity.messageHandler.sendMessage(msg);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (target == playAgainButton) {
			playClickAnimation(target);

			// Cancelled first, so the timer cannot click again after this tap has started the next
			// round.
			if (countDownTimer != null) {
				countDownTimer.cancel();
			}
			DebugLog.log("_TIMER END");

			try {
				if (PlayingActivityOnline.messageHandler != null) {
					JSONObject message = new JSONObject();
					message.put("en", "RESET_ALL");
					Message msg = new Message();
					msg.obj = message.toString();
					PlayingActivityOnline.messageHandler.sendMessage(msg);
					finish();
				}
				if (PlayingActivity.messageHandler != null) {
					JSONObject message = new JSONObject();
					message.put("en", "RESET_ALL");
					Message msg = new Message();
					msg.obj = message.toString();
					PlayingActivity.messageHandler.sendMessage(msg);
					finish();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	// Trigger scale animation on button tap
	private void playClickAnimation(final View target) {
		// Shrinks the view to 95 percent around its centre over 50 ms, then REVERSE with one
		// repeat brings it back, about 100 ms in all.
		final ScaleAnimation scaleAnim = new ScaleAnimation(1, 0.95f, 1, 0.95f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		if (target.getAnimation() != null) {
			target.clearAnimation();
		}
		scaleAnim.setRepeatCount(1);
		scaleAnim.setRepeatMode(Animation.REVERSE);
		scaleAnim.setDuration(50);
		// Posted, so the start runs on a later pass of the looper, after clearAnimation and, when
		// called from the main thread, after the listener below is attached.
		new Handler().post(new Runnable() {
			public void run() {
				target.startAnimation(scaleAnim);
			}
		});
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
				// The click sound is tied to the animation start, so it plays when the posted
				// start runs.
				SoundManager.playButtonClick();
			}

			public void onAnimationRepeat(Animation anim) {
			}

			public void onAnimationEnd(Animation anim) {
			}
		});
	}

	@Override
	public void finish() {
		super.finish();
		// Read before hideLoader closes the loader, so the preloader request is sent only when the
		// loader was up.
		boolean loaderWasShowing = screenScaler.isLoaderShowing();
		screenScaler.hideLoader();
		if (PlayingActivityOnline.messageHandler != null && loaderWasShowing) {
			PlayingActivityOnline.messageHandler.sendMessage(RequestBuilder
					.getCodeMessage("showPreloader"));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Points the shared singleton and SocketManager at this activity on each resume, so
		// helpers that use them reach this screen.
		screenScaler.context = this;
		screenScaler.activity = this;
		SocketManager.setHandler(handler);
		SocketManager.context = this;
		if (PlayingActivityOnline.messageHandler != null) {
			// An interstitial shows with a chance of one in adOdds; with adOdds 3 that is
			// a 1 in 3 chance on each resume. Random.nextInt needs a positive bound.
			random = new Random();
			if ((random.nextInt(screenScaler.adOdds) == 0)
					&& screenScaler.adsEnabled) {
				CommonData.showInterstitialAd();
			}
		}
	}

	/**
	 * Does not call super, so the back key leaves the screen open.
	 */
	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Lists one row per title and takes each row's values from the outer lists at the same index.
	 */
	private class ScoreListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Nine rows once onCreate has added the titles.
			return rowTitles.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem and getItemId return fixed values, and getView reads the outer lists
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View cellView;
			// A new cell is inflated, scaled and given a holder once. Recycled cells reuse the
			// holder from their tag without being scaled again.
			if (convertView == null) {
				cellView = getLayoutInflater().inflate(
						R.layout.adapter_score_list, parent, false);

				holder = new ViewHolder();
				holder.titleView = (TextView) cellView
						.findViewById(R.id.txt_score_title);
				holder.usView = (TextView) cellView
						.findViewById(R.id.txt_score_us);
				holder.themView = (TextView) cellView
						.findViewById(R.id.txt_score_them);

				screenScaler.setScaledSize(150, 720);
				LinearLayout.LayoutParams usParams = (LinearLayout.LayoutParams) cellView
						.findViewById(R.id.txt_score_us).getLayoutParams();
				usParams.width = screenScaler.scaledWidth;
				usParams.topMargin = usParams.bottomMargin = screenScaler
						.scaleHeight(5);

				LinearLayout.LayoutParams themParams = (LinearLayout.LayoutParams) cellView
						.findViewById(R.id.txt_score_them).getLayoutParams();
				themParams.width = screenScaler.scaledWidth;
				themParams.topMargin = themParams.bottomMargin = screenScaler
						.scaleHeight(5);

				holder.usView.setTypeface(FontLoader.bodyTypeface);
				holder.themView.setTypeface(FontLoader.bodyTypeface);
				holder.titleView.setTypeface(FontLoader.bodyTypeface);

				holder.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(22));
				holder.usView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(22));
				holder.themView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(22));

				cellView.setTag(holder);
			} else {
				cellView = convertView;
				holder = (ViewHolder) cellView.getTag();
			}

			// The last row is the total: its score cells lose their 5-unit margins and get size 25
			// text, the title colour and the total background. This styling goes onto whichever
			// cell view is shown at this position.
			if (position == getCount() - 1) {
				screenScaler.setScaledSize(150, 720);
				LinearLayout.LayoutParams usParams = (LinearLayout.LayoutParams) cellView
						.findViewById(R.id.txt_score_us).getLayoutParams();
				usParams.width = screenScaler.scaledWidth;
				usParams.topMargin = usParams.bottomMargin = screenScaler
						.scaleHeight(0);

				LinearLayout.LayoutParams themParams = (LinearLayout.LayoutParams) cellView
						.findViewById(R.id.txt_score_them).getLayoutParams();
				themParams.width = screenScaler.scaledWidth;
				themParams.topMargin = themParams.bottomMargin = screenScaler
						.scaleHeight(0);
				holder.titleView.setTextColor(getResources().getColor(
						R.color.colorTitleText));
				holder.titleView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(25));

				holder.usView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(25));

				holder.themView.setTextSize(
						TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(25));

				holder.usView.setBackgroundResource(R.drawable.bg_total);
				holder.themView.setBackgroundResource(R.drawable.bg_total);
			}

			// Set cell values
			holder.titleView.setText(rowTitles.get(position));

			// The int is widened to long for formatCompactNumber. Negative totals such as -645
			// pass through as they are. With no scores read (err) the row has its title alone.
			if (position < myScores.size() && position < opponentScores.size()) {
				holder.usView
						.setText(screenScaler.formatCompactNumber((long) myScores
								.get(position).intValue()));

				holder.themView
						.setText(screenScaler.formatCompactNumber((long) opponentScores
								.get(position).intValue()));
			}

			return cellView;
		}
	}

	// Holder class for a score row
	private class ViewHolder {
		/**
		 * Holds one row's three text views, stored in the row view's tag.
		 */
		TextView titleView, usView, themView;
	}
}
