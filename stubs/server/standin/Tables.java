// Stand-in game server (not the real one), part of the test stand-ins: the online tables (Buraco Aberto as
// Help.java tells it, the rules checked with the app's own MeldChecker and Card, the scores by the offline
// game's PlayingActivity.score). Seats not taken by a player are played by the stand-in itself with
// MeldChecker's decisions, as the offline game's bots play.
//
// The table's payloads, for the screen (PlayingActivityOnline) and the stand-in alike. Cards are written as
// Card.toString() gives them, "S-7" (suit letter, value 1..13; jokers "J-0"/"J-1").
//
// Requests (data): PLAY {id, mode, player, type, bv}, JTB {t_id, uid, inq, si}: inq 0 answers JTB {bv, player,
//   JTB_Id}; PLAY and JTB inq 1 seat the player (a free seat, si if it is free) and answer GTI.
//   RJT {t_id, uid}: back at the table it left, answers RJT. RU {t_id, uid}: leaves the table.
//   PC {t_id, uid}: draw a card from the pile.  PFD {t_id, uid}: take the whole discard pile.
//   MELD {uid, bdid, msg}: msg the cards "S-3,S-4,S-5", bdid "-1" for a new meld, else the index of one of
//   the own side's melds to add them to.  DC {t_id, uid, card}: discard a card (ends the turn).
//   GS {uid, si, bv}: ready for the next round (the round starts when every player at the table is).
//   CH {t_id, uid}: the chat so far.  CM {index, msg, t_id, uid}: a chat line.  IFL {t_id, uid}: whom to invite.
//   JTR {uid, si, ReceiverIds}: invites them (each gets CHP {un, pp, bv, player, si, JTB_Id}).
// A refused request is answered {en, err:true, msg}.
// Events, each to every player at the table, each with {msg (what happened, in words), table}:
//   table = the table as that player sees it, his seat first: {t_id, seat (his seat at the table), players,
//   bv, names[], counts[] (cards in each hand), hand[], pile (cards left to draw), discard[], melds [[own
//   side's melds], [the other side's]] (each a list of cards in rank order), mortos (left), mortoTaken
//   [own side, other side], turn (0 = his), drawn (the player whose turn it is has drawn), time (seconds)}.
//   GTI / RJT (reply to the one joining, also {player}), NU a seat taken, GS the deal, PT a new turn, TUT the
//   turn timer (each second), PC a card drawn, PFD the discard pile taken, MELD a meld laid or added to,
//   DC a card discarded, CB a morto taken, PFC a morto became the draw pile, NPFU the time ran out: the
//   stand-in plays that turn, RU a player left (the stand-in takes the seat); a player's second missed turn
//   at the table takes him off it, and he gets that RU too, with {uid} (his id).
//   WIN {score:[{DC,CC,C5,RC,T,GO,CH,pot,TOTAL} of side 0, of side 1], newRoundTime} (no table). At WIN the
//   losing side's players pay the boot value to the winning side's (a tie moves nothing): UC, an entry in
//   the chips history, the weekly winnings and experience (Lobby.addExperience: LI on a new level).
//   CH {data:[{msg, s_name}]}, CM {msg, s_name}, IFL [{type:"buddy"|"global", un, _id, si, pp}].
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lantafen.Card;
import com.lantafen.CardList;
import com.welritia.buracomultiplayer.PlayingActivity;
import com.welritia.rummy.MeldChecker;

import standin.StandInServer.Client;
import standin.StandInServer.Refused;

public class Tables {

	public int turnSeconds = 30, newRoundTime = 10;
	public long botDelayMs = 300;

	public class Table {
		public final String id;
		public final int players;
		public final long bv;
		public final Player[] seats; // null: the stand-in plays the seat
		final String[] names;
		final boolean[] ready;
		public final int[] missed; // turns whose time ran out, by seat
		final MeldChecker checker = new MeldChecker();
		public final ArrayList<ArrayList<Card>> hands = new ArrayList<>(), mortos = new ArrayList<>();
		public ArrayList<Card> drawPile = new ArrayList<>(), discardPile = new ArrayList<>();
		public final List<ArrayList<CardList>> melds = List.of(new ArrayList<>(), new ArrayList<>());
		public boolean[] mortoTaken = new boolean[2];
		public int turn, wentOut, round, time;
		public boolean drawn, over = true;
		final List<JSONObject> chat = new ArrayList<>();
		ScheduledFuture<?> task;

		Table(String id, int players, long bv) {
			this.id = id;
			this.players = players;
			this.bv = bv;
			seats = new Player[players];
			names = new String[players];
			missed = new int[players];
			ready = new boolean[players];
			for (int s = 0; s < players; s++)
				names[s] = checker.playerName[random.nextInt(checker.playerName.length)];
		}

		int seatOf(Player p) {
			for (int s = 0; s < players; s++)
				if (seats[s] == p)
					return s;
			return -1;
		}

		boolean played(int s) {
			return seats[s] == null || seats[s].client == null;
		}
	}

	final StandInServer server;
	final Random random = new Random();
	public final Map<String, Table> tables = new LinkedHashMap<>();
	final Map<Player, Table> at = new LinkedHashMap<>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "stand-in tables");
		t.setDaemon(true);
		return t;
	});
	int count;

	Tables(StandInServer server) {
		this.server = server;
		server.on("PLAY", (c, d) -> {
			Player p = c.player();
			int players = d.getInt("player");
			if (players != 2 && players != 4)
				throw new Refused("A table has 2 or 4 players");
			if (!Lobby.isBootValue(d.getLong("bv")) || d.getLong("bv") > p.chips)
				throw new Refused("You do not have the chips for the boot value " + d.getLong("bv"));
			Table t = new Table("t" + (++count), players, d.getLong("bv"));
			tables.put(t.id, t);
			sit(c, p, t, 0, "GTI");
		});
		server.on("JTB", (c, d) -> {
			Player p = c.player();
			Table t = table(d.getString("t_id"));
			if (d.getInt("inq") == 0) {
				c.send("JTB", new JSONObject().put("bv", t.bv).put("player", t.players).put("JTB_Id", t.id));
				return;
			}
			int si = d.optInt("si", -1);
			if (si < 0 || si >= t.players || t.seats[si] != null)
				for (si = t.players - 1; si >= 0 && t.seats[si] != null; si--)
					;
			if (si < 0)
				throw new Refused("The table is full");
			sit(c, p, t, si, "GTI");
		});
		server.on("RJT", (c, d) -> {
			Player p = c.player();
			Table t = at.get(p);
			if (t == null || !t.id.equals(d.getString("t_id")))
				throw new Refused("The table is over");
			int s = t.seatOf(p);
			c.send("RJT", view(t, s).put("player", t.players).put("t_id", t.id).put("seat", s));
		});
		server.on("RU", (c, d) -> {
			Player p = c.player();
			Table t = mine(p);
			leave(t, t.seatOf(p));
		});
		server.on("GS", (c, d) -> {
			Table t = mine(c.player());
			if (!t.over)
				throw new Refused("The round is on");
			t.ready[t.seatOf(c.player())] = true;
			startIfReady(t);
		});
		server.on("PC", (c, d) -> {
			Table t = mine(c.player());
			draw(t, move(t, c.player(), false));
		});
		server.on("PFD", (c, d) -> {
			Table t = mine(c.player());
			takePile(t, move(t, c.player(), false));
		});
		server.on("MELD", (c, d) -> {
			Table t = mine(c.player());
			int s = move(t, c.player(), true), index = Integer.parseInt(d.getString("bdid"));
			ArrayList<Card> cards = cards(t.hands.get(s), d.getString("msg"));
			if (index < 0)
				meld(t, s, cards);
			else
				addTo(t, s, index, cards);
		});
		server.on("DC", (c, d) -> {
			Table t = mine(c.player());
			int s = move(t, c.player(), true);
			ArrayList<Card> one = cards(t.hands.get(s), d.getString("card"));
			if (one.size() != 1)
				throw new Refused("Discard one card");
			discard(t, s, one.get(0));
		});
		server.on("CH", (c, d) -> c.send("CH", new JSONArray(mine(c.player()).chat)));
		server.on("CM", (c, d) -> {
			Table t = mine(c.player());
			String msg = d.getString("msg").trim();
			if (msg.isEmpty() || msg.length() > 140)
				throw new Refused("A chat line has 1 to 140 characters");
			JSONObject line = new JSONObject().put("msg", msg).put("s_name", c.player().name);
			t.chat.add(line);
			for (Player p : t.seats)
				if (p != null)
					server.push(p, "CM", line);
		});
		server.on("IFL", (c, d) -> {
			Player me = c.player();
			Table t = mine(me);
			int si = free(t);
			JSONArray list = new JSONArray();
			if (si >= 0)
				for (Player p : server.lobby.players.values())
					if (p != me && p.online() && !at.containsKey(p) && !me.blocked.contains(p.id))
						list.put(new JSONObject().put("type", me.buddies.contains(p.id) ? "buddy" : "global")
								.put("un", p.name).put("_id", p.id).put("si", si).put("pp", p.pp));
			c.send("IFL", list);
		});
		server.on("JTR", (c, d) -> {
			Player me = c.player();
			Table t = mine(me);
			JSONArray ids = d.getJSONArray("ReceiverIds");
			if (free(t) < 0)
				throw new Refused("The table is full");
			for (int i = 0; i < ids.length(); i++) {
				Player p = server.lobby.players.get(ids.getString(i));
				if (p != null && !p.blocked.contains(me.id))
					invite(t, me, p, d.getInt("si"));
			}
			c.send("JTR", new JSONObject().put("sent", ids.length()));
		});
	}

	// ---- seats

	Table table(String id) throws Refused {
		Table t = tables.get(id);
		if (t == null)
			throw new Refused("The table is over");
		return t;
	}

	Table mine(Player p) throws Refused {
		Table t = at.get(p);
		if (t == null)
			throw new Refused("You are not at a table");
		return t;
	}

	static int free(Table t) {
		for (int s = t.players - 1; s >= 0; s--)
			if (t.seats[s] == null)
				return s;
		return -1;
	}

	void invite(Table t, Player from, Player to, int si) throws JSONException {
		server.push(to, "CHP", new JSONObject().put("un", from.name).put("pp", from.pp).put("bv", t.bv)
				.put("player", t.players).put("si", si).put("JTB_Id", t.id));
	}

	void sit(Client c, Player p, Table t, int s, String en) throws Exception {
		if (at.containsKey(p))
			throw new Refused("You are at a table already");
		t.seats[s] = p;
		t.names[s] = p.name;
		t.ready[s] = true;
		at.put(p, t);
		p.tableId = t.id;
		if (c != null)
			c.send(en, view(t, s).put("player", t.players).put("t_id", t.id).put("seat", s));
		send(t, "NU", p.name + " sat down");
		startIfReady(t);
	}

	/** The seat's player leaves the table: the stand-in takes the seat; the table ends with its last player. */
	void leave(Table t, int s) throws JSONException {
		Player p = t.seats[s];
		t.seats[s] = null;
		t.missed[s] = 0;
		at.remove(p);
		p.tableId = "";
		send(t, "RU", p.name + " left the table");
		if (at.containsValue(t)) {
			if (t.turn == s && !t.over)
				schedule(t);
			else if (t.over)
				startIfReady(t);
		} else {
			if (t.task != null)
				t.task.cancel(false);
			tables.remove(t.id);
		}
	}

	/** The seat whose turn it is, or refused; afterDraw: the move comes after the draw. */
	int move(Table t, Player p, boolean afterDraw) throws Exception {
		int s = t.seatOf(p);
		if (t.over || t.turn != s)
			throw new Refused("Wait for your turn");
		if (t.drawn != afterDraw)
			throw new Refused(t.drawn ? "You have drawn: meld, or discard a card" : "Draw a card or take the discard pile first");
		return s;
	}

	/** The hand's cards named in text ("S-3,S-4"), each card once. */
	static ArrayList<Card> cards(ArrayList<Card> hand, String text) throws Refused {
		ArrayList<Card> cards = new ArrayList<>();
		for (String name : text.split(",")) {
			Card found = null;
			for (Card card : hand)
				if (card.toString().equals(name.trim()) && !cards.stream().anyMatch(x -> x == card))
					found = card;
			if (found == null)
				throw new Refused("You do not have " + name);
			cards.add(found);
		}
		return cards;
	}

	// ---- the events

	JSONArray texts(List<Card> cards) {
		JSONArray list = new JSONArray();
		for (Card card : cards)
			list.put(card.toString());
		return list;
	}

	JSONArray meldTexts(List<CardList> melds) {
		JSONArray list = new JSONArray();
		for (CardList meld : melds)
			list.put(texts(meld.getCards()));
		return list;
	}

	/** The table as the player in seat me sees it, his seat first. */
	JSONObject view(Table t, int me) throws JSONException {
		JSONArray names = new JSONArray(), counts = new JSONArray();
		for (int i = 0; i < t.players; i++) {
			int s = (me + i) % t.players;
			names.put(t.names[s]);
			counts.put(t.hands.isEmpty() ? 0 : t.hands.get(s).size());
		}
		int side = me % 2;
		JSONObject table = new JSONObject().put("t_id", t.id).put("seat", me).put("players", t.players).put("bv", t.bv)
				.put("names", names).put("counts", counts)
				.put("hand", texts(t.hands.isEmpty() ? List.of() : t.hands.get(me))).put("pile", t.drawPile.size())
				.put("discard", texts(t.discardPile))
				.put("melds", new JSONArray().put(meldTexts(t.melds.get(side))).put(meldTexts(t.melds.get(1 - side))))
				.put("mortos", t.mortos.size())
				.put("mortoTaken", new JSONArray().put(t.mortoTaken[side]).put(t.mortoTaken[1 - side]))
				.put("turn", (t.turn - me + t.players) % t.players).put("drawn", t.drawn).put("time", t.time);
		return new JSONObject().put("table", table);
	}

	void send(Table t, String en, String msg) throws JSONException {
		for (int s = 0; s < t.players; s++)
			if (t.seats[s] != null)
				server.push(t.seats[s], en, view(t, s).put("msg", msg));
	}

	// ---- the round (the offline game's rules)

	void startIfReady(Table t) throws JSONException {
		for (int s = 0; s < t.players; s++)
			if (!t.played(s) && !t.ready[s])
				return;
		if (!t.over)
			return;
		ArrayList<Card> deck = new ArrayList<>();
		for (int pack = 0; pack < 2; pack++) {
			for (String suit : new String[] { "K", "S", "F", "L" })
				for (int value = 1; value <= 13; value++)
					deck.add(PlayingActivity.card(suit, value));
			deck.add(PlayingActivity.card("J", 0));
			deck.add(PlayingActivity.card("J", 1));
		}
		Collections.shuffle(deck, random);
		t.mortos.clear();
		t.hands.clear();
		for (int i = 0; i < 2 + t.players; i++) {
			ArrayList<Card> pile = new ArrayList<>(deck.subList(0, 11));
			deck.subList(0, 11).clear();
			(i < 2 ? t.mortos : t.hands).add(pile);
		}
		t.drawPile = deck;
		t.discardPile.clear();
		t.melds.get(0).clear();
		t.melds.get(1).clear();
		t.mortoTaken = new boolean[2];
		t.wentOut = -1;
		t.over = false;
		java.util.Arrays.fill(t.ready, false);
		t.turn = t.round++ % t.players;
		t.drawn = false;
		send(t, "GS", "The cards are dealt");
		turn(t);
	}

	/** A new turn: PT, then the stand-in's move or the turn timer (TUT each second). */
	void turn(Table t) throws JSONException {
		t.time = turnSeconds;
		send(t, "PT", t.names[t.turn] + " plays");
		schedule(t);
	}

	void schedule(Table t) {
		if (t.task != null)
			t.task.cancel(false);
		final int seat = t.turn;
		final boolean bot = t.played(seat);
		t.task = timer.schedule(() -> {
			synchronized (server) {
				try {
					if (t.over || t.turn != seat || !tables.containsKey(t.id))
						return;
					if (bot || t.played(seat)) {
						botTurn(t, seat);
					} else if (--t.time > 0) {
						send(t, "TUT", t.time + " s left for " + t.names[seat]);
						schedule(t);
					} else if (++t.missed[seat] < 2) {
						send(t, "NPFU", "Time is up: the stand-in plays for " + t.names[seat]);
						botTurn(t, seat);
					} else {
						Player p = t.seats[seat];
						server.push(p, "RU", view(t, seat).put("msg", "Two missed turns: you left the table").put("uid", p.id));
						leave(t, seat);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, bot ? botDelayMs : 1000, TimeUnit.MILLISECONDS);
	}

	void draw(Table t, int s) throws JSONException {
		t.hands.get(s).add(t.drawPile.remove(t.drawPile.size() - 1));
		t.drawn = true;
		send(t, "PC", t.names[s] + " drew a card");
	}

	void takePile(Table t, int s) throws Exception {
		if (t.discardPile.isEmpty())
			throw new Refused("The discard pile is empty");
		t.hands.get(s).addAll(t.discardPile);
		t.discardPile.clear();
		t.drawn = true;
		send(t, "PFD", t.names[s] + " took the discard pile");
	}

	static ArrayList<Card> copies(List<Card> cards) {
		ArrayList<Card> copies = new ArrayList<>();
		for (Card card : cards)
			copies.add(card.copy());
		return copies;
	}

	void meld(Table t, int s, ArrayList<Card> cards) throws Exception {
		ArrayList<Card> meld = copies(cards);
		if (!t.checker.checkMeldSet(meld) || !canLeave(t, s, cards.size(), meld = PlayingActivity.arrange(t.checker, meld)))
			throw new Refused("That meld is refused: a run of 3 or more of one suit, one wild card at most");
		CardList list = new CardList();
		list.addCards(meld);
		t.melds.get(s % 2).add(list);
		laid(t, s, cards, t.names[s] + " laid a meld");
	}

	void addTo(Table t, int s, int index, ArrayList<Card> cards) throws Exception {
		if (index >= t.melds.get(s % 2).size())
			throw new Refused("No such meld");
		CardList target = t.melds.get(s % 2).get(index);
		ArrayList<Card> added = copies(cards);
		t.checker.cpuSideCard = copies(target.getCards());
		if (!t.checker.checkMeldChain(added))
			throw new Refused("Those cards do not fit that meld");
		added.addAll(t.checker.cpuSideCard);
		ArrayList<Card> meld = PlayingActivity.arrange(t.checker, added);
		if (!canLeave(t, s, cards.size(), meld))
			throw new Refused("Those cards do not fit that meld");
		target.getCards().clear();
		target.addCards(meld);
		laid(t, s, cards, t.names[s] + " added to a meld");
	}

	boolean canLeave(Table t, int s, int laid, ArrayList<Card> meld) {
		int left = t.hands.get(s).size() - laid;
		return left >= 2 || mortoFor(t, s % 2) || left == 1 && t.mortoTaken[s % 2] && (hasClean(t, s % 2) || PlayingActivity.isClean(t.checker, meld));
	}

	boolean hasClean(Table t, int side) {
		for (CardList meld : t.melds.get(side))
			if (PlayingActivity.isClean(t.checker, meld.getCards()))
				return true;
		return false;
	}

	static boolean mortoFor(Table t, int side) {
		return !t.mortoTaken[side] && !t.mortos.isEmpty();
	}

	void laid(Table t, int s, ArrayList<Card> cards, String msg) throws JSONException {
		for (Card card : cards)
			t.hands.get(s).removeIf(x -> x == card);
		send(t, "MELD", msg);
		if (t.hands.get(s).isEmpty())
			takeMorto(t, s);
	}

	void takeMorto(Table t, int s) throws JSONException {
		t.hands.get(s).addAll(t.mortos.remove(0));
		t.mortoTaken[s % 2] = true;
		send(t, "CB", t.names[s] + " took the morto");
	}

	void discard(Table t, int s, Card card) throws Exception {
		ArrayList<Card> hand = t.hands.get(s);
		if (hand.size() == 1 && !mortoFor(t, s % 2) && !(t.mortoTaken[s % 2] && hasClean(t, s % 2)))
			throw new Refused("To go out your side needs its morto and a clean canastra");
		hand.removeIf(x -> x == card);
		t.discardPile.add(card);
		send(t, "DC", t.names[s] + " discarded " + card);
		if (hand.isEmpty()) {
			if (mortoFor(t, s % 2))
				takeMorto(t, s);
			else
				t.wentOut = s % 2;
		}
		if (t.drawPile.isEmpty() && !t.mortos.isEmpty()) {
			t.drawPile.addAll(t.mortos.remove(0));
			send(t, "PFC", "A morto is the new draw pile");
		}
		if (t.wentOut >= 0 || t.drawPile.isEmpty()) {
			endRound(t);
			return;
		}
		t.turn = (t.turn + 1) % t.players;
		t.drawn = false;
		turn(t);
	}

	/** The offline bots' turn: pile or draw (isPickSafe), melds (findSequence), single cards, discard (getTopCard). */
	void botTurn(Table t, int s) throws Exception {
		ArrayList<Card> hand = t.hands.get(s);
		ArrayList<CardList> own = t.melds.get(s % 2);
		if (!t.drawn) { // else the time ran out after the draw
			if (!t.discardPile.isEmpty() && t.checker.isPickSafe(hand, t.discardPile, own))
				takePile(t, s);
			else
				draw(t, s);
		}
		t.checker.cpuMeldsList = own; // getTopLeftRight reads the own side's melds there (not topSide)
		boolean moved = true;
		while (moved && !t.over) {
			moved = false;
			for (ArrayList<Card> run : t.checker.findSequence(hand))
				if (tryMove(() -> meld(t, s, run))) {
					moved = true;
					break;
				}
			if (!moved) {
				ArrayList<Card> one = t.checker.getTopLeftRight(t.checker.rightSide, hand, false);
				moved = !one.isEmpty() && tryMove(() -> addTo(t, s, t.checker.lastMeldIndex, one));
				if (!one.isEmpty() && !moved)
					one.get(0).setPoints(one.get(0).getValue());
			}
		}
		discard(t, s, t.checker.getTopCard(hand, own, t.melds.get(1 - s % 2)));
	}

	interface Move {
		void run() throws Exception;
	}

	static boolean tryMove(Move move) throws Exception {
		try {
			move.run();
			return true;
		} catch (Refused e) {
			return false;
		}
	}

	void endRound(Table t) throws JSONException {
		t.over = true;
		if (t.task != null)
			t.task.cancel(false);
		JSONArray score = new JSONArray();
		for (int side = 0; side < 2; side++) {
			ArrayList<Card> left = new ArrayList<>();
			for (int s = side; s < t.players; s += 2)
				left.addAll(t.hands.get(s));
			score.put(PlayingActivity.score(t.checker, t.melds.get(side), left, t.wentOut == side, t.mortoTaken[side]));
		}
		JSONObject data = new JSONObject().put("score", score).put("newRoundTime", newRoundTime);
		for (Player p : t.seats)
			if (p != null)
				server.push(p, "WIN", data);
		settle(t, score);
	}

	/** The boot value from each player of the losing side to each of the winning side (a tie moves nothing); experience as much as the boot value. */
	void settle(Table t, JSONArray score) throws JSONException {
		long[] total = { score.getJSONObject(0).getLong("TOTAL"), score.getJSONObject(1).getLong("TOTAL") };
		for (int s = 0; s < t.players; s++) {
			Player p = t.seats[s];
			if (p == null)
				continue;
			long c = Long.signum(total[s % 2] - total[1 - s % 2]) * t.bv;
			p.setChips(p.chips + c);
			if (c > 0)
				p.weekWinnings += c;
			p.chipsHistory.add(0, new JSONObject().put("tp", "Classic").put("c", c).put("uc", p.chips).put("pc", total[s % 2]));
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			server.lobby.addExperience(p, t.bv);
		}
	}

	// ---- test hooks

	/** A table opened by a player the stand-in keeps present (a test's rival), who then invites another. */
	public Table open(Player host, int players, long bv, Player invited) throws Exception {
		synchronized (server) {
			Table t = new Table("t" + (++count), players, bv);
			tables.put(t.id, t);
			sit(null, host, t, 0, "GTI");
			invite(t, host, invited, free(t));
			return t;
		}
	}

	/** The table the player sits at, or null. */
	public Table tableOf(Player p) {
		synchronized (server) {
			return at.get(p);
		}
	}

	/** Leaves this many cards to draw, no morto to become the pile and 1 s of the turn, so that the round ends soon. */
	public void endSoon(Table t, int cards) {
		synchronized (server) {
			t.time = Math.min(t.time, 1);
			t.drawPile.subList(0, Math.max(0, t.drawPile.size() - cards)).clear();
			t.mortos.clear();
		}
	}
}
