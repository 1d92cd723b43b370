/*
 * Wraps another drawable and can draw a small red dot over its top-right corner. The wrapper keeps
 * the full bounds, and setBounds shrinks the inner drawable's bounds to leave room for the dot.
 * The intrinsic width and height each grow by the dot radius to match. State, alpha, color filter
 * and opacity calls go to the inner drawable, so they never change the dot's own paint.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class RedPointDrawable extends Drawable {
    private Drawable drawable;
    private Paint redPaint;
    /**
     * Dot radius in pixels, read once from a dimension resource; it sets the dot size and how far
     * setBounds insets the inner drawable.
     */
    private int redPointRadius;

    private boolean showRedPoint;

    public RedPointDrawable(Context context, Drawable drawable) {
        this.drawable = drawable;
        redPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        redPaint.setColor(Color.RED);
        redPointRadius = context.getResources().getDimensionPixelSize(R.dimen.red_point_radius_small);
    }

    public void setShowRedPoint(boolean showRedPoint) {
        this.showRedPoint = showRedPoint;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        drawable.draw(canvas);
        if (showRedPoint) {
            // The center sits one radius in from the right and top edges, so the dot touches both
            // edges of the wrapper's bounds.
            canvas.drawCircle(getBounds().right - redPointRadius, getBounds().top + redPointRadius, redPointRadius, redPaint);
        }
    }

    @Override
    public int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight() + redPointRadius;
    }

    @Override
    public int getIntrinsicWidth() {
        return drawable.getIntrinsicWidth() + redPointRadius;
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    @NonNull
    public int[] getState() {
        return drawable.getState();
    }

    @Override
    public boolean isStateful() {
        return drawable.isStateful();
    }

    @Override
    public void setAlpha(@IntRange(from = 0L, to = 255L) int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Integer division decides the insets: with a radius of 8 the inner drawable loses 4 px on
        // the left and right, 2 px at the top and 6 px at the bottom.
        drawable.setBounds(left + redPointRadius / 2,
                top + redPointRadius / 4,
                right - redPointRadius / 2,
                bottom - redPointRadius / 4 * 3);
    }

    @Override
    public void setBounds(Rect bounds) {
        // Drawable's Rect overload calls the four-int setBounds, so the inner drawable is inset
        // here as well.
        super.setBounds(bounds);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public boolean setState(@NonNull int[] stateSet) {
        return drawable.setState(stateSet);
    }
}
