package com.taltevo.android.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The timeline of SoundEffectV2Activity: the video's frames, one a second, run past an indicator in
 * the middle, which marks the current time; dragging moves it. Sections (the clips' time ranges)
 * are drawn over the frames; one grows with the time while a voice-over is recorded, during which
 * the view runs on its own. Times are in ms.
 */
public class VideoFramesView extends View {

    public interface OnIndicatorChangeListener {
        /** While a section grows: the time and the section's length so far. */
        void onProgressUpdate(double time, long section);

        /** The growing section was stopped. */
        void onIdle();
    }

    public interface OnSectionChangeListener {
        /**
         * The indicator moved to time, within the section index (-1: none); force when the user
         * moved it, so the player has to follow.
         */
        void onSectionChanged(boolean force, long time, int index);
    }

    private static final int TICK_MS = 100;

    private final float pxPerMs;
    private final Paint paint = new Paint();
    private final ArrayList<long[]> sections = new ArrayList<>();
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private long duration;
    private long curTime;
    private long[] growing;
    private long lastSectionStart;
    private long tickAt;
    private float lastX;
    private OnIndicatorChangeListener indicatorListener;
    private OnSectionChangeListener sectionListener;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            long end = Math.min(curTime + now - tickAt, sectionLimit(growing[0]));
            tickAt = now;
            growing[1] = end;
            curTime = end;
            invalidate();
            if (indicatorListener != null) {
                indicatorListener.onProgressUpdate(end, end - growing[0]);
            }
            postDelayed(this, TICK_MS);
        }
    };

    public VideoFramesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pxPerMs = 60 * getResources().getDisplayMetrics().density / 1000;
    }

    /**
     * Reads the video's length and, on a worker thread, one frame for each second.
     */
    public void setPath(final String path) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            duration = 0;
        }
        final int size = (int) (1000 * pxPerMs);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (long time = 0; time < duration; time += 1000) {
                    Bitmap frame = retriever.getFrameAtTime(time * 1000);
                    final Bitmap thumb = frame == null ? null : Bitmap.createScaledBitmap(frame, size, size, true);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            frames.add(thumb);
                            invalidate();
                        }
                    });
                }
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }, "VideoFrames").start();
    }

    public void setOnIndicatorChangeListener(OnIndicatorChangeListener listener) {
        indicatorListener = listener;
    }

    public void setOnSectionChangeListener(OnSectionChangeListener listener) {
        sectionListener = listener;
    }

    public void updateProgress(int time, boolean force) {
        setTime(time, force);
    }

    public long getCurTime() {
        return curTime;
    }

    public long getSectionTime(int index) {
        return sections.get(index)[0];
    }

    /**
     * Adds a section of up to length ms at time, moved past the section time falls in and cut at
     * the next section or the video's end; returns its start.
     */
    public long fitTime(long time, int length) {
        long start = time;
        int index = indexAt(time);
        if (index >= 0) {
            start = sections.get(index)[1];
        }
        long end = Math.min(start + length, sectionLimit(start));
        if (end > start) {
            addSection(new long[]{start, end});
        }
        return start;
    }

    public void removeSection(int index) {
        if (index >= 0 && index < sections.size()) {
            sections.remove(index);
            invalidate();
        }
    }

    /**
     * Starts a section at the current time, which grows with the time from now on.
     */
    public void startSection() {
        if (growing != null) {
            return;
        }
        growing = new long[]{curTime, curTime};
        lastSectionStart = curTime;
        addSection(growing);
        tickAt = SystemClock.uptimeMillis();
        postDelayed(ticker, TICK_MS);
    }

    public void stopSection() {
        if (growing == null) {
            return;
        }
        removeCallbacks(ticker);
        if (growing[1] <= growing[0]) {
            sections.remove(growing);
        }
        growing = null;
        invalidate();
        if (indicatorListener != null) {
            indicatorListener.onIdle();
        }
    }

    public long getLastSectionStartTime() {
        return lastSectionStart;
    }

    private void addSection(long[] section) {
        int at = 0;
        while (at < sections.size() && sections.get(at)[0] < section[0]) {
            at++;
        }
        sections.add(at, section);
        invalidate();
    }

    /**
     * Where a section starting at start has to end: the next section's start or the video's end.
     */
    private long sectionLimit(long start) {
        for (long[] section : sections) {
            if (section != growing && section[0] > start) {
                return Math.min(section[0], duration);
            }
        }
        return duration;
    }

    private int indexAt(long time) {
        for (int i = 0; i < sections.size(); i++) {
            if (time >= sections.get(i)[0] && time < sections.get(i)[1]) {
                return i;
            }
        }
        return -1;
    }

    private void setTime(long time, boolean force) {
        curTime = Math.max(0, Math.min(time, duration));
        invalidate();
        if (sectionListener != null) {
            sectionListener.onSectionChanged(force, curTime, indexAt(curTime));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (growing != null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            setTime(curTime + (long) ((lastX - event.getX()) / pxPerMs), true);
        }
        lastX = event.getX();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float center = getWidth() / 2f;
        float second = 1000 * pxPerMs;
        for (int i = 0; i < frames.size(); i++) {
            float left = center + (i * 1000 - curTime) * pxPerMs;
            if (frames.get(i) != null && left < getWidth() && left + second > 0) {
                canvas.drawBitmap(frames.get(i), null, new RectF(left, 0, left + second, getHeight()), null);
            }
        }
        paint.setColor(0x80FFC107);
        for (long[] section : sections) {
            canvas.drawRect(center + (section[0] - curTime) * pxPerMs, 0,
                    center + (section[1] - curTime) * pxPerMs, getHeight(), paint);
        }
        paint.setColor(Color.WHITE);
        canvas.drawRect(center - 2, 0, center + 2, getHeight(), paint);
    }
}
