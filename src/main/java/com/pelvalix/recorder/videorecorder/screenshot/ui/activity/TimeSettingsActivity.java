package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the time after which a recording stops by itself, then goes on with the request it was opened for.
 */
public class TimeSettingsActivity extends BaseActivity {

    public static void launch(Context context, String action, boolean useNewTask) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    @Override
    protected int getLayoutResId() {
        throw new UnsupportedOperationException("not yet: recording");
    }

    @Override
    protected void initViews() {
        throw new UnsupportedOperationException("not yet: recording");
    }
}
