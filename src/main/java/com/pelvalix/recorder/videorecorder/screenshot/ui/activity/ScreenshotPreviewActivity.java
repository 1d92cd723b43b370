package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Shows the screenshots one at a time, with share, delete and edit.
 */
public class ScreenshotPreviewActivity extends BaseActivity {

    public static Intent createIntent(Context context, String path) {
        throw new UnsupportedOperationException("not yet: library");
    }

    public static void startWithPath(Activity activity, String path) {
        throw new UnsupportedOperationException("not yet: library");
    }

    public static void startAtIndex(Activity activity, int index) {
        throw new UnsupportedOperationException("not yet: library");
    }

    @Override
    protected int getLayoutResId() {
        throw new UnsupportedOperationException("not yet: library");
    }

    @Override
    protected void initViews() {
        throw new UnsupportedOperationException("not yet: library");
    }
}
