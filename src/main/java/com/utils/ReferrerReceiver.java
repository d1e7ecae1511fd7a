/*
 * Receiver that parses the referrer extra as a query string and stores its utm_content value in
 * the shared CommonData referralCode.
 */
package com.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {
    Context context;
    CommonData commondata = CommonData.getInstance();
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        DebugLog.log("<<<<<<<< referlink ::");
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            if (intent.hasExtra("referrer")) {
                String referrer = intent.getStringExtra("referrer");
                String[] pairs = referrer.split("&");
                for (String pair : pairs) {
                    // Splitting at the first = only keeps any later = inside the value. A pair
                    // with no = gets an empty value, and a repeated key keeps its last value; for
                    // example, utm_content=a%3Db decodes to a=b.
                    String[] param = pair.split("=", 2);
                    String key = URLDecoder.decode(param[0]);

                    String value = param.length > 1 ? URLDecoder.decode(param[1]) : "";
                    parameters.put(key, value);
                    }
                }

            // If there is no referrer extra or no utm_content key, get returns null and toString
            // throws, and the catch leaves referralCode unchanged.
            commondata.referralCode= parameters.get("utm_content").toString();
            } catch (Exception e) {
                e.printStackTrace();

            }

    }

}
