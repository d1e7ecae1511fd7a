// Stand-in for Purchase of Google's in-app billing sample helper (com.billing.util): a purchase read from the
// store's INAPP_PURCHASE_DATA JSON.
package com.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String token;
	private final String developerPayload;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject purchase = new JSONObject(jsonPurchaseInfo);
		originalJson = jsonPurchaseInfo;
		this.signature = signature;
		// A missing productId or purchaseToken throws JSONException here, where the sample reads
		// both with optString.
		sku = purchase.getString("productId");
		token = purchase.getString("purchaseToken");
		developerPayload = purchase.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
