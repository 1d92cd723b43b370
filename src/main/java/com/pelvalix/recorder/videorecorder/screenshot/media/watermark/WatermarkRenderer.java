/*
 * Draws all the given watermarks as one texture stretched over the frame, on a thread with a GL
 * context current. The first draw creates a 2D GLTextureFilter and its texture. The overlay is
 * repainted and uploaded only after setWatermarks or setRotation marks it dirty, and is then
 * alpha-blended over what is already drawn. paint flips and turns a canvas so that marks laid out
 * in upright screen pixels land correctly on the frame, scaled to its size. dirty is volatile so
 * that setters called on another thread are seen by the render thread.
 */
package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.media.glutils.GLTextureFilter;

import java.util.ArrayList;

/**
 * Draws the watermarks over each frame of a recording, on the render thread. They are painted
 * into one frame-sized picture, placed by their right and bottom margins as set on the screen
 * (scaled to the video), and kept upright when the screen turns (setRotation, in quarter turns).
 */
public class WatermarkRenderer {
    private final int width;
    private final int height;
    /**
     * Passed as texMatrix so the texture coordinates reach the shader unchanged; all turning is
     * done in paint.
     */
    private final float[] identity = new float[16];
    private ArrayList<Watermark> watermarks;
    private int rotation;
    private GLTextureFilter filter;
    private int textureId;
    /**
     * Starts as true so the first draw uploads a picture.
     */
    private volatile boolean dirty = true;

    public WatermarkRenderer(int width, int height) {
        this.width = width;
        this.height = height;
        Matrix.setIdentityM(identity, 0);
    }

    public void setWatermarks(ArrayList<Watermark> watermarks) {
        this.watermarks = watermarks;
        dirty = true;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
        dirty = true;
    }

    public void draw() {
        if (filter == null) {
            filter = new GLTextureFilter(false);
            textureId = filter.createTexture();
        }
        if (dirty) {
            // Cleared before painting, so a setter called during paint marks the overlay again for
            // the next frame.
            dirty = false;
            Bitmap overlay = paint();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // Replaces the texture's whole image with the width x height bitmap. GL keeps its own
            // copy, so the bitmap can be recycled right after.
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, overlay, 0);
            overlay.recycle();
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Transparent overlay pixels, everything outside the marks, leave the frame as it was.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        filter.draw(textureId, identity, 0);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The frame-sized picture of the watermarks. GL reads bitmaps bottom row first, so the picture
     * is painted upside down.
     */
    private Bitmap paint() {
        Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.scale(1, -1, width / 2f, height / 2f);
        // The upright content, with the screen's size in the turned direction.
        int contentWidth = rotation % 2 == 0 ? width : height;
        int contentHeight = rotation % 2 == 0 ? height : width;
        // Rotates about the frame's centre, then moves the origin to the content's top-left
        // corner. With rotation 1 on a 1280x720 frame, the 720x1280 content is turned a quarter
        // and exactly fills the frame.
        canvas.translate(width / 2f, height / 2f);
        canvas.rotate(-90 * rotation);
        canvas.translate(-contentWidth / 2f, -contentHeight / 2f);
        DisplayMetrics metrics = ViewUtils.getDisplayMetrics();
        // Picks the screen side matching the content's width. A 720-wide portrait content on a
        // 1080x2340 screen gives a scale of 720/1080 = 0.667.
        int screenWidth = contentWidth <= contentHeight
                ? Math.min(metrics.widthPixels, metrics.heightPixels)
                : Math.max(metrics.widthPixels, metrics.heightPixels);
        float scale = (float) contentWidth / screenWidth;
        // A null list paints an empty, fully transparent frame.
        if (watermarks != null) {
            for (Watermark watermark : watermarks) {
                // Later marks paint over earlier ones, and other Watermark kinds are skipped.
                if (watermark instanceof TextWatermark) {
                    paintText(canvas, (TextWatermark) watermark, contentWidth, contentHeight, scale);
                } else if (watermark instanceof PictureWatermark) {
                    paintPicture(canvas, (PictureWatermark) watermark, contentWidth, contentHeight, scale);
                }
            }
        }
        return overlay;
    }

    /**
     * As TextWatermark lays itself out: the visible part of the text on a round-cornered box.
     */
    private void paintText(Canvas canvas, TextWatermark mark, int contentWidth, int contentHeight, float scale) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        String text = mark.getText();
        // The cut uses the unscaled size against the screen width, so the same characters show as
        // on the screen.
        text = text.substring(0, mark.getVisibleLength(text));
        paint.setTextSize(mark.getTextSize() * scale);
        float padding = mark.getHorizontalPadding() * scale;
        Paint.FontMetricsInt font = paint.getFontMetricsInt();
        float right = contentWidth - mark.getRightMargin() * scale;
        float bottom = contentHeight - mark.getBottomMargin() * scale;
        // The box's right edge sits at the scaled margin, for example 720 - 48 * 0.5 = 696. Its
        // width is the text plus padding on both sides, and its height is one font line.
        RectF box = new RectF(right - paint.measureText(text) - 2 * padding, bottom - (font.bottom - font.top), right, bottom);
        float radius = ViewUtils.dp2px(4) * scale;
        paint.setColor(mark.getBackgroundColor());
        canvas.drawRoundRect(box, radius, radius, paint);
        paint.setColor(mark.getTextColor());
        // Putting the baseline font.bottom above the box bottom lets the descenders fit inside the
        // box.
        canvas.drawText(text, box.left + padding, box.bottom - font.bottom, paint);
    }

    private void paintPicture(Canvas canvas, PictureWatermark mark, int contentWidth, int contentHeight, float scale) {
        Bitmap bitmap = mark.getBitmap();
        if (bitmap == null) {
            return;
        }
        // Edges are truncated to whole pixels, and the picture is stretched to its scaled width
        // and height inside the box.
        int right = (int) (contentWidth - mark.getRightMargin() * scale);
        int bottom = (int) (contentHeight - mark.getBottomMargin() * scale);
        Rect box = new Rect(right - (int) (mark.getWidth() * scale), bottom - (int) (mark.getHeight() * scale), right, bottom);
        canvas.drawBitmap(bitmap, null, box, new Paint(Paint.FILTER_BITMAP_FLAG));
    }

    /**
     * Needs the same context current as draw. A later draw would build a new filter and texture,
     * and upload a picture only once dirty is set again.
     */
    public void release() {
        if (filter != null) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            filter.release();
            filter = null;
        }
    }
}
