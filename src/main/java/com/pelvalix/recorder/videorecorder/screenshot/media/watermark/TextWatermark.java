package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

/**
 * A text mark: its text, colours, size and place.
 */
public class TextWatermark extends Watermark {

    public TextWatermark(String serialized) {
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

    public String getText() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setText(String text) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getTextColor() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setTextColor(int color) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getBackgroundColor() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setBackgroundColor(int color) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public float getTextSize() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public void setTextSize(float size) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public float getTextSizeForProgress(int progress) {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getHorizontalPadding() {
        throw new UnsupportedOperationException("not yet: settings");
    }

    public int getVisibleLength(String text) {
        throw new UnsupportedOperationException("not yet: settings");
    }
}
