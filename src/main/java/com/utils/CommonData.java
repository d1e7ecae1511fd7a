package com.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import com.facebook.ads.InterstitialAd;
import com.google.android.gcm.GCMRegistrar;
import com.welritia.buracomultiplayer.Dashboard;
import com.welritia.buracomultiplayer.Help;
import com.welritia.buracomultiplayer.LoginActivity;
import com.welritia.buracomultiplayer.NoInternet;
import com.welritia.buracomultiplayer.R;
import com.welritia.buracomultiplayer.new_store;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * App-wide state and helpers shared by every screen: the screen scaling against a 1280 x 720
 * design, the "Please wait" loader, the message dialogs, the encrypted socket requests and the
 * values the server's replies leave for later screens.
 */
public class CommonData {

	private static CommonData instance;
	public static Context appContext;

	// The socket client, the current screen and its Context (each screen sets them in onResume).
	public SocketManager socketManager;
	public Activity activity;
	public Context context;

	// AES key and IV of the "req"/"res" traffic (AES/CBC/PKCS5, Base64), from the settings
	// (res/values/settings.xml) that the server shares.
	public byte[] key, iv;

	// chooseServer address, the socket address it answers, and the "config" event's data.
	public String chooseServerUrl;
	public String serverPath;
	public JSONObject serverConfig = new JSONObject();

	// GCM sender id and the in-app billing public key.
	public String senderId = "100000000001";
	public String publicKey = "";

	// The app's version ("ver", the chooseServer v) and the Android release ("os").
	public String appVersion;
	public String osVersion = Build.VERSION.RELEASE;

	// One-shot codes sent with the next SP: the gift code and the install referral code.
	public String giftCode = "";
	public String referralCode = "";
	// Share/referral link (SP rfl).
	public String shareLink = "";

	// The selected boot (entry) chips, and the boot values from GPTL under Keys.ENTRY_KEY.
	public long bootValue;
	public ArrayList<HashMap<String, String>> bootValues = new ArrayList<HashMap<String, String>>();
	public Comparator<HashMap<String, String>> bootValueComparator = new Comparator<HashMap<String, String>>() {
		@Override
		public int compare(HashMap<String, String> a, HashMap<String, String> b) {
			return Long.compare(Long.parseLong(a.get(Keys.ENTRY_KEY)), Long.parseLong(b.get(Keys.ENTRY_KEY)));
		}
	};

	// Ads on (SP ads == 1) and the 1-in-N odds of an interstitial (SP adsProb).
	public boolean adsEnabled;
	public int adOdds = 1;

	// Game events that came while no online table was open.
	public List<String> pendingMessages = new ArrayList<String>();

	// Raw WW reply (weekly winner) and DB reply (daily bonus) waiting for the Dashboard.
	public String weeklyWinnerReply = "";
	public JSONObject dailyBonusData;
	// Set with the DB reply at login: the Dashboard offers the daily bonus once.
	public boolean dailyBonusPending;

	// Badge counts: unread messages (NRC ct) and the Facebook badge (OFC ofc).
	public int unreadMessageCount;
	public int facebookBadgeCount;

	// Auto-reconnect allowed; past the start (reconnect failure goes offline, not to NoInternet);
	// offline mode.
	public boolean autoReconnect;
	public boolean isInitialized;
	public boolean isOffline;

	// Maintenance: the config flag, StartAfter and RemoveAfter seconds.
	public boolean maintenanceOn;
	public int maintenanceStartAfter;
	public int maintenanceRemoveAfter;

	// Table of 2 players (else 4), the offline mode name, the user's seat at the online table,
	// and the auto-leave notice.
	public boolean twoPlayerTable;
	public String gameMode;
	public int userSeat;
	public boolean removedFromTable;

	// Screen size in pixels, and the last setScaledSize result.
	public int screenWidth, screenHeight;
	public int scaledWidth, scaledHeight;

	private ProgressDialog loader;

	public static CommonData getInstance() {
		if (instance == null)
			instance = new CommonData();
		return instance;
	}

	public static CommonData getInstance(Context c) {
		getInstance();
		appContext = c.getApplicationContext();
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		instance.screenWidth = metrics.widthPixels;
		instance.screenHeight = metrics.heightPixels;
		instance.key = c.getString(R.string.aes_key).getBytes();
		instance.iv = c.getString(R.string.aes_iv).getBytes();
		try {
			instance.appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return instance;
	}

	// ---- Scaling: widths and left/right values by screenWidth/1280, heights and top/bottom
	// values by screenHeight/720.

	public void setScaledSize(int width, int height) {
		scaledWidth = scaleWidthValue(width);
		scaledHeight = scaleHeight(height);
	}

	// Heights and top/bottom values.
	public int scaleHeight(int value) {
		return value * screenHeight / 720;
	}

	// Widths and left/right values.
	public int scaleWidthValue(int value) {
		return value * screenWidth / 1280;
	}

	// Text size in pixels.
	public float scaleWidthFloat(int value) {
		return value * screenWidth / 1280f;
	}

	/**
	 * Sets the view's size and margins from design units. WRAP_CONTENT and MATCH_PARENT pass
	 * through unscaled.
	 */
	public void applyLayoutMargins(View view, int height, int width, float left, float top, float right, float bottom) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.height = height < 0 ? height : scaleHeight(height);
		params.width = width < 0 ? width : scaleWidthValue(width);
		params.leftMargin = scaleWidthValue((int) left);
		params.topMargin = scaleHeight((int) top);
		params.rightMargin = scaleWidthValue((int) right);
		params.bottomMargin = scaleHeight((int) bottom);
		view.setLayoutParams(params);
	}

	public void applyLayoutParams(View view, int height, int width, float left, float top, float right, float bottom,
			int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
		applyLayoutMargins(view, height, width, left, top, right, bottom);
		view.setPadding(scaleWidthValue(paddingLeft), scaleHeight(paddingTop), scaleWidthValue(paddingRight),
				scaleHeight(paddingBottom));
	}

	// ---- The "Please wait" loader (showLoader shows it, hideLoader hides it).

	public void showLoader(Context ctx, String message) {
		hideLoader();
		loader = new ProgressDialog(ctx);
		loader.setMessage(message);
		loader.setCancelable(false);
		loader.show();
	}

	public void hideLoader() {
		if (loader != null) {
			loader.dismiss();
			loader = null;
		}
	}

	// True while the loader shows.
	public boolean isLoaderShowing() {
		return loader != null && loader.isShowing();
	}

	// Changes the loader's text.
	public void setLoaderMessage(String message) {
		if (loader != null)
			loader.setMessage(message);
	}

	// ---- Dialogs

	/**
	 * type 0: OK; 1: OK closes the screen; 2: OK asks the login screen to pick the server again;
	 * 3: Reconnect after the idle timeout; 4: Yes opens How to Play.
	 */
	public void showMessageDialog(final Context ctx, String title, String message, final int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setCancelable(false);
		DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (type == 1) {
					((Activity) ctx).finish();
				} else if (type == 2) {
					sendToHandler(LoginActivity.loginHandler, "{\"en\":\"RCONNECT\"}");
				} else if (type == 3) {
					sendToHandler(LoginActivity.loginHandler, "{\"en\":\"Logincheck\"}");
					sendToHandler(Dashboard.messageHandler, "{\"en\":\"Logincheck\"}");
				} else if (type == 4) {
					ctx.startActivity(new Intent(ctx, Help.class));
				}
			}
		};
		if (type == 4) {
			builder.setPositiveButton("Yes", onOk).setNegativeButton("No", null);
		} else {
			builder.setPositiveButton(type == 3 ? "Reconnect" : "OK", onOk);
		}
		builder.show();
	}

	public void showOutOfChipsDialog(final Context ctx) {
		new AlertDialog.Builder(ctx).setTitle("Out of Chips").setMessage("You don't have enough chips.")
				.setPositiveButton("Buy Chips", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ctx.startActivity(new Intent(ctx, new_store.class));
					}
				}).setNegativeButton("Cancel", null).show();
	}

	public void startNoInternetActivity(Activity activity) {
		activity.startActivity(new Intent(activity, NoInternet.class));
	}

	public static void showInterstitialAd() {
		InterstitialAd ad = new InterstitialAd(getInstance().activity, "interstitial");
		ad.loadAd();
		if (ad.isAdLoaded())
			ad.show();
	}

	// ---- Socket requests

	public void sendEvent(String en, JSONObject data) {
		socketManager.emit(en, buildEncryptedMessage(en, data));
	}

	// Base64 of the AES ciphertext of {"en": en, "data": data}.
	public String buildEncryptedMessage(String en, JSONObject data) {
		try {
			JSONObject message = new JSONObject();
			message.put("en", en);
			message.put("data", data);
			byte[] encrypted = AesCipher.encrypt(iv, key, message.toString().getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public String decrypt(String encrypted) {
		try {
			return new String(AesCipher.decrypt(iv, key, Base64.decode(encrypted, Base64.DEFAULT)), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void sendToHandler(Handler handler, String data) {
		if (handler == null)
			return;
		Message msg = new Message();
		msg.obj = data;
		handler.sendMessage(msg);
	}

	public boolean isNetworkAvailable(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Asks chooseServer for the socket address (a JSON reply {"url": ...}) and connects to it;
	 * SocketManager then sends "showLoginButton". With the socket already connected, handler gets
	 * "showLoginButton" at once. No answer opens NoInternet.
	 */
	public void checkServerConnection(final Activity activity, final String url, Handler handler) {
		if (socketManager.isConnected()) {
			sendToHandler(handler, "{\"en\":\"showLoginButton\",\"data\":{}}");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					serverPath = new JSONObject(readAll(connection.getInputStream())).getString("url");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							socketManager.connect();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startNoInternetActivity(activity);
						}
					});
				}
			}
		}).start();
	}

	private static String readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	// Registers with GCM; GCMIntentService stores the id it gets.
	public void registerGcm() {
		try {
			GCMRegistrar.checkDevice(appContext);
			GCMRegistrar.checkManifest(appContext);
			if (GCMRegistrar.getRegistrationId(appContext).equals(""))
				GCMRegistrar.register(appContext, senderId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Logs the app's signing key hash (the one Facebook login is registered with).
	public void logFacebookKeyHash(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				DebugLog.logWithTag("KeyHash", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (Exception e) {
			DebugLog.logWithTag("KeyHash", "EXP == " + e);
		}
	}

	// ---- Views and text

	// Press animation with the click sound.
	public void animateClick(final View view) {
		final ScaleAnimation anim = new ScaleAnimation(1.0f, 0.95f, 1.0f, 0.95f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		if (view.getAnimation() != null)
			view.clearAnimation();
		anim.setRepeatCount(1);
		anim.setRepeatMode(Animation.REVERSE);
		anim.setDuration(50);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				SoundManager.playButtonClick();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		view.startAnimation(anim);
	}

	// Loads the picture at url into the view on a background thread; the placeholder stays when
	// the url is empty or the load fails.
	public void loadUserImage(Context ctx, final String url, final ImageView view) {
		view.setImageResource(R.drawable.me);
		if (TextUtils.isEmpty(url))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					if (bitmap != null) {
						view.post(new Runnable() {
							@Override
							public void run() {
								view.setImageBitmap(bitmap);
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// 5000 -> "5,000"
	public String formatNumber(long value) {
		return NumberFormat.getNumberInstance(Locale.US).format(value);
	}

	// 1500 -> "1.5K", 2000000 -> "2M", -645 -> "-645"
	public String formatCompactNumber(long value) {
		double compact = value;
		int unit = -1;
		while (Math.abs(compact) >= 1000 && unit < 3) {
			compact /= 1000;
			unit++;
		}
		if (unit < 0)
			return String.valueOf(value);
		DecimalFormat format = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		format.setRoundingMode(RoundingMode.DOWN);
		return format.format(compact) + "KMBT".charAt(unit);
	}

	// Names longer than 10 characters are cut to 10 and "..".
	public String getShortName(String name) {
		return name.length() > 10 ? name.substring(0, 10) + ".." : name;
	}

	// Parses a message time such as "2024-05-01T10:00:00.000Z" or "...+0000"; null if unreadable.
	public Date parseDate(String date) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(date.replaceAll("Z$", "+0000"));
		} catch (Exception e) {
			return null;
		}
	}
}
