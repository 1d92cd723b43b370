/*
 * Stand-in for the outside feedback SDK (a hosted feedback service), which can't be had here.
 * The service is not rebuilt: opening it only logs that no feedback screen is there.
 */
package com.alibaba.sdk.android.feedback.impl;

import android.util.Log;

public final class FeedbackAPI {

    private FeedbackAPI() {
    }

    public static void openFeedbackActivity() {
        Log.i("FeedbackAPI", "feedback service stand-in: no feedback screen");
    }
}
