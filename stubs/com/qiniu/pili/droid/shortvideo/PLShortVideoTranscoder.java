/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Encodes a video again at another size and bitrate.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLShortVideoTranscoder {
    private final String sourcePath;
    private final String destPath;

    public PLShortVideoTranscoder(Context context, String sourcePath, String destPath) {
        this.sourcePath = sourcePath;
        this.destPath = destPath;
    }

    public boolean transcode(int width, int height, int bitrate, PLVideoSaveListener listener) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void cancelTranscode() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
