/*
 * Opens the file once, in the constructor, and any runtime failure there leaves opened false, so
 * every getter then returns 0 without touching the retriever. Each getter asks the retriever for
 * one metadata key and parses the string it gets back. Call release when done.
 */
package com.pelvalix.recorder.videorecorder.screenshot.state;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a video file's frame size and bit rate (bits per second); 0 where the file does not tell.
 */
public class VideoInfoReader {

    private final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    private boolean opened;

    public VideoInfoReader(String path) {
        try {
            retriever.setDataSource(path);
            opened = true;
        } catch (RuntimeException e) {
            opened = false;
        }
    }

    public int getWidth() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
    }

    public int getHeight() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
    }

    public int getBitrate() {
        return readInt(MediaMetadataRetriever.METADATA_KEY_BITRATE);
    }

    /**
     * A missing key (null) or a value that is not a whole number, such as "12.5", also gives 0, so
     * callers cannot tell an absent value from a real zero.
     */
    private int readInt(int key) {
        if (!opened) {
            return 0;
        }
        String value = retriever.extractMetadata(key);
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void release() {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing to release
        }
    }
}
