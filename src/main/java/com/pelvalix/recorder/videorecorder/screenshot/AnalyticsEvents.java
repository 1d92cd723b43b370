/*
 * Holds the string constants sent with analytics events, grouped into nested holder classes by
 * role: entry points, sources, action categories, action labels and duration buckets. The outer
 * class can't be created and no class here keeps any state.
 */
package com.pelvalix.recorder.videorecorder.screenshot;

/**
 * The names the app reports to analytics: where an editor was opened from, event categories and
 * labels, and duration buckets.
 */
public final class AnalyticsEvents {

    private AnalyticsEvents() {
    }

    /**
     * Where an editor or tool was opened from.
     */
    public static final class EditConstants {
        public static final String FROM_RESULT = "result";
        public static final String FROM_RESULT_DIALOG = "result_dialog";
        public static final String FROM_VIDEO_PREVIEW = "video_preview";
        public static final String FROM_SCREENSHOT_PREVIEW = "screenshot_preview";
        public static final String SOURCE_RECORD = "record";
        public static final String EXPORT_TYPE_NORMAL = "normal";
    }

    public static final class Source {
        public static final String NOTIFICATION = "notification";
    }

    public static final class ActionCategory {
        public static final String VIDEO_EDIT = "video_edit";
    }

    public static final class ActionLabel {
        public static final String EDIT = "edit";
        public static final String SAVE_CLIP = "save_clip";
        public static final String SAVE_GIF = "save_gif";
    }

    /**
     * The labels read as bounds: a 4-second duration belongs in "<10s" and a 30-minute one in
     * ">=30min"; no method here picks the bucket.
     */
    public static final class Duration {
        public static final String LESS_THAN_100MS = "<100ms";
        public static final String LESS_THAN_10S = "<10s";
        public static final String LESS_THAN_1MIN = "<1min";
        public static final String LESS_THAN_5MIN = "<5min";
        public static final String LESS_THAN_30MIN = "<30min";
        public static final String OVER_30MIN = ">=30min";
    }
}
