package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Intent;

import com.flurry.android.FlurryAgent;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the app's events to the analytics service: an event is a category with an action and a
 * label.
 */
public class Analytics {

    public void logEvent(String category, String action, String label) {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("label", label);
        FlurryAgent.logEvent(category, params);
    }

    public void logGifEditOpened(Intent intent) {
        logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, "open_gif", SourceTracker.getSource(intent));
    }

    public void logGifCanceled() {
        logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, "cancel", AnalyticsEvents.ActionLabel.SAVE_GIF);
    }

    public void logClipEditOpened(Intent intent) {
        logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, "open_clip", SourceTracker.getSource(intent));
    }

    public void logClipCanceled() {
        logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, "cancel", AnalyticsEvents.ActionLabel.SAVE_CLIP);
    }

    /**
     * Reports how long a recording took, as one of the duration buckets.
     */
    public void report(long startTime, long endTime) {
        logEvent("record", "duration", RecorderUtils.getDurationLabel(startTime, endTime));
    }
}
