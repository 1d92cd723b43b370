package com.taltevo.android.effect.model;

/**
 * One frame of the sound-effect timeline: its time in the video (ms) and the picture saved for it
 * (null until saved).
 */
public class Thumbnail {
    private final long time;
    private String path;

    public Thumbnail(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
