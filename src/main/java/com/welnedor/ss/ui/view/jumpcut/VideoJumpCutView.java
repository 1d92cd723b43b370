/*
 * A horizontal video trimming timeline widget. A TimelineRuler draws the time scale, a
 * ProgressIndicator marks the playback position, and CutSegment rectangles mark the chosen range:
 * one normal preview segment in NORMAL mode, or a sorted list of cut segments in CUT mode, both
 * held by SegmentManager. Touch moves, Scroller flings applied in computeScroll, and callbacks
 * from the ruler and the segments all shift these rectangles in pixels. Times are then derived
 * back from pixel positions relative to the ruler's bounds and sent out through
 * IndicatorChangedListener and SectionChangedListener. Layout starts in updateLayoutBounds, called
 * back by the ruler, which builds the normal segment and only then, in a posted runnable, enables
 * drawing.
 */
package com.welnedor.ss.ui.view.jumpcut;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Acts as the listener for both the ruler, which asks it to lay out bounds, and every segment it
 * creates, which report drags, resizes and edge moves back here. All geometry lives in the helper
 * objects' Rects, and this class keeps them in step.
 */
public class VideoJumpCutView extends View implements TimelineRuler.Listener, CutSegment.CutSegmentListener {
    /**
     * Static switch read by setDuration to log the duration it receives.
     */
    public static boolean sDebug = false;
    private static final String TAG = "VideoJumpCutView";
    /**
     * NORMAL edits the single preview segment. CUT works on the list of cut segments, where the
     * selected one is current and getSectionCount reports the list size.
     */
    public enum Mode {
        NORMAL,
        CUT
    }

    /**
     * Indicator times are in milliseconds, computed by getIndicatorTime. getIndicatorPosition is
     * polled by the preview handler for the current playback position. onIndicatorSeek and
     * onIndicatorStop are called when the handler jumps to the next grouped segment or runs out of
     * segments.
     */
    public interface IndicatorChangedListener {
        void onIndicatorStop();
        void onIndicatorSeek(long position);
        void onIndicatorChanged(long timeMs, boolean animated);

        long getIndicatorPosition();
    }

    /**
     * duration is the current segment's width converted to ms. fromUser is true only for segment
     * edge moves and resizes, and false for layout and setDuration.
     */
    public interface SectionChangedListener {
        void onSectionChanged(long duration, boolean fromUser);
    }

    private IndicatorChangedListener indicatorListener;
    private SectionChangedListener sectionListener;

    private TimelineRuler timeline;
    private ProgressIndicator indicator;
    private CutSegment.CutSegmentStyle segmentStyle;
    private SegmentManager segmentManager;

    /**
     * Copied into every CutSegmentInfo. Setting a second non-empty path resets the segments in
     * setVideoPath.
     */
    private String videoPath;
    /**
     * Start time in ms. When it is positive and offsetToStartTime is set, updateLayoutBounds
     * scrolls the ruler left so the preview segment begins at this time.
     */
    private long startTime;

    /**
     * Only stored by setMaxDuration and zeroed by resetState; getMaxDuration reads the ruler's
     * duration instead.
     */
    private long maxDuration;
    /**
     * Converted to pixels when updateLayoutBounds builds the normal segment. It is 500 ms unless
     * setMinDuration is called.
     */
    private long minDuration;
    /**
     * Length in ms of the NORMAL segment. updateLayoutBounds clamps it to the ruler's duration,
     * and it is updated whenever the NORMAL segment's duration is reported.
     */
    private long previewDuration;
    /**
     * Latest duration of the current CUT segment, written by notifyDurationChanged and by
     * setDuration in CUT mode.
     */
    private long cutDuration;

    // 绘制拖动条内容
    private boolean drawSection;

    /**
     * Touch-down coordinates. ACTION_UP uses them to find a tapped segment when no move happened.
     */
    private float downX;
    private float downY;
    /**
     * Previous touch position. Each ACTION_MOVE scrolls by the difference from lastX and then
     * stores the new position.
     */
    private float lastX;
    private float lastY;
    /**
     * Decided once at ACTION_DOWN. It is true only when the current segment was hit and sections
     * are drawn, so the whole gesture drags that segment instead of the ruler.
     */
    private boolean pressedOnSegment;
    /**
     * Set by any ACTION_MOVE that resizing does not block. At ACTION_UP it tells a drag or fling
     * apart from a tap.
     */
    private boolean isMoved;

    /**
     * Margin in pixels kept free at each side for segment handles. It defaults to 40dp and can be
     * overridden from the style attributes.
     */
    private int handleWidth;
    /**
     * Set when a segment resize consumes a move and cleared at ACTION_UP. While it is set,
     * ACTION_MOVE neither scrolls nor drags.
     */
    private boolean resizing;

    /**
     * Drives the fling after a ruler drag; computeScroll reads its x and applies the change since
     * lastScrollX.
     */
    private Scroller scroller;
    private VelocityTracker velocityTracker;
    /**
     * Scroller x already applied in an earlier computeScroll frame; reset to 0 at each
     * ACTION_DOWN.
     */
    private int lastScrollX;

    /**
     * When true, updateLayoutBounds moves the ruler to startTime, and the preview handler measures
     * playback against the current segment. When false, the handler subtracts startTime and uses
     * the whole ruler duration. It is true by default.
     */
    private boolean offsetToStartTime;

    /**
     * Its pending messages are removed by stopPreview.
     */
    private PreviewHandler previewHandler;

    private Mode mode = Mode.NORMAL;

    public VideoJumpCutView(Context context) {
        this(context, null);
    }

    public VideoJumpCutView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoJumpCutView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    /**
     * Converts density-independent pixels to pixels for the current display, truncating the
     * result.
     */
    private int dpToPx(float dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                r.getDisplayMetrics());
    }

    /**
     * Delegates to the ruler, and gives 0 before a ruler exists.
     */
    private int timeToPixel(long time) {
        return timeline != null ? timeline.toPixel(time) : 0;
    }

    /**
     * Maps a segment's left edge to ms by its fraction of the ruler width. For example, ruler left
     * 100, width 1000, duration 10000 ms and segment left 350 give (250/1000)*10000 = 2500 ms.
     * Returns 0 for a null segment or a zero duration.
     */
    private long segmentStartToTime(CutSegment segment) {
        long duration = timeline.getDuration();
        long startTime = 0;
        if (segment != null && duration > 0) {
            startTime = (long) ((segment.getRect().left - timeline.getBounds().left)
                    / (float) timeline.getBounds().width() * duration);
        }
        return startTime;
    }

    private void initView(Context context, AttributeSet attrs) {
        // Drawing stays off until updateLayoutBounds has placed the ruler and the segment; its
        // posted runnable switches drawing on.
        setWillNotDraw(true);
        scroller = new Scroller(context);

        // Fallback width and durations, in pixels and ms, used until style attributes or setters
        // replace them.
        handleWidth = dpToPx(40);
        minDuration = 500L;
        previewDuration = 3300L;
        cutDuration = 1000L;
        timeline = new TimelineRuler();
        // The ruler calls back updateLayoutBounds through this listener.
        timeline.setListener(this);
        segmentManager = new SegmentManager();

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.VideoJumpCutView);
        // Indexes 3 and 4 of this styleable array give the handle width and the indicator
        // drawable. The segment style reads its own attributes from the same array before the
        // array is recycled.
        segmentStyle = new CutSegment.CutSegmentStyle(context, a);
        handleWidth = a.getDimensionPixelOffset(3, handleWidth);
        Drawable progressIndicator = a.getDrawable(4);
        // Without a drawable in the attributes, the bundled indicator drawable is used.
        if (progressIndicator == null) {
            progressIndicator = context.getResources().getDrawable(R.drawable.ic_progress_indicator);
        }
        indicator = new ProgressIndicator();
        indicator.setDrawable(progressIndicator);
        a.recycle();

        offsetToStartTime = true;

        // Starts in NORMAL mode with no cut segments and sections enabled.
        resetState();
    }

    /**
     * Stores the current segment's duration in the field of the active mode before telling the
     * section listener, so getPreviewDuration and getCutDuration match what was reported.
     */
    private void notifyDurationChanged(boolean fromUser) {
        long duration = getCurrentSegmentDuration();
        switch (mode) {
            case NORMAL: {
                previewDuration = duration;
            }
            break;
            case CUT: {
                cutDuration = duration;
            }
            break;
        }
        if (sectionListener != null) {
            sectionListener.onSectionChanged(duration, fromUser);
        }
    }

    /**
     * True when a pixel width or x exceeds the view width minus two handle margins. With width
     * 1080 and handleWidth 120, the limit is 840.
     */
    private boolean isBeyondRightEdge(int pixel) {
        return pixel > (getMeasuredWidth() - handleWidth * 2);
    }

    /**
     * Same proportion as segmentStartToTime, applied to the width: 250 px of a 1000 px ruler
     * lasting 10000 ms is 2500 ms.
     */
    private long segmentWidthToTime(CutSegment segment) {
        long length = timeline.getDuration();
        long duration = 0;
        if (segment != null && length > 0) {
            duration = (long) (segment.getWidth() / (float) timeline.getBounds().width() * length);
        }
        return duration;
    }

    /**
     * A segment wider than the view minus both handle margins cannot be centred with room for its
     * handles. Callers then start it at the view centre or pin the indicator there instead.
     */
    private boolean isWiderThanView(CutSegment segment) {
        return segment != null && isBeyondRightEdge(segment.getWidth());
    }

    /**
     * NORMAL gives the normal segment and CUT the selected cut segment. With no segment selected,
     * the duration is 0.
     */
    private long getCurrentSegmentDuration() {
        return segmentWidthToTime(segmentManager.getSegmentForMode(mode));
    }

    /**
     * Unlike segment positions, the denominator subtracts the indicator width, so the indicator
     * reaches the full duration with its right side at the ruler's end. For example, left 600,
     * ruler left 100, width 1000, indicator 20 wide and 10000 ms give 500/980*10000, about 5102
     * ms.
     */
    private long getIndicatorTime() {
        long duration = timeline.getDuration();
        long time = 0;
        if (duration > 0) {
            time = (long) ((indicator.getRect().left - timeline.getBounds().left)
                    / (float) (timeline.getBounds().width() - indicator.getWidth()) * duration);
        }
        return time;
    }

    /**
     * Called at init and when a second video path is set. It keeps the normal segment reference
     * and clears only the cut segments.
     */
    private void resetState() {
        maxDuration = 0;
        drawSection = true;
        segmentManager.clearSegments();
        mode = Mode.NORMAL;
    }

    /**
     * Edge 0 is the left edge, 1 the right edge. Returns 0 when the edge would cross a neighbouring
     * segment or the timeline bounds, -1 when it would enter the handle margin, 1 otherwise.
     */
    @Override
    public int checkDragBounds(CutSegment cutSegment, int edge, int dx) {
        // Stays 0 unless the move keeps the edge strictly inside its neighbour or, with no
        // neighbour, strictly inside the ruler.
        int result = 0;
        switch (edge) {
            // For the left edge, the new left must pass the previous segment's right edge, or the
            // ruler's left when there is no previous segment. For example, left 300 with dx -50
            // and a previous right of 260 gives 250, which is not above 260, so the result is 0.
            case 0: {
                Rect rect = cutSegment.getRect();
                CutSegment prev = segmentManager.getPrevSegment(cutSegment);
                if ((prev == null || rect.left + dx > prev.getRect().right)
                        && (prev != null || rect.left + dx > timeline.getBounds().left)) {
                    // Landing within the left padding plus the handle margin gives -1.
                    if (rect.left + dx <= getPaddingLeft() + handleWidth) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                }
            }
            break;
            case 1: {
                // The right edge mirrors the left, measured against the view width minus the
                // handle margin.
                int right = getWidth();
                Rect rect = cutSegment.getRect();
                CutSegment next = segmentManager.getNextSegment(cutSegment);
                if ((next == null || rect.right + dx < next.getRect().left)
                        && (next != null || rect.right + dx < timeline.getBounds().right)) {
                    if (rect.right + dx >= right - handleWidth) {
                        result = -1;
                    } else {
                        result = 1;
                    }
                }
            }
            break;
            // Edges other than 0 and 1 are always allowed.
            default:
                result = 1;
                break;
        }
        return result;
    }

    @Override
    public void updateLayoutBounds() {
        // By default the ruler starts at the view's centre, so time zero sits under the centre
        // line.
        int left = getMeasuredWidth() / 2;
        int top = getPaddingTop();
        int right = left + timeline.getBounds().width();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        // Builds a new segment from minDuration in pixels and the ruler height, then hands it to
        // the segment manager below.
        if (drawSection) {
            CutSegment rectSegment = CutSegment.create(false, timeToPixel(minDuration), timeline.getBounds().height());
            long timelineDuration = timeline.getDuration();
            // The preview can never be longer than the video; both the ms value and the pixel
            // width are clamped.
            if (previewDuration > timelineDuration) {
                previewDuration = timelineDuration;
            }
            int previewDurationPixel = timeToPixel(previewDuration);
            int timelineDurationPixel = timeToPixel(timelineDuration);
            if (previewDurationPixel > timelineDurationPixel) {
                previewDurationPixel = timelineDurationPixel;
            }
            // When the whole ruler fits inside the handle margins, the preview segment is centred
            // and the ruler starts at its left edge; for example, width 1080 and a 400 px preview
            // give left 340. Otherwise the ruler and the segment start at the centre.
            if (!isBeyondRightEdge(timelineDurationPixel)) {
                left = getMeasuredWidth();
                left = (left - previewDurationPixel) / 2;
                right = left + timeline.getBounds().width();
            }
            timeline.setBounds(left, top, right, bottom);
            rectSegment.setListener(this);
            rectSegment.setStyle(segmentStyle);
            rectSegment.refresh();
            rectSegment.setBounds(left, top, left + previewDurationPixel, bottom);
            // Shifts the ruler left by startTime's pixels and records that offset on the segment.
            // The segment stays on screen while covering time from startTime. This is skipped when
            // offsetToStartTime is false.
            if (startTime > 0 && drawSection && offsetToStartTime) {
                int startTimePixel = timeToPixel(startTime);
                rectSegment.setOffset(startTimePixel);
                timeline.scroll(-startTimePixel, 0);
            }
            segmentManager.addSegment(rectSegment);
        } else {
            timeline.setBounds(left, top, right, bottom);
        }
        // The indicator starts at the left edge of the ruler or of the centred segment.
        indicator.setPosition(left, top);
        // Posted so that drawing and the first notifications happen after the current layout pass,
        // using the clamped previewDuration and the indicator's time.
        post(new Runnable() {
            @Override
            public void run() {
                setWillNotDraw(false);
                if (sectionListener != null) {
                    sectionListener.onSectionChanged(previewDuration, false);
                }

                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
            }
        });
    }

    @Override
    public void onSegmentEdgeMoved(CutSegment segment, int edge) {
        // For edge 0, the indicator follows the left edge and the segment's offset is recomputed
        // from the ruler's left, so its start time tracks the drag.
        if (edge == 0) {
            indicator.setPosition(segment.getRect().left, segment.getRect().top);
            segment.setOffset(segment.getRect().left - timeline.getBounds().left);
            invalidate();

            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }
        } else if (edge == 1) {
            indicator.setPosition(segment.getRect().right - indicator.getWidth(), segment.getRect().top);
            invalidate();

            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }
        } else {
            // Any other edge reports nothing and leaves the durations unchanged.
            return;
        }

        // Reached only for edges 0 and 1, and flags the new duration as made by the user.
        notifyDurationChanged(true);
    }

    @Override
    public void onInvalidateRequested() {
        // postInvalidate works from any thread, unlike invalidate.
        postInvalidate();
    }

    @Override
    public boolean onSegmentResized(CutSegment segment, int edge, int dx) {
        Rect timelineRect = timeline.getBounds();
        Rect segmentRect = segment.getRect();
        // Edge 1 clamps dx so the ruler's left cannot pass the segment's left; edge 0 clamps it so
        // the ruler's right cannot pass the segment's right. For example, ruler left 380, segment
        // left 400 and dx 30 become dx 20.
        if (edge == 1 && timelineRect.left + dx > segmentRect.left) {
            dx = segmentRect.left - timelineRect.left;
        } else if (edge == 0 && timelineRect.right + dx < segmentRect.right) {
            dx = segmentRect.right - timelineRect.right;
        }

        // fromLeft is true only for edge 1.
        boolean fromLeft = edge == 0 ? false : (edge == 1 ? true : false);

        boolean consume = dx != 0;
        if (consume) {
            // Blocks ACTION_MOVE from also scrolling the ruler until the finger lifts.
            resizing = true;
            // The width only grows by the size of dx, and never goes below the segment's minimum
            // width.
            int width = segment.getWidth() + Math.abs(dx);
            int min = segment.getMinWidth();
            if (width < min) {
                width = min;
            }
            segment.resize(width, fromLeft);
            for (CutSegment seg : segmentManager.getSegments()) {
                if (!seg.equals(segment)) {
                    seg.offset(dx, 0);
                }
            }

            timeline.scroll(dx, 0);
            // Recomputes the segment's start relative to the moved ruler before the time and
            // duration are reported.
            segment.setOffset(segment.getRect().left - timeline.getBounds().left);

            invalidate();

            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }

            notifyDurationChanged(true);

        }
        return consume;
    }

    /**
     * Removes queued preview ticks. ACTION_MOVE calls it, so a touch stops any automatic advance;
     * with no handler it does nothing.
     */
    public void stopPreview() {
        if (previewHandler != null) {
            previewHandler.cancelMessages();
        }
    }

    /**
     * Keeps the dragged segment where it is on screen and scrolls the ruler under it by dx. In CUT
     * mode the other segments move with the ruler.
     */
    @Override
    public void onSegmentDragged(CutSegment segment, int edge, int dx) {
        // CUT has no break and falls through into NORMAL, so both modes scroll the ruler and
        // refresh the dragged segment's offset.
        switch (mode) {
            case CUT: {
                for (CutSegment seg : segmentManager.getSegments()) {
                    if (!seg.equals(segment)) {
                        seg.offset(dx, 0);
                    }
                }
            }
            case NORMAL: {
                timeline.scroll(dx, 0);
                segment.setOffset(segment.getRect().left - timeline.getBounds().left);
            }
            break;
        }

        // The indicator moves to the edge being dragged: the left edge for 0, or inside the right
        // edge for 1.
        Rect rect = segment.getRect();
        if (edge == 0) {
            indicator.setPosition(rect.left, rect.top);
        } else if (edge == 1) {
            indicator.setPosition(rect.right - indicator.getWidth(), rect.top);
        }

        invalidate();
        if (indicatorListener != null) {
            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int currX = scroller.getCurrX();
            int dx = currX - lastScrollX;

            // The normal segment drives the clamps in both modes; without one, dx is applied
            // unclamped.
            CutSegment currentSegment = segmentManager.getNormalSegment();
            Rect timelineRect = timeline.getBounds();

            if (currentSegment != null) {
                // A NORMAL segment that fits the view stays still, and dx is clamped so the ruler
                // never uncovers its edges. For example, ruler left 390, segment left 400 and dx
                // 25 become dx 10.
                if (mode == Mode.NORMAL && !isWiderThanView(currentSegment)) {
                    if (dx > 0 && timelineRect.left + dx > currentSegment.getRect().left) {
                        dx = currentSegment.getRect().left - timelineRect.left;
                    } else if (dx < 0 && timelineRect.right + dx < currentSegment.getRect().right) {
                        dx = currentSegment.getRect().right - timelineRect.right;
                    }
                } else {
                    // Otherwise the limit is the indicator: the ruler cannot move past it, and the
                    // segments move together with the ruler.
                    Rect rect = indicator.getRect();
                    if (dx > 0 && timelineRect.left + dx > rect.left) {
                        dx = rect.left - timelineRect.left;
                    } else if (dx < 0 && timelineRect.right + dx < rect.right) {
                        dx = rect.right - timelineRect.right;
                    }

                    if (dx != 0) {
                        switch (mode) {
                            case NORMAL: {
                                currentSegment.offset(dx, 0);
                            }
                            break;
                            case CUT: {
                                // In CUT mode each segment is reselected by whether it fully
                                // contains the indicator rect, judged before this frame's offset.
                                for (CutSegment segment : segmentManager.getSegments()) {
                                    if (segment == null) {
                                        continue;
                                    }
                                    if (segment.getRect().contains(rect)) {
                                        segment.setSelected(true);
                                    } else {
                                        segment.setSelected(false);
                                    }
                                    segment.offset(dx, 0);
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // A clamped dx of 0 means an end was reached, so the fling stops at once. lastScrollX
            // only advances on frames that actually moved.
            if (dx == 0) {
                scroller.abortAnimation();
            } else {
                timeline.scroll(dx, 0);
                postInvalidate();

                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }

                lastScrollX = currX;
            }
        }
    }

    public long getCutDuration() {
        return cutDuration;
    }

    /**
     * Describes each cut segment as path, start ms and length ms. With no cut segments it reports
     * the normal segment, or 0 and 0 if there is none.
     */
    public List<CutSegmentInfo> getCutSegment(){
        List<CutSegmentInfo> result = new ArrayList<>();
        List<CutSegment> segments = segmentManager.getSegments();
        if(segments != null && segments.size() > 0){
            for (CutSegment segment : segments){
                result.add(new CutSegmentInfo(videoPath,segmentStartToTime(segment),
                        segmentWidthToTime(segment)));
            }
        }else {
            CutSegment currentSegment = segmentManager.getNormalSegment();
            result.add(new CutSegmentInfo(videoPath,segmentStartToTime(currentSegment),
                    segmentWidthToTime(currentSegment)));
        }
        return result;
    }

    /**
     * Reads the ruler's duration, not the maxDuration field.
     */
    public long getMaxDuration() {
        return timeline.getDuration();
    }

    public Mode getMode() {
        return mode;
    }

    public long getPreviewDuration() {
        return previewDuration;
    }

    /**
     * NORMAL always counts one section, and CUT counts the segment list.
     */
    public int getSectionCount() {
        if (mode == Mode.NORMAL) {
            return 1;
        } else if (mode == Mode.CUT){
            return segmentManager.getSegments().size();
        }
        return 0;
    }

    public long getSectionDuration() {
        return getCurrentSegmentDuration();
    }

    /**
     * CUT uses the first selected segment, or else the first in the list. With no segment the
     * result is 0.
     */
    public long getSectionStartTime() {
        CutSegment segment = null;
        switch (mode) {
            case NORMAL: {
                segment = segmentManager.getNormalSegment();
            }
            break;
            case CUT: {
                List<CutSegment> segments = segmentManager.getSegments();
                for (CutSegment seg : segments) {
                    if (seg.isSelected()) {
                        segment = seg;
                        break;
                    }
                }

                if (segment == null && segments != null && segments.size() > 0) {
                    segment = segments.get(0);
                }
            }
            break;
        }
        return segmentStartToTime(segment);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        timeline.draw(canvas);
        if (drawSection) {
            CutSegment selectedSegment;
            switch (mode) {
                case NORMAL: {
                    selectedSegment = segmentManager.getNormalSegment();
                    selectedSegment.draw(canvas);
                }
                break;
                case CUT: {
                    selectedSegment = null;
                    for (CutSegment segment : segmentManager.getSegments()) {
                        if (segment.isSelected()) {
                            selectedSegment = segment;
                        } else {
                            segment.draw(canvas);
                        }
                    }
                    if (selectedSegment != null) {
                        selectedSegment.draw(canvas);
                    }
                }
                break;
            }
        }
        indicator.draw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int l = timeline.getBounds().left;
        int t = getPaddingTop();
        int r = timeline.getBounds().right;
        int b = getMeasuredHeight() - getPaddingBottom();
        timeline.setBounds(l, t, r, b);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is obtained on the first touch and kept for later gestures.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        CutSegment currentRectSegment = segmentManager.getSegmentForMode(mode);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                isMoved = false;
                lastScrollX = 0;
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                // Evaluated once per gesture. When sections are hidden, the ruler is always
                // scrolled instead.
                pressedOnSegment = currentRectSegment != null &&
                        currentRectSegment.hitTest((int) downX, (int) downY) &&
                        drawSection;
                invalidate();
                // A new touch stops any running fling at once.
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                velocityTracker.clear();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_UP:
                velocityTracker.addMovement(event);
                if (resizing) {
                    resizing = false;
                }
                if (isMoved) {
                    if (pressedOnSegment && currentRectSegment != null) {
                        // A segment drag ends by telling the segment whether it is wider than the
                        // view, along with the view's centre x.
                        currentRectSegment.onDragReleased(isWiderThanView(currentRectSegment), getWidth() / 2);
                    } else {
                        // The velocity is in pixels per second and is halved for the fling. The x
                        // range is unbounded because computeScroll clamps each frame.
                        velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = velocityTracker.getXVelocity();
                        scroller.fling(getScrollX(), getScrollY(),
                                (int) velocityX / 2, 0,
                                Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        invalidate();
                    }
                } else {
                    // A tap selects the cut segment under it and deselects the others. All
                    // segments and the ruler then shift so its left edge lands at the view centre;
                    // for example, width 1080 and segment left 700 give dx -160.
                    CutSegment tappedSegment = segmentManager.findSegmentAt((int) downX, (int) downY);
                    if (tappedSegment != null) {
                        int dx = getWidth() / 2 - tappedSegment.getRect().left;
                        for (CutSegment segment : segmentManager.segments) {
                            segment.offset(dx, 0);
                        }
                        timeline.scroll(dx, 0);

                        invalidate();
                        if (indicatorListener != null) {
                            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                        }
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                // Any move cancels the preview loop.
                stopPreview();
                velocityTracker.addMovement(event);
                // While a resize is active, moves only feed the velocity tracker.
                if (!resizing) {
                    isMoved = true;
                    float x = event.getX();
                    float y = event.getY();
                    float dx = x - lastX;
                    // Only the x change is passed to the segment; y is ignored.
                    if (pressedOnSegment) {
                        if (currentRectSegment != null) {
                            currentRectSegment.dragBy((int) dx, 0);
                        }
                    } else {
                        switch (mode) {
                            case NORMAL: {
                                if (currentRectSegment != null) {
                                    // When sections are hidden or the segment is too wide to
                                    // centre, the indicator is pinned at the centre and the ruler
                                    // and segment scroll together. They are clamped so the ruler's
                                    // ends cannot pass the indicator; for example, ruler left 510,
                                    // indicator left 520 and dx 30 become offset 10.
                                    if (!drawSection || isWiderThanView(currentRectSegment)) {
                                        Rect rect = indicator.getRect();
                                        indicator.setPosition(getWidth() / 2 - indicator.getWidth(), rect.top);
                                        int offset = (int) dx;
                                        Rect timelineRect = timeline.getBounds();
                                        if (dx > 0 && timelineRect.left + dx > rect.left) {
                                            offset = rect.left - timelineRect.left;
                                        } else if (dx < 0 && timelineRect.right + dx < rect.right) {
                                            offset = rect.right - timelineRect.right;
                                        }
                                        if (offset == 0) {
                                            // This break leaves the mode switch, so invalidate and
                                            // the lastX update below still run.
                                            break;
                                        }
                                        currentRectSegment.offset(offset, 0);
                                        timeline.scroll(offset, 0);

                                        currentRectSegment.setOffset(currentRectSegment.getRect().left - timeline.getBounds().left);

                                        if (indicatorListener != null) {
                                            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                        }
                                    } else {
                                        // Otherwise the segment stays put with the indicator on
                                        // its left edge, and only the ruler scrolls. It is clamped
                                        // so the segment stays within the ruler.
                                        Rect rect = currentRectSegment.getRect();
                                        indicator.setPosition(rect.left, indicator.getRect().top);
                                        int offset = (int) dx;
                                        Rect timelineRect = timeline.getBounds();
                                        if (dx > 0 && timelineRect.left + dx > rect.left) {
                                            offset = rect.left - timelineRect.left;
                                        } else if (dx < 0 && timelineRect.right + dx < rect.right) {
                                            offset = rect.right - timelineRect.right;
                                        }
                                        if (offset == 0) {
                                            break;
                                        }
                                        timeline.scroll(offset, 0);

                                        currentRectSegment.setOffset(currentRectSegment.getRect().left - timeline.getBounds().left);

                                        if (indicatorListener != null) {
                                            indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                        }
                                    }
                                }
                            }
                            break;
                            case CUT: {
                                // CUT always pins the indicator at the centre and scrolls the
                                // ruler and all segments together, then reselects the segments
                                // that overlap the indicator.
                                Rect rect = indicator.getRect();
                                indicator.setPosition(getWidth() / 2 - indicator.getWidth(), rect.top);
                                int offset = (int) dx;
                                Rect timelineRect = timeline.getBounds();
                                if (dx > 0 && timelineRect.left + dx > rect.left) {
                                    offset = rect.left - timelineRect.left;
                                } else if (dx < 0 && timelineRect.right + dx < rect.right) {
                                    offset = rect.right - timelineRect.right;
                                }
                                if (offset != 0) {
                                    timeline.scroll(offset, 0);
                                    for (CutSegment segment : segmentManager.getSegments()) {
                                        segment.offset(offset, 0);
                                        segment.setOffset(segment.getRect().left - timeline.getBounds().left);
                                    }

                                    if (indicatorListener != null) {
                                        indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                                    }
                                }
                                segmentManager.findSegmentIn(rect);
                            }
                            break;
                        }
                        invalidate();

                    }
                    // Updated even when the move was clamped to nothing, so the next move is
                    // measured from here.
                    lastX = x;
                    lastY = y;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Only stores the value; unlike setDuration, it moves nothing.
     */
    public void setCutDuration(long cutDuration) {
        this.cutDuration = cutDuration;
    }

    /**
     * 设置视频的截取层
     */
    public void setDrawSection(boolean drawSection) {
        // Read by updateLayoutBounds, onDraw and touch handling.
        this.drawSection = drawSection;
    }

    /**
     * Resizes the current segment to duration ms and recentres it. A duration that is zero or
     * negative throws.
     */
    public void setDuration(long duration) {
        if(duration <= 0){
            throw new RuntimeException("duration is must be great than 0, current is " + duration);
        }
        if (sDebug) {
            Log.i(TAG, "set duration " + duration);
        }

        // With no current segment, such as CUT mode with nothing selected, nothing changes and no
        // listener is called.
        CutSegment cutSegment = segmentManager.getSegmentForMode(mode);
        if (cutSegment != null) {
            cutSegment.setWidth(timeToPixel(duration));
            // In NORMAL mode the segment is centred, or starts at the centre when it is too wide.
            // The ruler moves by the same offset, so the segment's start time does not change.
            if (mode == Mode.NORMAL) {
                previewDuration = duration;

                int left;
                if (isWiderThanView(cutSegment)) {
                    left = getWidth();
                } else {
                    left = getWidth() - cutSegment.getWidth();
                }

                left /= 2;
                int offset = left - cutSegment.getRect().left;
                cutSegment.offset(offset, 0);

                indicator.setPosition(left, indicator.getRect().top);
                timeline.scroll(offset, 0);
            } else if (mode == Mode.CUT) {
                cutDuration = duration;
                int left;
                left = getWidth();
                left /= 2;
                indicator.setPosition(left, indicator.getRect().top);

                left = indicator.getRect().left - timeToPixel(duration) / 2;
                int offset = left - cutSegment.getRect().left;
                cutSegment.offset(offset, 0);
                timeline.scroll(offset, 0);

                for (CutSegment seg : segmentManager.getSegments()) {
                    if (!seg.equals(cutSegment)) {
                        seg.offset(offset, 0);
                    }
                }
            }
            // The new width is trimmed so it never overlaps the next segment; for example, right
            // 900 and next left 860 remove 40 px.
            CutSegment nextSegment = segmentManager.getNextSegment(cutSegment);
            if (nextSegment != null) {
                if (cutSegment.getRect().right > nextSegment.getRect().left) {
                    cutSegment.setWidth(cutSegment.getWidth() - (cutSegment.getRect().right - nextSegment.getRect().left));
                }
            }

            // It is then trimmed to end at the ruler's right end, computed from the requested
            // width.
            if (cutSegment.getRect().right > timeline.getBounds().right) {
                cutSegment.setWidth(timeToPixel(duration) - (cutSegment.getRect().right - timeline.getBounds().right));
            }
            cutSegment.refresh();
            invalidate();

            if (indicatorListener != null) {
                indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
            }
            if (sectionListener != null) {
                // The reported duration is that of the trimmed width, which can be shorter than
                // requested.
                sectionListener.onSectionChanged(segmentWidthToTime(cutSegment), false);
            }
        }
    }

    /**
     * 设置最大视频时长，单位 ms
     */
    public void setMaxDuration(long duration) {
        // The ruler's duration set here is what every pixel-to-time conversion divides by.
        this.maxDuration = duration;
        if (timeline != null) {
            timeline.setDuration(duration);
        }
    }

    /**
     * 设置最小视频时长，单位 ms
     */
    public void setMinDuration(long duration) {
        // Only takes effect the next time updateLayoutBounds builds the normal segment.
        this.minDuration = duration;
    }

    /**
     * Switching to NORMAL drops all cut segments and centres the normal segment again, moving the
     * ruler so the segment's saved offset still lines up. Switching to CUT pins the indicator at
     * the centre.
     */
    public void setMode(Mode mode) {
        this.mode = mode;
        if (mode == Mode.NORMAL) {
            segmentManager.clearSegments();
            CutSegment rectSegment = segmentManager.getNormalSegment();
            // Before the first layout, or while no section is drawn, there is no normal segment
            // to place yet; updateLayoutBounds places the one it makes.
            if (rectSegment != null) {
                int left;
                if (isWiderThanView(rectSegment)) {
                    left = getWidth();
                } else {
                    left = getWidth() - rectSegment.getWidth();
                }
                left /= 2;
                rectSegment.setBounds(left, timeline.getBounds().top, left + rectSegment.getWidth(), timeline.getBounds().bottom);

                indicator.setPosition(left, indicator.getRect().top);
                // The ruler's left is the segment's left minus the saved offset; for example, left
                // 340 and offset 200 put the ruler at 140.
                timeline.setBounds(left - rectSegment.getOffset(), timeline.getBounds().top,
                        left - rectSegment.getOffset() + timeline.getBounds().width(), timeline.getBounds().bottom);
            }
        } else if (mode == Mode.CUT) {
            Rect indicatorRect = indicator.getRect();
            int left = getWidth() / 2 - indicator.getWidth();

            // The listener hears a new time only if the indicator actually moved.
            if (left != indicatorRect.left) {
                indicator.setPosition(left, indicatorRect.top);

                if (indicatorListener != null) {
                    indicatorListener.onIndicatorChanged(getIndicatorTime(), false);
                }
            }
        }
        invalidate();
    }

    /**
     * Takes effect at the next updateLayoutBounds and on every preview tick.
     */
    public void setOffsetToStartTime(boolean offsetToStartTime) {
        this.offsetToStartTime = offsetToStartTime;
    }

    public void setOnIndicatorChangedListener(IndicatorChangedListener listener) {
        this.indicatorListener = listener;
    }

    public void setOnSectionChangedListener(SectionChangedListener listener) {
        this.sectionListener = listener;
    }

    /**
     * Stored for the next time updateLayoutBounds builds the normal segment, where it is clamped
     * to the ruler's duration.
     */
    public void setPreviewDuration(long previewDuration) {
        this.previewDuration = previewDuration;
    }

    /**
     * 设置视频的初始播放时间
     */
    public void setStartTime(long startTime) {
        // Also passed on to the ruler; updateLayoutBounds uses the stored value to scroll.
        this.startTime = startTime;
        if (timeline != null) {
            timeline.setStartTime(startTime);
        }
    }

    public void setVideoPath(String videoPath){
        // Only replacing a non-empty path resets segments, mode and section drawing, so the first
        // path keeps any settings made before it.
        if (!TextUtils.isEmpty(this.videoPath)){
            resetState();
        }
        this.videoPath = videoPath;
        timeline.setVideoPath(videoPath);
    }

    /**
     * Cut segments are kept in a sorted list, and the single normal segment is kept in
     * normalSegment.
     */
    private class SegmentManager {
        /**
         * Kept in CutSegment's own order by re-sorting after each add.
         */
        private List<CutSegment> segments;
        /**
         * Survives clearSegments; only addSegment with a segment that is not a cut segment
         * replaces it.
         */
        private CutSegment normalSegment;

        private SegmentManager() {
            segments = new ArrayList<>();
        }

        /**
         * Every segment containing the point is selected and the rest are deselected. The last
         * match is returned, or null.
         */
        private CutSegment findSegmentAt(int x, int y) {
            CutSegment selectedSegment = null;
            for (CutSegment segment : segments) {
                if (segment.containsPoint(x, y)) {
                    segment.setSelected(true);
                    selectedSegment = segment;
                } else {
                    segment.setSelected(false);
                }
            }
            return selectedSegment;
        }

        /**
         * Same selection rule using overlap with rect; it is used to select the segments under the
         * indicator.
         */
        private CutSegment findSegmentIn(Rect rect) {
            CutSegment selectedSegment = null;
            for (CutSegment segment : segments) {
                if (segment.intersects(rect)) {
                    segment.setSelected(true);
                    selectedSegment = segment;
                } else {
                    segment.setSelected(false);
                }
            }
            return selectedSegment;
        }

        /**
         * NORMAL returns the normal segment. CUT returns the first selected segment in list order,
         * or null when none is selected.
         */
        private CutSegment getSegmentForMode(Mode mode) {
            switch (mode) {
                case NORMAL: {
                    return normalSegment;
                }
                case CUT: {
                    for (CutSegment segment : segments) {
                        if (segment.isSelected()) {
                            return segment;
                        }
                    }
                }
            }
            return null;
        }

        private void clearSegments() {
            segments.clear();
        }

        /**
         * Cut segments are deduplicated by equals and the list is re-sorted. Any other segment
         * becomes the normal segment.
         */
        private void addSegment(CutSegment segment) {
            if (segment.isCutSegment()) {
                if (!segments.contains(segment)) {
                    segments.add(segment);
                    Collections.sort(segments);
                }
            } else {
                normalSegment = segment;
            }
        }

        private CutSegment getNormalSegment() {
            return normalSegment;
        }

        /**
         * Returns the segment before it in sorted order, or null for the first segment or one not
         * in the list.
         */
        private CutSegment getPrevSegment(CutSegment segment) {
            int index = segments.indexOf(segment);
            if (index > 0 && segments.size() > index - 1) {
                index--;
                return segments.get(index);
            }
            return null;
        }

        /**
         * Returns the segment after it, or null for the last segment or one not in the list.
         */
        private CutSegment getNextSegment(CutSegment segment) {
            int index = segments.indexOf(segment);
            if (index >= 0 && segments.size() > index + 1) {
                index++;
                return segments.get(index);
            }
            return null;
        }

        /**
         * Returns the live list, not a copy; callers offset and select its segments in place.
         */
        private List<CutSegment> getSegments() {
            return segments;
        }

    }

    /**
     * Advances the indicator or the content in timed ticks to follow playback, reading the view's
     * fields through owner. grouped plays a list of segments one after another, and grouped or
     * dragging scrolls the content instead of moving the indicator.
     */
    private class PreviewHandler extends Handler {
        /**
         * The only message code that is handled.
         */
        private static final int MESSAGE_PREVIEW = 0x01;
        VideoJumpCutView owner;
        private CutSegment currentSegment;
        private boolean grouped;
        private boolean dragging;
        private long segmentDuration;
        /**
         * Pixels the indicator travels across one full duration. For a grouped segment this is its
         * width minus the indicator width.
         */
        private int pixelStep;
        private List<CutSegment> segmentGroup;
        /**
         * Index into segmentGroup of the segment now playing.
         */
        private int groupIndex;

        private void cancelMessages() {
            removeMessages(MESSAGE_PREVIEW);
        }

        /**
         * The Looper recycles a handled Message once handleMessage returns, so each next tick is a
         * fresh message carrying the same what and arg1.
         */
        private void scheduleNext(Message msg) {
            Message message = obtainMessage();
            message.what = msg.what;
            message.arg1 = msg.arg1;
            sendMessageDelayed(message, message.arg2);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every tick needs an indicator listener; without one nothing happens and no new tick
            // is scheduled.
            if (msg.what == MESSAGE_PREVIEW) {
                if (owner.indicatorListener != null) {
                    long playbackPosition = owner.indicatorListener.getIndicatorPosition();
                    long duration = segmentDuration;
                    // With offsetToStartTime off, the position is made relative to startTime, and
                    // the limit is the whole ruler duration instead of the segment's.
                    if (!owner.offsetToStartTime) {
                        playbackPosition = playbackPosition - owner.startTime;
                        duration = owner.timeline.getDuration();
                    }

                    // Keeps ticking while playback is less than duration past the segment's start.
                    if (playbackPosition - owner.segmentStartToTime(currentSegment) < duration) {
                        long currentTime = owner.getIndicatorTime();
                        // Converts the gap between playback and indicator time into pixels. For
                        // example, playback 2000 ms, indicator 1800 ms, duration 4000 ms and
                        // pixelStep 380 give 19 px.
                        int pixelOffset = (int) (((float) (playbackPosition - currentTime) / duration) * pixelStep);

                        Rect rect;
                        if (currentSegment != null) {
                            // duration equals segmentDuration only when offsetToStartTime is
                            // set. Then the step is clamped to the current segment's right edge,
                            // and otherwise to the timeline's right edge.
                            if (duration == segmentDuration) {
                                if (owner.indicator.getRect().right + pixelOffset > currentSegment.getRect().right) {
                                    rect = currentSegment.getRect();
                                    pixelOffset = rect.right - owner.indicator.getRect().right;
                                }
                            } else {
                                if (owner.indicator.getRect().right + pixelOffset > owner.timeline.getBounds().right) {
                                    rect = owner.timeline.getBounds();
                                    pixelOffset = rect.right - owner.indicator.getRect().right;
                                }
                            }
                        } else {
                            if (owner.indicator.getRect().right + pixelOffset > owner.timeline.getBounds().right) {
                                rect = owner.timeline.getBounds();
                                pixelOffset = rect.right - owner.indicator.getRect().right;
                            }
                        }

                        // In grouped or dragging playback the indicator stays still, and the
                        // current segment, the group and the ruler scroll the opposite way. Group
                        // segments under the indicator are reselected as they pass.
                        if (grouped || dragging) {
                            if (currentSegment != null) {
                                currentSegment.offset(-pixelOffset, 0);
                                currentSegment.setSelected(true);
                            }
                            if (grouped && segmentGroup != null) {
                                for (CutSegment segment : segmentGroup) {
                                    if (!segment.equals(currentSegment)) {
                                        segment.offset(-pixelOffset, 0);
                                        segment.setSelected(segment.intersects(owner.indicator.getRect()));
                                    }
                                }
                            }

                            owner.timeline.scroll(-pixelOffset, 0);
                        } else {
                            // Otherwise the indicator itself moves right by the offset.
                            owner.indicator.getRect().offset(pixelOffset, 0);
                        }

                        owner.indicatorListener.onIndicatorChanged(playbackPosition, true);
                        owner.invalidate();
                        scheduleNext(msg);
                    } else {
                        // Past the end, it moves to the next group segment if there is one, or
                        // tells the listener that playback stopped.
                        groupIndex++;
                        if (grouped) {
                            if (segmentGroup != null && segmentGroup.size() > groupIndex) {
                                CutSegment nextSegment = segmentGroup.get(groupIndex);
                                // The group and the ruler shift left by this offset. For example,
                                // next left 900, current right 700 and indicator width 20 give
                                // offset 180, moving the next segment's left to 720.
                                int offset = nextSegment.getRect().left - currentSegment.getRect().right - owner.indicator.getWidth();
                                for (CutSegment segment : segmentGroup) {
                                    segment.offset(-offset, 0);
                                }

                                owner.timeline.scroll(-offset, 0);

                                currentSegment = nextSegment;
                                owner.invalidate();
                                // Playback seeks to the next segment's start, and that segment's
                                // duration and pixel step replace the old ones before the next
                                // tick.
                                owner.indicatorListener.onIndicatorSeek(owner.segmentStartToTime(currentSegment));
                                segmentDuration = owner.segmentWidthToTime(currentSegment);
                                pixelStep = currentSegment.getWidth() - owner.indicator.getWidth();
                                scheduleNext(msg);
                            } else {
                                owner.indicatorListener.onIndicatorStop();
                            }
                        } else {
                            owner.indicatorListener.onIndicatorStop();
                        }
                    }
                }
            }
        }
    }

}
