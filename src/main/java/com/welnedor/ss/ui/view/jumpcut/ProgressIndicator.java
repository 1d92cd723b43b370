package com.welnedor.ss.ui.view.jumpcut;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The playback marker of VideoJumpCutView: its drawable at the drawable's own size, placed by its
 * top-left corner.
 */
public class ProgressIndicator {
    private final Rect rect = new Rect();
    private Drawable drawable;

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        // A drawable without an intrinsic size (a plain colour) gets no width or height.
        int width = drawable != null ? Math.max(drawable.getIntrinsicWidth(), 0) : 0;
        int height = drawable != null ? Math.max(drawable.getIntrinsicHeight(), 0) : 0;
        rect.set(rect.left, rect.top, rect.left + width, rect.top + height);
    }

    public void setPosition(int left, int top) {
        rect.offsetTo(left, top);
    }

    /**
     * The live bounds: offsetting the returned rect moves the indicator.
     */
    public Rect getRect() {
        return rect;
    }

    public int getWidth() {
        return rect.width();
    }

    public void draw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        drawable.setBounds(rect);
        drawable.draw(canvas);
    }
}
