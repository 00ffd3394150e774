/*
 * Asks the queue server for an app's status and turns the JSON reply into one of three callback
 * results: success, pending with a delay, or failure. An origin value issued by the server is kept
 * in SharedPreferences between checks and sent back with each request, and a successful result
 * clears it.
 */
package com.xd.sdk.trafficcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import com.xd.sdk.trafficcontrol.common.Api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 排队状态查询
 */

public class XDTrafficControlHelper {
    public interface Callback {
        void onSucceed();

        void onPending(long delay);

        void onFailed(String message);
    }

    private static final String SP_NAME = "com.xd.sdk.trafficcontrol.sp";
    private static final String ORIGIN_TIME_KEY = "origin_time";

    /**
     * The server base can be overridden through the xd.trafficcontrol.url system property, which
     * is read once when the class loads.
     */
    private static final String BASE_URL = System.getProperty("xd.trafficcontrol.url", "https://traffic.queue.example");
    private static final String CHECK_URL = BASE_URL + "/traffic_control/check";
    private static final long TIME_EXPIRED = 360000;


    public static void checkResult(Context context, String appid, final Callback callback) {
        // With no callback there is nobody to report to, so no request is sent.
        if (callback == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        // This is -1 when no origin has been stored yet or after a success removed it.
        long lastOrigin = sharedPreferences.getLong(ORIGIN_TIME_KEY, -1);

        Api.get(CHECK_URL + "?appid=" + appid + "&origin_time=" + lastOrigin, new Api.ApiCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                try {
                    int code = data.getInt("code");
                    // Only code 200 with result success or pending counts; any other code or
                    // result reports the whole reply text as the failure message.
                    if (code == 200) {
                        // Stored before the result is dispatched: success's removal below stands,
                        // and a missing "origin" fails alone in the catch.
                        long responseOriginTime = data.getLong("origin");

                        editor.putLong(ORIGIN_TIME_KEY, responseOriginTime);
                        editor.apply();

                        String result = data.getString("result");
                        if (result.equals("success")) {
                            callback.onSucceed();

                            editor.remove(ORIGIN_TIME_KEY);
                            editor.apply();
                        } else if (result.equals("pending")) {
                            // A pending reply without a delay throws here, so the caller gets a
                            // failure while the new origin stays stored.
                            long delay = data.getLong("delay");
                            callback.onPending(delay);
                        } else {
                            callback.onFailed(data.toString());
                        }
                    } else {
                        callback.onFailed(data.toString());
                    }
                } catch (JSONException e) {
                    // Only JSON errors end here as failures; an exception thrown by callback code
                    // reaches its caller and adds no second result.
                    callback.onFailed(e.getMessage());
                }
            }

            @Override
            public void onError(Throwable error) {
                callback.onFailed(error.getMessage());
            }
        });
    }
}
