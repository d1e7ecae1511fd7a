// Stand-in game server (not the real one), part of the test stand-ins: a small plain server on this
// machine (127.0.0.1 only) for the tests and the start command. HTTP: GET /chooseServer?det=android&v=..
// answers {"err": false, "url": <socket address>}. socket.io (netty-socketio): each request comes on "req",
// each reply goes out on "res", both Base64 (as android.util.Base64.DEFAULT) of AES/CBC/PKCS5Padding
// ciphertext of a JSON text; key and IV are aes_key/aes_iv of the shared settings file. Request {"en",
// "data"}; reply {"en", "err", "msg" (when err), "data"}. The events live in Lobby (and in later classes
// that register theirs with on(...)).
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	public static final String HOST = "127.0.0.1";

	/** One request event's work; throw Refused (or let a JSONException out) for an err reply. */
	public interface Handler {
		void handle(Client client, JSONObject data) throws Exception;
	}

	/** A refused request: the client gets {"en", "err": true, "msg"}. */
	public static class Refused extends Exception {
		public Refused(String msg) {
			super(msg);
		}
	}

	/** One socket connection and the player logged in on it (null before SP). */
	public class Client {
		final SocketIOClient socket;
		public Player player;

		Client(SocketIOClient socket) {
			this.socket = socket;
		}

		public Player player() throws Refused {
			if (player == null)
				throw new Refused("Please login first");
			return player;
		}

		public void send(String en, Object data) {
			JSONObject out = new JSONObject();
			try {
				out.put("en", en).put("err", false).put("data", data);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			write(out);
		}

		public void error(String en, String msg) {
			error(en, msg, new JSONObject());
		}

		public void error(String en, String msg, JSONObject data) {
			JSONObject out = new JSONObject();
			try {
				out.put("en", en).put("err", true).put("msg", msg).put("data", data);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			write(out);
		}

		void write(JSONObject out) {
			if (log && !out.optString("en").equals("HB"))
				System.out.println("stand-in -> " + out);
			socket.sendEvent("res", encode(out.toString()));
		}
	}

	public final Settings settings;
	public final int httpPort, socketPort;
	public final Lobby lobby;
	public final Tables tables;
	public boolean log; // print each message but HB (the start command sets it)
	final Map<String, Handler> handlers = new HashMap<>();
	final Map<String, HttpHandler> pages = new LinkedHashMap<>();
	final Map<UUID, Client> clients = new LinkedHashMap<>();
	final List<JSONObject> received = new ArrayList<>();
	int refused;
	private final SecretKeySpec key;
	private final IvParameterSpec iv;
	private HttpServer http;
	private SocketIOServer io;

	/** Starts a stand-in on 127.0.0.1: HTTP on httpPort, socket.io on socketPort. */
	public static StandInServer start(String settingsXml, int httpPort, int socketPort) throws Exception {
		StandInServer server = new StandInServer(settingsXml, httpPort, socketPort);
		server.start();
		return server;
	}

	/** Start command: [settings.xml [httpPort [socketPort]]], defaults src/main/res/values/settings.xml 4000 4001. */
	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args.length > 0 ? args[0] : "src/main/res/values/settings.xml",
				args.length > 1 ? Integer.parseInt(args[1]) : 4000, args.length > 2 ? Integer.parseInt(args[2]) : 4001);
		server.log = true;
		server.start();
		System.out.println("stand-in server: " + server.baseUrl() + " socket " + server.socketUrl());
	}

	public StandInServer(String settingsXml, int httpPort, int socketPort) throws Exception {
		settings = new Settings(settingsXml);
		key = new SecretKeySpec(settings.get("aes_key").getBytes(StandardCharsets.UTF_8), "AES");
		iv = new IvParameterSpec(settings.get("aes_iv").getBytes(StandardCharsets.UTF_8));
		crypt(Cipher.ENCRYPT_MODE, new byte[0]); // a wrong key or IV length fails here, not at the first message
		this.httpPort = httpPort;
		this.socketPort = socketPort;
		pages.put("/chooseServer", this::chooseServer);
		lobby = new Lobby(this);
		new Profiles(this);
		new Social(this);
		tables = new Tables(this);
	}

	public String baseUrl() {
		return "http://" + HOST + ":" + httpPort + "/";
	}

	public String socketUrl() {
		return "http://" + HOST + ":" + socketPort;
	}

	/** Registers the handler of one request event (Lobby does it for its events, later classes for theirs). */
	public void on(String en, Handler handler) {
		handlers.put(en, handler);
	}

	/** Registers an HTTP path (served now, and again after a restart). */
	public synchronized void page(String path, HttpHandler handler) {
		pages.put(path, handler);
		if (http != null)
			http.createContext(path, handler);
	}

	public synchronized void start() throws IOException {
		http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
		for (Map.Entry<String, HttpHandler> e : pages.entrySet())
			http.createContext(e.getKey(), e.getValue());
		http.start();
		Configuration conf = new Configuration();
		conf.setHostname(HOST);
		conf.setPort(socketPort);
		conf.getSocketConfig().setReuseAddress(true);
		io = new SocketIOServer(conf);
		io.addConnectListener(socket -> connected(socket));
		io.addDisconnectListener(socket -> disconnected(socket));
		io.addEventListener("req", String.class, (socket, text, ack) -> receive(socket, text));
		io.start();
	}

	/** Stops HTTP and socket.io; the state stays, so start() or restart() serves it again. */
	public void stop() {
		HttpServer h;
		SocketIOServer s;
		synchronized (this) {
			h = http;
			s = io;
			http = null;
			io = null;
		}
		if (h != null)
			h.stop(0);
		if (s != null)
			s.stop(); // outside the lock: its threads may be waiting for it in disconnected()
		synchronized (this) {
			for (Client c : clients.values())
				if (c.player != null && c.player.client == c)
					c.player.client = null;
			clients.clear();
		}
	}

	public void restart() throws IOException {
		stop();
		start();
	}

	/** Test hook: the server drops every socket connection (the clients see a disconnect). */
	public void dropConnections() {
		List<Client> all;
		synchronized (this) {
			all = new ArrayList<>(clients.values());
		}
		for (Client c : all)
			c.socket.disconnect();
	}

	/** Test hook: the server drops this player's connection. */
	public void drop(Player p) {
		Client c;
		synchronized (this) {
			c = p.client;
		}
		if (c != null)
			c.socket.disconnect();
	}

	/** The requests received so far with this event name, each the whole {"en","data"} envelope. */
	public synchronized List<JSONObject> received(String en) {
		List<JSONObject> list = new ArrayList<>();
		for (JSONObject o : received)
			if (o.optString("en").equals(en))
				list.add(o);
		return list;
	}

	/** How many messages could not be read (wrong key or IV, not Base64, not JSON, no "en"). */
	public synchronized int refusedCount() {
		return refused;
	}

	/** Sends an event to the player's connection, if the player has one. */
	public synchronized void push(Player p, String en, Object data) {
		if (p.client != null)
			p.client.send(en, data);
	}

	public synchronized List<Client> clients() {
		return new ArrayList<>(clients.values());
	}

	synchronized void connected(SocketIOClient socket) {
		clients.put(socket.getSessionId(), new Client(socket));
	}

	synchronized void disconnected(SocketIOClient socket) {
		Client c = clients.remove(socket.getSessionId());
		if (c != null && c.player != null && c.player.client == c) {
			c.player.client = null;
			lobby.wentOffline(c.player);
		}
	}

	synchronized void receive(SocketIOClient socket, String text) {
		Client c = clients.get(socket.getSessionId());
		JSONObject request;
		String en;
		try {
			request = new JSONObject(decode(text));
			en = request.getString("en");
		} catch (Exception e) {
			refused++;
			if (log)
				System.out.println("stand-in refused a message: " + e);
			return;
		}
		if (log && !en.equals("HB"))
			System.out.println("stand-in <- " + request);
		received.add(request);
		Handler handler = handlers.get(en);
		try {
			if (c == null)
				return;
			if (handler == null)
				throw new Refused("Unknown event " + en);
			JSONObject data = request.optJSONObject("data");
			handler.handle(c, data != null ? data : new JSONObject());
		} catch (Refused | JSONException e) {
			c.error(en, e instanceof Refused ? e.getMessage() : "Bad request: " + e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			c.error(en, "Server error: " + e);
		}
	}

	public String encode(String json) {
		String text = Base64.getMimeEncoder(76, new byte[] { '\n' })
				.encodeToString(crypt(Cipher.ENCRYPT_MODE, json.getBytes(StandardCharsets.UTF_8)));
		return text + "\n"; // as android.util.Base64.DEFAULT: a line break every 76 chars and at the end
	}

	public String decode(String text) {
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
	}

	private byte[] crypt(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, key, iv);
			return cipher.doFinal(input);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	private void chooseServer(HttpExchange x) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		JSONObject answer = new JSONObject();
		int status = 200;
		try {
			if (!"GET".equals(x.getRequestMethod()) || !"android".equals(query.get("det")) || !query.containsKey("v")) {
				status = 400;
				answer.put("err", true).put("msg", "GET /chooseServer?det=android&v=<version>");
			} else {
				answer.put("err", false).put("url", socketUrl()); // CommonData.checkServerConnection reads "url"
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
