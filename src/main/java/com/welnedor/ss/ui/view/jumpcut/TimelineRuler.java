package com.welnedor.ss.ui.view.jumpcut;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import java.io.IOException;

/**
 * The time axis of VideoJumpCutView: a strip of the video's frames from startTime over duration,
 * with a tick each second. The scale is fixed, so a long video is wider than the view and scrolls.
 */
public class TimelineRuler {
    private static final float DP_PER_SECOND = 30f;
    private static final int MAX_FRAMES = 100;
    private static final int BACKGROUND_COLOR = 0xFF212121;
    private static final int TICK_COLOR = 0xB3FFFFFF;

    public interface Listener {
        /**
         * The duration is known and the ruler has its height: the owner places the ruler (its width
         * is already toPixel(duration)) and what lies on it.
         */
        void updateLayoutBounds();

        /**
         * A frame has arrived; this is called on the loader's thread.
         */
        void onInvalidateRequested();
    }

    private final Rect bounds = new Rect();
    private final Rect cell = new Rect();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final float pixelsPerMs;
    private final int tickHeight;
    private Listener listener;
    private String videoPath;
    private long startTime;
    private long duration;
    private boolean layoutPending;
    // One frame per cell, filled in by the loader; a new load replaces the array.
    private volatile Bitmap[] frames;
    private volatile int loadId;

    public TimelineRuler() {
        float density = Resources.getSystem().getDisplayMetrics().density;
        pixelsPerMs = DP_PER_SECOND * density / 1000f;
        tickHeight = Math.round(4 * density);
        paint.setStrokeWidth(Math.max(1f, density));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public int toPixel(long time) {
        return Math.round(time * pixelsPerMs);
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
        bounds.right = bounds.left + toPixel(duration);
        requestLayoutBounds();
    }

    /**
     * The video time at the ruler's left.
     */
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        requestLayoutBounds();
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        requestLayoutBounds();
    }

    public Rect getBounds() {
        return bounds;
    }

    public void setBounds(int left, int top, int right, int bottom) {
        bounds.set(left, top, right, bottom);
        layoutIfReady();
    }

    public void scroll(int dx, int dy) {
        bounds.offset(dx, dy);
    }

    private void requestLayoutBounds() {
        layoutPending = true;
        synchronized (this) {
            frames = null;
            loadId++;
        }
        layoutIfReady();
    }

    /**
     * The owner lays out after a change once the duration is set and the view has given the ruler
     * a height (VideoJumpCutView's onLayout), and then the frames for that size are loaded.
     */
    private void layoutIfReady() {
        if (!layoutPending || duration <= 0 || bounds.height() <= 0) {
            return;
        }
        layoutPending = false;
        if (!TextUtils.isEmpty(videoPath)) {
            new Thread(new FrameLoader(loadId, videoPath, startTime, duration,
                    bounds.width(), bounds.height()), "TimelineRuler").start();
        }
        if (listener != null) {
            listener.updateLayoutBounds();
        }
    }

    public void draw(Canvas canvas) {
        Rect clip = canvas.getClipBounds();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACKGROUND_COLOR);
        canvas.drawRect(bounds, paint);

        Bitmap[] frames = this.frames;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                Bitmap frame = frames[i];
                cell.set(bounds.left + (int) ((long) bounds.width() * i / frames.length), bounds.top,
                        bounds.left + (int) ((long) bounds.width() * (i + 1) / frames.length), bounds.bottom);
                if (frame != null && cell.right >= clip.left && cell.left <= clip.right) {
                    canvas.drawBitmap(frame, null, cell, paint);
                }
            }
        }

        // A tick at each whole second of video, twice as long at every fifth.
        paint.setColor(TICK_COLOR);
        for (long time = (startTime + 999) / 1000 * 1000; time <= startTime + duration; time += 1000) {
            float x = bounds.left + toPixel(time - startTime);
            if (x < clip.left || x > clip.right) {
                continue;
            }
            int height = time % 5000 == 0 ? tickHeight * 2 : tickHeight;
            canvas.drawLine(x, bounds.bottom - height, x, bounds.bottom, paint);
        }
    }

    /**
     * Reads one frame for each cell of the strip, the cells as wide as a frame scaled to the strip's
     * height (fewer, wider cells for a long video), each frame cropped to its cell's shape.
     */
    private class FrameLoader implements Runnable {
        private final int id;
        private final String path;
        private final long start;
        private final long length;
        private final int width;
        private final int height;

        FrameLoader(int id, String path, long start, long length, int width, int height) {
            this.id = id;
            this.path = path;
            this.start = start;
            this.length = length;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                int videoWidth = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int videoHeight = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int rotation = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                if (rotation == 90 || rotation == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
                int frameWidth = videoWidth > 0 && videoHeight > 0 ? height * videoWidth / videoHeight : height;
                int count = (int) Math.ceil(width / (double) Math.max(frameWidth, 1));
                count = Math.max(1, Math.min(count, MAX_FRAMES));
                Bitmap[] loaded = new Bitmap[count];
                synchronized (TimelineRuler.this) {
                    if (id != loadId) {
                        return;
                    }
                    frames = loaded;
                }
                for (int i = 0; i < count && id == loadId; i++) {
                    // The frame in the middle of the cell's time span, in microseconds.
                    long time = (start + (long) (length * (i + 0.5) / count)) * 1000;
                    Bitmap frame = retriever.getFrameAtTime(time, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                    if (frame == null) {
                        // A frame that can't be read shows the one before it.
                        loaded[i] = i > 0 ? loaded[i - 1] : null;
                        continue;
                    }
                    loaded[i] = crop(frame, Math.max(width / count, 1), height);
                    if (listener != null) {
                        listener.onInvalidateRequested();
                    }
                }
            } catch (RuntimeException e) {
                // An unreadable file leaves the strip empty.
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }

        private int parse(String value) {
            try {
                return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /**
         * The middle of the frame in the cell's aspect, scaled to the cell.
         */
        private Bitmap crop(Bitmap frame, int cellWidth, int cellHeight) {
            int w = frame.getWidth();
            int h = frame.getHeight();
            int cropWidth = w;
            int cropHeight = h;
            if ((long) w * cellHeight > (long) h * cellWidth) {
                cropWidth = Math.max(1, (int) ((long) h * cellWidth / cellHeight));
            } else {
                cropHeight = Math.max(1, (int) ((long) w * cellHeight / cellWidth));
            }
            Matrix matrix = new Matrix();
            matrix.setScale(cellWidth / (float) cropWidth, cellHeight / (float) cropHeight);
            Bitmap cropped = Bitmap.createBitmap(frame, (w - cropWidth) / 2, (h - cropHeight) / 2,
                    cropWidth, cropHeight, matrix, true);
            if (cropped != frame) {
                frame.recycle();
            }
            return cropped;
        }
    }
}
