package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The canvas of the drawing overlay: strokes in the picked colour and width, an eraser, undo and
 * clear.
 */
public class GraffitiView extends View {

    public GraffitiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintColor(int color) {
        throw new UnsupportedOperationException("not yet: overlay");
    }

    public void setPaintWidth(int width) {
        throw new UnsupportedOperationException("not yet: overlay");
    }

    public void setEraser(boolean eraser) {
        throw new UnsupportedOperationException("not yet: overlay");
    }

    public void undo() {
        throw new UnsupportedOperationException("not yet: overlay");
    }

    public void clear() {
        throw new UnsupportedOperationException("not yet: overlay");
    }
}
