package com.pelvalix.recorder.videorecorder.screenshot.media;

/**
 * Writes the recording's encoded tracks into the MP4 file.
 */
public class MediaMuxerWrapper {

    /**
     * The state of a recording, as the floating window and the notification show it.
     */
    public enum RecordState {
        INIT, START, PAUSE, RESUME, STOP
    }
}
