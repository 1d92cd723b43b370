/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Encodes a video again at another size and bitrate, turned by a multiple of 90 degrees. The
 * stand-in copies the streams as they are (see RemuxJob) and turns them through the MP4's rotation.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.util.Collections;

public class PLShortVideoTranscoder {
    private final String sourcePath;
    private final String destPath;
    private RemuxJob job;

    public PLShortVideoTranscoder(Context context, String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    public boolean transcode(int width, int height, int bitrate, PLVideoSaveListener listener) {
        return transcode(width, height, bitrate, 0, listener);
    }

    /** rotateBy: degrees clockwise, a multiple of 90. */
    public boolean transcode(int width, int height, int bitrate, int rotateBy, PLVideoSaveListener listener) {
        job = new RemuxJob(Collections.singletonList(sourcePath), 0, Long.MAX_VALUE, (rotateBy % 360 + 360) % 360,
                destPath, listener);
        job.start();
        return true;
    }

    public void cancelTranscode() {
        if (job != null) {
            job.cancel();
        }
    }
}
