/*
 * Shows a horizontal strip of frames taken from a video file, with two draggable thumbs that
 * select a time range and report it in milliseconds. setVideoPath cancels any running
 * FrameExtractTask, clears state and starts a new task. The task reads duration, size and
 * rotation, then waits on frameLock until onMeasure has laid out frameRect and notified it. It
 * then publishes progress so updateIntervals runs on the UI thread, and appends scaled frames to
 * the frames list. onMeasure builds the rectangles and the initial interval while no thumb is
 * dragged; touch handling moves the thumbs inside minWidth/maxWidth and the content bounds and
 * reports start and duration to OnIntervalChangeListener.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Simple video trimmer view that can be inserted while editing or trimming videos.
 */
public class VideoEditSeekBar extends View{
    /**
     * Touch states, also passed as the thumb argument of onIntervalChanged: 0 none, 1 left thumb,
     * 2 right thumb.
     */
    private static final int TOUCH_NONE = 0;
    private static final int TOUCH_LEFT_THUMB = TOUCH_NONE + 1;
    private static final int TOUCH_RIGHT_THUMB = TOUCH_LEFT_THUMB + 1;

    private OnIntervalChangeListener listener;
    private Paint paint;
    private RectF contentRect;
    private RectF frameRect;
    private RectF leftThumbRect;
    private RectF rightThumbRect;
    private List<Bitmap> frames;

    private int thumbHalfWidth;
    /**
     * Pixel limits on the distance between the left edges of the two thumbs, derived from
     * minInterval and maxInterval in updateIntervals.
     */
    private float minWidth;
    private float maxWidth;

    /**
     * Monitor the extraction thread waits on until onMeasure has given frameRect a height.
     */
    private Object frameLock = new Object();

    private long videoDuration;
    private int videoWidth;
    private int videoHeight;

    private Drawable leftThumb;
    private Drawable rightThumb;
    private int thumbWidth;
    private int thumbHeight;

    /**
     * Last x position a drag was applied from; moveThumbs measures each move's delta from it.
     */
    private float downX;
    private float downY;

    private int lineColor;
    private int lineWidth;

    private int shadowColor;
    private int shadowPosition;

    private boolean leftTouched;
    private boolean rightTouched;

    private float downRawX;

    private float downRawY;

    private int touchState;

    /**
     * Interval limits in milliseconds: zero means no limit, and a negative value is counted back
     * from the video duration.
     */
    private int minInterval;
    private int maxInterval;

    /**
     * The selected range in milliseconds, as last reported to the listener.
     */
    private long currentDuration;

    private long currentStartTime;

    private FrameExtractTask frameExtractTask;

    public VideoEditSeekBar(Context context) {
        this(context, null);
    }

    public VideoEditSeekBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEditSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        contentRect = new RectF();
        frameRect = new RectF();
        leftThumbRect = new RectF();
        rightThumbRect = new RectF();

        leftTouched = false;
        rightTouched = false;
        touchState = TOUCH_NONE;

        // Attributes are read after the rectangles and touch flags exist, since they only fill in
        // sizes, colours and limits.
        initAttributes(context, attrs);
    }

    /**
     * Derives every rectangle from the measured size and thumb size, e.g. width 500, no padding,
     * thumbWidth 40, lineWidth 2: thumbs at 0..40 and 460..500, frameRect from 21 to 479.
     */
    private void updateLayout() {
        thumbHalfWidth = thumbWidth / 2;

        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        // Keeps the thumb no taller than the view, so it can be centred vertically inside
        // contentRect.
        if (thumbHeight > h) {
            thumbHeight = h;
        }

        contentRect.set(getPaddingLeft(), getPaddingTop(),
                w - getPaddingRight(),
                h - getPaddingBottom());

        leftThumbRect.set(contentRect.left, contentRect.top +
                        ((contentRect.height() - thumbHeight) / 2),
                contentRect.left + thumbWidth, contentRect.top +
                        ((contentRect.height() - thumbHeight) / 2) + thumbHeight);
        rightThumbRect.set(contentRect.right - thumbWidth, contentRect.top +
                        ((contentRect.height() - thumbHeight) / 2),
                contentRect.right, contentRect.top +
                        ((contentRect.height() - thumbHeight) / 2) + thumbHeight);
        // The frame area runs between the thumb centres, inset by half the outline width
        // horizontally and by a full line width vertically, so frames sit inside the outline.
        frameRect.set(leftThumbRect.left + thumbHalfWidth + lineWidth / 2,
                contentRect.top + lineWidth,
                rightThumbRect.right - thumbHalfWidth - lineWidth / 2,
                contentRect.bottom - lineWidth);

        // The fallback thumb size is set after the rectangles are built, so it only shapes them on
        // the next layout pass.
        if (thumbWidth == 0 || thumbHeight == 0) {
            thumbWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    13.5f, getResources().getDisplayMetrics());
            thumbHeight = h;
        }
    }

    /**
     * Without XML attributes no thumb drawables are loaded, so the view is marked as not drawing.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs,
                            R.styleable.VideoEditSeekBar);

            leftThumb = a.getDrawable(R.styleable.VideoEditSeekBar_editThumb);
            if (leftThumb == null) {
                leftThumb = getResources().getDrawable(R.drawable.ic_trimmer_normal, null);
            }
            // The right thumb drawable always comes from ic_trimmer_selected; the thumb size comes
            // from the left drawable's intrinsic size.
            rightThumb = getResources().getDrawable(R.drawable.ic_trimmer_selected, null);
            thumbWidth = leftThumb.getIntrinsicWidth();
            thumbHeight = leftThumb.getIntrinsicHeight();

            // Defaults: red outline 2 px wide, shadow outside the selection in half-transparent
            // black, and no interval limits.
            lineColor = a.getColor(R.styleable.VideoEditSeekBar_editLineColor, Color.RED);
            lineWidth = a.getDimensionPixelSize(R.styleable.VideoEditSeekBar_editLineWidth, 2);
            shadowPosition = a.getInt(R.styleable.VideoEditSeekBar_editShadowPosition, 0);
            shadowColor = a.getColor(R.styleable.VideoEditSeekBar_editShadowColor,
                    Color.argb(127, 0, 0, 0));

            minInterval = a.getInt(R.styleable.VideoEditSeekBar_editMinInterval, 0);
            maxInterval = a.getInt(R.styleable.VideoEditSeekBar_editMaxInterval, 0);

            a.recycle();
        } else  {
            setWillNotDraw(true);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setDither(true);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawThumb(Canvas canvas, Drawable thumb, RectF rect) {
        thumb.setBounds((int)rect.left, (int)rect.top, (int)rect.right, (int)rect.bottom);
        thumb.draw(canvas);
    }

    /**
     * Each thumb's touch area is widened by 20 px on both sides, with the left edge not below 0. A
     * point inside both areas sets both flags, and moveThumbs then picks a thumb by drag
     * direction.
     */
    private boolean hitTestThumbs(float x, float y) {
        RectF leftTouchedRect = new RectF((leftThumbRect.left < 20) ? 0 : leftThumbRect.left - 20,
                leftThumbRect.top, leftThumbRect.right + 20, leftThumbRect.bottom);
        if (leftTouchedRect.contains(x, y)) {
            leftTouched = true;
            rightTouched = false;
        }
        RectF rightTouchedRect = new RectF((rightThumbRect.left < 20) ? 0 : rightThumbRect.left - 20,
                rightThumbRect.top, rightThumbRect.right + 20, rightThumbRect.bottom);
        if (rightTouchedRect.contains(x, y)) {
            rightTouched = true;
            leftTouched = false;
        }
        if (leftTouchedRect.contains(x, y) && rightTouchedRect.contains(x, y)) {
            leftTouched = true;
            rightTouched = true;
        }
        return leftTouched || rightTouched;
    }

    /**
     * Turns the millisecond limits into pixel widths. E.g. duration 10000 ms over a 500 px
     * frameRect gives 20 ms/px, so minInterval 1000 gives minWidth 50. Nothing changes unless the
     * duration exceeds minInterval.
     */
    private void updateIntervals() {
        if (videoDuration > minInterval) {
            float msPerPixel = videoDuration / frameRect.width();
            if (minInterval != 0) {
                if (minInterval < 0) {
                    // A negative minimum is written back as a positive value, e.g. -2000 on a
                    // 10000 ms video becomes 8000, so later calls see it as absolute.
                    minInterval = (int) (videoDuration + minInterval);
                }
                minWidth = minInterval / msPerPixel;
                if (minWidth < 1) {
                    minWidth = 1;
                }
                if (minWidth > frameRect.width()) {
                    minWidth = frameRect.width();
                }
            } else {
                minWidth = 1;
            }
            if (maxInterval != 0) {
                int interval = maxInterval;
                if (maxInterval < 0) {
                    // A negative maximum leaves that much off the start, e.g. -3000 on 10000 ms
                    // gives an interval of 7000.
                    interval = (int) (videoDuration - Math.abs(maxInterval));
                }
                maxWidth = interval / msPerPixel;
                if (maxWidth < minWidth) {
                    maxWidth = minWidth;
                }
                if (maxWidth > frameRect.width()) {
                    maxWidth = frameRect.width();
                }
                // With a maximum, the selection starts against the right end: the left thumb is
                // placed maxWidth pixels before the right thumb, and the start time is the
                // duration minus the interval, e.g. 10000 - 3000 = 7000.
                float x = contentRect.right - thumbWidth - maxWidth;
                leftThumbRect.set(x, leftThumbRect.top, x + thumbWidth, leftThumbRect.bottom);
                currentStartTime = videoDuration - interval;
                currentDuration = interval;
                if (listener != null) {
                    listener.onIntervalChanged(TOUCH_LEFT_THUMB, currentStartTime,
                            currentDuration, videoDuration);
                }
            } else {
                currentStartTime = 0;
                currentDuration = videoDuration;
                maxWidth = frameRect.width();
            }
        }
    }

    /**
     * Moves the touched thumb by the change in x since downX, then clamps it in order: the minimum
     * gap, the content bounds, then the maximum gap. Returns true while a thumb is held.
     */
    private boolean moveThumbs(float x, float y) {
        boolean leftMoved = false;
        boolean rightMoved = false;
        boolean ignore = false;
        float deltaX = x - downX;
        if (leftTouched && !rightTouched) {
            leftThumbRect.offset(deltaX, 0);
            leftMoved = true;
        } else if (rightTouched && !leftTouched) {
            rightThumbRect.offset(deltaX, 0);
            rightMoved = true;
        } else if (leftTouched && rightTouched) {
            // When both thumbs were hit, a left drag takes the left thumb and a right drag the
            // right one, and the other flag is dropped for the rest of the gesture.
            if (deltaX == 0) {
                return true;
            }
            if (deltaX <= 0) {
                leftThumbRect.offset(deltaX, 0);
                rightTouched = false;
                leftMoved = true;
            } else {
                rightThumbRect.offset(deltaX, 0);
                leftTouched = false;
                rightMoved = true;
            }
        }

        if (rightThumbRect.left - leftThumbRect.left < minWidth) {
            ignore = true;
            if (leftMoved) {
                // E.g. minWidth 50 with the right thumb at 300: a left thumb dragged to 270 is
                // pushed back to 250.
                leftThumbRect.offsetTo(rightThumbRect.left - minWidth, leftThumbRect.top);
            } else if (rightMoved) {
                rightThumbRect.offsetTo(leftThumbRect.left + minWidth, rightThumbRect.top);
            }
        }
        if (leftMoved) {
            if (leftThumbRect.left < contentRect.left) {
                ignore = true;
                leftThumbRect.offsetTo(contentRect.left, leftThumbRect.top);
            }
        }
        if (rightMoved) {
            if (rightThumbRect.right > contentRect.right) {
                ignore = true;
                rightThumbRect.offsetTo(contentRect.right - rightThumbRect.width(), leftThumbRect.top);
            }
        }
        if (rightThumbRect.left - leftThumbRect.left > maxWidth) {
            ignore = true;
            if (leftMoved) {
                leftThumbRect.offsetTo(rightThumbRect.left - maxWidth, leftThumbRect.top);
            } else if (rightMoved) {
                rightThumbRect.offsetTo(leftThumbRect.left + maxWidth, rightThumbRect.top);
            }
        }
        // After a clamp downX is kept, so the next move's delta still includes the distance
        // dragged since the last unclamped event.
        if (!ignore) {
            downX = x;
        }
        if (leftTouched && !rightTouched) {
            touchState = TOUCH_LEFT_THUMB;
        } else if (rightTouched && !leftTouched) {
            touchState = TOUCH_RIGHT_THUMB;
        } else {
            touchState = TOUCH_NONE;
        }

        return leftTouched || rightTouched;
    }

    /**
     * Clears the video data and frames, then requests layout so onMeasure rebuilds the rectangles
     * and wakes any waiting task.
     */
    private void reset() {
        downX = 0;
        downY = 0;
        videoDuration = 0;
        videoWidth = 0;
        videoHeight = 0;
        touchState = TOUCH_NONE;
        if (frames != null) {
            setWillNotDraw(true);
            for (Bitmap frame : frames) {
                frame.recycle();
            }
            frames.clear();
            setWillNotDraw(false);
        }
        requestLayout();
    }

    public long getCurrentDuration() {
        return currentDuration;
    }

    public long getCurrentStartTime() {
        return currentStartTime;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (frames != null) {
            for (Bitmap frame : frames) {
                frame.recycle();
            }
            frames.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.clipRect(frameRect);

        if (frames == null) {
            return;
        }

        // Frames are laid side by side from the left of frameRect, each advancing by its own
        // width; the clip cuts the last one at the right edge.
        float frameLeft = frameRect.left;
        float frameTop = frameRect.top;
        for (int i = 0; i < frames.size(); i++) {
            Bitmap frame = frames.get(i);
            canvas.drawBitmap(frame, frameLeft, frameTop, null);
            frameLeft += frame.getWidth();
        }

        canvas.restore();

        paint.setColor(lineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        // The outline runs between the thumb centres, inset by half the line width so the whole
        // stroke stays inside contentRect.
        canvas.drawRect(leftThumbRect.left + thumbHalfWidth,
                contentRect.top + lineWidth / 2,
                rightThumbRect.right - thumbHalfWidth,
                contentRect.bottom - lineWidth / 2, paint);

        paint.setColor(shadowColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(0);

        // Shadow position 0 shades the frames outside the selection, 1 shades inside it, and any
        // other value draws no shadow.
        if (shadowPosition == 0) {
            canvas.drawRect(frameRect.left, frameRect.top,
                    leftThumbRect.left + thumbHalfWidth - lineWidth, frameRect.bottom, paint);
            canvas.drawRect(rightThumbRect.right - thumbHalfWidth + lineWidth, frameRect.top,
                    frameRect.right, frameRect.bottom, paint);
        } else if (shadowPosition == 1) {
            canvas.drawRect(leftThumbRect.left + thumbHalfWidth + lineWidth / 2,
                    contentRect.top + lineWidth,
                    rightThumbRect.right - thumbHalfWidth - lineWidth / 2,
                    contentRect.bottom - lineWidth, paint);
        }

        // While the left thumb is dragged, the rightThumb drawable is drawn on the left rect and
        // leftThumb on the right; when idle (the finger lifted), leftThumb is drawn on both.
        if (touchState == TOUCH_LEFT_THUMB && leftTouched) {
            drawThumb(canvas, leftThumb, rightThumbRect);
            drawThumb(canvas, rightThumb, leftThumbRect);
        } else if (touchState == TOUCH_RIGHT_THUMB && rightTouched) {
            drawThumb(canvas, leftThumb, leftThumbRect);
            drawThumb(canvas, rightThumb, rightThumbRect);
        } else {
            drawThumb(canvas, leftThumb, leftThumbRect);
            drawThumb(canvas, leftThumb, rightThumbRect);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The layout is rebuilt only when no thumb is dragged, so a measure pass during a drag
        // does not move the thumbs back.
        if (touchState == TOUCH_NONE) {
            updateLayout();
        }

        synchronized (frameLock) {
            // Wakes a FrameExtractTask that is waiting for frameRect to get a height.
            frameLock.notifyAll();
        }

        if (touchState == TOUCH_NONE) {
            updateIntervals();
        } else {
            // During a drag the current range is reported again instead of the initial interval
            // being recomputed.
            if (listener != null) {
                listener.onIntervalChanged(touchState, currentStartTime,
                        currentDuration, videoDuration);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downX = event.getX();
                downY = event.getY();

                // A press is consumed only when it lands on a thumb; otherwise it goes to View's
                // default handling.
                if (hitTestThumbs(downX, downY)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing the flags makes the next onDraw show both thumbs in their idle
                // drawable.
                leftTouched = false;
                rightTouched = false;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (moveThumbs(event.getX(), event.getY())) {
                    invalidate();
                    if (listener != null) {
                        // Milliseconds per pixel over the distance between thumb centres, e.g.
                        // content 500 px with 40 px thumbs leaves 460 px, about 21.7 ms/px for
                        // 10000 ms.
                        float msPerPixel = videoDuration / (contentRect.width() -
                                leftThumbRect.width() / 2 - rightThumbRect.width() / 2);
                        currentStartTime = (long)((leftThumbRect.left - contentRect.left)
                                * msPerPixel);
                        float width = rightThumbRect.left - leftThumbRect.left;
                        // At the minimum gap, minInterval is reported exactly instead of a rounded
                        // pixel product, and the end is clamped so start plus duration never
                        // passes the video length.
                        currentDuration = width <= minWidth ? minInterval
                                : (long)(width * msPerPixel);
                        if (currentStartTime + currentDuration > videoDuration) {
                            currentDuration = videoDuration - currentStartTime;
                        }
                        listener.onIntervalChanged(touchState, currentStartTime,
                                currentDuration, videoDuration);
                    }
                    return true;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    /**
     * Stores the limits without recomputing; they take effect at the next measure pass or when
     * frame extraction publishes progress.
     */
    public void setIntervalInTime(int minInterval, int maxInterval) {
        this.minInterval = minInterval;
        this.maxInterval = maxInterval;
    }

    /**
     * 0 shades outside the selection, 1 inside it; the view redraws at once.
     */
    public void setShadowWhere(int where) {
        shadowPosition = where;
        invalidate();
    }

    public void setOnIntervalChangeListener(OnIntervalChangeListener listener) {
        this.listener = listener;
    }

    public void setVideoPath(String path) {
        // A previous video's task still running stops before its frames are cleared.
        if (frameExtractTask != null) {
            frameExtractTask.cancel(true);
        }
        // reset clears frames and the duration and requests a new layout before the new task
        // starts.
        reset();
        invalidate();
        frameExtractTask = new FrameExtractTask();
        // Each call runs its task on a new cached thread pool instead of AsyncTask's default
        // executor.
        frameExtractTask.executeOnExecutor(Executors.newCachedThreadPool(), path);
    }

    public interface OnIntervalChangeListener {

        /**
         * thumb is one of the TOUCH_ values; startTime, duration and videoTime are in
         * milliseconds.
         */
        void onIntervalChanged(int thumb, long startTime, long duration, long videoTime);
    }

    /**
     * Runs on a worker thread and writes videoDuration, videoWidth, videoHeight and frames on the
     * enclosing view directly.
     */
    class FrameExtractTask extends AsyncTask<String, Object, Void> {
        private int rotation;

        @Override
        protected Void doInBackground(String... params) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(params[0]);
            } catch (Exception e) {
                // If the file cannot be opened, no frames are made and the duration stays 0.
                return null;
            }
            String s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(s)) {
                videoDuration = Long.parseLong(s);
            }
            s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (!TextUtils.isEmpty(s)) {
                videoWidth = Integer.parseInt(s);
            }
            s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (!TextUtils.isEmpty(s)) {
                videoHeight = Integer.parseInt(s);
            }
            s = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (!TextUtils.isEmpty(s)) {
                rotation = Integer.parseInt(s);
            }
            // For videos rotated by 90 or 270 degrees, width and height are swapped so frames keep
            // their displayed aspect ratio.
            if (rotation == 90 || rotation == 270) {
                int temp = videoWidth;
                videoWidth = videoHeight;
                videoHeight = temp;
            }

            // Frames are sized from frameRect, so extraction waits for onMeasure to lay it out and
            // call notifyAll.
            if (frameRect.height() == 0) {
                synchronized (frameLock) {
                    try {
                        frameLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            // The intervals are set on the UI thread, in onProgressUpdate (not for a cancelled task).
            publishProgress();
            // E.g. a 1080x1920 video with a 60 px frame height gives scale 32 and frames 33.75 px
            // wide; a 458 px strip then needs ceil(13.57) = 14 frames.
            float scale = videoHeight / frameRect.height();
            if (scale <= 0) {
                scale = 1;
            }
            float frameWidth = videoWidth / scale;
            int count = (int) Math.ceil(frameRect.width() / frameWidth);
            // videoDuration is in milliseconds, so this is milliseconds per frame; times 1000 it
            // gives the microseconds getFrameAtTime takes.
            float secPerPart = videoDuration / (float)count;
            if (count * frameWidth < frameRect.width()) {
                // there may be an extra, clipped frame at the end to be displayed.
                count += 1;
            }
            frames = new ArrayList<>();
            // The loop is inclusive, so count + 1 frames are requested, until the task is cancelled.
            for (int i = 0; i <= count && !isCancelled(); i++) {
                long time = (long)(i * secPerPart * 1000);
                // The last requested time is kept at the end of the video.
                if (time > videoDuration * 1000) {
                    time = videoDuration * 1000;
                }
                // Takes the sync frame at or before the requested time.
                Bitmap bitmap = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC);
                if (bitmap == null) {
                    if (frames.size() > 0) {
                        // reuse the previous frame when none could be read at this time
                        frames.add(frames.get(frames.size() - 1));
                        postInvalidate();
                        continue;
                    } else {
                        // When even the first frame fails, the retriever's own representative
                        // frame is used instead.
                        bitmap = retriever.getFrameAtTime();
                    }
                }
                if (bitmap == null) {
                    continue;
                }
                // Each frame is scaled to the strip's height and the computed width, the original
                // is recycled, and a redraw is posted from the worker thread.
                frames.add(Bitmap.createScaledBitmap(bitmap, (int)frameWidth, (int)frameRect.height(),
                        true));
                bitmap.recycle();
                postInvalidate();
            }
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The initial interval is not applied while the user is dragging a thumb.
            if (touchState == TOUCH_NONE) {
                updateIntervals();
            }
        }
    }
}
