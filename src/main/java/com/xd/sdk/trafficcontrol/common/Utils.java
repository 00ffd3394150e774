package com.xd.sdk.trafficcontrol.common;

import android.content.Context;

import java.util.Locale;

/**
 * Sizes, resources and texts for the SDK's views.
 */
public class Utils {
    public static int dip2px(Context context, int dp) {
        // Adding 0.5 rounds to the nearest pixel for positive sizes: 3 dp at density 1.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Resource id of a drawable in the context's package, or 0 when there is none.
     */
    public static int getDrawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * A wait in seconds as minutes and seconds, for example 95 as 01:35.
     */
    public static String formatTime(long seconds) {
        // Minutes are not capped at 59: 3700 gives 61:40.
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
