package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Shows a picture that can be turned by quarter turns and flipped, and hands back the turned
 * picture.
 */
public class RotateImageView extends AppCompatImageView {
    /**
     * The picture as it was set, and the turns and flips applied to it since.
     */
    private Bitmap original;
    private final Matrix transform = new Matrix();

    public RotateImageView(Context context) {
        super(context);
    }

    public RotateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        original = bitmap;
        transform.reset();
        super.setImageBitmap(bitmap);
    }

    public void rotate(float degrees) {
        transform.postRotate(degrees);
        applyTransform();
    }

    /**
     * 0 flips left to right, 1 top to bottom.
     */
    public void flip(int axis) {
        if (axis == 0) {
            transform.postScale(-1, 1);
        } else {
            transform.postScale(1, -1);
        }
        applyTransform();
    }

    public void reset() {
        transform.reset();
        applyTransform();
    }

    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    private void applyTransform() {
        if (original != null) {
            super.setImageBitmap(Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), transform, true));
        }
    }
}
