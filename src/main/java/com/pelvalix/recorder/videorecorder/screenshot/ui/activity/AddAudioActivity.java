package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Puts a piece of music on a video and saves the result as a new video.
 */
public class AddAudioActivity extends BaseActivity {

    public static void start(Activity activity, String videoPath, String source) {
        throw new UnsupportedOperationException("not yet: audio");
    }

    @Override
    protected int getLayoutResId() {
        throw new UnsupportedOperationException("not yet: audio");
    }

    @Override
    protected void initViews() {
        throw new UnsupportedOperationException("not yet: audio");
    }
}
