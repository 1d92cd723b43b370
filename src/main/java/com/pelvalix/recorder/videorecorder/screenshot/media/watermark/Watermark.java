package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

/**
 * A mark drawn over the recording, kept in the preferences in serialized form.
 */
public abstract class Watermark {

    public abstract boolean isEnabled();

    public abstract String serialize();
}
