/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Cuts the part [begin, end] ms of a video into a new file.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoTrimmer {
    private final String sourcePath;
    private final String destPath;

    public PLShortVideoTrimmer(Context context, String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    public void trim(long beginMs, long endMs, PLVideoSaveListener listener) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void cancelTrim() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void destroy() {
    }
}
