package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The device's videos by folder, SelectVideoActivity's second tab. Placeholder until [audio] brings it.
 */
public class LocalAudioFragment2 extends Fragment {

    public static LocalAudioFragment2 newInstance(Bundle args) {
        throw new UnsupportedOperationException("not yet: audio");
    }
}
