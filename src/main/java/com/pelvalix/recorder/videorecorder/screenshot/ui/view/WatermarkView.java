/*
 * Lets children added through addDraggableView be dragged by the finger inside this layout.
 * Gravity right|bottom anchors them to the bottom-right corner, and one shared touch listener
 * moves a child by changing its right and bottom margins, measured from that corner. A press
 * records the raw touch point and the margins at that moment; each move recomputes the margins
 * from those and clamps them so the child stays inside.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class WatermarkView extends RelativeLayout {
    private float touchStartRawX;
    private float touchStartRawY;
    private int rightMarginAtDown;
    private int bottomMarginAtDown;
    private View.OnTouchListener dragListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            LayoutParams params = (LayoutParams) v.getLayoutParams();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStartRawX = event.getRawX();
                    touchStartRawY = event.getRawY();
                    rightMarginAtDown = params.rightMargin;
                    bottomMarginAtDown = params.bottomMargin;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int maxRightMargin = getWidth() - v.getWidth();
                    int maxBottomMargin = getHeight() - v.getHeight();

                    // Raw screen coordinates stay fixed while the child moves under the finger.
                    // Moving 30 px left and 10 px up adds 30 to the right margin and 10 to the
                    // bottom margin.
                    int rightMargin = (int) ((rightMarginAtDown + touchStartRawX - event.getRawX()));
                    int bottomMargin = (int) ((bottomMarginAtDown + touchStartRawY - event.getRawY()));
                    // Clamped from 0 up to the parent size minus the child size; with a 1080 px
                    // wide parent and a 200 px child, the right margin stays within 0 to 880.
                    rightMargin = (rightMargin < 0 ? 0 : rightMargin);
                    rightMargin = (rightMargin > maxRightMargin ? maxRightMargin : rightMargin);
                    bottomMargin = (bottomMargin < 0 ? 0 : bottomMargin);
                    bottomMargin = (bottomMargin > maxBottomMargin ? maxBottomMargin : bottomMargin);

                    params.setMargins(params.leftMargin, params.topMargin, rightMargin, bottomMargin);
                    v.setLayoutParams(params);
                    break;
            }

            // Returning true for the press is what makes the later move events arrive; the child's
            // own touch handling never runs.
            return true;
        }
    };

    public WatermarkView(Context context) {
        super(context);
        init();
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatermarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setGravity(Gravity.RIGHT | Gravity.BOTTOM);
    }

    public void addDraggableView(View view) {
        view.setOnTouchListener(dragListener);
        addView(view);
    }

}
