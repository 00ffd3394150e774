package com.xd.sdk.trafficcontrol.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Runs GameActivity against the server at -Dxd.trafficcontrol.url, letting the main looper's time
 * pass with the real clock until the SDK reports a result or 5 minutes pass, and prints the wait
 * that the queue dialog shows as it changes. Not a test: its name keeps it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void play() throws InterruptedException {
        Robolectric.buildActivity(GameActivity.class).setup();

        String shown = "";
        // nanoTime, so changes to the wall clock do not affect the loop.
        long last = System.nanoTime();
        long end = last + Duration.ofMinutes(5).toNanos();
        while (GameActivity.result == null && System.nanoTime() < end) {
            // Gives background requests real time to finish between rounds.
            Thread.sleep(100);
            long now = System.nanoTime();
            // Advances the looper by the real time elapsed, so delayed polls run at the pace of
            // the server's real clock.
            shadowOf(getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;

            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog remains after it is closed, so only a showing one is read.
            String text = dialog != null && dialog.isShowing() ? waitText(dialog.findViewById(android.R.id.content)) : null;
            // Prints the wait only when it changes.
            if (text != null && !text.equals(shown)) {
                System.out.println(text);
                shown = text;
            }
        }
        System.out.println(GameActivity.result == null ? "no result within 5 minutes" : "result: " + GameActivity.result);
    }

    private static String waitText(View view) {
        // Finds the wait by its text prefix, not by its position in the layout.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith("预计等待时间")) {
            return ((TextView) view).getText().toString();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = waitText(((ViewGroup) view).getChildAt(i));
            if (text != null) {
                return text;
            }
        }
        return null;
    }
}
