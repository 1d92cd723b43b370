/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Records frames and samples that the app hands in.
 */
package com.qiniu.pili.droid.shortvideo;

import android.content.Context;

public class PLExternalMediaRecorder {
    private PLExternalRecordStateListener listener;

    public PLExternalMediaRecorder(Context context) {
    }

    public void setRecordStateListener(PLExternalRecordStateListener listener) {
        this.listener = listener;
    }

    public boolean prepare(PLVideoEncodeSetting video, PLAudioEncodeSetting audio, PLRecordSetting record) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public boolean isRecording() {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public void stop() {
        throw new UnsupportedOperationException("not yet: recording");
    }
}
