// Stand-in game server (not the real one), part of the test stand-ins: buddies, notifications, chat,
// Facebook invites, free chips and the chip store. Requests: FBFI, BUL, IU, GN, GGCH, AB, RBR, DUN, DCM,
// SM, IFB, UFC, CS, HP (ABR, RB, UBU and CSM are in Profiles). Pushed: SM (to the buddy), UC (the new
// balance). Each reply is built from the state and the request, shaped as the client's handler reads it.
package standin;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.StandInServer.Client;
import standin.StandInServer.Handler;
import standin.StandInServer.Refused;

public class Social {

	/** The chip store's packs (CS): _id, InAppId (the store SKU), Items, FreeItems, offer, XOFF, Price. */
	public static final String[][] PACKS = { { "k1", "chips_5000", "5000", "0", "0", "0", "$0.99" },
			{ "k2", "chips_25000", "25000", "25000", "1", "2", "$3.99" },
			{ "k3", "chips_100000", "100000", "0", "0", "0", "$9.99" } };
	static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	interface Reply {
		JSONObject data() throws Exception;
	}

	final StandInServer server;
	final Lobby lobby;
	/** the purchase tokens HP has credited */
	final Set<String> orders = new HashSet<>();

	Social(StandInServer server) {
		this.server = server;
		this.lobby = server.lobby;
		server.on("FBFI", (c, d) -> {
			JSONArray list = new JSONArray();
			for (String id : c.player().buddies) {
				Player p = lobby.players.get(id);
				list.put(new JSONObject().put("_id", p.id).put("un", p.name).put("pp", p.pp).put("chips", p.chips)
						.put("level", p.level).put("onf", p.online() ? 1 : 0).put("fid", p.fid).put("t_id", p.tableId.isEmpty() ? "0" : p.tableId));
			}
			c.send("FBFI", list);
		});
		server.on("BUL", (c, d) -> {
			JSONArray list = new JSONArray();
			for (String id : c.player().blocked) {
				Player p = lobby.players.get(id);
				list.put(new JSONObject().put("_id", p.id).put("un", p.name).put("pp", p.pp).put("chips", p.chips)
						.put("level", p.level));
			}
			c.send("BUL", list);
		});
		server.on("IU", (c, d) -> { // the player with unique id uin; isFB 1 when already a buddy
			Player me = c.player(), p = null;
			for (Player q : lobby.players.values())
				if (q.uin.equalsIgnoreCase(d.getString("uin").trim()))
					p = q;
			if (p == null || p == me)
				throw new Refused("No user found with this unique ID");
			c.send("IU", new JSONObject().put("id", p.id).put("un", p.name).put("pp", p.pp).put("chips", p.chips)
					.put("level", p.level).put("isFB", me.buddies.contains(p.id) ? 1 : 0));
		});
		server.on("GN", (c, d) -> { // the notices (Lobby.addNotice; buddy requests from Profiles' ABR)
			JSONArray list = new JSONArray();
			for (JSONObject n : c.player().notices) {
				String type = n.getString("type");
				list.put(new JSONObject().put("_id", n.get("nid")).put("t", type.equals("news") ? "broadcast" : type)
						.put("msg", n.get("msg")).put("cd", ISO.format(Instant.ofEpochMilli(n.getLong("cd"))))
						.put("un", n.optString("un", "Admin")).put("pp", n.optString("pp")).put("s", n.optString("s"))
						.put("ac", n.optInt("ac")));
			}
			c.send("GN", new JSONObject().put("requests", list).put("date", ISO.format(Instant.now())));
		});
		server.on("AB", (c, d) -> titled(c, "AB", "Buddy Request",
				() -> new JSONObject().put("msg", answer(c.player(), d.getString("bdid"), true))));
		server.on("RBR", (c, d) -> c.send("RBR", new JSONObject().put("msg", answer(c.player(), d.getString("bdid"), false))));
		server.on("DUN", (c, d) -> { // news: read; other notices: deleted
			Player me = c.player();
			JSONObject n = notice(me, "nid", d.getString("nid"));
			if (n.getString("type").equals("news"))
				n.put("read", 1);
			else
				me.notices.remove(n);
			lobby.sendBadges(me);
			c.send("DUN", new JSONObject().put("nid", n.get("nid")));
		});
		server.on("GGCH", (c, d) -> { // one row a conversation (_id: the buddy), newest first
			Player me = c.player();
			Map<String, JSONObject> rows = new LinkedHashMap<>();
			for (int i = me.messages.size() - 1; i >= 0; i--) {
				JSONObject m = me.messages.get(i);
				Player p = lobby.players.get(m.getString(m.getString("fu").equals(me.id) ? "tu" : "fu"));
				JSONObject row = rows.get(p.id);
				if (row == null)
					rows.put(p.id, row = new JSONObject().put("_id", p.id).put("fun", p.name).put("pp", p.pp)
							.put("m", m.get("msg")).put("cd", m.get("cd")).put("ir", 1));
				if (m.getString("tu").equals(me.id) && m.optInt("ir") == 0)
					row.put("ir", 0);
			}
			c.send("GGCH", new JSONObject().put("msg", new JSONArray(rows.values())).put("date", ISO.format(Instant.now())));
		});
		Handler csm = server.handlers.get("CSM");
		server.on("CSM", (c, d) -> { // Profiles' CSM, and the buddy's messages count as read
			for (JSONObject m : c.player().messages)
				if (m.getString("fu").equals(d.getString("bdid")))
					m.put("ir", 1);
			csm.handle(c, d);
		});
		server.on("DCM", (c, d) -> { // deletes the conversation with bdid from the user's side
			Player me = c.player();
			String id = d.getString("bdid");
			if (!me.messages.removeIf(m -> m.optString("fu").equals(id) || m.optString("tu").equals(id)))
				throw new Refused("No such conversation");
			c.send("DCM", new JSONObject().put("bdid", id));
		});
		server.on("SM", (c, d) -> {
			Player me = c.player(), p = lobby.players.get(d.getString("bdid"));
			if (p == null || p == me)
				throw new Refused("No such player");
			message(server, me, p, d.getString("msg"));
		});
		server.on("IFB", (c, d) -> { // the Facebook ids invited
			Player me = c.player();
			JSONArray ids = d.getJSONArray("fbid");
			for (int i = 0; i < ids.length(); i++)
				me.invited.add(ids.getString(i));
			c.send("IFB", new JSONObject().put("invited", me.invited.size()));
		});
		server.on("UFC", (c, d) -> { // type "fs": a Facebook share earns FREE_CHIPS_SHARE
			Player p = c.player();
			if (!d.getString("type").equals("fs"))
				throw new Refused("Unknown free chips type " + d.getString("type"));
			p.setChips(p.chips + Lobby.FREE_CHIPS_SHARE);
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			c.send("UFC", new JSONObject().put("chips", Lobby.FREE_CHIPS_SHARE));
		});
		server.on("CS", (c, d) -> {
			JSONArray list = new JSONArray();
			for (String[] k : PACKS)
				list.put(new JSONObject().put("_id", k[0]).put("InAppId", k[1]).put("Items", Long.parseLong(k[2]))
						.put("FreeItems", k[3]).put("offer", k[4]).put("XOFF", k[5]).put("Price", k[6]));
			c.send("CS", list);
		});
		server.on("HP", (c, d) -> titled(c, "HP", "Chips Purchase", () -> { // a paid store purchase of pack PlanId
			Player p = c.player();
			String[] k = null;
			for (String[] pack : PACKS)
				if (pack[0].equals(d.getString("PlanId")))
					k = pack;
			JSONObject purchase = new JSONObject(d.getString("PurData"));
			if (k == null || !purchase.getString("productId").equalsIgnoreCase(k[1]) || purchase.getInt("purchaseState") != 0
					|| !purchase.getString("purchaseToken").equals(d.getString("OrderId")))
				throw new Refused("The purchase could not be verified");
			if (!orders.add(d.getString("OrderId")))
				throw new Refused("This purchase is already credited");
			long chips = Long.parseLong(k[2]) + (k[4].equals("1") ? Long.parseLong(k[3]) : 0);
			p.setChips(p.chips + chips);
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			return new JSONObject().put("chips", chips);
		}));
	}

	/** AB (accept) or RBR (reject) of the buddy request from bdid: the sender gets a buddyRes notice. */
	String answer(Player me, String bdid, boolean accept) throws Exception {
		Player p = lobby.players.get(bdid);
		if (p == null || !me.requestsFrom.remove(p.id))
			throw new Refused("No buddy request from this player");
		me.notices.remove(notice(me, "s", p.id));
		if (accept)
			lobby.addBuddies(me, p);
		else
			lobby.sendBadges(me);
		lobby.addNotice(p, me.name + (accept ? " accepted" : " rejected") + " your buddy request").put("type", "buddyRes")
				.put("ac", accept ? 1 : 0).put("un", me.name).put("pp", me.pp);
		return accept ? "You and " + p.name + " are buddies now." : "Buddy request rejected.";
	}

	static JSONObject notice(Player p, String key, String value) throws Refused {
		for (JSONObject n : p.notices)
			if (n.optString(key).equals(value))
				return n;
		throw new Refused("No such notification");
	}

	/** A reply with the top-level "title" that AB's and HP's handlers read, also when refused. */
	static void titled(Client c, String en, String title, Reply reply) throws JSONException {
		JSONObject out = new JSONObject().put("en", en).put("title", title);
		try {
			out.put("err", false).put("data", reply.data());
		} catch (Exception e) {
			String msg = e instanceof Refused ? e.getMessage() : "Bad request: " + e.getMessage();
			out.put("err", true).put("msg", msg).put("data", new JSONObject().put("msg", msg));
		}
		c.write(out);
	}

	/** A chat line from one player to another: kept by both (Player.messages) and pushed to the receiver as SM. */
	public static JSONObject message(StandInServer server, Player from, Player to, String text) throws JSONException {
		synchronized (server) {
			JSONObject m = new JSONObject().put("fu", from.id).put("tu", to.id).put("un", from.name).put("pp", from.pp)
					.put("msg", text).put("cd", ISO.format(Instant.now())).put("bl", to.blocked.contains(from.id) ? 1 : 0)
					.put("ir", 0);
			from.messages.add(m);
			to.messages.add(m);
			server.push(to, "SM", m);
			return m;
		}
	}
}
