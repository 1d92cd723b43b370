/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * The state of a PLExternalMediaRecorder.
 */
package com.qiniu.pili.droid.shortvideo;

public interface PLExternalRecordStateListener {
    void onReady();

    void onRecordStarted();

    void onRecordStopped();

    void onError(int errorCode);
}
