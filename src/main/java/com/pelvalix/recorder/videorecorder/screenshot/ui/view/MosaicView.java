/*
 * Turns finger gestures into Stroke paths over the shown image and reveals a tiled mosaic only
 * under those strokes. Strokes are painted into an offscreen layer, and the mosaic bitmap is drawn
 * last with SRC_IN, so it appears where paint strokes set pixels and not where eraser strokes
 * cleared them. refreshMosaic, run from onMeasure or onLayout depending on useMeasuredSize, sizes
 * mosaicRect to the measured view or the displayed image rect and builds the tiled bitmap,
 * rescaling existing strokes when that rect changes. onDraw overlays the result on screen, while
 * renderBitmap draws the same layers onto a copy of the image. The listener is told when strokes
 * are added or cleared.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;

public class MosaicView extends AppCompatImageView {
    /**
     * Base width for eraser strokes; Stroke.draw uses twice this plus 2, giving 42 pixels, while
     * paint strokes use 32.
     */
    private final float strokeWidth = 20;
    private ArrayList<Stroke> strokes;
    /**
     * Ratio of the exported image width to the mosaic bitmap width, set by renderBitmap and used
     * by drawMosaic's export branch to size its layer.
     */
    private float scale;
    private Mode mode;
    private Stroke currentStroke;
    private Paint paint;
    private PorterDuffXfermode srcInXfermode;
    private PorterDuffXfermode clearXfermode;
    /**
     * Tiled mosaic covering mosaicRect; set to null when the rect or the resource changes so that
     * refreshMosaic tiles it again.
     */
    private Bitmap mosaicBitmap;
    /**
     * Area in view coordinates where mosaic and strokes apply; it starts empty, so the first
     * refresh does not rescale strokes.
     */
    private RectF mosaicRect;
    /**
     * Last point accepted as a stroke segment end; it is the reference for the move threshold and
     * the control point of the next curve.
     */
    private float lastX;
    private float lastY;
    /**
     * Selects whether the mosaic area is the measured view size, refreshed in onMeasure, or the
     * displayed image rect, refreshed in onLayout.
     */
    private boolean useMeasuredSize;
    private OnMosaicChangedListener listener;
    private
    @DrawableRes
    int mosaicRes;

    public MosaicView(Context context) {
        super(context);
        initialize();
    }

    public MosaicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public MosaicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor enables the drawing cache; the other two go straight to
        // initialize.
        setDrawingCacheEnabled(true);
        initialize();
    }

    /**
     * Draws strokes and then the mosaic into a new layer and returns the save count; the layer is
     * still open on return, so the caller must restore it for the layer to be composited. With
     * matchBounds the layer covers the canvas and is clipped to mosaicRect for screen drawing.
     * Otherwise the layer is width/scale by height/scale, which matches the canvas after
     * renderBitmap scales it, and content is shifted so mosaicRect's corner lands at the origin.
     * For example, with mosaicRect top at 100, a stroke at view y 150 lands at image y 50.
     */
    private int drawMosaic(Canvas canvas, boolean matchBounds) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        int count;
        if (matchBounds) {
            count = canvas.saveLayer(0, 0, width, height, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            canvas.clipRect(mosaicRect);
        } else {
            count = canvas.saveLayer(0, 0, width / scale, height / scale, null, Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        }
        // This inner save scopes the translation, so the restore below undoes it and leaves the
        // layer open.
        canvas.save();
        if (!matchBounds) {
            canvas.translate(-mosaicRect.left, -mosaicRect.top);
        }
        // Strokes go first to build the coverage mask: paint strokes set pixels and eraser strokes
        // clear them with CLEAR.
        for (Stroke stroke : strokes) {
            stroke.draw(canvas);
        }
        // The mosaic only shows where the strokes were drawn
        paint.setXfermode(srcInXfermode);
        if (mosaicBitmap != null) {
            canvas.drawBitmap(mosaicBitmap, mosaicRect.left, mosaicRect.top, paint);
        }
        canvas.restore();
        // Resets the shared paint so that SRC_IN does not carry into the next pass, where a stroke
        // with a null mode would keep the current xfermode.
        paint.setXfermode(null);
        return count;
    }

    /**
     * Tiles the drawable's bitmap from the top-left across a bitmap the size of targetRect; the
     * resource must be a BitmapDrawable or the cast throws. Example: a 300x200 rect with a 64x64
     * tile gives ceil(4.69)=5 columns by ceil(3.13)=4 rows, and the last column and row are cut
     * off at the bitmap edge.
     */
    private Bitmap createMosaicBitmap(RectF targetRect) {
        Drawable mosaicDrawable = getResources().getDrawable(mosaicRes);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mosaicDrawable;
        int mosaicWidth = bitmapDrawable.getIntrinsicWidth();
        int mosaicHeight = bitmapDrawable.getIntrinsicHeight();
        int xCount = (int) Math.ceil(targetRect.width() / mosaicWidth);
        int yCount = (int) Math.ceil(targetRect.height() / mosaicHeight);
        Bitmap bitmap = Bitmap.createBitmap((int) targetRect.width(), (int) targetRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Bitmap mosaic = bitmapDrawable.getBitmap();
        for (int i = 0; i < yCount; i++) {
            for (int j = 0; j < xCount; j++) {
                canvas.drawBitmap(mosaic, j * mosaicWidth, i * mosaicHeight, null);
            }
        }
        return bitmap;
    }

    private void initialize() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(32);
        strokes = new ArrayList<>();
        mosaicRect = new RectF();
        srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        clearXfermode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    }

    /**
     * Makes mosaicRect and mosaicBitmap match the target area. An empty target (no drawable, or
     * nothing measured yet) leaves everything unchanged. When the rect changes and both rects are
     * non-empty, strokes are scaled by the size ratio, so a width change from 400 to 800 doubles
     * every x coordinate; the scaling is about the view origin.
     */
    private void refreshMosaic(boolean measured) {
        RectF targetRect = measured ? new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()) : getBitmapRect();
        if (targetRect.isEmpty())
            return;
        if (!mosaicRect.equals(targetRect)) {
            if (!targetRect.isEmpty() && !mosaicRect.isEmpty() && strokes.size() > 0) {
                float scaleX = targetRect.width() / mosaicRect.width();
                float scaleY = targetRect.height() / mosaicRect.height();
                for (Stroke stroke : strokes) {
                    stroke.scale(scaleX, scaleY);
                }
            }
            mosaicRect.set(targetRect);
            // The old tile no longer fits the new rect, so it is recycled here and tiled again
            // below.
            if (mosaicBitmap != null) {
                mosaicBitmap.recycle();
                mosaicBitmap = null;
            }
        }

        if (mosaicBitmap == null) {
            mosaicBitmap = createMosaicBitmap(targetRect);
        }
        // The scale factor is rect size over bitmap size, which is close to 1 after a fresh tiling
        // because the bitmap was made at the rect's truncated size. createBitmap places the
        // transformed content at the new bitmap's origin, so the translation does not shift any
        // pixels.
        Matrix matrix = new Matrix();
        matrix.setTranslate(mosaicRect.left, mosaicRect.top);
        matrix.postScale((mosaicRect.right - mosaicRect.left) / mosaicBitmap
                .getWidth(), (mosaicRect.bottom - mosaicRect.top) /
                mosaicBitmap.getHeight());
        mosaicBitmap = Bitmap.createBitmap(mosaicBitmap, 0, 0, mosaicBitmap.getWidth(), mosaicBitmap
                .getHeight(), matrix, true);
    }

    /**
     * Finds where the drawable appears in view coordinates from the image matrix's scale and
     * translation plus padding, clamped to the view. Example: a 1000x500 drawable scaled 0.5 in a
     * 500x600 view with y translation 175 gives (0,175)-(500,425). With no drawable it returns an
     * empty rect, which makes refreshMosaic return early.
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float widthScale = values[Matrix.MSCALE_X];
        float heightScale = values[Matrix.MSCALE_Y];
        float transX = values[Matrix.MTRANS_X] + getPaddingLeft();
        float transY = values[Matrix.MTRANS_Y] + getPaddingTop();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        int bitmapWidth = Math.round(drawableWidth * widthScale);
        int bitmapHeight = Math.round(drawableHeight * heightScale);
        float left = Math.max(transX, 0);
        float top = Math.max(transY, 0);
        float right = Math.min(bitmapWidth + left, getWidth());
        float bottom = Math.min(bitmapHeight + top, getHeight());
        return new RectF(left, top, right, bottom);
    }

    public boolean hasStrokes() {
        return strokes != null && strokes.size() > 0;
    }

    /**
     * Removes every stroke and redraws; the listener then receives false.
     */
    public void clearStrokes() {
        strokes.clear();
        invalidate();
        if (listener != null) {
            listener.onStrokesChanged(hasStrokes());
        }
    }

    public void setUseMeasuredSize(boolean useMeasuredSize) {
        this.useMeasuredSize = useMeasuredSize;
    }

    /**
     * Export path that also wipes the strokes after rendering.
     */
    public Bitmap getImageBitmap() {
        return renderBitmap(true);
    }

    /**
     * Returns a new mutable bitmap with the mosaic baked in. It copies the drawable when that is a
     * BitmapDrawable, and otherwise starts from a blank bitmap the size of the view. The canvas is
     * scaled by image width over mosaic bitmap width so that view-space strokes map onto
     * full-resolution pixels; a 2000-pixel image over a 500-pixel mosaic gives scale 4.
     * refreshMosaic must already have built mosaicBitmap.
     */
    public Bitmap renderBitmap(boolean clearStrokes) {
        Bitmap image;
        if (getDrawable() instanceof BitmapDrawable) {
            image = ((BitmapDrawable) getDrawable()).getBitmap().copy(Bitmap.Config
                    .ARGB_8888, true);
        } else {
            image = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config
                    .ARGB_8888);
        }
        scale = (float) image.getWidth() / mosaicBitmap.getWidth();
        Canvas canvas = new Canvas(image);
        canvas.save();
        canvas.scale(scale, scale);
        drawMosaic(canvas, false);
        canvas.restore();
        if (clearStrokes) {
            clearStrokes();
        }
        return image;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Skips the layer work until a stroke exists; restoreToCount composites the layer that
        // drawMosaic left open.
        if (!strokes.isEmpty()) {
            int saveCount = drawMosaic(canvas, true);
            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // In image-rect mode the mosaic is refreshed after layout, once the view has its final
        // size and image matrix.
        if (!useMeasuredSize) {
            refreshMosaic(useMeasuredSize);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // In measured-size mode the mosaic follows the measured dimensions and is refreshed on
        // each measure pass.
        if (useMeasuredSize) {
            refreshMosaic(useMeasuredSize);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x;
        float y;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = event.getX();
                y = event.getY();
                if (mode != Mode.NONE) {
                    currentStroke = new Stroke();
                    currentStroke.start(x, y);
                    currentStroke.mode = mode;
                    strokes.add(currentStroke);
                    if (listener != null) {
                        listener.onStrokesChanged(hasStrokes());
                    }
                    invalidate();
                    break;
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                if (currentStroke != null) {
                    x = event.getX();
                    y = event.getY();
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    // Example: from (100,100), a move to (103,104) is ignored, while a move to
                    // (107,101) adds a curve and becomes the new reference.
                    if (dx > 5 || dy > 5) {
                        // The last accepted point is the control point and the new point is the
                        // end.
                        currentStroke.curveTo(lastX, lastY, x, y);
                        invalidate();
                    } else
                        return true;
                } else
                    return true;
                break;
            }
            case MotionEvent.ACTION_UP:
                if (currentStroke != null) {
                    // Finishing before clearing currentStroke lets a tap with no moves still leave
                    // a visible dot.
                    currentStroke.finish();
                    currentStroke = null;
                }
                return true;
            default:
                return true;
        }
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setMosaicRes(@DrawableRes int mosaicRes) {
        // Drops the tiled bitmap and requests layout, so that the next refresh tiles the new
        // resource.
        this.mosaicBitmap = null;
        this.mosaicRes = mosaicRes;
        requestLayout();
    }

    public void setOnMosaicChangedListener(OnMosaicChangedListener listener) {
        this.listener = listener;
    }

    /**
     * NONE stops touches from creating strokes; ERASER strokes clear mask pixels and PAINT strokes
     * add them.
     */
    public enum Mode {
        NONE,
        ERASER,
        PAINT
    }

    /**
     * One gesture's path and mode; it draws with the view's shared paint, so each draw changes
     * that paint's width and xfermode.
     */
    class Stroke implements Cloneable {
        Path path;
        Mode mode;
        /**
         * Becomes true once the path has a curve; finish adds its dot segment only while this is
         * still false.
         */
        boolean finished;
        float startX;
        float startY;

        Stroke() {
            this.path = new Path();
        }

        /**
         * For a tap with no movement, adds a 0.1-pixel line from the start point so the
         * round-capped stroke renders as a dot.
         */
        void finish() {
            if (!finished) {
                path.lineTo(startX, startY + 0.1f);
                invalidate();
            }
        }

        void start(float x, float y) {
            startX = x;
            startY = y;
            path.moveTo(x, y);
        }

        void curveTo(float x1, float y1, float x2, float y2) {
            finished = true;
            path.quadTo(x1, y1, x2, y2);
        }

        void draw(Canvas canvas) {
            if (path == null) return;
            // Erasers draw 42 pixels wide with CLEAR to cut holes in the mask; paint strokes draw
            // 32 wide with normal blending.
            if (mode == Mode.ERASER) {
                paint.setStrokeWidth(strokeWidth * 2 + 2);
                paint.setXfermode(clearXfermode);
            } else if (mode == Mode.PAINT) {
                paint.setStrokeWidth(32);
                paint.setXfermode(null);
            }
            canvas.drawPath(path, paint);
        }

        /**
         * Scales the path about the origin; refreshMosaic uses it to follow a resized mosaic area.
         */
        void scale(float scaleX, float scaleY) {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleX, scaleY);
            path.transform(matrix);
        }

        @Override
        protected Object clone() {
            // The copy holds the same Path object as this stroke, so transforming either one
            // changes both.
            Stroke copy = new Stroke();
            copy.path = this.path;
            copy.startX = this.startX;
            copy.startY = this.startY;
            copy.finished = this.finished;
            copy.mode = this.mode;
            return copy;
        }
    }

    /**
     * Receives, after strokes are added or cleared, whether any strokes remain.
     */
    public interface OnMosaicChangedListener {
        void onStrokesChanged(boolean hasStrokes);
    }
}
