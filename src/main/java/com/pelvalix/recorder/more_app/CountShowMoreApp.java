package com.pelvalix.recorder.more_app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Counts the starts that lead to the "more apps" dialog: every third start shows it.
 */
public class CountShowMoreApp {

    private static final String COUNT_SHOW_MORE_APP = "COUNT_SHOW_MORE_APP";

    public static void countToShowDialog(Activity activity) {
        SharedPreferences pres = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        int count = pres.getInt(COUNT_SHOW_MORE_APP, 0) + 1;
        pres.edit().putInt(COUNT_SHOW_MORE_APP, count).apply();
        if (count % 3 == 0) {
            RemotesMoreApp.showMoreApp(activity);
        }
    }
}
