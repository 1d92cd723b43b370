package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.graphics.Bitmap;

/**
 * A picture mark: the app logo (type 0) or a picked file (type 1), its size and place.
 */
public class PictureWatermark extends Watermark {

    public PictureWatermark(String serialized) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public boolean isEnabled() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setEnabled(boolean enabled) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public String serialize() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getProgress() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getBottomMargin() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setBottomMargin(int margin) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getRightMargin() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setRightMargin(int margin) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setProgress(int progress) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getMinProgress() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getType() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setType(int type) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setPath(String path) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public Bitmap getBitmap() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getWidth() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getHeight() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getLayoutWidth() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getLayoutHeight() {
        throw new UnsupportedOperationException("not yet: settings");
    }
}
