package com.welnedor.ss.model;

/**
 * One item of an edit: type 0 is a video (start and end in seconds, volume), 1 a picture, any
 * other a cover.
 */
public class EditSettings {
    private int type;
    private float startTime;
    private float endTime;
    private int volume;
    private String videoPath;
    private String imagePath;
    private String coverPath;

    public int getType() {
        return type;
    }

    public float getStartTime() {
        return startTime;
    }

    public float getEndTime() {
        return endTime;
    }

    public void setStartTime(float startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(float endTime) {
        this.endTime = endTime;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getCoverPath() {
        return coverPath;
    }
}
