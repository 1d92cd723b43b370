/*
 * Draws a horizontal row of dots whose diameters come from a comma-separated list of dp sizes in
 * the layout attributes, with a line through their centres. onLayout spreads the dots across the
 * width. A tap released within half the spacing of a dot selects it through setSelectedIndex,
 * which animates the marker from the old dot to the new one and reports the index to the listener.
 * Drawing and hit-testing both depend on the centres computed in onLayout.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A row of clickable dots of different sizes, one of which is selected.
 */
public class ClickSeekView extends View {

    /**
     * Gap between neighbouring dots, set in onLayout; half of it is also the hit radius.
     */
    private float spacing;
    private float[] itemWidths;
    private float totalWidth;
    private Paint paint;
    private int currentIndex;
    private int prevIndex;
    /**
     * Animation progress from 0 to 1. It starts at 1 so the first draw shows the selection fully,
     * and the overshoot interpolator briefly pushes it past 1.
     */
    private float animFraction;
    private ArrayList<SeekItem> items;
    private int outlineColor;
    private int selectedColor;
    private int dotColor;
    private OnSeekItemListener listener;

    public ClickSeekView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClickSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClickSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        animFraction = 1;
        items = new ArrayList<>();
        // Load attributes
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ClickSeekView, defStyle, 0);
        // Only attributes present in the layout are visited, so a missing color attribute leaves
        // its field at 0, fully transparent, rather than taking the default given here.
        int n = a.getIndexCount();
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            // attribute indices within the ClickSeekView styleable
            switch (attr) {
                case R.styleable.ClickSeekView_clickSeekOutlineColor:
                    outlineColor = a.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.ClickSeekView_clickSeekDotColor:
                    dotColor = a.getColor(attr, Color.WHITE);
                    break;
                case R.styleable.ClickSeekView_clickSeekSelectedColor:
                    selectedColor = a.getColor(attr, Color.BLACK);
                    break;
                case R.styleable.ClickSeekView_clickSeekSizes:
                    String sizes = a.getString(attr);
                    if (!TextUtils.isEmpty(sizes)) {
                        String[] split = sizes.split(",");
                        itemWidths = new float[split.length];
                        for (int j = 0; j < split.length; j++) {
                            // Each entry must be a plain integer or Integer.valueOf throws; with a
                            // display density of 2, an entry of 10 becomes 20 px.
                            int dp = Integer.valueOf(split[j]);
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
                            SeekItem item = new SeekItem();
                            items.add(item);
                            item.index = j;
                            itemWidths[j] = px;
                            item.width = px;
                            totalWidth += px;
                        }
                    }
                    break;
                case R.styleable.ClickSeekView_clickSeekSelectedIndex:
                    currentIndex = a.getInt(attr, 0);
                    // Setting prevIndex equal to currentIndex means no dot shows the shrinking
                    // marker at first.
                    prevIndex = currentIndex;
                    break;
            }
        }
        a.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        // With a round cap, drawPoint paints a filled circle whose diameter is the stroke width,
        // which is how each dot is drawn.
        paint.setStrokeCap(Paint.Cap.ROUND);


    }

    /**
     * Called with anim false, it only repaints but still notifies the listener, so setting the
     * initial index also applies it. With anim true, the animator restarts animFraction from 0 and
     * repaints on each update.
     */
    public void setSelectedIndex(int index, boolean anim) {
        prevIndex = currentIndex;
        currentIndex = index;
        if (anim) {
            ValueAnimator animator = new ValueAnimator();
            animator.setFloatValues(0, 1);
            animator.setInterpolator(new OvershootInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animFraction = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            invalidate();
        }

        if (listener != null) {
            listener.onItemSelected(index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(items.isEmpty())
            return;

        paint.setStrokeWidth(4);
        paint.setColor(outlineColor);

        SeekItem start = items.get(0);
        SeekItem end = items.get(items.size() - 1);
        canvas.drawLine(start.centerX, start.centerY, end.centerX, end.centerY, paint);

        for (SeekItem item : items) {
            item.draw(canvas);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (itemWidths == null || itemWidths.length == 0)
            return;

        int width = right - left;
        // Shares the room left after all dot widths among the gaps, less one pixel. Example: a
        // width of 300 px and widths 5, 10, 15 give spacing 270 / 2 - 1 = 134.
        spacing = (width - totalWidth) / (itemWidths.length - 1) - 1f;
        float y = getHeight() / 2f;

        float widthsBefore = 1f;
        for (int i = 0; i < items.size(); i++) {
            SeekItem item = items.get(i);
            // Continuing the example with widthsBefore starting at 1, the centres fall at 3.5, 145
            // and 291.5, so the last dot ends at 299.
            float x = item.width / 2 + i * spacing  + widthsBefore;
            item.centerX = x;
            item.centerY = y;
            widthsBefore += item.width;
        }

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returns true for every event so the view keeps receiving the gesture. Selection happens
        // only on ACTION_UP, and the first dot whose square contains the point wins.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            Iterator<SeekItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                if(iterator.next().handleTouch(event.getX(), event.getY()))
                    break;
            }
        }

        return true;
    }

    public void setOnClickSeekItemListener(OnSeekItemListener listener) {
        this.listener = listener;
    }

    public interface OnSeekItemListener {
        public void onItemSelected(int index);
    }

    private class SeekItem {
        int index;
        float width;
        float centerX;
        float centerY;

        /**
         * Paints an outline circle three pixels wider than the dot, then the dot, then the
         * selection fill. The new index grows with animFraction, while the previous index shrinks,
         * clamped at zero because overshoot makes one minus the fraction negative.
         */
        private void draw(Canvas canvas) {
            paint.setStrokeWidth(width + 3);
            paint.setColor(outlineColor);
            canvas.drawPoint(centerX, centerY, paint);

            paint.setStrokeWidth(width);
            paint.setColor(dotColor);
            canvas.drawPoint(centerX, centerY, paint);

            if (index == currentIndex) {
                paint.setStrokeWidth((width + 3) * animFraction);
                paint.setColor(selectedColor);
                canvas.drawPoint(centerX, centerY, paint);
            } else if (index == prevIndex) {
                float shrink = 1f - animFraction;
                if (shrink < 0) {
                    shrink = 0;
                }
                paint.setStrokeWidth(width * shrink);
                paint.setColor(selectedColor);
                canvas.drawPoint(centerX, centerY, paint);
            }
        }

        /**
         * The hit area is a square of side spacing centred on the dot; with spacing 134, the point
         * must lie within 67 px on both axes.
         */
        private boolean handleTouch(float x, float y) {
            float dis = spacing / 2;
            if (Math.abs(x - centerX) < dis && Math.abs(y - centerY) < dis) {
                setSelectedIndex(index, true);
                return true;
            }
            return false;
        }
    }
}
