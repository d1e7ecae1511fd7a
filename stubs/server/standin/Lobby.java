// Stand-in game server (not the real one), part of the test stand-ins: the players in memory and the
// lobby's events. Requests: config, SP, GPTL, UEC, HB, DB, WW, UPIT, ST. Pushed: NRC, OFC, UC, LI, Mmn,
// Mmr, RCONNECT. Each reply is built from the state and the request, shaped as the client's handler reads it.
// The public methods below the handlers are the tests' hooks.
package standin;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Client;
import standin.StandInServer.Refused;

public class Lobby {

	public static final long[] BOOT_VALUES = { 100, 250, 500, 1000, 2500, 5000, 10000, 25000, 50000 };
	public static final long START_CHIPS = 10000, FREE_CHIPS_SHARE = 1000, XP_PER_LEVEL = 1000, LEVEL_UP_BONUS = 1000;
	public static final long DAY_BONUS = 500, LEVEL_BONUS = 100, FRIEND_BONUS = 50, SHARE_EXTRA = 50;
	public static final long[] WEEKLY_PRIZES = { 10000, 5000, 2500 };
	public static final String[] CHAT_MESSAGES = { "Hello!", "Good luck!", "Well played!", "Hurry up!", "Thanks!", "Bye!" };

	final StandInServer server;
	public final Map<String, Player> players = new LinkedHashMap<>(); // by id
	/** last closed week's winners: {uid, un, pp, chips} */
	public final List<JSONObject> weeklyWinners = new ArrayList<>();
	/** maintenance window in System.currentTimeMillis() terms; 0/0 = none */
	public long maintenanceStart, maintenanceEnd;
	private ScheduledFuture<?> maintenancePush;
	private int count, noticeCount;

	Lobby(StandInServer server) {
		this.server = server;
		server.on("config", (c, d) -> c.send("config", config()));
		server.on("HB", (c, d) -> c.send("HB", new JSONObject()));
		server.on("SP", (c, d) -> {
			try {
				login(c, d);
			} catch (Refused | JSONException e) { // SocketManager reads data._ftp of every SP before it passes it on
				c.error("SP", e instanceof Refused ? e.getMessage() : "Bad request: " + e.getMessage(),
						new JSONObject().put("_ftp", 1));
			}
		});
		server.on("GPTL", (c, d) -> {
			c.player();
			JSONArray list = new JSONArray();
			for (long v : BOOT_VALUES)
				list.put(String.valueOf(v));
			c.send("GPTL", list);
		});
		server.on("UEC", (c, d) -> {
			Player p = c.player();
			long value = d.getLong("nor_ent_chips");
			if (!isBootValue(value))
				throw new Refused("No table with the boot value " + value);
			p.bootValue = value;
			c.send("UEC", new JSONObject().put("nor_ent_chips", value));
		});
		server.on("DB", (c, d) -> c.send("DB", dailyBonus(c.player())));
		server.on("WW", (c, d) -> c.send("WW", weeklyWinner(c.player())));
		server.on("UPIT", (c, d) -> {
			Player me = c.player(), p = players.get(d.getString("uid"));
			if (p == null)
				throw new Refused("No such player");
			c.send("UPIT", profile(me, p));
		});
		server.on("ST", (c, d) -> {
			Player p = c.player();
			JSONObject flags = new JSONObject().put("su", d.getInt("su")).put("vi", d.getInt("vi"))
					.put("noti", d.getInt("noti")).put("ic", d.getInt("ic"));
			p.su = flags.getInt("su");
			p.vi = flags.getInt("vi");
			p.noti = flags.getInt("noti");
			p.ic = flags.getInt("ic");
			c.send("ST", flags);
		});
	}

	JSONObject config() throws JSONException {
		long now = System.currentTimeMillis();
		return new JSONObject().put("MAINTAINANCE_MODE", maintenanceEnd > now)
				.put("MAINTAINANCE_DATA", maintenanceTimes())
				.put("BASE_URL", server.baseUrl()).put("IMAGE_BASE_URL", server.baseUrl() + "images/")
				.put("CHAT_MESSAGE", new JSONArray(List.of(CHAT_MESSAGES))).put("FC_FS", FREE_CHIPS_SHARE);
	}

	JSONObject maintenanceTimes() throws JSONException {
		long now = System.currentTimeMillis();
		return new JSONObject().put("StartAfter", seconds(maintenanceStart - now))
				.put("RemoveAfter", seconds(maintenanceEnd - Math.max(now, maintenanceStart)));
	}

	/** SP: guest {ult:"guest", sn, ...} by device id, or Facebook {ult:"FB", fid, at, un, email, ...} by Facebook id. */
	void login(Client c, JSONObject d) throws Exception {
		String ult = d.getString("ult");
		long now = System.currentTimeMillis();
		if (maintenanceStart <= now && now < maintenanceEnd)
			throw new Refused("The server is under maintenance");
		Player p = null;
		if (ult.equalsIgnoreCase("guest")) {
			String sn = d.optString("sn");
			if (sn.isEmpty())
				throw new Refused("The device id is missing");
			for (Player q : players.values())
				if (q.type.equals("guest") && q.deviceId.equals(sn))
					p = q;
			if (p == null) {
				p = addPlayer(null, "guest");
				p.deviceId = sn;
			}
		} else if (ult.equalsIgnoreCase("FB")) {
			String fid = d.optString("fid"), at = d.optString("at"), un = d.optString("un");
			if (fid.isEmpty() || at.isEmpty() || un.isEmpty())
				throw new Refused("The Facebook login is incomplete");
			for (Player q : players.values())
				if (q.type.equals("FB") && q.fid.equals(fid))
					p = q;
			if (p == null) {
				p = addPlayer(un, "FB");
				p.fid = fid;
			}
			p.name = un;
			p.email = d.optString("email");
			p.token = at;
			p.deviceId = d.optString("sn");
		} else {
			throw new Refused("Unknown login type " + ult);
		}
		if (p.client != null && p.client != c) { // the same account on a second connection
			p.client.send("RCONNECT", new JSONObject().put("msg", "You have logged in from another device."));
			p.client.player = null;
		}
		if (c.player != null && c.player != p) {
			c.player.client = null;
			wentOffline(c.player);
		}
		boolean cameOnline = p.client == null;
		c.player = p;
		p.client = c;
		long today = LocalDate.now().toEpochDay();
		p.ftp = p.lastLoginDay == today ? 1 : 0;
		p.lastLoginDay = today;
		JSONObject data = new JSONObject().put("_id", p.id).put("uin", p.uin).put("un", p.name).put("pp", p.pp)
				.put("chips", p.chips).put("su", p.su).put("noti", p.noti).put("ic", p.ic).put("vi", p.vi)
				.put("_ftp", p.ftp).put("nor_ent_chips", p.bootValue)
				.put("rfl", server.baseUrl() + "invite?rfc=" + p.uin);
		if (!p.tableId.isEmpty())
			data.put("rejoin", true).put("t_id", p.tableId); // Keys.RejoinAvailable, Keys.TableId: Dashboard sends RJT
		c.send("SP", data);
		sendBadges(p);
		if (cameOnline)
			for (String id : p.buddies)
				sendBadges(players.get(id));
	}

	/** DB: the 5-day run of daily bonuses; DBC (later) credits total or total_sh. */
	public JSONObject dailyBonus(Player p) throws JSONException {
		long today = LocalDate.now().toEpochDay();
		boolean collected = p.lastBonusDay == today;
		int day = collected ? p.bonusDay : p.lastBonusDay == today - 1 ? p.bonusDay % 5 + 1 : 1;
		long db = DAY_BONUS * day, level = LEVEL_BONUS * p.level, fb = FRIEND_BONUS * p.buddies.size();
		long total = db + level + fb;
		long toMidnight = LocalDateTime.now().until(LocalDate.now().plusDays(1).atStartOfDay(), ChronoUnit.SECONDS);
		return new JSONObject().put("_ftp", p.ftp).put("parDay", DAY_BONUS).put("day", day)
				.put("collected", collected ? 1 : 0).put("db", db).put("level", level).put("fb", fb)
				.put("total", total).put("extra", SHARE_EXTRA).put("total_sh", total + total * SHARE_EXTRA / 100)
				.put("remtime", collected ? toMidnight : 0)
				.put("data", new JSONObject().put("level", p.level).put("parLevel", LEVEL_BONUS)
						.put("fnd", p.buddies.size()).put("parfnd", FRIEND_BONUS));
	}

	/** WW: the user's own uncollected weekly prize (WU empty, UI), else last week's winners (WU), else err. */
	public JSONObject weeklyWinner(Player p) throws Exception {
		if (p.weeklyBonus > 0)
			return new JSONObject().put("WU", new JSONArray())
					.put("UI", new JSONObject().put("uid", p.id).put("un", p.name).put("pp", p.pp).put("bonus", p.weeklyBonus));
		if (weeklyWinners.isEmpty())
			throw new Refused("No weekly winners yet");
		return new JSONObject().put("WU", new JSONArray(weeklyWinners)).put("UI", new JSONObject());
	}

	/** UPIT: p's profile as me sees it (the relation flags matter when p is another player). */
	public JSONObject profile(Player me, Player p) throws JSONException {
		return new JSONObject().put("uid", p.id).put("uin", p.uin).put("un", p.name).put("pp", p.pp)
				.put("chips", p.chips).put("level", p.level).put("gw", p.gamesWon).put("gp", p.gamesPlayed)
				.put("gl", p.gamesLost).put("hpw", p.biggestHandWon).put("fc", p.buddies.size())
				.put("hcl", p.highestChips).put("isFB", me.fbFriends.contains(p.id) ? 1 : 0)
				.put("isRS", p.requestsFrom.contains(me.id) ? 1 : 0).put("isbuddy", me.buddies.contains(p.id) ? 1 : 0)
				.put("isBL", me.blocked.contains(p.id) ? 1 : 0);
	}

	/** NRC (unread notifications) and OFC (buddies online) to the player's connection. */
	public void sendBadges(Player p) throws JSONException {
		int unread = 0, online = 0;
		for (JSONObject n : p.notices)
			if (n.optInt("read") == 0)
				unread++;
		for (String id : p.buddies)
			if (players.get(id).online())
				online++;
		server.push(p, "NRC", new JSONObject().put("ct", unread));
		server.push(p, "OFC", new JSONObject().put("ofc", online));
	}

	void wentOffline(Player p) {
		try {
			for (String id : p.buddies)
				sendBadges(players.get(id));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static boolean isBootValue(long value) {
		for (long v : BOOT_VALUES)
			if (v == value)
				return true;
		return false;
	}

	static int seconds(long millis) {
		return (int) Math.max(0, (millis + 999) / 1000);
	}

	private Player addPlayer(String name, String type) {
		count++;
		String uin = String.valueOf(100000 + count);
		Player p = new Player("p" + count, uin, type, name != null ? name : "Guest" + uin, START_CHIPS);
		p.bootValue = BOOT_VALUES[0];
		players.put(p.id, p);
		return p;
	}

	// ---- test hooks ----

	/** A player made by a test (a buddy, a rival); present = counted online without a connection. */
	public Player addPlayer(String name, long chips, boolean present) {
		synchronized (server) {
			Player p = addPlayer(name, "stand-in");
			p.setChips(chips);
			p.present = present;
			return p;
		}
	}

	/** The player whose id, unique id, device id, Facebook id or name is key; null if none. */
	public Player find(String key) {
		synchronized (server) {
			for (Player p : players.values())
				if (key.equals(p.id) || key.equals(p.uin) || key.equals(p.deviceId) || key.equals(p.fid) || key.equals(p.name))
					return p;
			return null;
		}
	}

	public void addBuddies(Player a, Player b) throws JSONException {
		synchronized (server) {
			a.buddies.add(b.id);
			b.buddies.add(a.id);
			sendBadges(a);
			sendBadges(b);
		}
	}

	/** A news notification for p; p's badge count follows (NRC). */
	public JSONObject addNotice(Player p, String text) throws JSONException {
		synchronized (server) {
			JSONObject n = new JSONObject().put("nid", "n" + (++noticeCount)).put("type", "news").put("msg", text)
					.put("read", 0).put("cd", System.currentTimeMillis());
			p.notices.add(n);
			sendBadges(p);
			return n;
		}
	}

	/** Experience from games; a new level credits LEVEL_UP_BONUS x level and sends UC and LI (lc 1). */
	public void addExperience(Player p, long xp) throws JSONException {
		synchronized (server) {
			p.xp += xp;
			int level = 1 + (int) (p.xp / XP_PER_LEVEL);
			if (level > p.level) {
				long bonus = LEVEL_UP_BONUS * level;
				p.level = level;
				p.setChips(p.chips + bonus);
				server.push(p, "UC", new JSONObject().put("chips", p.chips));
				server.push(p, "LI", new JSONObject().put("lc", 1).put("level", level).put("bonus", bonus));
			}
		}
	}

	/**
	 * Maintenance begins in startAfter s and lasts removeAfter s: Mmn to every connection, config tells it;
	 * when it begins, Mmr {RemoveAfter} to each connection still open.
	 */
	public void startMaintenance(int startAfter, int removeAfter) throws JSONException {
		synchronized (server) {
			stopMaintenance();
			maintenanceStart = System.currentTimeMillis() + startAfter * 1000L;
			maintenanceEnd = maintenanceStart + removeAfter * 1000L;
			for (Client c : server.clients())
				c.send("Mmn", maintenanceTimes());
			maintenancePush = server.tables.timer.schedule(() -> {
				synchronized (server) {
					try {
						for (Client c : server.clients())
							c.send("Mmr", maintenanceTimes());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}, startAfter, TimeUnit.SECONDS);
		}
	}

	public void stopMaintenance() {
		synchronized (server) {
			maintenanceStart = maintenanceEnd = 0;
			if (maintenancePush != null)
				maintenancePush.cancel(false);
		}
	}

	/** Ends the week: the top three by weekWinnings get WEEKLY_PRIZES (asked for with WW) and the count restarts. */
	public void closeWeek() throws JSONException {
		synchronized (server) {
			List<Player> ranked = new ArrayList<>(players.values());
			ranked.removeIf(p -> p.weekWinnings <= 0);
			ranked.sort((a, b) -> Long.compare(b.weekWinnings, a.weekWinnings));
			weeklyWinners.clear();
			for (int i = 0; i < Math.min(3, ranked.size()); i++) {
				Player p = ranked.get(i);
				p.weeklyBonus += WEEKLY_PRIZES[i];
				weeklyWinners.add(new JSONObject().put("uid", p.id).put("un", p.name).put("pp", p.pp).put("chips", p.weekWinnings));
			}
			for (Player p : players.values())
				p.weekWinnings = 0;
		}
	}

	/** The same account logs in elsewhere: p's connection gets RCONNECT and is no longer p's. */
	public void loginElsewhere(Player p) throws JSONException {
		synchronized (server) {
			if (p.client != null) {
				p.client.send("RCONNECT", new JSONObject().put("msg", "You have logged in from another device."));
				p.client.player = null;
				p.client = null;
			}
		}
	}
}
