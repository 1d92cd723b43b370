package com.pelvalix.recorder.more_app;

import android.app.Activity;
import android.text.TextUtils;

import com.pelvalix.recorder.AdsUtil;

/**
 * Shows the "more apps" list that the remote config stored, if it stored one.
 */
public class RemotesMoreApp {

    public static void showMoreApp(Activity activity) {
        if (activity == null || TextUtils.isEmpty(AdsUtil.getDataMoreApp(activity))) {
            return;
        }
        throw new UnsupportedOperationException("not yet: ads-pay");
    }
}
