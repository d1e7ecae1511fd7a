/*
 * Builds the JSON payloads the client sends to the game server. loginWithSession has to run first:
 * it stores the CommonData session in a static field that addCommonData, buildMatchData and
 * buildChipsData read. It then builds Facebook or guest login data from stored preferences and
 * sends it as event "SP". Many of the other builders pair the stored user id with call arguments
 * under short keys. A JSONException inside them is logged, and the object filled so far is still
 * returned. getCodeMessage and toMessage wrap JSON in an android Message for a handler.
 */
package com.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.welritia.buracomultiplayer.LoginActivity;
import com.welritia.buracomultiplayer.SplashActivity;
import com.billing.util.Purchase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {

	/**
	 * Assigned only by loginWithSession and null until then; the builders that read it depend on
	 * that call having happened.
	 */
	private static CommonData session;
	private static String logTag = "DumpEvent";
	/**
	 * Keys and values of the login payload; only addCommonData, buildGuestData and buildFbData use
	 * these constants.
	 */
	private static String loginTypeKey = "ult";
	private static String guestType = "guest";
	private static String facebookType = "FB";
	private static String versionKey = "ver";
	private static String serialKey = "sn";
	private static String deviceTypeKey = "det";
	private static String osKey = "os";
	private static String companyKey = "dc";
	private static String deviceIdsKey = "dids";
	private static String macKey = "mac";
	private static String macIdKey = "mac_id";
	private static String userNameKey = "un";
	private static String emailKey = "email";
	private static String facebookIdKey = "fid";
	private static String genderKey = "gender";
	private static String permissionsKey = "prms";
	private static String accessTokenKey = "at";
	private static String giftCodeKey = "giftCode";
	private static String referralCodeKey = "rfc";

	/**
	 * The Message's what field stays at 0, so receivers must tell messages apart by the JSON in
	 * obj.
	 */
	public static Message toMessage(JSONObject jsObject) {
		Message msg = new Message();
		msg.obj = jsObject;
		return msg;
	}

	/**
	 * Produces an object with an empty "data" object and the key under "en"; for example,
	 * "showLoginButton" gives {"data":{},"en":"showLoginButton"}.
	 */
	public static Message getCodeMessage(String key) {
		JSONObject jsObject = null;
		try {
			jsObject = new JSONObject();
			jsObject.put("data", new JSONObject());
			jsObject.put("en", key);
		} catch (Exception exp) {
			DebugLog.logWithTag(logTag, "getCodeMessage == EXP == " + exp);
			exp.printStackTrace();
		}
		return toMessage(jsObject);
	}

	/**
	 * The login type comes first, and the shared device and session fields are added after it.
	 */
	private static JSONObject buildGuestData() {
		JSONObject guestData = new JSONObject();
		try {
			guestData.put(loginTypeKey, guestType);
			addCommonData(guestData);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "getGuestData == EXP == " + exp);
		}
		return guestData;
	}

	/**
	 * On top of the guest fields, this adds the stored user name, email, Facebook id and access
	 * token, each of which may be an empty string.
	 */
	private static JSONObject buildFbData() {
		JSONObject fbData = new JSONObject();
		try {
			fbData.put(loginTypeKey, facebookType);
			addCommonData(fbData);
			fbData.put(userNameKey, PrefrenceManager.getUserName());
			fbData.put(emailKey, PrefrenceManager.getEmailId());
			fbData.put(facebookIdKey, PrefrenceManager.getFbId());
			fbData.put(accessTokenKey, PrefrenceManager.getFbToken());
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return fbData;
	}

	/**
	 * Reads session, so it needs loginWithSession to have stored it. Because every Exception is
	 * caught, a null session is only logged, and the object keeps whatever keys were put before
	 * the failure. Both serialKey and macKey receive the stored device id.
	 */
	private static void addCommonData(JSONObject commonDataJson) {
		try {
			commonDataJson.put(versionKey, session.appVersion);
			commonDataJson.put(serialKey, PrefrenceManager.getStoredDeviceId());
			commonDataJson.put(deviceTypeKey, "android");
			commonDataJson.put(osKey, session.osVersion);
			commonDataJson.put(companyKey, "Company");
			commonDataJson.put(deviceIdsKey, PrefrenceManager.getGcmRegistrationId());
			commonDataJson.put(macKey, PrefrenceManager.getStoredDeviceId());
			commonDataJson.put(macIdKey, PrefrenceManager.getMacId());
			commonDataJson.put(giftCodeKey, session.giftCode);
			commonDataJson.put(referralCodeKey, session.referralCode);
		} catch (Exception exp) {
			DebugLog.logWithTag(logTag, "sendLoginData == EXP == " + exp);
			exp.printStackTrace();
		}

	}

	/**
	 * Returns true only when an "SP" event was actually sent; every other path clears nothing but
	 * the login type, or nothing at all.
	 */
	public static boolean loginWithSession(CommonData session) {
		// The session is stored before any check, so later builders can read it even when this
		// login attempt fails.
		RequestBuilder.session = session;
		String loginType = PrefrenceManager.getLoginType();
		boolean isLoginDataError = false;
		JSONObject jsonObject = new JSONObject();
		if (loginType.equalsIgnoreCase("FB")) {
			// If any required Facebook value is an empty string, the stored login type is cleared,
			// so a later call falls into the final else branch instead of retrying the Facebook
			// login.
			if ((PrefrenceManager.getFbToken().equals("")) || (PrefrenceManager.getUserName().equals(""))
					|| (PrefrenceManager.getFbId().equals(""))
					|| (PrefrenceManager.getFbToken().equals("")) || (PrefrenceManager.getStoredDeviceId().equals(""))) {
				DebugLog.logWithTag(logTag, "Some data not found..................!");
				isLoginDataError = true;
				PrefrenceManager.setLoginType("");
			}
		}

		if (isLoginDataError) {
			// If the login screen has a handler, it is told to show the login button; otherwise
			// the app schedules a relaunch of SplashActivity and ends its own process.
			if (LoginActivity.loginHandler != null) {
				LoginActivity.loginHandler.sendMessage(getCodeMessage("showLoginButton"));
			} else {
				DebugLog.logWithTag(logTag, "Force closing the app because login data is destroyed or ..........................!");
				Intent launchIntent = new Intent(CommonData.appContext, SplashActivity.class);
				PendingIntent intent = PendingIntent.getActivity(CommonData.appContext, 102030, launchIntent,
						Intent.FLAG_ACTIVITY_NEW_TASK);
				AlarmManager mgr = (AlarmManager) CommonData.appContext.getSystemService(Context.ALARM_SERVICE);
				// The RTC alarm is set 10 ms ahead and still fires after System.exit ends the
				// process, which starts the splash screen again.
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 10, intent);
				System.exit(0);
			}
			return false;
		}
		// "FB" with a non-empty token selects Facebook data, and "GUEST" in any letter case
		// selects guest data. Anything else, including a type already cleared to "", fails
		// silently with no message to the UI.
		if (loginType.equalsIgnoreCase("FB") && !PrefrenceManager.getFbToken().equals("")) {
			jsonObject = buildFbData();
		} else if (loginType.equalsIgnoreCase("GUEST")) {
			jsonObject = buildGuestData();
		} else {
			isLoginDataError = true;
			PrefrenceManager.setLoginType("");
		}
		if (isLoginDataError) {
			return false;
		}
		session.sendEvent("SP", jsonObject);
		// The gift and referral codes are sent with one successful login and then blanked, so
		// later logins send empty strings.
		session.giftCode = "";
		session.referralCode = "";
		return true;
	}

	/**
	 * The "bv" value is session.bootValue. Only JSONException is caught, so calling this
	 * before login throws NullPointerException.
	 */
	public static JSONObject buildMatchData(String id, String mode, int players, String type) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("id", id);
			creds.put("mode", mode);
			// The number of players goes under the singular key "player".
			creds.put("player", players);
			creds.put("type", type);
			creds.put("bv", session.bootValue);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildUserData(String userId, String userName) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", userId);
			creds.put("un", userName);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildMessageData(String userId, String message, String email) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", userId);
			creds.put("msg", message);
			// "det" is fixed to "android", the same value that addCommonData sends.
			creds.put("det", "android");
			creds.put("email", email);
			creds.put("uin", PrefrenceManager.getUserUniqueId());
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildSettingsData() {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			// Each boolean is sent as 1 or 0; for example, sound on and vibration off gives "su":1
			// and "vi":0.
			creds.put("su", PrefrenceManager.isGameSound() ? 1 : 0);
			creds.put("vi", PrefrenceManager.isGameVibrate() ? 1 : 0);
			creds.put("noti", PrefrenceManager.isGameNotification() ? 1 : 0);
			creds.put("ic", PrefrenceManager.isGameChallenge() ? 1 : 0);
			
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	/**
	 * The result has the same shape as buildShareCountData: the stored uid plus "share".
	 */
	public static JSONObject buildShareData(int share) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("share", share);
			
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildUidData(String userId) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", userId);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	/**
	 * Unlike buildMatchData, "bv" comes from the argument here, not from the session.
	 */
	public static JSONObject buildScoreData(int seat, long bootValue) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("si", seat);
			creds.put("bv", bootValue);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildReceiversData(JSONArray receivers, int seat) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("si", seat);
			// The array is put as given, so later changes by the caller to the same JSONArray show
			// up in this object.
			creds.put("ReceiverIds", receivers);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildInquiryData(String tableId, int slotId) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("t_id", tableId);
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("inq", slotId);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	/**
	 * This is buildInquiryData plus the seat index under "si".
	 */
	public static JSONObject buildInquirySlotData(String tableId, int slotId, int seat) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("t_id", tableId);
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("inq", slotId);
			creds.put("si", seat);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildUinData(String uin) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uin", uin);
			creds.put("uid", PrefrenceManager.getStoredUserId());
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildTableData(String table_id) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("t_id", table_id);
			creds.put("uid", PrefrenceManager.getStoredUserId());
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildIndexMessageData(int index, String message, String table_id) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("index", index);
			creds.put("msg", message);
			creds.put("t_id", table_id);
			creds.put("uid", PrefrenceManager.getStoredUserId());
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	/**
	 * No user id is added; the object has only the type and the value.
	 */
	public static JSONObject buildTypeValueData(String type, int value) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("type", type);
			creds.put("value", value);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildAidData(String avatarId) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("aid", avatarId);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildShareCountData(int share_count) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("share", share_count);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildFilterData(String filter) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("filter", filter);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildBdidData(String bdid) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("bdid", bdid);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;

	}

	/**
	 * Only the notification id is sent, with no user id.
	 */
	public static JSONObject buildNidData(String notificationId) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("nid", notificationId);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;
	}

	public static JSONObject buildBdidMessageData(String bdid, String message) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("bdid", bdid);
			creds.put("msg", message);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;

	}

	public static JSONObject buildFbIdsData(JSONArray fbIds) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("fbid", fbIds);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;

	}

	public static JSONObject buildChipsData() {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			// Reads session.bootValue, and only JSONException is caught, so calling this before
			// loginWithSession throws NullPointerException.
			creds.put("nor_ent_chips", session.bootValue);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;

	}

	/**
	 * The object carries the stored uid plus the oid, msg and reason arguments.
	 */
	public static JSONObject buildReportData(String oid, String msg, String reason, String amt) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("uid", PrefrenceManager.getStoredUserId());
			creds.put("oid", oid);
			creds.put("msg", msg);
			creds.put("reason", reason);
		} catch (JSONException exp) {
			DebugLog.logWithTag(logTag, "sendFbData == EXP == " + exp);
		}
		return creds;

	}

	/**
	 * The user id goes under "id", not "uid". Since every Exception is caught, a null purchase
	 * leaves the object with only the fields put before "PurData".
	 */
	public static JSONObject buildPurchaseData(String storeType, String packageName, String details, Purchase purchase) {
		JSONObject creds = new JSONObject();
		try {
			creds.put("id", PrefrenceManager.getStoredUserId());
			creds.put("StoreType", storeType);
			creds.put("PlanId", packageName);
			creds.put("OrderId", details);
			creds.put("det", "android");
			creds.put("PurData", purchase.getOriginalJson());
			creds.put("Signature", purchase.getSignature());

		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return creds;

	}
}
