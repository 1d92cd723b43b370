package com.welnedor.ss.ui.view.jumpcut;

/**
 * One section of a video as VideoJumpCutView hands it out: the file, and the section's start and
 * length in ms.
 */
public class CutSegmentInfo {
    public final String videoPath;
    public final long startTime;
    public final long duration;

    public CutSegmentInfo(String videoPath, long startTime, long duration) {
        this.videoPath = videoPath;
        this.startTime = startTime;
        this.duration = duration;
    }
}
