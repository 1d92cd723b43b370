/*
 * Reserves one pixel below each item through getItemOffsets, then fills that pixel in onDraw. The
 * line runs across the list's width, between its left and right padding.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A one-pixel grey line under each item of a vertical list.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public DividerItemDecoration() {
        paint.setColor(0xFFE0E0E0);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, 1);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            int bottom = parent.getChildAt(i).getBottom();
            // Drawn from the child's bottom to bottom + 1, which is exactly the row that
            // getItemOffsets left free; only the children currently attached are walked.
            c.drawRect(left, bottom, right, bottom + 1, paint);
        }
    }
}
