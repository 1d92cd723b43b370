/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Cuts the part [begin, end] ms of a video into a new file (see RemuxJob).
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.util.Collections;

public class PLShortVideoTrimmer {
    private final String sourcePath;
    private final String destPath;
    private RemuxJob job;

    public PLShortVideoTrimmer(Context context, String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    public void trim(long beginMs, long endMs, PLVideoSaveListener listener) {
        job = new RemuxJob(Collections.singletonList(sourcePath), beginMs, endMs, 0, destPath, listener);
        job.start();
    }

    public void cancelTrim() {
        if (job != null) {
            job.cancel();
        }
    }

    public void destroy() {
    }
}
