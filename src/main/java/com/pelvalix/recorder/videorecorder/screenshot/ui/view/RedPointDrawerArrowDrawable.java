/*
 * Adds the same optional red dot to the support library's drawer-toggle arrow drawable. The dot is
 * drawn after the arrow so it lies on top, centered one radius in from the right and top edges of
 * the bounds. setShowRedPoint toggles it and invalidates the drawable so the change is redrawn.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class RedPointDrawerArrowDrawable extends DrawerArrowDrawable {
    private Paint redPaint;
    private int redPointRadius;
    private boolean showRedPoint;

    public RedPointDrawerArrowDrawable(Context context) {
        super(context);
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
        super.draw(canvas);
        if (showRedPoint) {
            canvas.drawCircle(getBounds().right - redPointRadius, getBounds().top + redPointRadius, redPointRadius, redPaint);
        }
    }
}
