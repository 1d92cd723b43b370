package com.welnedor.ss.data;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.welnedor.ss.ui.view.watermark.WatermarkTheItemView;

import java.io.Serializable;

/**
 * The catalogue of subtitle templates and watermark stickers that the video editor offers, with
 * the selected index of each list (-1 for none).
 */
public class EditDataManager {

    private static final SubtitleItem[] SUBTITLES = {
            new SubtitleItem(0xFFFFFFFF, 0x00000000),
            new SubtitleItem(0xFF212121, 0xFFFFEB3B),
            new SubtitleItem(0xFFFFFFFF, 0xFFE53935),
            new SubtitleItem(0xFFFFEB3B, 0xCC000000),
    };
    private static final WatermarkItem[] WATERMARKS = {
            new WatermarkItem(R.drawable.ic_sticker_star),
            new WatermarkItem(R.drawable.ic_sticker_heart),
            new WatermarkItem(R.drawable.ic_sticker_badge),
    };

    private static EditDataManager instance;

    private int selectedSubtitle = -1;
    private int selectedWatermark = -1;

    public static EditDataManager getInstance() {
        if (instance == null) {
            instance = new EditDataManager();
        }
        return instance;
    }

    public void setSelectedSubtitle(int index) {
        selectedSubtitle = index;
    }

    public void setSelectedWatermark(int index) {
        selectedWatermark = index;
    }

    public int getSelectedSubtitle() {
        return selectedSubtitle;
    }

    public int getSelectedWatermark() {
        return selectedWatermark;
    }

    public int getSubtitleCount() {
        return SUBTITLES.length;
    }

    public int getWatermarkCount() {
        return WATERMARKS.length;
    }

    public SubtitleItem getSubtitle(int index) {
        return SUBTITLES[index];
    }

    public WatermarkItem getWatermark(int index) {
        return WATERMARKS[index];
    }

    /** The sticker at the index is off the video, so it is no longer the selected one. */
    public void removeWatermark(int index) {
        if (selectedWatermark == index) {
            selectedWatermark = -1;
        }
    }

    /** A subtitle template: the text colour and the colour of the band behind it. */
    public static class SubtitleItem implements Serializable {
        private final int textColor;
        private final int backgroundColor;

        public SubtitleItem(int textColor, int backgroundColor) {
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }
    }

    /** A sticker. */
    public static class WatermarkItem {
        private final int resId;

        public WatermarkItem(int resId) {
            this.resId = resId;
        }

        /** The sticker's drawable resource. */
        public int getResId() {
            return resId;
        }
    }

    /** A sticker or overlay placed on the video: its view and, when timed, when it shows. */
    public static class PlacedWatermark {
        private WatermarkTheItemView view;
        private Timing timing;

        public WatermarkTheItemView getView() {
            return view;
        }

        public void setView(WatermarkTheItemView view) {
            this.view = view;
        }

        public boolean isTimed() {
            return timing != null;
        }

        public Timing getTiming() {
            return timing;
        }
    }

    /** A time window in seconds. */
    public static class Timing {
        private float startTime;
        private float duration;

        public float getStartTime() {
            return startTime;
        }

        public float getDuration() {
            return duration;
        }
    }
}
