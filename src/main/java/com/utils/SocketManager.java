/*
 * Keeps one encrypted socket.io connection to the game server and turns its replies into messages
 * for whichever screen Handler is registered. Replies on the "res" channel go through
 * decodeAndDispatch, onEvent and routeEvent, which updates the CommonData singleton and forwards
 * the raw JSON, while outgoing requests go through emit on the "req" channel. A heartbeat loop and
 * an idle countdown run while connected and can each close the socket. A Timer-driven retry loop
 * reconnects up to five times unless autoReconnect has been turned off. getInstance must be called
 * with an Activity before any of this, because UI work is posted through that Activity.
 */
package com.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.welritia.buracomultiplayer.Activity_Buddies;
import com.welritia.buracomultiplayer.AvatarScreen;
import com.welritia.buracomultiplayer.BootAmountTable;
import com.welritia.buracomultiplayer.Chat_Screen;
import com.welritia.buracomultiplayer.Chat_screen_Playing;
import com.welritia.buracomultiplayer.ChipsHistory;
import com.welritia.buracomultiplayer.DailyReward;
import com.welritia.buracomultiplayer.Dashboard;
import com.welritia.buracomultiplayer.FeedBack;
import com.welritia.buracomultiplayer.GetFreechips;
import com.welritia.buracomultiplayer.Invite_FacebookFriend;
import com.welritia.buracomultiplayer.Invite_playing;
import com.welritia.buracomultiplayer.LeaderBoard;
import com.welritia.buracomultiplayer.LevelUp;
import com.welritia.buracomultiplayer.LoginActivity;
import com.welritia.buracomultiplayer.Maintenance;
import com.welritia.buracomultiplayer.MessageNotification;
import com.welritia.buracomultiplayer.PlayingActivity;
import com.welritia.buracomultiplayer.PlayingActivityOnline;
import com.welritia.buracomultiplayer.ProfileActivity;
import com.welritia.buracomultiplayer.R;
import com.welritia.buracomultiplayer.ReportUser;
import com.welritia.buracomultiplayer.Setting;
import com.welritia.buracomultiplayer.WeeklyWinnerLeaderboard;
import com.welritia.buracomultiplayer.Weeklywinner_Ownuser;
import com.welritia.buracomultiplayer.new_store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketManager {

	/**
	 * Replaced by a new socket object on every connect() call, so listeners are registered again
	 * each time.
	 */
	public io.socket.client.Socket socket;
	private Handler heartBeatHandler;

	/**
	 * Counts idleCountdown down once a second while connected; cancelled and nulled on disconnect
	 * and on restart.
	 */
	Timer idleTimer;

	public Runnable heartBeatTask;
	/**
	 * Holds the latest decrypted reply; dispatchPayload forwards this field, not its own argument,
	 * so it must be set before dispatchPayload is called.
	 */
	private String lastMessage;

	private Handler errorHandler;
	/**
	 * Milliseconds between a failed attempt and the next retryConnect call.
	 */
	private final int reconnectDelay = 5000;
	public boolean showLoader=true;
	/**
	 * Set only when the idle countdown runs out; the disconnect listener then shows the idle
	 * dialog instead of reconnecting. connect resets it.
	 */
	public boolean idleTimedOut = false;
	public boolean reconnecting = false;
	/**
	 * Seconds of inactivity left; 600 means ten minutes. emit resets it for every request except
	 * heartbeats.
	 */
	public long idleCountdown = 10 * 60;
	private String tag = "SocketManager";
	/**
	 * Heartbeat ticks since the last "HB" reply; onEvent zeroes it on each reply.
	 */
	private int missedHeartBeats = 0;
	private Timer reconnectTimer = null;
	/**
	 * Retries left before giving up; connect and the non-idle disconnect path put it back to 5,
	 * and retryConnect decrements it.
	 */
	public int reconnectAttempts = 5;

	/**
	 * Registered for the "res" channel; every server reply arrives here, and any failure is logged
	 * so one bad payload cannot break the listener.
	 */
	public io.socket.emitter.Emitter.Listener socketListener = new io.socket.emitter.Emitter.Listener() {

		@Override
		public void call(Object... args) {
			try {
				decodeAndDispatch(args[0].toString());
			} catch (Exception exc) {
				DebugLog.logWithTag(tag, "EXP == " + exc);exc.printStackTrace();
			}
		}
	};
	private boolean bootValueFound=false;


	public static SocketManager instance;
	/**
	 * Overwritten by each getInstance call, so it always refers to the most recent caller and is
	 * cast to Activity for runOnUiThread.
	 */
	public static Context context;
	static CommonData appData = CommonData.getInstance();
	private static Activity activity;
	/**
	 * Fallback receiver for events that routeEvent does not send to a named screen; set through
	 * setHandler.
	 */
	private static Handler handler;


	public SocketManager() {
		// Reposts itself every 5000 ms while connected and stops posting once isConnected() is
		// false. Each tick counts a missed reply before sending the next heartbeat.
		heartBeatTask = new Runnable() {
			@Override
			public void run() {
				if (isConnected()) {
					missedHeartBeats = missedHeartBeats + 1;
					// Counting from the last reply, the first tick runs at once and later ticks
					// come every 5 s. The tenth tick without an "HB" reply, about 45 s later,
					// closes the socket and zeroes the counter instead of sending.
					if (missedHeartBeats >= 10) {

						try {

							DebugLog.logWithTag(tag, "HB count over. It's look that client have no internet connection.");
							disconnect();
						} catch (Exception e) {
							DebugLog.logWithTag(tag, "EXP == " + e);
							e.printStackTrace();
						}

						missedHeartBeats = 0;

					} else sendHeartBeat();
					// Still reposted after a disconnect on this tick; the next run sees
					// isConnected() false and stops, and the disconnect listener also removes it.
					heartBeatHandler.postDelayed(this, 5000);
				}
			}
		};

		initErrorHandler();
	}

	/**
	 * The payload is Base64 text. It is decoded, AES-decrypted with CommonData's iv and key, read
	 * as UTF-8 and parsed. Any failure in these steps is logged and the reply is dropped.
	 */
	public void decodeAndDispatch(String data) {
		try {
			byte[] key = appData.key;
			byte[] decrypted = AesCipher.decrypt(appData.iv, key, Base64.decode(data, Base64.DEFAULT));
			lastMessage = new String(decrypted, "UTF-8");

			dispatchPayload(lastMessage);

		} catch (Exception e) {
			DebugLog.log("decodeData  ==  EXP == " + e);
		}
	}

	/**
	 * The "en" field of the decrypted JSON is the event name; a payload without it throws to
	 * decodeAndDispatch's catch.
	 */
	protected void dispatchPayload(String message) throws JSONException {
		JSONObject payload = new JSONObject(message);
		onEvent(payload.getString("en"), lastMessage);
	}


	/**
	 * Heartbeat replies only reset the miss counter and are neither logged nor routed, which keeps
	 * the log readable at one reply every 5 s.
	 */
	public void onEvent(String eventName, String data) {

		if (eventName.equalsIgnoreCase("HB")) {

			missedHeartBeats = 0;

		} else {

			DebugLog.logWithTag(tag, "Event Received => " + eventName + " AND data = " + data);
			routeEvent(eventName, data);
		}
	}

	/**
	 * Routes each event by name, updating CommonData fields first and then forwarding the
	 * unchanged JSON text. Any JSONException from a missing key is caught at the end, so for that
	 * event nothing after the failing read runs, including the forwarding.
	 */
	private void routeEvent(String eventName, String data) {

		try {

			if (eventName.equalsIgnoreCase("SP") || eventName.equalsIgnoreCase("config")) {

				if (eventName.equalsIgnoreCase("config")) {

					JSONObject json = new JSONObject(data);
					appData.serverConfig = json.getJSONObject("data");
				}


				if (eventName.equalsIgnoreCase("SP")) {

					// Asks for the table list right away, so a "GPTL" reply follows each "SP".
					appData.sendEvent("GPTL", new JSONObject());
					JSONObject temp_json = new JSONObject(data.toString());
					JSONObject data_json = temp_json.getJSONObject("data");
					if (data_json.has("nor_ent_chips")) {
						appData.bootValue = data_json.getLong("nor_ent_chips");
					}

					if (data_json.has("ads")) {
						if (data_json.getInt("ads") == 1) {
							appData.adsEnabled = true;
						} else {
							appData.adsEnabled = false;
						}
						appData.adOdds = data_json.getInt("adsProb");
					}


					if(data_json.has("rfl"))					appData.shareLink = data_json.getString("rfl");

					// getInt throws when "_ftp" is absent; the outer catch then skips the
					// forwarding below.
					PrefrenceManager.setFirstTime(data_json.getInt("_ftp"));
				}

				// Only the first non-null receiver in this order gets the payload: the login
				// screen, then the dashboard, then the online playing screen, then the fallback
				// handler.
				if (LoginActivity.loginHandler != null) {
					DebugLog.logWithTag(tag, "*-*-*-*-*-*-*-*-*-110011 sending SP..............!");
					sendToHandler(LoginActivity.loginHandler, data);

				} else if (LoginActivity.loginHandler != null) {
					DebugLog.logWithTag(tag, "111111 sending SP..............!");
					sendToHandler(LoginActivity.loginHandler, data);

				} else if (Dashboard.messageHandler != null) {
					DebugLog.logWithTag(tag, "222222 sending SP..............!");
					sendToHandler(Dashboard.messageHandler, data);

				} else if (PlayingActivityOnline.messageHandler != null) {

					sendToHandler(PlayingActivityOnline.messageHandler, data);
				} else {

					sendToHandler(handler, data);
				}


			} else if (eventName.equalsIgnoreCase("RJT")) {

				if (PlayingActivityOnline.messageHandler != null) {

					sendToHandler(PlayingActivityOnline.messageHandler, data);
				} else if (Dashboard.messageHandler != null) {

					sendToHandler(Dashboard.messageHandler, data);
				}

			} else if (eventName.equalsIgnoreCase("NU") || eventName.equals("GS") || eventName.equalsIgnoreCase("CB") || eventName.equalsIgnoreCase("PC") || eventName.equalsIgnoreCase("DC") || eventName.equalsIgnoreCase("PT") || eventName.equalsIgnoreCase("TUT") || eventName.equalsIgnoreCase("PFC") || eventName.equalsIgnoreCase("PFD") || eventName.equalsIgnoreCase("RU") || eventName.equalsIgnoreCase("NPFU") || eventName.equalsIgnoreCase("NPFP") || eventName.equalsIgnoreCase("WIN") || eventName.equalsIgnoreCase("IFL") || eventName.equalsIgnoreCase("CH") || eventName.equalsIgnoreCase("CM") || eventName.equalsIgnoreCase("MELD")) {

				// Game events are forwarded while the online playing screen has a handler;
				// otherwise they are kept in appData.pendingMessages rather than dropped.
				if (PlayingActivityOnline.messageHandler != null) {

					DebugLog.log("<<<<<<<<<<<<<< Event newUser if >>  " + data);
					sendToHandler(PlayingActivityOnline.messageHandler, data);
				} else {

					DebugLog.log("<<<<<<<<<<<<<< Event newUser else >>  " + data);
					appData.pendingMessages.add(data);
				}


			} else if (eventName.equals("UC")) {

				// Stores the server's chip total in preferences; a reply without "chips" throws to
				// the outer catch.
				JSONObject json = new JSONObject(data.toString());
				JSONObject data_json = json.getJSONObject("data");

				PrefrenceManager.setChips(data_json.getLong("chips"));

			} else if (eventName.equals("WW")) {

				appData.weeklyWinnerReply = data.toString();
			} else if (eventName.equals("NRC")) {

				JSONObject json = new JSONObject(data);
				JSONObject data_json = json.getJSONObject("data");

				// The unread count is stored before the dashboard is told, so the dashboard can
				// read the new value when the message arrives.
				appData.unreadMessageCount = data_json.getInt("ct");

				sendToHandler(Dashboard.messageHandler, data);

			} else if (eventName.equals("OFC")) {

				JSONObject json = new JSONObject(data);
				JSONObject data_json = json.getJSONObject(Keys.DATA);

				// Same pattern as the unread count, using the "ofc" field and the shared Keys.DATA
				// key.
				appData.facebookBadgeCount = data_json.getInt("ofc");

				sendToHandler(Dashboard.messageHandler, data);

			} else if (eventName.equals("WW")) {

				try {
					DebugLog.log("<<<<<<<<<<<< WeeklyWinner login ");
					JSONObject object = new JSONObject(data);
					boolean err = object.getBoolean("err");

					if (!err) {

						appData.weeklyWinnerReply = new JSONObject(data).toString();
					}

				} catch (Exception e) {

					e.printStackTrace();
				}


			} else if (eventName.equals("LI")) {

				sendToHandler(Dashboard.messageHandler, data);

			} else if (eventName.equals("SM")) {

				sendToHandler(Chat_Screen.messageHandler, data);
			} else if (eventName.equals("Mmn")) {

				sendToHandler(Dashboard.messageHandler, data);
			} else if (eventName.equals("CS")) {

				if (new_store.uiHandler != null) {

					sendToHandler(new_store.uiHandler, data);
				}
			} else if (eventName.equals("RCONNECT")) {

				// Turning auto-reconnect off first means any disconnect that follows goes to the
				// hide-loader branch instead of retrying.
				appData.autoReconnect = false;
				sendToHandler(Dashboard.messageHandler, data);
			} else if (eventName.equals("Mmr")) {


				final JSONObject temp_json = new JSONObject(data);
				JSONObject data_json = temp_json.getJSONObject("data");

				// Read here, before the UI-thread hop, so a missing "RemoveAfter" fails inside
				// this try and the maintenance screen is not opened.
				final int removeAfter = data_json.getInt("RemoveAfter");


				// Auto-reconnect is turned off before disconnecting so the disconnect listener
				// does not start retries; the Maintenance screen receives the RemoveAfter value as
				// "DATA".
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						appData.autoReconnect = false;
						socket.disconnect();
						Intent intent = new Intent(context, Maintenance.class);
						intent.putExtra("DATA", removeAfter);
						context.startActivity(intent);

					}
				});


			} else if (eventName.equals("GPTL")) {

				// Rebuilds appData.bootValues from the server's list, sorts it with
				// appData.bootValueComparator, and then chooses which entry becomes the current
				// boot value.
				JSONObject json = new JSONObject(data);
				JSONArray array = json.getJSONArray("data");

				appData.bootValues.clear();

				for (int i = 0; i < array.length(); i++) {

					HashMap<String, String> map = new HashMap<String, String>();
					map.put(Keys.ENTRY_KEY, array.getString(i));
					appData.bootValues.add(map);
				}

				Collections.sort(appData.bootValues, appData.bootValueComparator);

				// First pass: checks whether the stored boot value matches one of the offered
				// entries exactly.
				for (int i = 0; i < appData.bootValues.size(); i++) {


					if (Long.parseLong(appData.bootValues.get(i).get(Keys.ENTRY_KEY)) == appData.bootValue) {

						bootValueFound = true;
					}


				}

				if (!bootValueFound) {

					// Second pass scans backwards for the last entry not above the stored value.
					// For example, with entries sorted as 100, 500, 1000 and a stored value of
					// 700, 1000 is skipped and 500 is chosen.
					for (int i = appData.bootValues.size() - 1; i >= 0; i--) {



						if (Long.parseLong(appData.bootValues.get(i).get(Keys.ENTRY_KEY)) <= appData.bootValue) {
							appData.bootValue = Long.parseLong(appData.bootValues.get(i).get(Keys.ENTRY_KEY));
							bootValueFound = true;
							break;
						}


					}
				}

				// When no entry qualifies, the first sorted entry is used; with 100, 500, 1000 and
				// a stored value of 50, the result is 100. An empty list leaves the value
				// unchanged.
				if (!bootValueFound && !appData.bootValues.isEmpty()) {

					appData.bootValue = Long.parseLong(appData.bootValues.get(0).get(Keys.ENTRY_KEY));
				}

				int bootIndex = -1;

				for (int i = 0; i < appData.bootValues.size(); i++) {
					if (Long.parseLong(appData.bootValues.get(i).get(Keys.ENTRY_KEY)) == appData.bootValue) {


						bootIndex = i;
					}

				}

				// Last check: if the chosen value still matches no entry, it falls back to the
				// first entry again.
				if (bootIndex == -1 && !appData.bootValues.isEmpty()) {


					appData.bootValue = Long.parseLong(appData.bootValues.get(0).get(Keys.ENTRY_KEY));
				}


				// A zero value, which is possible only with an empty list, skips the "UEC"
				// request.
				if(appData.bootValue != 0) {
					try {
						appData.sendEvent("UEC", RequestBuilder.buildChipsData());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				DebugLog.log("<<<<<<< GPTL " + array.toString());
				sendToHandler(Dashboard.messageHandler, data);

			} else {

				sendToHandler(handler, data);
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

	}


	/**
	 * Null receivers are skipped, so an event for a screen that is not open is silently dropped.
	 */
	private void sendToHandler(Handler handler, String data) {
		if (handler != null)
			appData.sendToHandler(handler, data);
	}

	/**
	 * Opens a new connection unless one is live. The library's own reconnection is switched off,
	 * both in the options and on the manager, so retries happen only through startReconnect and
	 * retryConnect.
	 */
	public void connect() {

		DebugLog.logWithTag(tag, "CONNECT call");

		if (isConnected()) {


			appData.hideLoader();
			DebugLog.logWithTag(tag, "You r already connected...! So we go returned from connect method........!");
			return;
		} else {
			DebugLog.logWithTag(tag, "Processed the connect method...!");
		}

		try {

			io.socket.client.IO.Options options = new io.socket.client.IO.Options();
			// A negative timeout is passed straight to the client options.
			options.timeout = -1L;
			options.reconnection = false;

			socket = io.socket.client.IO.socket(appData.serverPath, options);

			socket.on("res", socketListener);

			socket.io().reconnection(false);

			if(showLoader)					showLoaderMessage("Connecting...");

			socket.on("connect", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {

					DebugLog.logWithTag(tag, "CONNECTED...............111111");
					if (socket != null || (socket.id() == null || socket.id().equals("") || socket.id().equals("null"))) {
						// A successful connection restores the full retry budget and re-enables
						// auto-reconnect, clears the idle flag and cancels any retry already
						// scheduled.
						reconnectAttempts = 5;
						appData.autoReconnect = true;
						idleTimedOut = false;
						reconnecting = false;

						cancelReconnect();


						// Run on the UI thread because startHeartBeat creates a Handler, which
						// binds to the calling thread's Looper.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								startHeartBeat();
								startIdleTimer();
							}
						});

						DebugLog.logWithTag(tag, "You are connected checking for the sign up call............!");
						// The login screen takes priority over the dashboard; only one of them is
						// told to show its login button.
						if (LoginActivity.loginHandler != null) {
							DebugLog.logWithTag(tag, "SP to Login Activity............!");
							appData.hideLoader();
							LoginActivity.loginHandler.sendMessage(RequestBuilder.getCodeMessage("showLoginButton"));
						} else if (Dashboard.messageHandler != null) {

							DebugLog.logWithTag(tag, "SP to Dashboard............!");
							Dashboard.messageHandler.sendMessage(RequestBuilder.getCodeMessage("showLoginButton"));
						}
					}

				}
			});

			socket.on("reconnect", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					DebugLog.logWithTag(tag, "<<<<<<<<<<............... EVENT_RECONNECT");
				}
			});

			socket.on("connect_error", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					DebugLog.logWithTag(tag, "<<<<<<<<<<<<............... EVENT_CONNECT_ERROR");

					// Connection errors and timeouts both feed the retry loop, which stops once
					// retryConnect has used up reconnectAttempts.
					if(appData.autoReconnect)					startReconnect();
				}
			});

			socket.on("connect_timeout", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					DebugLog.logWithTag(tag, "<<<<<<<<<<............... EVENT_CONNECT_TIMEOUT");

					if(appData.autoReconnect)					startReconnect();
				}
			});

			socket.on("error", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {
					DebugLog.logWithTag(tag, "<<<<<<<<<<<<......................... EVENT_ERROR");
				}
			});

			socket.on("disconnect", new io.socket.emitter.Emitter.Listener() {
				@Override
				public void call(Object... objects) {


					DebugLog.logWithTag(tag, "<<<<<<<<<<<<<.............EVENT_DISCONNECT " + idleTimedOut);

					// Stops both the heartbeat and the idle countdown on every disconnect, so
					// neither keeps acting on a closed socket.
					missedHeartBeats = 0;

					if (heartBeatHandler != null && heartBeatTask != null) {
						heartBeatHandler.removeCallbacks(heartBeatTask);
					}

					if (idleTimer != null) {
						idleTimer.cancel();
						idleTimer = null;
					}

					// After an idle timeout no reconnect is tried; every open screen is told to
					// close and the user is asked whether they are still there.
					if (idleTimedOut) {

						missedHeartBeats = 0;

						if (heartBeatHandler != null && heartBeatTask != null) {
							heartBeatHandler.removeCallbacks(heartBeatTask);
						}

						appData.activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								DebugLog.logWithTag(tag, "U R Idle................ for long time.............!");

								try {

									// Each screen's static handler is collected and null entries
									// are skipped, so only screens that currently hold a handler
									// receive the close message.
									ArrayList<Handler> handlers = new ArrayList<>();
									handlers.add(Activity_Buddies.messageHandler);
									handlers.add(AvatarScreen.callbackHandler);
									handlers.add(BootAmountTable.handler);
									handlers.add(Chat_Screen.messageHandler);
									handlers.add(Chat_screen_Playing.messageHandler);
									handlers.add(ChipsHistory.messageHandler);
									handlers.add(DailyReward.callbackHandler);
									handlers.add(FeedBack.messageHandler);
									handlers.add(GetFreechips.callbackHandler);
									handlers.add(Invite_FacebookFriend.handler);
									handlers.add(Invite_playing.messageHandler);
									handlers.add(LeaderBoard.messageHandler);
									handlers.add(LevelUp.messageHandler);
									handlers.add(MessageNotification.messageHandler);
									handlers.add(new_store.uiHandler);
									handlers.add(ProfileActivity.handler);
									handlers.add(ReportUser.messageHandler);
									handlers.add(Setting.messageHandler);
									handlers.add(Weeklywinner_Ownuser.callbackHandler);
									handlers.add(WeeklyWinnerLeaderboard.callbackHandler);

										for (int i = 0; i < handlers.size(); i++) {
											if (handlers.get(i) != null) {

												JSONObject message = new JSONObject();

												message.put("en", "Conn_message_remove_and_closeActivity");

												Message msg = new Message();

												msg.obj = message.toString();
												handlers.get(i).sendMessage(msg);
											}
										}
								} catch (Exception e) {
									e.printStackTrace();
								}


								// The last argument, 3, is passed straight to CommonData's dialog
								// helper.
								appData.showMessageDialog(context,activity.getResources().getString(R.string.Knock_Knock),"Are you here? We haven't received any action for a while from you.",3);
							}
						});

					} else {

						// The retry budget is reset to 5 here because this is a fresh loss of
						// connection, not a failed retry.
						if (appData.autoReconnect) {

							reconnectAttempts = 5;


							DebugLog.logWithTag(tag, "########################## RECONNECT TRUE");


							startReconnect();
						} else {

							DebugLog.logWithTag(tag, "########################## RECONNECT FALSE");

							appData.hideLoader();
						}
					}
				}
			});

			// Guards against connecting the new socket when isConnected() already reports a live
			// connection.
			if (!isConnected()) {

				socket.connect();
			} else {

				DebugLog.log("TEMP");
			}
		} catch (Exception e) {

			DebugLog.logWithTag(tag, "connect == EXP == " + e);
			e.printStackTrace();
		}
	}


	/**
	 * Returns false when no socket exists or when checking it throws.
	 */
	public boolean isConnected() {
		try {

			if (socket != null) {

				return socket.connected();
			}

		} catch (Exception e) {
			DebugLog.logWithTag(tag, "isConnected EXP == " + e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Calls the socket's disconnect only when it is connected; any exception is logged. The
	 * "disconnect" listener does the cleanup.
	 */
	public void disconnect() {

		DebugLog.logWithTag(tag, "Disconnect called.........");

		try {
			if (socket.connected())
				socket.disconnect();

		} catch (Exception e) {
			DebugLog.logWithTag(tag, "disconnect  ==   EXP == " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes any pending tick from the previous Handler before creating a new one, so repeated
	 * connects do not run two heartbeat loops.
	 */
	public void startHeartBeat() {
		DebugLog.logWithTag(tag, "Start HeartBeat");
		if (heartBeatHandler != null && heartBeatTask != null) {
			heartBeatHandler.removeCallbacks(heartBeatTask);
		}
		heartBeatHandler = new Handler();
		heartBeatHandler.post(heartBeatTask);
	}

	/**
	 * Cancels a retry scheduled by startReconnect; connect calls this once the socket is up.
	 */
	public void cancelReconnect() {
		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}
	}

	/**
	 * Heartbeats go through emit like any request, but emit leaves the idle countdown untouched
	 * for them.
	 */
	public void sendHeartBeat() {

		try {

			emit("HB", appData.buildEncryptedMessage("HB", new JSONObject()));
		} catch (Exception e) {
			DebugLog.logWithTag(tag, "emitHB  ==  EXP == " + e);
			e.printStackTrace();
		}
	}

	/**
	 * encrypted is the ready ciphertext; it is decrypted again only to write it to the log, and
	 * heartbeats are not logged.
	 */
	public void emit(String eventName, String encrypted) {
		try {
			if (!eventName.equalsIgnoreCase("HB"))
				DebugLog.logWithTag(tag, "Event Sending => " + eventName + " data = " + appData.decrypt(encrypted));

			if (isConnected()) {

				socket.emit("req", encrypted);

				// Only real requests count as user activity, so heartbeats alone cannot keep an
				// idle session alive.
				if (!eventName.equalsIgnoreCase("HB"))
					idleCountdown = 10 * 60;
			} else {

				DebugLog.logWithTag(tag, "You are disconnected from server without any knock.........!   So i m sorry.............!");

				// When not connected the request is dropped, not queued. Auto-reconnect is turned
				// off and the loader is hidden after 1000 ms on the UI thread.
				appData.autoReconnect = false;

				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {

								appData.hideLoader();
							}
						},1000);
					}
				});
			}
		} catch (Exception e) {
			DebugLog.logWithTag(tag, "emit  ==  EXP == " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Schedules one retryConnect after reconnectDelay; each connect_error, connect_timeout or
	 * non-idle disconnect calls this again, which forms the retry loop.
	 */
	public void startReconnect() {

		if (!appData.autoReconnect) {

			appData.hideLoader();
			DebugLog.logWithTag(tag, "(common.startReconnect)Reconnect is false.........!");
			return;
		}

		DebugLog.logWithTag(tag, "appData.isLoaderOpened() = " + appData.isLoaderShowing());
		// A full budget (5) or no loader on screen opens a new loader; otherwise the loader
		// already shown only gets its text updated.
		if (reconnectAttempts == 5 || !appData.isLoaderShowing()) {


			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					appData.showLoader(context,"Reconnecting...");
				}
			});

		} else {

			DebugLog.logWithTag(tag, "<<<<<<<<<<<<<< Reconnecting 111");

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appData.setLoaderMessage("Reconnecting...");
				}
			});

		}

		if (isConnected()) {

			DebugLog.logWithTag(tag, "Already connected........................!");
			appData.hideLoader();
			return;
		}

		DebugLog.logWithTag(tag, "Reconnecting bcz now your connection = " + isConnected() + "   count = " + reconnectAttempts);




		if (reconnectTimer != null) {
			reconnectTimer.cancel();
			reconnectTimer = null;
		}

		// Any earlier pending retry was cancelled just above, so at most one retry is waiting at a
		// time.
		reconnectTimer = new Timer();
		if (reconnectTimer != null) {
			reconnectTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (!isConnected()) retryConnect();
				}
			}, reconnectDelay);
		}
	}

	/**
	 * Runs on the Timer thread and hops to the UI thread. With five attempts and 5 s spacing,
	 * giving up comes after roughly 25 s of failed attempts, plus the time each attempt takes to
	 * fail.
	 */
	private void retryConnect() {


		if (!isConnected()) {


			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Each attempt costs one from the budget; when it reaches 0 the loop ends here
					// instead of calling connect again.
					if (reconnectAttempts > 0) {
						if (!isConnected()) {
							DebugLog.log("<<<<<<<<<<<<  Socket Manager connect");
							connect();
							reconnectAttempts--;
						} else return;
					} else {

						appData.hideLoader();

						// Before initialisation the no-internet screen opens; afterwards the app
						// is marked offline and the dashboard, if open, is told.
						if (!appData.isInitialized) {
							appData.startNoInternetActivity(activity);
						} else {
							try {

								appData.isOffline = true;

								if (Dashboard.messageHandler != null) {

									JSONObject msg = new JSONObject();
									msg.put("en", "DashbaordOffline");

									Message message = new Message();
									message.obj = msg.toString();
									Dashboard.messageHandler.sendMessage(message);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}


						DebugLog.logWithTag(tag, "Reconnection is over");
					}
				}
			});
		} else {

			appData.hideLoader();
		}
	}

	/**
	 * Restarts the countdown at 600 s and ticks once a second on a Timer thread; connect calls it
	 * on the UI thread after each successful connection.
	 */
	public void startIdleTimer() {
		try {
			if (idleTimer != null) {
				idleTimer.cancel();
				idleTimer = null;
			}
			idleCountdown = 10 * 60;
			idleTimer = new Timer();
			idleTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {

					// The countdown pauses while PlayingActivity.activeState is non-null, so time
					// spent there does not count toward the idle limit.
					if( PlayingActivity.activeState == null)						idleCountdown--;

					// Fires after 601 ticks without a reset. It sets the idle flag before
					// disconnecting so the disconnect listener takes the idle path.
					if (idleCountdown < 0) {
						if (idleTimer != null) {
							idleTimer.cancel();
							idleTimer = null;
						}
						idleTimedOut = true;
						disconnect();
					}
				}
			}, 0, 1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Lazily creates the single shared instance. Every call also replaces the static context and
	 * activity with the caller's.
	 */
	public static SocketManager getInstance(Context c) {

		appData = CommonData.getInstance();
		SocketManager.context = c;
		// Casts the caller to Activity, so passing a non-Activity Context throws
		// ClassCastException here.
		SocketManager.activity = (Activity) context;

		if (instance == null)
			instance = new SocketManager();

		return instance;
	}

	/**
	 * Handles messages whose JSON carries a "msg" field by hiding the loader; returning false lets
	 * the Handler's own handling still run.
	 */
	private void initErrorHandler() {
		errorHandler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				try {
					JSONObject errorObject = new JSONObject(msg.obj.toString());
					String error = errorObject.getString("msg");

					appData.hideLoader();
				} catch (Exception e) {
					DebugLog.logWithTag(tag, "errorHandler == EXP == " + e);
					e.printStackTrace();
				}
				return false;
			}
		});
	}

	/**
	 * Opens a loader when none is showing, or updates the text of the one already shown; both run
	 * on the UI thread of the stored Activity.
	 */
	private void showLoaderMessage(final String msg) {

		if (!appData.isLoaderShowing()) {

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					appData.showLoader(context,msg);
				}
			});
		} else {

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {

					appData.setLoaderMessage(msg);
				}
			});
		}
	}

	/**
	 * Sets the static fallback receiver used by routeEvent for unmatched events and as the last
	 * choice for "SP" and "config".
	 */
	public static void setHandler(Handler handler) {

		SocketManager.handler = handler;
		DebugLog.logWithTag("Socket Manager", "Handler set call");
	}
}
