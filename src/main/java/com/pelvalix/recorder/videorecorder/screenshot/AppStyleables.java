package com.pelvalix.recorder.videorecorder.screenshot;

/**
 * The styleable attribute arrays that the custom views read by index. Each is aapt's
 * R.styleable array: res/values/attrs.xml declares the attrs in the index order the views use.
 */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class Styleable {

        /** 0 checked, 1 decoration, 2 divider, 3 icon, 4 selectable, 5 summary, 6 title, 7 value, 8 valueType. */
        public static final int[] SettingsItemView = R.styleable.SettingsItemView;

        /** 0 countingDown, 1 maxCount, 2 minCount, 3 textColor, 4 textSize. */
        public static final int[] TimerView = R.styleable.TimerView;

        /** 0 maxInterval, 1 minInterval, 2 shadowPosition, 3 shadowColor, 4 lineColor, 5 lineWidth, 6 thumb. */
        public static final int[] VideoEditSeekBar = R.styleable.VideoEditSeekBar;

        /** 0 autoPlay, 1 hideDelay (seconds), 2 showControls. */
        public static final int[] VideoPlayer = R.styleable.VideoPlayer;

        /** 0 borderColor, 1 borderStyle, 2 borderWidth, 3 closeIcon, 4 dashGap, 5 dashWidth, 6 rotateIcon. */
        public static final int[] PLTransformableImageView = R.styleable.PLTransformableImageView;

        /** 0 cutColor, 1 frameColor, 2 frameWidth, 3 handleWidth, 4 progressIndicator. */
        public static final int[] VideoJumpCutView = R.styleable.VideoJumpCutView;

        /** 0 outlineColor, 1 selectedIndex, 2 selectedColor, 3 sizes, 4 dotColor. */
        public static final int[] ClickSeekView = R.styleable.ClickSeekView;

        /** 0 track (the checked drawable), 1 knob (the unchecked drawable), 2 checked. */
        public static final int[] ToggleView = R.styleable.ToggleView;

        private Styleable() {
        }
    }
}
