// Stand-in for IabHelper of Google's in-app billing sample (com.billing.util), with only what the store screen
// calls, selling through a local store: a purchase is not paid (the purchase screen's result is the user
// cancelling it, so the flow ends in failure) unless a test calls setPaidForTest(true); then the result carries
// a Purchase of the SKU with an order id and a token made here, and the purchase stays owned until consumed.
// The purchase result comes back, as from the Play purchase screen, through the activity's onActivityResult,
// which hands it to handleActivityResult; the other answers come on the main looper.
package com.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	private static boolean paid;
	/** The local store's owned (paid, not yet consumed) purchases by SKU. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	public static void setPaidForTest(boolean paid) {
		IabHelper.paid = paid;
	}

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;
	private boolean setupDone;
	private boolean asyncInProgress;
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The public key is ignored, so no purchase signature is ever verified, unlike the sample,
		// which checks each purchase against this key.
		context = ctx.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Setup always succeeds with no billing service bound, and a second call is allowed; the
		// sample throws IllegalStateException when already set up.
		handler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onIabSetupFinished(new IabResult(0));
			}
		});
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Nothing checks that setup finished or that another operation is running; the sample
		// throws IllegalStateException in both cases.
		asyncInProgress = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				asyncInProgress = false;
				Inventory inventory = new Inventory();
				inventory.purchases.putAll(owned);
				listener.onQueryInventoryFinished(new IabResult(0), inventory);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		asyncInProgress = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				asyncInProgress = false;
				// 8: BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED
				listener.onConsumeFinished(purchase, new IabResult(owned.remove(purchase.getSku()) != null ? 0 : 8));
			}
		});
	}

	public void launchPurchaseFlow(final Activity act, String sku, final int requestCode, OnIabPurchaseFinishedListener listener) {
		asyncInProgress = true;
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		final Intent data = new Intent();
		final int resultCode;
		if (paid) {
			try {
				String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
						.put("packageName", context.getPackageName()).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", "").put("purchaseToken", UUID.randomUUID().toString()).toString();
				owned.put(sku, new Purchase(json, ""));
				data.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "");
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			resultCode = Activity.RESULT_OK;
		} else {
			// 1: BILLING_RESPONSE_RESULT_USER_CANCELED
			data.putExtra("RESPONSE_CODE", 1);
			resultCode = Activity.RESULT_CANCELED;
		}
		if (debugLog) Log.d("IabHelper", "Purchase of " + sku + (paid ? ": paid" : ": not paid"));
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
					onActivityResult.setAccessible(true);
					onActivityResult.invoke(act, requestCode, resultCode, data);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		asyncInProgress = false;
		if (resultCode != Activity.RESULT_OK || data.getIntExtra("RESPONSE_CODE", 0) != 0) {
			// -1005: IABHELPER_USER_CANCELLED
			listener.onIabPurchaseFinished(new IabResult(-1005), null);
			return true;
		}
		try {
			listener.onIabPurchaseFinished(new IabResult(0),
					new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE")));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	public void dispose() {
		setupDone = false;
		purchaseListener = null;
	}
}
