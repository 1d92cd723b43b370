/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Joins videos into one, and turns a part of a video into a GIF.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

import java.util.List;

public class PLShortVideoComposer {
    public PLShortVideoComposer(Context context) {
    }

    public boolean composeVideos(List<String> paths, String destPath, PLVideoEncodeSetting setting,
                                 PLVideoSaveListener listener) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public boolean extractVideoToGIF(String sourcePath, long beginMs, long endMs, int frameRate, int width,
                                     int height, int quality, boolean option, String destPath,
                                     PLVideoSaveListener listener) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void cancelComposeVideos() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
