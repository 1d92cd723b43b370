package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;

/**
 * Picks the size, quality and frame rate of a GIF made from a video. Placeholder until
 * [edit-video] brings it.
 */
public class GifSettingsDialog {

    public GifSettingsDialog(Activity activity, String videoPath) {
    }

    public GifSettingsDialog setPositiveButton(@StringRes int textRes, GifSettingsCallback callback) {
        return this;
    }

    public void show() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public interface GifSettingsCallback {
        /** Returns true to close the dialog. */
        boolean onSettingsSelected(int width, int height, int quality, float frameRate);
    }
}
