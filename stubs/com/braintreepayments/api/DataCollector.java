/*
 * Stand-in for Braintree's DataCollector (billing service, not served here): it answers device data made from the device it runs on.
 */
package com.braintreepayments.api;

import android.os.Build;
import android.util.Log;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DataCollector {

    public static void collectDeviceData(BraintreeFragment fragment, BraintreeResponseListener<String> listener) {
        JSONObject data = new JSONObject();
        try {
            data.put("device_session_id", UUID.randomUUID().toString().replace("-", ""));
            data.put("device", Build.MANUFACTURER + " " + Build.MODEL);
            data.put("os", "Android " + Build.VERSION.RELEASE);
        } catch (JSONException e) {
            Log.e("DataCollector", e.toString());
        }
        listener.onResponse(data.toString());
    }
}
