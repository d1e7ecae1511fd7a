/*
 * Mirrors a server-run table on the offline table screen. The parent's move methods are overridden
 * so each move only sends a request, and nothing changes locally until the server answers. Every
 * incoming message goes through follow: the intent's first one, the queued ones, and socket
 * messages through the static handler. follow either opens another screen, closes this one, or
 * passes a table snapshot to show. show rebuilds hands, piles, mortos and melds from that snapshot
 * and keeps tableId and bootValue, which later requests reuse.
 */
package com.welritia.buracomultiplayer;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lantafen.Card;
import com.lantafen.CardList;
import com.utils.CommonData;
import com.utils.PrefrenceManager;
import com.utils.RequestBuilder;
import com.utils.SocketManager;
import com.utils.SoundManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The online table: the offline game's table, drawing and cards (PlayingActivity), with the user's
 * moves sent to the server as requests and the table following the server's events (their payloads
 * are described once, in the stand-in server's Tables.java). The user's seat at the table is
 * CommonData.userSeat; the table is drawn from the user's seat, which is seat 0 here.
 */
public class PlayingActivityOnline extends PlayingActivity {

	// The table's handler, set while the screen is alive.
	public static Handler messageHandler;

	CommonData gameData = CommonData.getInstance();
	/**
	 * Set by show from each snapshot's t_id; every request that names the table sends it.
	 */
	String tableId;
	/**
	 * The snapshot's bv, sent back with the GS request when a round resets.
	 */
	long bootValue;

	@Override
	void startGame() {
		// The online table's own buttons: the chat and the invite.
		findViewById(R.id.btn_chat).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_invite).setVisibility(View.VISIBLE);
		findViewById(R.id.btn_chat).setOnClickListener(this);
		findViewById(R.id.btn_invite).setOnClickListener(this);
		// Indexed by seat like hands; show fills seats 1 onward, seat 0 being the user.
		seatNames = new String[players];
		// Messages reach it through SocketManager once onResume registers it; each is parsed from
		// the text of msg.obj and passed to follow.
		messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					// Only what 107 is read as a maintenance notice, taking timeString from the
					// JSONObject in obj; every other message is treated as a table event.
					if (msg.what == 107) {
						statusText.setText("Server goes in Maintenance after " + ((JSONObject) msg.obj).getString("timeString"));
					} else {
						follow(new JSONObject(msg.obj.toString()));
					}
				} catch (JSONException e) {
					// A message that isn't valid JSON or lacks en is logged and dropped, and the
					// table stays as drawn.
					e.printStackTrace();
				}
			}
		};
		activeState = "ONLINE";
		try {
			// The intent brings the first message under GTI or, failing that, RJT; it is followed
			// before the queue so the queued events apply on top of it, oldest first, since
			// remove(0) takes from the head.
			follow(new JSONObject(getIntent().hasExtra("GTI") ? getIntent().getStringExtra("GTI") : getIntent().getStringExtra("RJT")));
			// The table's events that came before this screen was up.
			while (!gameData.pendingMessages.isEmpty())
				follow(new JSONObject(gameData.pendingMessages.remove(0)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Done on every resume, not once, so the app-wide data and socket messages point at this
		// screen again after another screen has been in front.
		gameData.activity = this;
		gameData.context = this;
		SocketManager.setHandler(messageHandler);
		SocketManager.context = this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Static, it would otherwise keep pointing into a destroyed screen.
		messageHandler = null;
		activeState = null;
	}

	/** One message to the table: a server event or reply, or Scoreboard's and Dashboard's own. */
	void follow(JSONObject json) throws JSONException {
		// getString throws when en is missing, so such a message ends here with a JSONException;
		// data may be null.
		String en = json.getString("en");
		JSONObject data = json.optJSONObject("data");
		// An error reply wins over its event name: only its msg is shown and the table is left as
		// it is.
		if (json.optBoolean("err")) {
			statusText.setText(json.optString("msg"));
		} else if (en.equals("WIN")) {
			over = true;
			Intent intent = new Intent(this, Scoreboard.class);
			intent.putExtra("windata", json.toString());
			intent.putExtra("PlayType", "Online");
			// True for a two-player table, false otherwise.
			intent.putExtra("Player", players == 2);
			startActivity(intent);
		} else if (en.equals("RESET_ALL")) {
			// Asks for the next round with the user's seat and the boot value of the last
			// snapshot; the table redraws when the server's GS arrives, which also plays the
			// dealing sound.
			gameData.sendEvent("GS", RequestBuilder.buildScoreData(gameData.userSeat, bootValue));
			statusText.setText("Waiting for the next round");
		} else if (en.equals("BL") || en.equals("DashbaordOffline")) {
			// Only BL tells the server the user leaves (RU) before closing; DashbaordOffline
			// closes without any request.
			if (en.equals("BL"))
				gameData.sendEvent("RU", RequestBuilder.buildTableData(tableId));
			finish();
		} else if (en.equals("RU") && data.optString("uid").equals(PrefrenceManager.getStoredUserId())) {
			// Taken off the table after two missed turns: the Dashboard tells it once (removedFromTable).
			gameData.removedFromTable = true;
			finish();
		} else if (en.equals("showPreloader")) {
			gameData.showLoader(this, getResources().getString(R.string.Please_Wait));
		} else if (en.equals("CH")) {
			Intent intent = new Intent(this, Chat_screen_Playing.class);
			intent.putExtra("CH", json.toString());
			intent.putExtra("index", gameData.userSeat);
			intent.putExtra("t_id", tableId);
			startActivity(intent);
		} else if (en.equals("CM")) {
			// Forwarded only while the chat screen is open; the line shows in the status text
			// either way.
			if (Chat_screen_Playing.messageHandler != null)
				gameData.sendToHandler(Chat_screen_Playing.messageHandler, json.toString());
			statusText.setText(data.getString("s_name") + ": " + data.getString("msg"));
		} else if (en.equals("IFL")) {
			Intent intent = new Intent(this, Invite_playing.class);
			intent.putExtra("IFL", json.toString());
			startActivity(intent);
		} else if (data != null && data.has("table")) {
			// Any other event with a table in its data is a new snapshot; the table is redrawn
			// first, so turn is already current when the PT sound below checks it.
			show(data.getJSONObject("table"));
			if (data.has("msg"))
				statusText.setText(data.getString("msg"));
			// PT plays the turn sound only when the new turn is seat 0, the user's.
			if (en.equals("GS"))
				SoundManager.playCardDealing();
			else if (en.equals("PT") && turn == 0)
				SoundManager.playUserTurn();
		}
	}

	/** The table as the server tells it: hands, piles, mortos and melds, then drawn as offline. */
	void show(JSONObject table) throws JSONException {
		// The whole snapshot is read every time; nothing from earlier snapshots survives except
		// the selection kept below.
		tableId = table.getString("t_id");
		bootValue = table.getLong("bv");
		gameData.userSeat = table.getInt("seat");
		ArrayList<Card> hand = cards(table.getJSONArray("hand"));
		// The selection stays on the cards that are still in the hand.
		ArrayList<Card> chosen = hands.isEmpty() ? new ArrayList<Card>() : selected();
		// Each kept selection is used once: with two equal cards in the hand and one of them
		// selected, the match leaves chosen after the first hit, so only the first of the two is
		// selected again.
		for (Card card : hand)
			for (int i = 0; i < chosen.size(); i++)
				if (chosen.get(i).toString().equals(card.toString())) {
					card.setSelected(true);
					chosen.remove(i);
					break;
				}
		// The user's hand is always hands[0].
		hands.clear();
		hands.add(hand);
		for (int seat = 1; seat < players; seat++) {
			seatNames[seat] = table.getJSONArray("names").getString(seat);
			// Other players' cards are unknown here, so their hands are lists of nulls as long as
			// the server's count: a count of 11 gives 11 nulls.
			hands.add(new ArrayList<Card>(Collections.nCopies(table.getJSONArray("counts").getInt(seat), (Card) null)));
		}
		// Likewise the draw pile is only its size, while the discard pile comes with its cards in
		// full.
		drawPile = new ArrayList<Card>(Collections.nCopies(table.getInt("pile"), (Card) null));
		discardPile = cards(table.getJSONArray("discard"));
		mortos.clear();
		// Only the number of mortos left is known; each is an empty list.
		for (int i = 0; i < table.getInt("mortos"); i++)
			mortos.add(new ArrayList<Card>());
		// Two sides, each with its melds and whether it took its morto; melds are rebuilt from
		// scratch so removed ones don't linger.
		for (int side = 0; side < 2; side++) {
			JSONArray list = table.getJSONArray("melds").getJSONArray(side);
			melds(side).clear();
			for (int i = 0; i < list.length(); i++) {
				CardList meld = new CardList();
				meld.addCards(cards(list.getJSONArray(i)));
				melds(side).add(meld);
			}
			mortoTaken[side] = table.getJSONArray("mortoTaken").getBoolean(side);
		}
		turn = table.getInt("turn");
		drawn = table.getBoolean("drawn");
		// over, set by WIN, is cleared by any later snapshot.
		over = false;
		drawTable();
	}

	/**
	 * Each text is split at '-': what comes before is passed to card with the number after it, so
	 * "Q-12" gives card("Q", 12); a text with no dash or no number after it throws at runtime.
	 */
	static ArrayList<Card> cards(JSONArray texts) throws JSONException {
		ArrayList<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < texts.length(); i++) {
			String[] text = texts.getString(i).split("-");
			cards.add(card(text[0], Integer.parseInt(text[1])));
		}
		return cards;
	}

	/**
	 * Joins each card's toString with commas and no trailing comma, so three cards give "a,b,c".
	 */
	static String texts(ArrayList<Card> cards) {
		StringBuilder text = new StringBuilder();
		for (Card card : cards)
			text.append(text.length() > 0 ? "," : "").append(card);
		return text.toString();
	}

	@Override
	public void onClick(View v) {
		// Chat and invite only send a request; the server's CH or IFL reply opens the screen in
		// follow. Other buttons go to the offline table's handling.
		if (v.getId() == R.id.btn_chat)
			gameData.sendEvent("CH", RequestBuilder.buildTableData(tableId));
		else if (v.getId() == R.id.btn_invite)
			gameData.sendEvent("IFL", RequestBuilder.buildTableData(tableId));
		else
			super.onClick(v);
	}

	// ---- The user's moves go to the server, which checks them; its events redraw the table

	@Override
	boolean draw(int seat) {
		// Every move returns true to the parent at once, meaning only that it was sent; the
		// server's reply either redraws the table or comes back with err and a message.
		gameData.sendEvent("PC", RequestBuilder.buildTableData(tableId));
		return true;
	}

	@Override
	boolean takePile(int seat) {
		gameData.sendEvent("PFD", RequestBuilder.buildTableData(tableId));
		return true;
	}

	@Override
	boolean meld(int seat, ArrayList<Card> cards) {
		// A new meld goes with index -1; addTo below sends the same event with the index of the
		// meld to add to.
		gameData.sendEvent("MELD", RequestBuilder.buildBdidMessageData("-1", texts(cards)));
		return true;
	}

	@Override
	boolean addTo(int seat, int index, ArrayList<Card> cards) {
		gameData.sendEvent("MELD", RequestBuilder.buildBdidMessageData("" + index, texts(cards)));
		return true;
	}

	@Override
	boolean discard(int seat, Card card) {
		try {
			// The card travels in its own text form next to the table id.
			gameData.sendEvent("DC", RequestBuilder.buildTableData(tableId).put("card", card.toString()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
}
