package com.pelvalix.recorder;

import android.app.Activity;

/**
 * Suggests an update when the remote config's version_now differs from the installed version.
 */
public class ShowDialogUpdate {

    public static void showDialogUpdate(Activity activity) {
        throw new UnsupportedOperationException("not yet: ads-pay");
    }
}
