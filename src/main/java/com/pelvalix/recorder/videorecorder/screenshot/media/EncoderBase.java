package com.pelvalix.recorder.videorecorder.screenshot.media;

/**
 * What the recorder hears from its encoders.
 */
public abstract class EncoderBase {

    public interface EncoderListener {
        /**
         * The encoder is configured and started; its samples go to the muxer from now on.
         */
        void onPrepared(MediaEncoder encoder);

        /**
         * The encoder has drained and released; the muxer has its last sample from it.
         */
        void onStopped(MediaEncoder encoder);
    }
}
