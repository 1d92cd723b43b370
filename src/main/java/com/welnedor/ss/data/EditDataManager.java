package com.welnedor.ss.data;

/**
 * The catalogue of subtitle templates and watermark stickers that the video editor offers, with
 * the selected index of each list (-1 for none).
 */
public class EditDataManager {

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

    public SubtitleItem getSubtitle(int index) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public WatermarkItem getWatermark(int index) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    public void removeWatermark(int index) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    /** A subtitle template, handed to the screen where its text is written. */
    public static class SubtitleItem {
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
}
