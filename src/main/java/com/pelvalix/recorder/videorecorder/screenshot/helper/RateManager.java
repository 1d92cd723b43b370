package com.pelvalix.recorder.videorecorder.screenshot.helper;

import com.fenmeza.jbase.util.PrefUtils;

/**
 * Remembers whether the user chose to rate the app in the rate prompt.
 */
public class RateManager {

    private static final String RATED_KEY = "rated";

    public void setRated(boolean rated) {
        PrefUtils.put(RATED_KEY, rated);
    }
}
