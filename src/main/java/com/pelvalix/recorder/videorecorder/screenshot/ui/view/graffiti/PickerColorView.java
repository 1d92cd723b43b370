/*
 * Draws the colour table as equal-width slots across the view; onTouchEvent turns a lifted
 * finger's x into a slot index and passes it to setCheckIndex, the one place that stores the
 * index, redraws and notifies. onDraw works the slot size out from the current width each time, so
 * the touch mapping and the drawing agree at any size.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colours to pick the drawing colour from. The checked one has a ring; checking one,
 * by touch or by setCheckIndex, tells the listener its position and colour.
 */
public class PickerColorView extends View {

    public interface OnPickerColorListener {
        void onColorPicked(int position, int colorValue);
    }

    private final int[] colors = {
            0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF4CAF50, 0xFF2196F3, 0xFF9C27B0, Color.WHITE, Color.BLACK
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts at 0, so the first colour carries the ring until another is checked.
     */
    private int checkIndex;
    private OnPickerColorListener listener;

    public PickerColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPickerColorListener(OnPickerColorListener listener) {
        this.listener = listener;
    }

    public void setCheckIndex(int index) {
        checkIndex = index;
        invalidate();
        if (listener != null) {
            listener.onColorPicked(index, colors[index]);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Example: a width of 800 gives slots of 100, so x = 250 yields 250 * 8 / 800 = 2, the
            // third colour; x beyond either edge is clamped to 0..7 on the next line.
            int index = (int) (event.getX() * colors.length / getWidth());
            setCheckIndex(Math.max(0, Math.min(colors.length - 1, index)));
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = (float) getWidth() / colors.length;
        // The radius is 30% of the smaller of slot width and height, so the ring at 1.4 times
        // that, 42%, plus half its stroke, stays within the slot.
        float radius = Math.min(slot, getHeight()) * 0.3f;
        float y = getHeight() / 2f;
        for (int i = 0; i < colors.length; i++) {
            float x = slot * i + slot / 2;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(colors[i]);
            canvas.drawCircle(x, y, radius, paint);
            if (i == checkIndex) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(radius / 3);
                paint.setColor(Color.LTGRAY);
                canvas.drawCircle(x, y, radius * 1.4f, paint);
            }
        }
    }
}
