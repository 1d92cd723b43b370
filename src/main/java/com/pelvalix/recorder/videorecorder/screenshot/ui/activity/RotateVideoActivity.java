package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Rotates a video and saves the result as a new video.
 */
public class RotateVideoActivity extends BaseActivity {

    public static void launch(Activity activity, String videoPath, int requestCode, String source) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    protected int getLayoutResId() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    protected void initViews() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
