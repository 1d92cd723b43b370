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

    /**
     * Reports ready; it records only once started, which the app never does.
     */
    public boolean prepare(PLVideoEncodeSetting video, PLAudioEncodeSetting audio, PLRecordSetting record) {
        if (listener != null) {
            listener.onReady();
        }
        return true;
    }

    public boolean isRecording() {
        return false;
    }

    /**
     * A recorder that never started has nothing to stop.
     */
    public void stop() {
    }
}
