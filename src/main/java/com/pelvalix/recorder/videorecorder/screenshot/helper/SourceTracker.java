package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Intent;

/**
 * Carries where a tool was opened from in the intent that opens it, and reports a cancel in that
 * tool with that source.
 */
public class SourceTracker {

    private static final String EXTRA_SOURCE = "source";

    private final Analytics analytics;
    private String source;

    public SourceTracker(Analytics analytics) {
        this.analytics = analytics;
    }

    public void putSource(Intent intent, String source) {
        intent.putExtra(EXTRA_SOURCE, source);
    }

    public void readSource(Intent intent) {
        source = getSource(intent);
    }

    public void trackCancel() {
        analytics.logEvent("edit", "cancel", source);
    }

    static String getSource(Intent intent) {
        return intent == null ? null : intent.getStringExtra(EXTRA_SOURCE);
    }
}
