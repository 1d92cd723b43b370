package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The app's own videos, SelectVideoActivity's first tab. Placeholder until [audio] brings it.
 */
public class AppAudioFragment2 extends Fragment {

    public static AppAudioFragment2 newInstance(Bundle args) {
        throw new UnsupportedOperationException("not yet: audio");
    }

    public void save() {
        throw new UnsupportedOperationException("not yet: audio");
    }
}
