/*
 * Fetches a URL over HTTP on a new thread, parses the body as a JSON object, and hands either the
 * object or the failure to a callback on the main thread. get starts the thread and posts the
 * outcome. read does the blocking request and rejects any status other than 200 before it reads
 * the body.
 */
package com.xd.sdk.trafficcontrol.common;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests to the traffic-control server, sent off the main thread and answered on it.
 */
public class Api {
    public interface ApiCallback<T> {
        void onSuccess(T data);

        void onError(Throwable error);
    }

    public static void get(final String url, final ApiCallback<JSONObject> callback) {
        // The handler is bound to the main looper whichever thread calls get, so both callbacks
        // run on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network error, a status other than 200 or a body that is not a JSON object
                    // all end in onError. An exception thrown by onSuccess runs later on the main
                    // thread, outside this try, so it never becomes an onError.
                    final JSONObject data = new JSONObject(read(url));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String read(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                // The message joins the status and the reason, for example "HTTP 503 Service
                // Unavailable".
                throw new ServerError("HTTP " + status + " " + connection.getResponseMessage(), status);
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
