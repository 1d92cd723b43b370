/*
 * A close target image that stays hidden until shown and sits at the bottom centre of the screen
 * in a WindowManager window. Its centre in screen pixels is recomputed whenever the view is placed
 * or moved. isWithinRadius compares a point against that centre to tell whether it falls inside
 * the snap radius.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

public class FloatActionCloseView extends AppCompatImageView {

    /**
     * Snap distance in pixels from ViewUtils.dp2px(70.0F), used by isWithinRadius.
     */
    private int snapRadius = ViewUtils.dp2px(70.0F);
    private int centerX = 0;
    private int centerY = 0;
    private boolean attached;

    public FloatActionCloseView(Context context) {
        this(context, null);
    }

    public FloatActionCloseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatActionCloseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.ic_float_window_close);
        setVisibility(GONE);
    }

    private double distanceFromCenter(float x, float y) {
        float dx = Math.abs(centerX - x);
        float dy = Math.abs(centerY - y);
        // Straight-line distance: a point 50 px across and 40 px down from the centre is
        // sqrt(4100) away, about 64 px.
        return Math.sqrt(dx * dx + dy * dy);
    }

    public void updatePosition(WindowManager windowManager, WindowManager.LayoutParams layoutParams) {
        if(!attached) return;
        if(layoutParams == null || windowManager == null) return;
        windowManager.updateViewLayout(this, layoutParams);
        // The centre is recomputed after the move so that snap checks follow the view.
        centerX = layoutParams.x + getMeasuredWidth() / 2;
        centerY = layoutParams.y + getMeasuredHeight() / 2;
    }

    public boolean isWithinRadius(int x, int y) {
        return distanceFromCenter(x, y) <= snapRadius;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void placeAtBottom(WindowManager.LayoutParams layoutParams) {
        if(layoutParams == null) return;
        measure(0, 0);
        // On a 1080x1920 screen, a 120x120 view gets x = 540 - 60 = 480 and y = 1920/3*2 = 1280,
        // so its centre is (540, 1340).
        layoutParams.x = getResources().getDisplayMetrics().widthPixels / 2 - getMeasuredWidth() / 2;
        layoutParams.y = (getResources().getDisplayMetrics().heightPixels / 3 * 2);
        centerX = layoutParams.x + getMeasuredWidth() / 2;
        centerY = layoutParams.y + getMeasuredHeight() / 2;
    }

    public void removeFromWindow(WindowManager windowManager) {
        if(!attached) return;
        if(windowManager != null) {
            setVisibility(GONE);
            windowManager.removeView(this);
        }
        attached = false;
    }

    public int[] getCenterPoint() {
        return new int[]{centerX, centerY};
    }

    public void addToWindow(WindowManager windowManager,final WindowManager.LayoutParams layoutParams) {
        if(attached) return;
        if(layoutParams == null) return;
        // Position and centre are set before addView, so they hold even when windowManager is null
        // and the view stays unattached.
        placeAtBottom(layoutParams);
        if(windowManager != null) {
            windowManager.addView(this, layoutParams);
            attached = true;
        }
    }
}
