// Stand-in game server (not the real one), part of the test stand-ins: the profile, settings and
// lobby-screen events. Requests: EN, GAA, CA, ABR, RB, BU, UBU, CSM, FM, DBC, WWN, WWC, CHL, LB, FDBK.
// Pushed: UC (the new balance, before a reply that changed it). HTTP: POST /upload (multipart "photos"
// and "id"; answers {isUploaded, image}), GET /images/<name> (the avatars and the uploaded pictures,
// under config's IMAGE_BASE_URL), GET /home/GetConfiguration/2 and /3 (the Terms and Privacy pages).
// Each reply is built from the state and the request, shaped as the client's handler reads it.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

import standin.StandInServer.Refused;

public class Profiles {

	/** The avatars GAA offers: id, image, price in chips, title. */
	public static final String[][] AVATARS = { { "a1", "avatar1.png", "0", "Smile" }, { "a2", "avatar2.png", "0", "Star" },
			{ "a3", "avatar3.png", "500", "Crown" }, { "a4", "avatar4.png", "2500", "Diamond" },
			{ "a5", "avatar5.png", "1000000", "Legend" } };
	static final Color[] AVATAR_COLORS = { Color.ORANGE, Color.CYAN, Color.YELLOW, Color.MAGENTA, Color.RED };
	static final String[] PAGES = { null, null, "Terms and Conditions", "Privacy Policy" };

	final StandInServer server;
	final Lobby lobby;
	/** the pictures served under /images/, by name */
	final Map<String, byte[]> images = new ConcurrentHashMap<>();
	private int uploads;

	Profiles(StandInServer server) throws IOException {
		this.server = server;
		this.lobby = server.lobby;
		for (int i = 0; i < AVATARS.length; i++)
			images.put(AVATARS[i][1], picture(AVATAR_COLORS[i]));
		server.on("EN", (c, d) -> {
			Player p = c.player();
			String name = d.getString("un").trim();
			if (name.isEmpty())
				throw new Refused("Please enter name");
			p.name = name;
			c.send("EN", new JSONObject().put("un", name));
		});
		server.on("GAA", (c, d) -> {
			c.player();
			JSONArray list = new JSONArray();
			for (String[] a : AVATARS)
				list.put(new JSONObject().put("_id", a[0]).put("AvatarImage", a[1]).put("AvatarPrice", Long.parseLong(a[2]))
						.put("AvatarTitle", a[3]));
			c.send("GAA", list);
		});
		server.on("CA", (c, d) -> {
			Player p = c.player();
			String[] a = avatar(d.getString("aid"));
			long price = Long.parseLong(a[2]);
			if (price > p.chips)
				throw new Refused("You don't have enough chips");
			p.setChips(p.chips - price);
			p.pp = a[1];
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			c.send("CA", new JSONObject().put("flag", 1).put("aid", a[0]).put("pp", p.pp).put("chips", p.chips));
		});
		server.on("ABR", (c, d) -> {
			Player me = c.player(), p = other(me, d);
			if (me.buddies.contains(p.id))
				throw new Refused(p.name + " is already your buddy");
			if (!p.requestsFrom.add(me.id))
				throw new Refused("You have already sent a buddy request to " + p.name);
			lobby.addNotice(p, me.name + " sent you a buddy request").put("type", "buddyReq").put("s", me.id)
					.put("un", me.name).put("pp", me.pp);
			c.send("ABR", new JSONObject().put("bdid", p.id).put("msg", "Buddy request sent to " + p.name));
		});
		server.on("RB", (c, d) -> {
			Player me = c.player(), p = other(me, d);
			if (!me.buddies.remove(p.id))
				throw new Refused(p.name + " is not your buddy");
			p.buddies.remove(me.id);
			lobby.sendBadges(me);
			lobby.sendBadges(p);
			c.send("RB", new JSONObject().put("bdid", p.id).put("msg", p.name + " is no longer your buddy"));
		});
		server.on("BU", (c, d) -> {
			Player me = c.player(), p = other(me, d);
			me.blocked.add(p.id);
			c.send("BU", new JSONObject().put("bdid", p.id));
		});
		server.on("UBU", (c, d) -> {
			Player me = c.player(), p = other(me, d);
			if (!me.blocked.remove(p.id))
				throw new Refused(p.name + " is not blocked");
			c.send("UBU", new JSONObject().put("bdid", p.id));
		});
		server.on("CSM", (c, d) -> { // the conversation with bdid (Player.messages), newest first
			Player me = c.player(), p = other(me, d);
			JSONArray list = new JSONArray();
			for (int i = me.messages.size() - 1; i >= 0; i--) {
				JSONObject m = me.messages.get(i);
				if (m.getString("fu").equals(p.id) || m.getString("tu").equals(p.id))
					list.put(m);
			}
			c.send("CSM", list);
		});
		server.on("FM", (c, d) -> { // a report of player oid; kept in server.received("FM")
			Player me = c.player(), p = lobby.players.get(d.getString("oid"));
			if (p == null || p == me)
				throw new Refused("No such player");
			if (d.getString("msg").trim().isEmpty())
				throw new Refused("Please Enter Your feedback!");
			c.send("FM", new JSONObject().put("oid", p.id));
		});
		server.on("FDBK", (c, d) -> { // kept in server.received("FDBK")
			c.player();
			if (d.getString("msg").trim().isEmpty() || d.getString("email").trim().isEmpty())
				throw new Refused("Blank field Not allowed.");
			c.send("FDBK", new JSONObject());
		});
		server.on("DBC", (c, d) -> { // collects today's bonus of DB: total, or total_sh with share 1
			Player p = c.player();
			JSONObject bonus = lobby.dailyBonus(p);
			if (bonus.getInt("collected") == 1)
				throw new Refused("The daily bonus is already collected");
			long chips = bonus.getLong(d.getInt("share") == 1 ? "total_sh" : "total");
			p.bonusDay = bonus.getInt("day");
			p.lastBonusDay = LocalDate.now().toEpochDay();
			p.setChips(p.chips + chips);
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			c.send("DBC", new JSONObject().put("chips", chips).put("share", d.getInt("share")));
		});
		server.on("WWN", (c, d) -> { // filter "cw": the winners of the closed week (as WW's WU)
			c.player();
			if (!d.getString("filter").equals("cw"))
				throw new Refused("Unknown filter " + d.getString("filter"));
			c.send("WWN", new JSONArray(lobby.weeklyWinners));
		});
		server.on("WWC", (c, d) -> { // collects the weekly prize of WW's UI
			Player p = c.player();
			long chips = p.weeklyBonus;
			if (chips <= 0)
				throw new Refused("No weekly prize to collect");
			p.weeklyBonus = 0;
			p.setChips(p.chips + chips);
			server.push(p, "UC", new JSONObject().put("chips", p.chips));
			c.send("WWC", new JSONObject().put("chips", chips));
		});
		server.on("CHL", (c, d) -> c.send("CHL", new JSONObject().put("list", new JSONArray(c.player().chipsHistory))));
		server.on("LB", (c, d) -> { // "global": every player, "friend": the user and the buddies; by chips
			Player me = c.player();
			List<Player> board = new ArrayList<>();
			String filter = d.getString("filter");
			if (filter.equals("global")) {
				board.addAll(lobby.players.values());
			} else if (filter.equals("friend")) {
				board.add(me);
				for (String id : me.buddies)
					board.add(lobby.players.get(id));
			} else {
				throw new Refused("Unknown filter " + filter);
			}
			board.sort((a, b) -> Long.compare(b.chips, a.chips));
			JSONArray list = new JSONArray();
			for (Player p : board.subList(0, Math.min(50, board.size())))
				list.put(new JSONObject().put("_id", p.id).put("un", p.name).put("pp", p.pp).put("chips", p.chips)
						.put("level", p.level));
			c.send("LB", list);
		});
		server.page("/upload", this::upload);
		server.page("/images/", x -> {
			String name = x.getRequestURI().getPath().substring("/images/".length());
			byte[] body = images.get(name);
			answer(x, body == null ? 404 : 200, name.endsWith(".png") ? "image/png" : "image/jpeg",
					body == null ? new byte[0] : body);
		});
		server.page("/home/GetConfiguration/", x -> {
			String path = x.getRequestURI().getPath(), n = path.substring(path.lastIndexOf('/') + 1);
			String title = n.equals("2") || n.equals("3") ? PAGES[Integer.parseInt(n)] : null;
			answer(x, title == null ? 404 : 200, "text/html; charset=utf-8", (title == null ? "Not found"
					: "<html><head><title>" + title + "</title></head><body><h1>" + title
							+ "</h1><p>Stand-in page.</p></body></html>").getBytes(StandardCharsets.UTF_8));
		});
	}

	Player other(Player me, JSONObject d) throws Exception {
		Player p = lobby.players.get(d.getString("bdid"));
		if (p == null || p == me)
			throw new Refused("No such player");
		return p;
	}

	static String[] avatar(String id) throws Refused {
		for (String[] a : AVATARS)
			if (a[0].equals(id))
				return a;
		throw new Refused("No such avatar");
	}

	/** POST /upload, multipart: "photos" (the picture) and "id" (the user id); it becomes the player's pp. */
	void upload(HttpExchange x) throws IOException {
		JSONObject answer = new JSONObject();
		try {
			byte[] photo = null;
			String id = null;
			String type = x.getRequestHeaders().getFirst("Content-Type");
			int b = type == null ? -1 : type.indexOf("boundary=");
			if ("POST".equals(x.getRequestMethod()) && b >= 0) {
				String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
				// ISO-8859-1 keeps every byte as one char, so the picture comes back unchanged.
				String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
					int head = part.indexOf("\r\n\r\n");
					if (head < 0 || !part.endsWith("\r\n"))
						continue;
					String headers = part.substring(0, head), content = part.substring(head + 4, part.length() - 2);
					if (headers.contains("name=\"photos\""))
						photo = content.getBytes(StandardCharsets.ISO_8859_1);
					else if (headers.contains("name=\"id\""))
						id = content;
				}
			}
			synchronized (server) {
				Player p = id == null ? null : lobby.players.get(id);
				if (p == null || photo == null || photo.length == 0) {
					answer.put("isUploaded", false).put("msg", "Send a picture (photos) and the user id (id)");
				} else {
					String name = "u" + p.id + "_" + (++uploads) + ".jpg";
					images.put(name, photo);
					p.pp = name;
					answer.put("isUploaded", true).put("image", name);
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		answer(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void answer(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}

	/** A 96x96 PNG: a coloured disc on white, the stand-in's avatar picture. */
	static byte[] picture(Color color) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 96, 96);
		g.setColor(color);
		g.fillOval(8, 8, 80, 80);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
