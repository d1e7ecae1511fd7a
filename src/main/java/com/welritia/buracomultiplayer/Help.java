/*
 * Shows a help screen of five swipeable rule pages for a partnership card game, with a close
 * button and next/previous arrows. onCreate runs initialize, which builds the socket message
 * handler, finds and sizes the views and wires the click listeners; it then attaches
 * HelpPagerAdapter and a page listener that keeps currentPage in step with the pager. Every size
 * comes from the shared CommonData object: each step calls setScaledSize and then reads
 * scaledWidth and scaledHeight, so each read depends on the set call just before it. The static
 * handler closes the screen when one named socket event arrives, and finish clears it.
 */
package com.welritia.buracomultiplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Html.ImageGetter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.utils.CommonData;
import com.utils.DebugLog;
import com.utils.FontLoader;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONObject;

public class Help extends BaseActivity implements OnClickListener {

	/**
	 * Static so SocketManager can be handed it through setHandler; created in createHandler,
	 * registered again on every onResume, and set to null by finish.
	 */
	public static Handler handler;
	FontLoader fontManager;
	SoundManager soundManager;
	Context activity;
	/**
	 * Process-wide singleton; onResume points its context and activity at this screen, and its
	 * scaling methods convert design sizes into pixel sizes.
	 */
	CommonData screenScaler = CommonData.getInstance();

	FrameLayout mainFrame;
	/**
	 * The 19 slots are filled only when the fifth page is instantiated, from views named txt1 to
	 * txt19 in that page's layout.
	 */
	TextView titleView, pageTexts[] = new TextView[19];
	Button closeButton;
	ImageView nextButton, prevButton;
	Animation pulseAnimation;

	/**
	 * These four strings are rebuilt each time their page is instantiated, so they hold whatever
	 * page was built last.
	 */
	String introText;
	String dealText;
	String playText;
	String batidaText;

	private ViewPager pager;

	/**
	 * Mirrors the pager's position; written both by onPageSelected and by the arrow handlers in
	 * onClick, and read by updateNavButtons.
	 */
	int currentPage = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Must run before setAdapter, because pager is only assigned inside findViews.
		initialize();

		pager.setAdapter(new HelpPagerAdapter(getApplicationContext()));
		// A swipe moves the pager without going through onClick, so this listener is what keeps
		// currentPage and the arrow visibility correct after swiping.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				currentPage = position;
				updateNavButtons();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Grows the view to 120% around its centre over 500 ms, then reverses, repeating without
		// end.
		pulseAnimation = new ScaleAnimation(
				/* final float fromX */1.0f,
				/* final float toX */1.2f,
				/* final float fromY */ 1.0f,
				/* final float toY */1.2f,
				/* final int pivotXtype */Animation.RELATIVE_TO_SELF,
				/* final float pivotXValue */0.5f,
				/* final int pivotYType */Animation.RELATIVE_TO_SELF,
				/* final float pivotYValue */0.5f);

		pulseAnimation.setDuration(500);
		pulseAnimation.setRepeatMode(ScaleAnimation.REVERSE);
		pulseAnimation.setRepeatCount(ScaleAnimation.INFINITE);
	}

	protected void onResume() {
		super.onResume();

		// Run on every return to the foreground so the shared scaler and the socket messages are
		// bound to this instance again.
		screenScaler.context = this;
		screenScaler.activity = this;

		SocketManager.setHandler(handler);
	}

	/**
	 * Page 0 hides only the previous arrow, page 4 hides only the next arrow, and any other page
	 * shows both. Example: moving from page 1 to page 0 hides previous while next stays visible
	 * from before; moving from 4 to 3 shows both again.
	 */
	private void updateNavButtons() {
		if (currentPage == 0) {
			prevButton.setVisibility(View.GONE);
		} else if (currentPage == 4) {
			nextButton.setVisibility(View.GONE);
		} else {
			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Order matters: the handler must exist before it is given to SocketManager, and findViews
	 * must run before layoutViews, applyTitleStyle and setClickListeners, which all use the views
	 * it assigns.
	 */
	private void initialize() {
		fontManager = new FontLoader(getApplicationContext());
		soundManager = SoundManager.getInstance(getApplicationContext());
		activity = this;

		createHandler();
		screenScaler.socketManager = SocketManager.getInstance(activity);
		SocketManager.setHandler(handler);
		findViews();
		layoutViews();
		applyTitleStyle();
		setClickListeners();
	}

	/**
	 * The callback returns false, so the Handler's own handleMessage also runs; for a plain
	 * Handler that does nothing.
	 */
	private void createHandler() {
		handler = new Handler(new Callback() {

			// Only a message whose text contains "en" is parsed as JSON; text that is not JSON, or
			// an object without that key, throws and is only logged. With no match, eventName stays
			// empty and the screen stays open.
			public boolean handleMessage(Message msg) {
				String eventName = "";
				try {

					if (msg.obj != null) {
						if (msg.obj.toString().contains("en"))
							eventName = new JSONObject(msg.obj.toString())
									.getString("en");
					}

					// Matched without regard to case; finish here also sets the static handler to
					// null.
					if (eventName.equalsIgnoreCase("Conn_message_remove_and_closeActivity"))
							finish();

				} catch (Exception e) {
					e.printStackTrace();
				}

				return false;
			}
		});
	}

	private void setClickListeners() {
		closeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);
	}

	/**
	 * Text size is in raw pixels, scaled from a design width of 40.
	 */
	private void applyTitleStyle() {
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				screenScaler.scaleWidthFloat(40));
		titleView.setTypeface(FontLoader.bodyTypeface);
	}

	/**
	 * Each view's existing params object is edited in place. This runs from onCreate before the
	 * first layout pass, so the new values take effect without a setLayoutParams call.
	 */
	private void layoutViews() {
		android.widget.FrameLayout.LayoutParams params;

		screenScaler.setScaledSize(1042, 82);
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.txt_title).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		params.height = screenScaler.scaledHeight;
		params.topMargin = screenScaler.scaleHeight(20);

		screenScaler.setScaledSize(85, 85);
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.btn_close).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		// Width is used for both sides, so the close button stays square whatever the screen's
		// aspect ratio.
		params.height = screenScaler.scaledWidth;
		params.topMargin = screenScaler.scaleHeight(25);
		// Horizontal margins use scaleWidthValue and vertical ones use scaleHeight, so each
		// follows its own screen axis.
		params.rightMargin = screenScaler.scaleWidthValue(25);

		screenScaler.setScaledSize(1115, 600);
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.frm_ViewPager).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		params.height = screenScaler.scaledHeight;
		params.topMargin = screenScaler.scaleHeight(50);

		// Matches the 1000 by 560 size that instantiateItem gives each page's root container.
		screenScaler.setScaledSize(1000, 560);
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.mPager).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		params.height = screenScaler.scaledHeight;

		screenScaler.setScaledSize(52, 71);
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.img_prev).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		params.height = screenScaler.scaledHeight;
		params.topMargin = screenScaler.scaleHeight(40);
		params.leftMargin = screenScaler.scaleWidthValue(25);

		// No setScaledSize call comes before this block, so the next arrow reuses the 52 by 71
		// size set for the previous arrow.
		params = (android.widget.FrameLayout.LayoutParams) findViewById(
				R.id.img_next).getLayoutParams();
		params.width = screenScaler.scaledWidth;
		params.height = screenScaler.scaledHeight;
		params.topMargin = screenScaler.scaleHeight(40);
		params.rightMargin = screenScaler.scaleWidthValue(25);

		// currentPage is still 0 at this point, so the screen opens with the previous arrow
		// hidden.
		updateNavButtons();
	}

	private void findViews() {
		mainFrame = (FrameLayout) findViewById(R.id.main_frame);
		pager = (ViewPager) findViewById(R.id.mPager);

		titleView = (TextView) findViewById(R.id.txt_title);
		closeButton = (Button) findViewById(R.id.btn_close);

		nextButton = (ImageView) findViewById(R.id.img_next);
		prevButton = (ImageView) findViewById(R.id.img_prev);
	}

	/**
	 * The three buttons share this listener and are told apart by comparing identities with the
	 * stored fields.
	 */
	@Override
	public void onClick(View view) {
		if (view == closeButton) {
			animateClick(view);
			// The 100 ms delay matches the press animation (50 ms down plus 50 ms back), so the
			// shrink plays before the screen closes. overridePendingTransition is called right
			// after finish so the exit uses the popup_close animation.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					finish();
					overridePendingTransition(R.anim.none, R.anim.popup_close);
				}
			}, 100);

		} else if (view == nextButton) {
			animateClick(view);
			// 4 is the last index for the five pages from getCount. The field is changed before
			// setCurrentItem, and onPageSelected then writes the same value again.
			if (currentPage < 4) {
				pager.setCurrentItem(++currentPage, true);
			}
		} else if (view == prevButton) {
			animateClick(view);
			// Stops at page 0; otherwise it steps back one page with a smooth scroll.
			if (currentPage != 0) {
				pager.setCurrentItem(--currentPage, true);
			}
		}
	}

	/**
	 * Shrinks the view to 95% and back, 50 ms each way because one reversed repeat is set, for 100
	 * ms in all. Any running animation is cleared first so rapid taps restart cleanly.
	 */
	private void animateClick(final View view) {
		final ScaleAnimation scaleAnimation = new ScaleAnimation(
				/* final float fromX */1.0f,
				/* final float toX */0.95f,
				/* final float fromY */ 1.0f,
				/* final float toY */0.95f,
				/* final int pivotXtype */Animation.RELATIVE_TO_SELF,
				/* final float pivotXValue */0.5f,
				/* final int pivotYType */Animation.RELATIVE_TO_SELF,
				/* final float pivotYValue */0.5f);

		if (view.getAnimation() != null)
			view.clearAnimation();

		scaleAnimation.setRepeatCount(1);
		scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
		scaleAnimation.setDuration(50);
		view.startAnimation(scaleAnimation);
		// The listener is attached after startAnimation but still gets onAnimationStart, because
		// the animation only begins on the next drawn frame.
		scaleAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				SoundManager.playButtonClick();
				// Removing the listener while the press plays ignores repeated taps. It is
				// restored to this activity in onAnimationEnd, so the button stays dead if the
				// animation never ends.
				view.setOnClickListener(null);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setOnClickListener(Help.this);
			}
		});
	}

	/******
	 * Clears the static handler when the activity finishes
	 ******/

	public void finish() {
		super.finish();
		// Cleared after super.finish so the callback cannot act on this finishing screen through
		// the static field.
		handler = null;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}


	/*** Paging ****/
	public class HelpPagerAdapter extends PagerAdapter {

		private Context context;

		/**
		 * The context passed in is stored, but instantiateItem gets its inflater from the
		 * container's context.
		 */
		public HelpPagerAdapter(Context context) {
			this.context = context;
		}

		/**
		 * The pager calls this whenever a page comes into range, which can happen again for the
		 * same position after destroyItem, so all the content below is rebuilt each time.
		 * Positions 0 to 4 pick layouts help_page_1 to help_page_5. The default case falls back to
		 * the first page, but with getCount returning 5 no other position is requested.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View inflatedView;
			int layoutResId;

			switch (position) {
			case 0:
				DebugLog.log("_PAGE 1");
				layoutResId = R.layout.help_page_1;
				break;

			case 1:
				DebugLog.log("_PAGE 2  ");
				layoutResId = R.layout.help_page_2;
				break;

			case 2:
				DebugLog.log("_PAGE 3");
				layoutResId = R.layout.help_page_3;
				break;

			case 3:
				DebugLog.log("_PAGE 4");
				layoutResId = R.layout.help_page_4;
				break;

			case 4:
				DebugLog.log("_PAGE 5");
				layoutResId = R.layout.help_page_5;
				break;

			default:
				DebugLog.log("_PAGE 1");
				layoutResId = R.layout.help_page_1;
				break;
			}

			// Inflated without a parent; the view is attached to the container only at the end of
			// this method.
			inflatedView = inflater.inflate(layoutResId, null);

			// finding views and layouting //
			if (layoutResId == R.layout.help_page_1) {

				introText = "<br><font color=#e4af19>Intro</font>"
						+ "<br>Buraco "
						+ "Aberto is a four-player partnership game related to\u00a0"
						+ "Canasta, and in some ways similar to\u00a0"
						+ "Samba, in that the aim is to meld combinations of seven or more cards that can be of\u00a0"
						+ "<font color=#e4af19>Sequences</font>\u00a0in a suit. As in several of the newer games of this family each team is dealt an extra hand of cards which is picked up by the first member the team who plays all the cards from their initial hand.<br>"
						+ "<br><br><font color=#e4af19>Players and Cards:</font>"
						+ "<br>There are normally 4 players in two fixed partnerships. The deal and play are clockwise. A 108-card pack is used, consisting of two standard 52-card packs with four wild jokers, known as\u00a0"
						+ "curing\u00e3o. The twos, known as\u00a0"
						+ "curinga\u00a0can be used either as wild cards or as natural twos in sequences. The card values are:<br><br><br>"

						+ "\t\t\t\t\t\t<img src='dot'/>&nbsp;Each joker: <font color=#e4af19>20 points</font><br>"
						+ "\t\t\t\t\t\t<img src='dot'/>&nbsp;Each two: <font color=#e4af19>10 points</font><br>"
						+ "\t\t\t\t\t\t<img src='dot'/>&nbsp;Each ace: <font color=#e4af19>15 points</font><br>"
						+ "\t\t\t\t\t\t<img src='dot'/>&nbsp;Each K, Q, J, 10, 9 or 8: <font color=#e4af19>10 points</font><br>"
						+ "\t\t\t\t\t\t<img src='dot'/>&nbsp;Each 7, 6, 5, 4 or 3: <font color=#e4af19>5 points.</font>";

				TextView txt1 = (TextView) inflatedView.findViewById(R.id.txt1);
				// The first page uses size 22; the other text pages use 20.
				txt1.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(22));
				txt1.setTypeface(FontLoader.bodyTypeface);

				// The getter turns each <img src='dot'/> tag into a drawable resource named dot.
				// Page 2's text has no image tags, so its fromHtml call passes no getter.
				txt1.setText(Html.fromHtml(introText,
						new DrawableImageGetter(), null));

				screenScaler.setScaledSize(1000, 560);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflatedView
						.findViewById(R.id.main1).getLayoutParams();

				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;

			} else if (layoutResId == R.layout.help_page_2) {

				dealText = "<br><font color=#e4af19>Deal:</font><br>Dealer is selected randomly."
						+ " The player to dealer's right cuts the cards and forms two 11-card piles (mortos) from the cut portion: these are put aside to be taken by the first player of each team who runs out of cards.<br>"
						+ "The dealer deals the cards one at a time from the remainder of the pack: 11 to each player. The remaining 42 cards are stacked face down to form the draw pile (monte). The game begins with the discard pile (lixo\u00a0or\u00a0baga\u00E7o) empty.<br><br>"

						+ "<font color=#e4af19>Melds:</font><br>The aim of the game is to score points by putting down melds. Each team keeps its melds together. Players can add cards to their own team's melds but not to melds put down by their opponents.<br>"
						+ "A meld consists of a\u00a0<font color=#e4af19>sequence</font>\u00a0(seguida)\u00a0of three or more consecutive cards of a suit. For this purpose the cards rank A-2-3-4-5-6-7-8-9-10-J-Q-K-A. It is possible to have a 14-card sequence with an ace at each end. A meld can contain at most one wild card (a joker or a two) as a substitute for a missing card. A two of the correct suit can alternatively be used as a natural card, immediately below the three, and it is possible for a sequence to contain a wild two or joker in addition to a natural two.<br><br>"

						+ "A sequence that contains a wild card is\u00a0<font color=#e4af19>dirty</font>\u00a0(suja): a sequence consisting entirely of natural cards is\u00a0<font color=#e4af19>clean</font>\u00a0(limpa). A sequence of seven or more cards is called a\u00a0canastra, and the team scores a bonus for this.<br>In Buraco Aberto there are\u00a0<font color=#e4af19>no sets of equal cards,</font> only sequences.";

				TextView txt2 = (TextView) inflatedView.findViewById(R.id.txt2);
				txt2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(20));
				txt2.setTypeface(FontLoader.bodyTypeface);
				txt2.setText(Html.fromHtml(dealText));

				screenScaler.setScaledSize(1000, 560);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflatedView
						.findViewById(R.id.main2).getLayoutParams();

				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
			} else if (layoutResId == R.layout.help_page_3) {

				playText = "<br><font color=#e4af19>Play:</font><br>The first player, to the right of the"
						+ " dealer, takes the top card of the draw pile, looks at it, and decides whether or not to keep it. The options for the first player are:<br><br>"
						+ "\t\t\t\t<img src='dot'/>&nbsp;Keep the first card; possibly put down one or more melds; discard one card from hand<br>"
						+ "\t\t\t\t\tface up to end the first player's turn.<br><br>"
						+ "\t\t\t\t<img src='dot'/>&nbsp;Discard the first card face up; take a second card from the draw pile; possibly put down<br>"
						+ "\t\t\t\t\tone or more melds; discard a second card face up on top of the first to end turn.<br><br>"
						+ "Thereafter, the turn to play passes counter-clockwise and each turn consists of:<br><br>"
						+ "\t\t\t\t<img src='dot'/>&nbsp;Taking either the top card of the face-down draw pile or the\u00a0<font color=#e4af19>whole</font>\u00a0of the face-up discard<br>"
						+ "\t\t\t\t\tpile.<br><br>"
						+ "\t\t\t\t<img src='dot'/>&nbsp;Optionally putting down melds or adding cards to melds already put down by the player's<br>"
						+ "\t\t\t\t\tteam.<br><br>"
						+ "\t\t\t\t<img src='dot'/>&nbsp;Discarding one card face up on the discard pile.<br><br>"
						+ "In this open game, the cards of the discard pile are overlapped, so that all their values can be seen.";

				TextView txt3 = (TextView) inflatedView.findViewById(R.id.txt3);
				txt3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(20));
				txt3.setTypeface(FontLoader.bodyTypeface);
				txt3.setText(Html.fromHtml(playText, new DrawableImageGetter(),
						null));

				screenScaler.setScaledSize(1000, 560);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflatedView
						.findViewById(R.id.main3).getLayoutParams();

				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
			} else if (layoutResId == R.layout.help_page_4) {

				batidaText = "<br><font color=#e4af19>Play:</font><br>The first player who gets rid of the"
						+ " last card from his or her hand picks up takes the first\u00a0morto\u00a0of 11 cards to use as a new hand. The second\u00a0morto\u00a0is taken by the first player of the other team who runs out of cards. Running out of cards is known as a\u00a0batida\u00a0and there are two types:<br>"

						+ "\t\t<img src='dot'/>&nbsp;<font color=#e4af19>batida direta\u00a0(or\u00a0batida seco) </font>in which all the player's cards are melded. The player picks<br>"
						+ "\t\t\tup the\u00a0morto\u00a0and carries on melding, until the turn is ended by discarding from the new hand.<br><br>"
						+ "\t\t<img src='dot'/>&nbsp;<font color=#e4af19>batida indireta: </font>when a player discards his or her last card to claim a\u00a0morto, the new 11-card<br>"
						+ "\t\t\thand cannot be used until the player's next turn.<br><br>"
						+ "When a team has taken its\u00a0morto, either player of that team can end the play with a second\u00a0batida\u00a0if the following conditions are fulfilled:<br>"
						+ "\t\t<img src='dot'/>&nbsp;The player melds all but one card from hand, and discards this last card.<br><br>"
						+ "\t\t<img src='dot'/>&nbsp;The team has melded at least one\u00a0canastra limpa\u00a0- a clean sequence of seven or more cards<br>"
						+ "\t\t\t<font color=#e4af19>without a wild card.</font><br><br>"
						+ "If the draw pile runs out before both the\u00a0mortos\u00a0have been taken, then a\u00a0morto\u00a0is converted into a new draw pile of 11 cards, and play continues. If the draw pile becomes empty and both\u00a0mortos\u00a0have been used, the play ends. The turn of the player who took the last card from the draw pile is completed, and the points are then counted.";

				TextView txt4 = (TextView) inflatedView.findViewById(R.id.txt4);
				txt4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
						screenScaler.scaleWidthFloat(20));
				txt4.setTypeface(FontLoader.bodyTypeface);
				txt4.setText(Html.fromHtml(batidaText,
						new DrawableImageGetter(), null));

				screenScaler.setScaledSize(1000, 560);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflatedView
						.findViewById(R.id.main4).getLayoutParams();

				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;
			} else if (layoutResId == R.layout.help_page_5) {
				// Views are found by name, so j = 0 resolves "txt1" and j = 18 resolves "txt19";
				// the 19 names must exist in help_page_5 for the calls below to succeed.
				for (int j = 0; j < pageTexts.length; j++) {
					pageTexts[j] = (TextView) inflatedView
							.findViewById(getResources().getIdentifier(
									"txt" + (j + 1), "id", getPackageName()));
					pageTexts[j].setTextSize(TypedValue.COMPLEX_UNIT_PX,
							screenScaler.scaleWidthFloat(20));
					pageTexts[j].setTypeface(FontLoader.bodyTypeface);
				}

				screenScaler.setScaledSize(1000, 560);
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) inflatedView
						.findViewById(R.id.main5).getLayoutParams();

				params.width = screenScaler.scaledWidth;
				params.height = screenScaler.scaledHeight;

				// Only the width of the 700 by 720 size is used for lin_middle; its height is left
				// as the layout defines it.
				screenScaler.setScaledSize(700, 720);
				LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) inflatedView
						.findViewById(R.id.lin_middle).getLayoutParams();
				lparams.width = screenScaler.scaledWidth;
				lparams.topMargin = screenScaler.scaleHeight(20);
				lparams.bottomMargin = screenScaler.scaleHeight(20);

				lparams = (LinearLayout.LayoutParams) inflatedView
						.findViewById(R.id.lin1).getLayoutParams();
				// This horizontal margin is scaled on the height axis, unlike the horizontal
				// margins in layoutViews.
				lparams.rightMargin = screenScaler.scaleHeight(40);

				// Indices 3 to 9 are txt4 to txt10, and the loop below covers txt12 to txt18.
				// Those views get a 20-unit bottom gap, while txt1 to txt3, txt11 and txt19 keep
				// the margins from the layout.
				for (int i = 3; i < 10; i++) {
					lparams = (LinearLayout.LayoutParams) pageTexts[i]
							.getLayoutParams();
					lparams.bottomMargin = screenScaler.scaleHeight(20);
				}

				for (int i = 11; i < 18; i++) {
					lparams = (LinearLayout.LayoutParams) pageTexts[i]
							.getLayoutParams();
					lparams.bottomMargin = screenScaler.scaleHeight(20);
				}
			}

			// The view itself is returned as the page key, which is why isViewFromObject can
			// compare by identity and destroyItem can cast it back to a View.
			container.addView(inflatedView, 0);
			return inflatedView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public int getCount() {
			// Must stay in step with the last-page index 4 used in updateNavButtons and onClick.
			return 5;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Looks up each image name first among the app's drawables, then among the platform's
	 * drawables in the "android" package, and returns null when neither has it or when loading
	 * fails.
	 */
	private class DrawableImageGetter implements ImageGetter {

		@Override
		public Drawable getDrawable(String source) {
			try {
				int id = getResources().getIdentifier(source, "drawable",
						getPackageName());
				if (id == 0) {
					id = getResources().getIdentifier(source, "drawable",
							"android");
				}
				if (id == 0) {
					return null;
				}

				Drawable d = getResources().getDrawable(id);
				// Html.fromHtml draws the drawable at its bounds, so it is given a square of 20
				// scaled height units to sit in line with text of about that size.
				d.setBounds(0, 0, screenScaler.scaleHeight(20),
						screenScaler.scaleHeight(20));

				return d;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
