package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of colours to pick the drawing colour from.
 */
public class PickerColorView extends View {

    public interface OnPickerColorListener {
        void onColorPicked(int position, int colorValue);
    }

    public PickerColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPickerColorListener(OnPickerColorListener listener) {
        throw new UnsupportedOperationException("not yet: overlay");
    }

    public void setCheckIndex(int index) {
        throw new UnsupportedOperationException("not yet: overlay");
    }
}
