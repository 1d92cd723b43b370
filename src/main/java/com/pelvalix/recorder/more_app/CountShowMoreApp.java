package com.pelvalix.recorder.more_app;

import android.app.Activity;

/**
 * Counts the starts that lead to the "more apps" dialog.
 */
public class CountShowMoreApp {

    public static void countToShowDialog(Activity activity) {
        throw new UnsupportedOperationException("not yet: ads-pay");
    }
}
