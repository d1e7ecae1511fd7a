package com.welritia.buracomultiplayer;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lantafen.Card;
import com.lantafen.CardList;
import com.utils.CommonData;
import com.utils.SoundManager;
import com.welritia.rummy.MeldChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The offline table (Buraco Aberto, Help.java): the user at the bottom against bots, two players
 * when CommonData.twoPlayerTable is set, else four in two partnerships (the partner at the top).
 * The table's drawing and its meld checks (MeldChecker) are kept apart from the turns, so the
 * online table can take them.
 */
public class PlayingActivity extends BaseActivity implements View.OnClickListener {

	// Set while a game screen is alive / while an offline game runs; the table's handler.
	public static PlayingActivity currentInstance;
	public static String activeState;
	public static Handler messageHandler;

	// The code never names the suits; each letter gets one symbol and colour.
	static final String[] SUITS = { "K", "S", "F", "L" };
	static final String[] SYMBOLS = { "\u2665", "\u2660", "\u2666", "\u2663" };
	static final String[] RANKS = { "", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K" };

	MeldChecker checker = new MeldChecker();
	Handler turnHandler = new Handler();
	Random random = new Random();
	int players;
	// Seat 0 is the user; turns go 0, 1, 2, 3; side = seat % 2.
	ArrayList<ArrayList<Card>> hands = new ArrayList<ArrayList<Card>>();
	ArrayList<Card> drawPile = new ArrayList<Card>();
	ArrayList<Card> discardPile = new ArrayList<Card>();
	ArrayList<ArrayList<Card>> mortos = new ArrayList<ArrayList<Card>>();
	boolean[] mortoTaken = new boolean[2];
	int turn, wentOut;
	boolean drawn, over;

	TextView[] seatViews;
	String[] seatNames;
	TextView drawView, morto1View, morto2View, statusText;
	LinearLayout discardRow, ourMeldsView, theirMeldsView, handRow;
	Button meldButton, discardButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.table);
		SoundManager.getInstance(getApplicationContext());
		currentInstance = this;
		players = CommonData.getInstance().twoPlayerTable ? 2 : 4;
		TextView left = (TextView) findViewById(R.id.txt_seat_left);
		TextView top = (TextView) findViewById(R.id.txt_seat_top);
		TextView right = (TextView) findViewById(R.id.txt_seat_right);
		seatViews = players == 2 ? new TextView[] { null, top } : new TextView[] { null, right, top, left };
		if (players == 2) {
			left.setVisibility(View.GONE);
			right.setVisibility(View.GONE);
		}
		drawView = (TextView) findViewById(R.id.txt_draw);
		morto1View = (TextView) findViewById(R.id.txt_morto1);
		morto2View = (TextView) findViewById(R.id.txt_morto2);
		statusText = (TextView) findViewById(R.id.txt_status);
		discardRow = (LinearLayout) findViewById(R.id.lnr_discard);
		ourMeldsView = (LinearLayout) findViewById(R.id.lnr_our_melds);
		theirMeldsView = (LinearLayout) findViewById(R.id.lnr_their_melds);
		handRow = (LinearLayout) findViewById(R.id.lnr_hand);
		meldButton = (Button) findViewById(R.id.btn_meld);
		discardButton = (Button) findViewById(R.id.btn_discard);
		drawView.setOnClickListener(this);
		discardRow.setOnClickListener(this);
		meldButton.setOnClickListener(this);
		discardButton.setOnClickListener(this);
		startGame();
	}

	/** The offline game: bots in the other seats, Scoreboard's Exit and Play Again, a first deal. */
	void startGame() {
		// The bots get distinct names and pictures from MeldChecker's tables.
		seatNames = new String[players];
		ArrayList<Integer> bots = new ArrayList<Integer>();
		for (int i = 0; i < checker.playerName.length; i++)
			bots.add(i);
		Collections.shuffle(bots, random);
		for (int seat = 1; seat < players; seat++) {
			seatNames[seat] = checker.playerName[bots.get(seat)];
			seatViews[seat].setCompoundDrawablesWithIntrinsicBounds(0, checker.imgArr[bots.get(seat)], 0, 0);
		}
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					String en = new JSONObject(msg.obj.toString()).getString("en");
					if (en.equals("BL")) {
						finish();
					} else if (en.equals("RESET_ALL")) {
						deal();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		activeState = "OFFLINE";
		deal();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		turnHandler.removeCallbacksAndMessages(null);
		if (currentInstance == this) {
			currentInstance = null;
			activeState = null;
			messageHandler = null;
		}
	}

	/** A card as dealt: points follow the rank, 2s start as wild cards, jokers always are. */
	public static Card card(String suit, int value) {
		Card card = new Card();
		card.setSuit(suit);
		card.setValue(value);
		card.setPoints(value);
		card.setJoker(suit.equals("J"));
		card.setWild(value == 2);
		return card;
	}

	/** 108 cards shuffled; two mortos of 11, 11 cards a player, the rest is the draw pile. */
	void deal() {
		ArrayList<Card> deck = new ArrayList<Card>();
		for (int pack = 0; pack < 2; pack++) {
			for (String suit : SUITS)
				for (int value = 1; value <= 13; value++)
					deck.add(card(suit, value));
			deck.add(card("J", 0));
			deck.add(card("J", 1));
		}
		Collections.shuffle(deck, random);
		mortos.clear();
		hands.clear();
		for (int i = 0; i < 2 + players; i++) {
			ArrayList<Card> pile = new ArrayList<Card>(deck.subList(0, 11));
			deck.subList(0, 11).clear();
			(i < 2 ? mortos : hands).add(pile);
		}
		drawPile = deck;
		discardPile.clear();
		checker.myMeldsList.clear();
		checker.cpuMeldsList.clear();
		mortoTaken = new boolean[2];
		wentOut = -1;
		over = false;
		turn = players - 1;
		SoundManager.playCardDealing();
		endTurn();
	}

	// ---- The table's drawing

	void drawTable() {
		for (int seat = 1; seat < players; seat++) {
			seatViews[seat].setText(seatNames[seat] + "\n" + hands.get(seat).size() + " cards");
			seatViews[seat].setTextColor(turn == seat ? Color.YELLOW : Color.WHITE);
		}
		drawView.setText("" + drawPile.size());
		morto1View.setVisibility(mortos.size() > 0 ? View.VISIBLE : View.INVISIBLE);
		morto2View.setVisibility(mortos.size() > 1 ? View.VISIBLE : View.INVISIBLE);
		showCards(discardRow, discardPile, 24, false);
		showMelds(ourMeldsView, melds(0), true);
		showMelds(theirMeldsView, melds(1), false);
		Collections.sort(hands.get(0));
		checker.sortBySuit(hands.get(0));
		showCards(handRow, hands.get(0), 40, true);
	}

	void showMelds(LinearLayout view, ArrayList<CardList> melds, boolean tap) {
		view.removeAllViews();
		for (int i = 0; i < melds.size(); i++) {
			LinearLayout row = new LinearLayout(this);
			row.setPadding(0, 0, 0, 2);
			showCards(row, melds.get(i).getCards(), 22, false);
			if (tap) {
				row.setTag(i);
				row.setOnClickListener(this);
			}
			view.addView(row);
		}
	}

	/** One plain card shape a card, its rank and suit written on it; width in dp. */
	void showCards(LinearLayout row, ArrayList<Card> cards, int width, boolean tap) {
		float dp = getResources().getDisplayMetrics().density;
		row.removeAllViews();
		for (Card card : cards) {
			TextView view = new TextView(this);
			int suit = card.getSuitValue() - 1;
			view.setText(suit < 0 ? "\u2605\nJkr" : RANKS[card.getValue()] + "\n" + SYMBOLS[suit]);
			view.setTextColor(suit < 0 ? Color.BLUE : suit % 2 == 0 ? Color.RED : Color.BLACK);
			view.setTextSize(width / 2.2f);
			view.setGravity(Gravity.CENTER);
			view.setIncludeFontPadding(false);
			if (tap && card.getSelected())
				view.setBackgroundColor(Color.YELLOW);
			else
				view.setBackgroundResource(R.drawable.card_front);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (width * dp), (int) (width * 1.4f * dp));
			params.rightMargin = (int) dp;
			if (tap) {
				view.setTag(card);
				view.setOnClickListener(this);
			}
			row.addView(view, params);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == drawView) {
			draw(0);
		} else if (v == discardRow) {
			takePile(0);
		} else if (v == meldButton) {
			meld(0, selected());
		} else if (v == discardButton) {
			if (selected().size() == 1)
				discard(0, selected().get(0));
			else
				statusText.setText("Select one card to discard");
		} else if (v.getTag() instanceof Card) {
			Card card = (Card) v.getTag();
			card.setSelected(!card.getSelected());
			drawTable();
		} else if (v.getTag() instanceof Integer) {
			addTo(0, (Integer) v.getTag(), selected());
		}
	}

	ArrayList<Card> selected() {
		ArrayList<Card> cards = new ArrayList<Card>();
		for (Card card : hands.get(0))
			if (card.getSelected())
				cards.add(card);
		return cards;
	}

	// ---- The meld checks, on copies, so that a refused meld changes no card

	ArrayList<CardList> melds(int side) {
		return side == 0 ? checker.myMeldsList : checker.cpuMeldsList;
	}

	static ArrayList<Card> copies(ArrayList<Card> cards) {
		ArrayList<Card> copies = new ArrayList<Card>();
		for (Card card : cards)
			copies.add(card.copy());
		return copies;
	}

	/** The new meld the cards make, laid out, or null when checkMeldSet refuses it. */
	ArrayList<Card> newMeld(ArrayList<Card> cards) {
		ArrayList<Card> meld = copies(cards);
		return checker.checkMeldSet(meld) ? arrange(checker, meld) : null;
	}

	/** The meld with the cards added, laid out, or null when checkMeldChain refuses them. */
	ArrayList<Card> addedMeld(ArrayList<Card> meld, ArrayList<Card> cards) {
		ArrayList<Card> added = copies(cards);
		checker.cpuSideCard = copies(meld);
		if (cards.isEmpty() || !checker.checkMeldChain(added))
			return null;
		added.addAll(checker.cpuSideCard);
		return arrange(checker, added);
	}

	/**
	 * Rank order: the natural cards by points, the wild card in the gap it fills, else at an end
	 * (a 2 of the suit before a 3 is a natural 2); its points become the rank it stands for.
	 */
	public static ArrayList<Card> arrange(MeldChecker checker, ArrayList<Card> cards) {
		ArrayList<Card> meld = new ArrayList<Card>(cards);
		Card wild = null;
		for (int i = 0; i < meld.size() && wild == null; i++)
			if (meld.get(i).isWildCard())
				wild = meld.remove(i);
		checker.sortValues(meld);
		if (wild != null) {
			int at = meld.size();
			for (int i = 1; i < meld.size(); i++)
				if (meld.get(i).getPoints() - meld.get(i - 1).getPoints() == 2)
					at = i;
			Card first = meld.get(0);
			boolean two = wild.getValue() == 2 && wild.getSuit().equals(first.getSuit());
			if (at == meld.size() && (meld.get(at - 1).getPoints() == 14 || two && first.getPoints() == 3))
				at = 0;
			wild.setPoints(at == 0 ? first.getPoints() - 1 : meld.get(at - 1).getPoints() + 1);
			wild.setWild(!two || wild.getPoints() != 2);
			meld.add(at, wild);
		}
		return meld;
	}

	public static boolean isClean(MeldChecker checker, ArrayList<Card> meld) {
		return meld.size() >= 7 && checker.countWildCard(meld) == 0;
	}

	boolean hasClean(int side) {
		for (CardList meld : melds(side))
			if (isClean(checker, meld.getCards()))
				return true;
		return false;
	}

	boolean mortoFor(int side) {
		return !mortoTaken[side] && !mortos.isEmpty();
	}

	/**
	 * A meld may leave the hand empty while a morto waits for the side; else two cards must stay,
	 * or one to go out with, for a side that has taken its morto and has a clean canastra.
	 */
	boolean canLeave(int seat, int left, ArrayList<Card> meld) {
		return left >= 2 || mortoFor(seat % 2)
				|| left == 1 && mortoTaken[seat % 2] && (hasClean(seat % 2) || isClean(checker, meld));
	}

	// ---- The moves (the user's taps and the bots alike); a refused one says so and changes nothing

	boolean refuse(int seat, String why) {
		if (seat == 0)
			statusText.setText(why);
		return false;
	}

	boolean canMove(int seat, boolean afterDraw) {
		if (over || turn != seat)
			return refuse(seat, "Wait for your turn");
		if (drawn != afterDraw)
			return refuse(seat, drawn ? "You have drawn: meld, or discard a card" : "Draw a card or take the discard pile first");
		return true;
	}

	boolean draw(int seat) {
		if (!canMove(seat, false))
			return false;
		hands.get(seat).add(drawPile.remove(drawPile.size() - 1));
		return drawn(seat);
	}

	boolean takePile(int seat) {
		if (!canMove(seat, false))
			return false;
		if (discardPile.isEmpty())
			return refuse(seat, "The discard pile is empty");
		hands.get(seat).addAll(discardPile);
		discardPile.clear();
		return drawn(seat);
	}

	boolean drawn(int seat) {
		drawn = true;
		SoundManager.playCardPickDiscard();
		return moved(seat);
	}

	boolean moved(int seat) {
		if (seat == 0)
			statusText.setText("Select cards to meld, tap one of your melds to add them, or discard one");
		drawTable();
		return true;
	}

	boolean meld(int seat, ArrayList<Card> cards) {
		if (!canMove(seat, true))
			return false;
		ArrayList<Card> meld = newMeld(cards);
		if (meld == null || !canLeave(seat, hands.get(seat).size() - cards.size(), meld))
			return refuse(seat, "That meld is refused: a run of 3 or more of one suit, one wild card at most");
		CardList list = new CardList();
		list.addCards(meld);
		melds(seat % 2).add(list);
		return laid(seat, cards);
	}

	boolean addTo(int seat, int index, ArrayList<Card> cards) {
		if (!canMove(seat, true))
			return false;
		CardList target = melds(seat % 2).get(index);
		ArrayList<Card> meld = addedMeld(target.getCards(), cards);
		if (meld == null || !canLeave(seat, hands.get(seat).size() - cards.size(), meld))
			return refuse(seat, "Those cards do not fit that meld");
		target.getCards().clear();
		target.addCards(meld);
		return laid(seat, cards);
	}

	boolean laid(int seat, ArrayList<Card> cards) {
		removeSame(hands.get(seat), cards);
		SoundManager.playSpread();
		// Batida direta: the morto is the new hand and the turn goes on.
		if (hands.get(seat).isEmpty())
			takeMorto(seat);
		return moved(seat);
	}

	/** Takes out these very cards (a twin is equal to its card, so remove(Object) could take it). */
	static void removeSame(ArrayList<Card> from, ArrayList<Card> cards) {
		for (Card card : cards)
			for (int i = 0; i < from.size(); i++)
				if (from.get(i) == card) {
					from.remove(i);
					break;
				}
	}

	void takeMorto(int seat) {
		hands.get(seat).addAll(mortos.remove(0));
		mortoTaken[seat % 2] = true;
		SoundManager.playMagicCollect();
	}

	boolean discard(int seat, Card card) {
		if (!canMove(seat, true))
			return false;
		ArrayList<Card> hand = hands.get(seat);
		if (hand.size() == 1 && !mortoFor(seat % 2) && !(mortoTaken[seat % 2] && hasClean(seat % 2)))
			return refuse(seat, "To go out your side needs its morto and a clean canastra");
		ArrayList<Card> one = new ArrayList<Card>();
		one.add(card);
		removeSame(hand, one);
		card.setSelected(false);
		discardPile.add(card);
		SoundManager.playCardPickDiscard();
		if (hand.isEmpty()) {
			if (mortoFor(seat % 2))
				takeMorto(seat);
			else
				wentOut = seat % 2;
		}
		endTurn();
		return true;
	}

	/**
	 * An empty draw pile takes a morto left over; the round ends when a side goes out or nothing
	 * is left to draw. Otherwise the next seat plays.
	 */
	void endTurn() {
		if (drawPile.isEmpty() && !mortos.isEmpty())
			drawPile.addAll(mortos.remove(0));
		if (wentOut >= 0 || drawPile.isEmpty()) {
			endRound();
			return;
		}
		turn = (turn + 1) % players;
		drawn = false;
		drawTable();
		if (turn == 0) {
			SoundManager.playUserTurn();
			statusText.setText("Your turn: draw a card or take the discard pile");
		} else {
			statusText.setText(seatNames[turn] + " plays");
			turnHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					botTurn(turn);
				}
			}, 1000);
		}
	}

	// ---- The bots

	/**
	 * Pile or draw (isPickSafe), melds (findSequence), single cards (getTopLeftRight), a natural card in place of
	 * a meld's wild card (canReplaceWildCard, valueReplace; arrange moves the wild card to an end), discard (getTopCard).
	 */
	void botTurn(int seat) {
		ArrayList<Card> hand = hands.get(seat);
		if (!discardPile.isEmpty() && checker.isPickSafe(hand, discardPile, melds(seat % 2)))
			takePile(seat);
		else
			draw(seat);
		int side = players == 2 || seat == 2 ? checker.topSide : seat == 1 ? checker.rightSide : checker.leftSide;
		boolean moved = true;
		while (moved) {
			moved = false;
			for (ArrayList<Card> run : checker.findSequence(hand))
				if (meld(seat, run)) {
					moved = true;
					break;
				}
			if (!moved) {
				ArrayList<Card> one = checker.getTopLeftRight(side, hand, players == 2);
				moved = !one.isEmpty() && addTo(seat, checker.lastMeldIndex, one);
				// getTopLeftRight may have put an ace at 14 for a meld that refused it.
				if (!one.isEmpty() && !moved)
					one.get(0).setPoints(one.get(0).getValue());
			}
			if (!moved && checker.canReplaceWildCard(side, hand, players == 2)) {
				ArrayList<Card> natural = checker.valueReplace(side, hand, players == 2);
				moved = addTo(seat, checker.lastMeldIndex, natural);
			}
		}
		discard(seat, checker.getTopCard(hand, melds(seat % 2), melds(1 - seat % 2)));
	}

	// ---- The end of the round

	JSONObject score(int side) throws JSONException {
		ArrayList<Card> left = new ArrayList<Card>();
		for (int seat = side; seat < players; seat += 2)
			left.addAll(hands.get(seat));
		return score(checker, melds(side), left, wentOut == side, mortoTaken[side]);
	}

	/** A side's score from the rules (Help.java card values; the bonuses of Scoreboard's WIN); the online stand-in's too. */
	public static JSONObject score(MeldChecker checker, ArrayList<CardList> melds, ArrayList<Card> left, boolean wentOut,
			boolean mortoTaken) throws JSONException {
		int table = 0, dirty = 0, clean = 0, aceToAce = 0, hand = 0;
		for (CardList meld : melds) {
			for (Card card : meld.getCards())
				table += value(card);
			if (isClean(checker, meld.getCards()) && meld.getCards().size() == 14) // a clean run from ace to ace
				aceToAce++;
			else if (isClean(checker, meld.getCards()))
				clean++;
			else if (meld.getCards().size() >= 7)
				dirty++;
		}
		for (Card card : left)
			hand -= value(card);
		int out = wentOut ? 100 : 0;
		int pot = mortoTaken ? 0 : -100;
		return new JSONObject().put("DC", dirty * 100).put("CC", clean * 200).put("C5", aceToAce * 500).put("RC", 0)
				.put("T", table).put("GO", out).put("CH", hand).put("pot", pot)
				.put("TOTAL", dirty * 100 + clean * 200 + aceToAce * 500 + table + out + hand + pot);
	}

	public static int value(Card card) {
		int value = card.getValue();
		return card.getSuit().equals("J") ? 20 : value == 2 ? 10 : value == 1 ? 15 : value >= 8 ? 10 : 5;
	}

	void endRound() {
		over = true;
		turnHandler.removeCallbacksAndMessages(null);
		drawTable();
		try {
			JSONObject data = new JSONObject().put("score", new JSONArray().put(score(0)).put(score(1)));
			JSONObject win = new JSONObject().put("err", false).put("en", "WIN").put("data", data);
			Intent intent = new Intent(this, Scoreboard.class);
			intent.putExtra("windata", win.toString());
			intent.putExtra("PlayType", "Offline");
			intent.putExtra("Player", players == 2);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
