package com.taltevo.android.media;

/**
 * Muxes a raw H.264 stream and an optional raw AAC stream into an MP4.
 */
public class AudioFileUtils {

    /**
     * Returns the output path. aacPath may be null for a video without sound.
     */
    public static String muxAudioVideo(String h264Path, double durationSeconds, String aacPath, String outputPath) {
        throw new UnsupportedOperationException("not yet: recording");
    }
}
