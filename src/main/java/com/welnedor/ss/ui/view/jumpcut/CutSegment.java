package com.welnedor.ss.ui.view.jumpcut;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

/**
 * One section on the timeline of VideoJumpCutView, in view pixels. Its left edge (edge 0) and right
 * edge (edge 1) can be dragged, and so can its body. The owner checks every move through
 * {@link CutSegmentListener} and keeps the timeline and the other segments in step.
 */
public class CutSegment implements Comparable<CutSegment> {
    private static final int NONE = -1;
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;
    private static final int BODY = 2;
    // checkDragBounds results
    private static final int ALLOWED = 1;
    private static final int BLOCKED = 0;
    private static final int IN_MARGIN = -1;
    private static final long RESIZE_INTERVAL = 16L;

    public interface CutSegmentListener {
        /**
         * Whether the given edge may move by dx: 1 yes, 0 no, -1 it would enter the handle margin.
         */
        int checkDragBounds(CutSegment cutSegment, int edge, int dx);

        /**
         * The edge has moved on screen over a timeline that stayed put.
         */
        void onSegmentEdgeMoved(CutSegment segment, int edge);

        /**
         * The segment should grow by |dx| on the side given by edge while the timeline scrolls by dx.
         * Returns false when nothing could scroll any more.
         */
        boolean onSegmentResized(CutSegment segment, int edge, int dx);

        /**
         * The segment stands dx away from the timeline that it covered; the timeline should follow
         * by dx. The indicator goes to the given edge.
         */
        void onSegmentDragged(CutSegment segment, int edge, int dx);

        void onInvalidateRequested();
    }

    /**
     * The look of the segments, from VideoJumpCutView's attributes: 0 the fill of a cut segment,
     * 1 the frame colour, 2 the frame width.
     */
    public static class CutSegmentStyle {
        private final int cutColor;
        private final int frameColor;
        private final int frameWidth;
        // The touch zone around each edge and the step of one resize tick.
        private final int edgeTouchWidth;
        private final int resizeStep;

        public CutSegmentStyle(Context context, TypedArray a) {
            float density = context.getResources().getDisplayMetrics().density;
            cutColor = a.getColor(0, 0x80D32F2F);
            frameColor = a.getColor(1, 0xFFFFC107);
            frameWidth = a.getDimensionPixelSize(2, Math.round(2 * density));
            edgeTouchWidth = Math.round(16 * density);
            resizeStep = Math.max(1, Math.round(2 * density));
        }
    }

    private final boolean cutSegment;
    private final int minWidth;
    private final Rect rect;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CutSegmentStyle style;
    private CutSegmentListener listener;
    private boolean selected;
    // The distance of the segment's left from the timeline's left, kept by the owner.
    private int offset;
    private int touchedPart = NONE;
    private int resizeEdge;
    private int resizeDx;

    private final Runnable resizeTick = new Runnable() {
        @Override
        public void run() {
            // The held edge stays in place and the timeline keeps scrolling under it until the
            // owner can scroll no further or the finger is lifted.
            if (listener != null && listener.onSegmentResized(CutSegment.this, resizeEdge, resizeDx)) {
                handler.postDelayed(this, RESIZE_INTERVAL);
            }
        }
    };

    private CutSegment(boolean cutSegment, int minWidth, int height) {
        this.cutSegment = cutSegment;
        this.minWidth = minWidth;
        this.rect = new Rect(0, 0, minWidth, height);
    }

    /**
     * A segment at the origin, minWidth wide, that never gets narrower than minWidth by dragging.
     */
    public static CutSegment create(boolean cutSegment, int minWidth, int height) {
        return new CutSegment(cutSegment, minWidth, height);
    }

    public void setListener(CutSegmentListener listener) {
        this.listener = listener;
    }

    public void setStyle(CutSegmentStyle style) {
        this.style = style;
    }

    /**
     * Asks the owner to redraw the segment.
     */
    public void refresh() {
        if (listener != null) {
            listener.onInvalidateRequested();
        }
    }

    public boolean isCutSegment() {
        return cutSegment;
    }

    public Rect getRect() {
        return rect;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        rect.set(left, top, right, bottom);
    }

    public int getWidth() {
        return rect.width();
    }

    /**
     * Keeps the left edge.
     */
    public void setWidth(int width) {
        rect.right = rect.left + width;
    }

    public int getMinWidth() {
        return minWidth;
    }

    /**
     * Sets the width measured from the left edge (the right edge moves), or else from the right edge.
     */
    public void resize(int width, boolean fromLeft) {
        if (fromLeft) {
            rect.right = rect.left + width;
        } else {
            rect.left = rect.right - width;
        }
    }

    public void offset(int dx, int dy) {
        rect.offset(dx, dy);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean containsPoint(int x, int y) {
        return rect.contains(x, y);
    }

    public boolean intersects(Rect other) {
        return Rect.intersects(rect, other);
    }

    /**
     * Whether a press at x, y grabs the segment, and by which part: the nearer edge when the press
     * is within the touch zone around it, else the body.
     */
    public boolean hitTest(int x, int y) {
        touchedPart = NONE;
        if (y < rect.top || y > rect.bottom) {
            return false;
        }
        int zone = style != null ? style.edgeTouchWidth : 0;
        int toLeft = Math.abs(x - rect.left);
        int toRight = Math.abs(x - rect.right);
        if (toLeft <= zone || toRight <= zone) {
            touchedPart = toLeft <= toRight ? EDGE_LEFT : EDGE_RIGHT;
        } else if (x > rect.left && x < rect.right) {
            touchedPart = BODY;
        }
        return touchedPart != NONE;
    }

    /**
     * Moves the part grabbed by the last hitTest.
     */
    public void dragBy(int dx, int dy) {
        if (listener == null || dx == 0) {
            return;
        }
        if (touchedPart == EDGE_LEFT || touchedPart == EDGE_RIGHT) {
            dragEdge(touchedPart, dx);
        } else if (touchedPart == BODY) {
            dragBody(dx);
        }
    }

    private void dragEdge(int edge, int dx) {
        int result = listener.checkDragBounds(this, edge, dx);
        if (result == BLOCKED) {
            return;
        }
        boolean outward = edge == EDGE_LEFT ? dx < 0 : dx > 0;
        if (result == IN_MARGIN && outward) {
            // The edge stays short of the margin and the timeline scrolls instead, so the other
            // side grows: holding the left edge scrolls the timeline right, the right edge left.
            resizeEdge = edge == EDGE_LEFT ? EDGE_RIGHT : EDGE_LEFT;
            int step = style != null ? style.resizeStep : 1;
            resizeDx = edge == EDGE_LEFT ? step : -step;
            handler.removeCallbacks(resizeTick);
            resizeTick.run();
            return;
        }
        // The segment never gets narrower than its minimum width.
        if (edge == EDGE_LEFT) {
            int left = Math.min(rect.left + dx, rect.right - minWidth);
            if (left == rect.left) {
                return;
            }
            rect.left = left;
        } else {
            int right = Math.max(rect.right + dx, rect.left + minWidth);
            if (right == rect.right) {
                return;
            }
            rect.right = right;
        }
        listener.onSegmentEdgeMoved(this, edge);
    }

    private void dragBody(int dx) {
        // The leading edge decides whether the move is allowed.
        int edge = dx > 0 ? EDGE_RIGHT : EDGE_LEFT;
        int result = listener.checkDragBounds(this, edge, dx);
        if (result == ALLOWED) {
            rect.offset(dx, 0);
            // The start has changed: edge 0 makes the owner store the new offset.
            listener.onSegmentEdgeMoved(this, EDGE_LEFT);
        } else if (result == IN_MARGIN) {
            // At the margin the segment stays and the timeline moves the other way beneath it.
            listener.onSegmentDragged(this, edge, -dx);
        }
    }

    /**
     * Ends a drag: any resize stops, and the segment comes back to the middle of the view, its left
     * edge at centerX when it is wider than the view, the timeline following it.
     */
    public void onDragReleased(boolean widerThanView, int centerX) {
        handler.removeCallbacks(resizeTick);
        int edge = touchedPart == EDGE_RIGHT ? EDGE_RIGHT : EDGE_LEFT;
        touchedPart = NONE;
        int left = widerThanView ? centerX : centerX - rect.width() / 2;
        int dx = left - rect.left;
        if (dx != 0 && listener != null) {
            rect.offset(dx, 0);
            listener.onSegmentDragged(this, edge, dx);
        }
    }

    /**
     * A cut segment is filled with the cut colour and framed when selected; the normal segment is
     * a frame with a grip at each edge.
     */
    public void draw(Canvas canvas) {
        if (style == null) {
            return;
        }
        if (cutSegment) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(style.cutColor);
            canvas.drawRect(rect, paint);
        }
        if (!cutSegment || selected) {
            float half = style.frameWidth / 2f;
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(style.frameWidth);
            paint.setColor(style.frameColor);
            canvas.drawRect(rect.left + half, rect.top + half, rect.right - half, rect.bottom - half, paint);
            if (!cutSegment) {
                int grip = Math.min(style.frameWidth * 3, rect.width() / 2);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(rect.left, rect.top, rect.left + grip, rect.bottom, paint);
                canvas.drawRect(rect.right - grip, rect.top, rect.right, rect.bottom, paint);
            }
        }
    }

    @Override
    public int compareTo(CutSegment other) {
        return Integer.compare(rect.left, other.rect.left);
    }
}
