package com.xd.sdk.trafficcontrol.example;

import android.app.Activity;
import android.os.Bundle;

import com.xd.sdk.trafficcontrol.XDTrafficControl;

/**
 * The example's game: it asks the SDK before letting the player in, with the appid given as
 * -Dexample.appid, and prints each callback.
 */
public class GameActivity extends Activity {
    /**
     * RunExample stops once this is set.
     */
    static volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before check, which throws when no callback is set.
        XDTrafficControl.setCallback(new XDTrafficControl.Callback() {
            @Override
            public void onQueueingFinished() {
                report("onQueueingFinished");
            }

            @Override
            public void onQueueingFailed(String message) {
                report("onQueueingFailed: " + message);
            }

            @Override
            public void onQueueingCanceled() {
                report("onQueueingCanceled");
            }
        });
        // Without -Dexample.appid this passes null.
        XDTrafficControl.check(this, System.getProperty("example.appid"));
    }

    private static void report(String callback) {
        System.out.println(callback);
        result = callback;
    }
}
