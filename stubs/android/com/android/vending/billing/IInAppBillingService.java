// Stand-in for com.android.vending.billing.IInAppBillingService, the Play Store's in-app billing service
// interface (billing API v3), with the one call the app makes: getSkuDetails. No Play Store runs here, so
// Stub.asInterface answers from a local store whose price list (SKU to price) a test fills with
// setPriceForTest; SKUs not in the list get no details, as the store gives none for unknown products.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final Map<String, String> prices = new HashMap<String, String>();

		public static void setPriceForTest(String sku, String price) {
			prices.put(sku, price);
		}

		public static IInAppBillingService asInterface(IBinder service) {
			if (service instanceof IInAppBillingService) return (IInAppBillingService) service;
			// Any binder that is not itself this interface, null included, gets the local store
			// here; the AIDL-generated asInterface returns null for a null binder and a remote
			// proxy otherwise.
			return new Stub() {
				@Override
				public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
					ArrayList<String> details = new ArrayList<String>();
					try {
						for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
							if (prices.containsKey(sku)) details.add(new JSONObject().put("productId", sku)
									.put("type", type).put("price", prices.get(sku)).toString());
						}
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
					Bundle reply = new Bundle();
					reply.putInt("RESPONSE_CODE", 0);
					reply.putStringArrayList("DETAILS_LIST", details);
					return reply;
				}
			};
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
