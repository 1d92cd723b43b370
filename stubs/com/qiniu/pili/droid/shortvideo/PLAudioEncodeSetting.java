/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * The audio encoding options of a recorder.
 */
package com.qiniu.pili.droid.shortvideo;

public class PLAudioEncodeSetting {
    int sampleRate;
    int channels;

    public PLAudioEncodeSetting setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
        return this;
    }

    public PLAudioEncodeSetting setChannels(int channels) {
        this.channels = channels;
        return this;
    }
}
