package com.ixvovio;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this slice of the app does not have: each event is
 * only logged.
 */
public class Analytics {

    private static final String LOG_TAG = "Analytics";

    public static void sendScreenName(String screenName) {
        Log.i(LOG_TAG, "screen: " + screenName);
    }

    public static void sendCategory(String category, String action) {
        Log.i(LOG_TAG, "event: " + category + " / " + action);
    }
}
