/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Joins videos into one (see RemuxJob), and turns a part of a video into a GIF (see GifJob).
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.util.List;

public class PLShortVideoComposer {
    private MediaJob job;

    public PLShortVideoComposer(Context context) {
    }

    public boolean composeVideos(List<String> paths, String destPath, PLVideoEncodeSetting setting,
                                 PLVideoSaveListener listener) {
        job = new RemuxJob(paths, 0, Long.MAX_VALUE, 0, destPath, listener);
        job.start();
        return true;
    }

    /**
     * frameCount frames of [beginMs, endMs) at width x height, shown fps frames a second, repeated
     * forever when loop is set.
     */
    public boolean extractVideoToGIF(String sourcePath, long beginMs, long endMs, int frameCount, int width,
                                     int height, int fps, boolean loop, String destPath,
                                     PLVideoSaveListener listener) {
        job = new GifJob(sourcePath, beginMs, endMs, frameCount, width, height, fps, loop, destPath, listener);
        job.start();
        return true;
    }

    public void cancelComposeVideos() {
        if (job != null) {
            job.cancel();
        }
    }
}
