package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows a picture that can be turned by quarter turns and flipped, and hands back the turned
 * picture.
 */
public class RotateImageView extends AppCompatImageView {

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void rotate(float degrees) {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    /**
     * 0 flips left to right, 1 top to bottom.
     */
    public void flip(int axis) {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    public void reset() {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    public Bitmap getImageBitmap() {
        throw new UnsupportedOperationException("not yet: edit-image");
    }
}
