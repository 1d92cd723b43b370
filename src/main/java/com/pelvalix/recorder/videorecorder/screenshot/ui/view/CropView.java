/*
 * Shows a bitmap with a movable crop box over it and cuts that box out of the bitmap on request.
 * onLayout maps the image's on-screen bounds from getBitmapRect into the inner CropRect, which
 * holds both those bounds and the box in view pixels. onTouchEvent feeds touches through
 * CropRect.hitTest, dragHandle and resetHandle, and onDraw paints the dimmed surround, guides,
 * handles and a size label from the same state. CropRect.scale converts view pixels to bitmap
 * pixels for the label and for crop(). setAspectRatio switches between a fixed-ratio box and free
 * resizing, and layout applies a fixed ratio again.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class CropView extends AppCompatImageView {
    private  final int primaryColor = getResources().getColor(R.color.colorPrimary);
    private  final int handleColor = getResources().getColor(R.color.colorPrimary);
    /**
     * handleSlop / 2 (5 px) is how far each drawn corner handle pokes outside the box;
     * handleLength is how far it runs inward along the edges.
     */
    private final int handleSlop = 10;
    private final int handleLength = 30;
    private Paint borderPaint;
    private CropRect cropRect;
    private Drawable cachedDrawable;
    private Paint maskPaint;
    private Paint textPaint;
    private final int minLeftGap = 50;
    private final int minCropViewSize = 130;
    private final int minCropBitmapSize = 20;
    /**
     * minCropSize is the box side, in view px, that dragging must stay above and that
     * setAspectRatio must reach. It starts at minCropViewSize and onLayout raises it when
     * minCropBitmapSize bitmap px map to more view px.
     */
    private int minCropSize= minCropViewSize;

    public CropView(Context context) {
        super(context);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public CropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * All coordinates here are view pixels. The image fields give where the bitmap is drawn and
     * bound every move; the crop fields give the box. activeHandle records what the current
     * gesture grabbed: 0 to 3 are corners clockwise from top-left, 4 to 7 are edge midpoints (top,
     * right, bottom, left), 101 is the box interior and -1 is nothing.
     */
    private class CropRect {
        int imageLeft;
        int imageTop;
        int imageRight;
        int imageBottom;

        int cropLeft;
        int cropTop;
        int cropRight;
        int cropBottom;

        /**
         * aspectRatio is height over width: fixed-ratio drags compute the new height as the new
         * width times this value.
         */
        boolean fixedRatio;
        float aspectRatio = 1.0f;

        /**
         * Only interior moves (101) read the last touch point, to get the step since the previous
         * event.
         */
        float lastTouchX;
        float lastTouchY;
        int activeHandle = -1;

        /**
         * touchSlop is the half-width in view px of the square around a handle that counts as a
         * hit.
         */
        int touchSlop = 30;
        /**
         * Holds bitmap px per view px once onLayout has run for a BitmapDrawable.
         */
        float scale;

        private void resetHandle() {
            activeHandle = -1;
        }

        /**
         * Tests run in priority order, so where handles overlap on a small box a corner wins over
         * a midpoint and both win over the interior. Midpoints are tested only in free mode, which
         * is also the only mode in which onDraw draws them. The down point is stored as the start
         * for interior moves.
         */
        private boolean hitTest(float x, float y) {
            lastTouchX = x;
            lastTouchY = y;

            if (isNear(cropLeft, cropTop, x, y)) {
                activeHandle = 0;
                return true;
            }
            if (isNear(cropRight, cropTop, x, y)) {
                activeHandle = 1;
                return true;
            }
            if (isNear(cropRight, cropBottom, x, y)) {
                activeHandle = 2;
                return true;
            }
            if (isNear(cropLeft, cropBottom, x, y)) {
                activeHandle = 3;
                return true;
            }
            if (!fixedRatio) {
                if (isNear(cropLeft + (cropRight - cropLeft) / 2, cropTop, x, y)) {
                    activeHandle = 4;
                    return true;
                }
                if (isNear(cropRight, cropTop + (cropBottom - cropTop) / 2, x, y)) {
                    activeHandle = 5;
                    return true;
                }
                if (isNear(cropLeft + (cropRight - cropLeft) / 2, cropBottom, x, y)) {
                    activeHandle = 6;
                    return true;
                }
                if (isNear(cropLeft, cropTop + (cropBottom - cropTop) / 2, x, y)) {
                    activeHandle = 7;
                    return true;
                }
            }

            // The comparisons are strict: a touch exactly on the box edge that missed every handle
            // is not a hit.
            if (x > cropLeft && x < cropRight && y > cropTop && y < cropBottom) {
                activeHandle = 101;
                return true;
            }

            return false;
        }

        /**
         * This is a square test, not a circle. (120, 85) is near (100, 100) because both offsets,
         * 20 and 15, are under 30.
         */
        private boolean isNear(int cx, int cy, float x, float y) {
            return Math.abs(x - cx) < touchSlop && Math.abs(y - cy) < touchSlop;
        }

        /**
         * Returns false only when nothing was grabbed. Otherwise it returns true even if every
         * bound check refused the move, so the caller still redraws. A side moves only if the new
         * size stays over minCropSize and the touch stays strictly inside the image bounds. A
         * refused side keeps its old value rather than being clamped.
         */
        private boolean dragHandle(float x, float y) {
            if (activeHandle < 0) {
                return false;
            }

            // Fixed ratio uses only x: the vertical side follows from the new width times
            // aspectRatio, anchored at the opposite edge. For example, cropRight 500, x 200 and
            // ratio 0.5 give width 300, height 150 and cropTop = cropBottom - 150. hitTest does
            // not select 4 to 7 in this mode.
            if (fixedRatio) {
                if (activeHandle == 0) {
                    // left top
                    int newHeight = (int) ((cropRight - x) * aspectRatio);
                    int newTop = cropBottom - newHeight;
                    if (cropRight - x > minCropSize && x > imageLeft && newHeight > minCropSize && newTop > imageTop) {
                        cropLeft = (int) x;
                        cropTop = newTop;
                    }
                } else if (activeHandle == 1) {
                    // right top
                    int newHeight = (int) ((x - cropLeft) * aspectRatio);
                    int newTop = cropBottom - newHeight;
                    if (x - cropLeft > minCropSize && x < imageRight && newHeight > minCropSize && newTop > imageTop) {
                        cropRight = (int) x;
                        cropTop = newTop;
                    }
                } else if (activeHandle == 2) {
                    // right bottom
                    int newHeight = (int) ((x - cropLeft) * aspectRatio);
                    int newBottom = cropTop + newHeight;
                    if (x - cropLeft > minCropSize && x < imageRight && newHeight > minCropSize && newBottom < imageBottom) {
                        cropRight = (int) x;
                        cropBottom = newBottom;
                    }
                } else if (activeHandle == 3) {
                    // left bottom
                    int newHeight = (int) ((cropRight - x) * aspectRatio);
                    int newBottom = cropTop + newHeight;
                    if (cropRight - x > minCropSize && x > imageLeft && newHeight > minCropSize && newBottom < imageBottom) {
                        cropLeft = (int) x;
                        cropBottom = newBottom;
                    }
                }
            } else {
                // Free mode moves x and y independently, so one axis can take effect while the
                // other is refused at a bound.
                if (activeHandle == 0) {
                    // left top
                    if (cropRight - x > minCropSize && x > imageLeft) {
                        cropLeft = (int) x;
                    }
                    if (cropBottom - y > minCropSize && y > imageTop) {
                        cropTop = (int) y;
                    }

                } else if (activeHandle == 1) {
                    // right top
                    if (x - cropLeft > minCropSize && x < imageRight) {
                        cropRight = (int) x;
                    }
                    if (cropBottom - y > minCropSize && y > imageTop) {
                        cropTop = (int) y;
                    }

                } else if (activeHandle == 2) {
                    // right bottom
                    if (x - cropLeft > minCropSize && x < imageRight) {
                        cropRight = (int) x;
                    }
                    if (y - cropTop > minCropSize && y < imageBottom) {
                        cropBottom = (int) y;
                    }

                } else if (activeHandle == 3) {
                    // left bottom
                    if (cropRight - x > minCropSize && x > imageLeft) {
                        cropLeft = (int) x;
                    }
                    if (y - cropTop > minCropSize && y < imageBottom) {
                        cropBottom = (int) y;
                    }

                } else if (activeHandle == 4) {
                    // center top
                    if (cropBottom - y > minCropSize && y > imageTop) {
                        cropTop = (int) y;
                    }

                } else if (activeHandle == 5) {
                    // center right
                    if (x - cropLeft > minCropSize && x < imageRight) {
                        cropRight = (int) x;
                    }

                } else if (activeHandle == 6) {
                    // center bottom
                    if (y - cropTop > minCropSize && y < imageBottom) {
                        cropBottom = (int) y;
                    }

                } else if (activeHandle == 7) {
                    // center left
                    if (cropRight - x > minCropSize && x > imageLeft) {
                        cropLeft = (int) x;
                    }
                }
            }

            // Interior drags are handled after both branches because 101 matches none of the
            // handle cases.
            if (activeHandle == 101) {
                moveCrop(x, y);
            }

            return true;
        }

        /**
         * Shifts the box by the step since the last event, keeping its size. If the step would
         * carry an edge past the image, the box is put flush against that edge instead: imageLeft
         * 0, box 20 to 220 and dx -50 give 0 to 200. Each axis is limited separately. The last
         * point is then updated so the next step is relative to it.
         */
        private void moveCrop(float x, float y) {
            int dx = (int) (x - lastTouchX);
            int dy = (int) (y - lastTouchY);

            if (cropLeft + dx < imageLeft) {
                cropRight -= (cropLeft - imageLeft);
                cropLeft = imageLeft;
            } else if (cropRight + dx > imageRight) {
                cropLeft += (imageRight - cropRight);
                cropRight = imageRight;
            } else {
                cropLeft += dx;
                cropRight += dx;
            }

            if (cropTop + dy < imageTop) {
                cropBottom -= (cropTop - imageTop);
                cropTop = imageTop;
            } else if (cropBottom + dy > imageBottom) {
                cropTop += (imageBottom - cropBottom);
                cropBottom = imageBottom;
            } else {
                cropTop += dy;
                cropBottom += dy;
            }

            lastTouchX = x;
            lastTouchY = y;
        }
    }

    private void drawVerticalGuide(int x, Canvas canvas) {
        canvas.drawLine(x, cropRect.cropTop, x, cropRect.cropBottom, borderPaint);
    }

    /**
     * Draws in order: the dim mask over the whole view with the box cut out, then the border, the
     * rule-of-thirds guides, the corner handles and, in free mode, the midpoint bars. borderPaint
     * is shared, so each section sets its own width and colour before drawing.
     */
    private void drawOverlay(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();

        // An offscreen layer makes the CLEAR mode below erase only the mask just drawn, not the
        // image under it. restoreToCount then composites the holed mask onto the view.
        int layerId = canvas.saveLayer(0, 0, width, height, maskPaint, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        canvas.drawRect(0, 0, width, height, maskPaint);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(cropRect.cropLeft, cropRect.cropTop, cropRect.cropRight, cropRect.cropBottom, maskPaint);
        // Resetting the mode lets later uses of maskPaint draw normally.
        maskPaint.setXfermode(null);
        canvas.restoreToCount(layerId);

        borderPaint.setStrokeWidth(4f);
        borderPaint.setColor(primaryColor);
        borderPaint.setStyle(Paint.Style.STROKE);

        int boxWidth = cropRect.cropRight - cropRect.cropLeft;
        int boxHeight = cropRect.cropBottom - cropRect.cropTop;
        canvas.drawRect(cropRect.cropLeft, cropRect.cropTop, cropRect.cropRight, cropRect.cropBottom, borderPaint);

        borderPaint.setStrokeWidth(1.0f);
        // Guides split the box in thirds with integer division: a 300 px wide box gets lines at
        // +100 and +200.
        int vThird = boxWidth / 3;
        drawVerticalGuide(cropRect.cropLeft + vThird, canvas);
        drawVerticalGuide(cropRect.cropLeft + vThird * 2, canvas);

        int hThird = boxHeight / 3;
        drawHorizontalGuide(cropRect.cropTop + hThird, canvas);
        drawHorizontalGuide(cropRect.cropTop + hThird * 2, canvas);

        borderPaint.setTextAlign(Paint.Align.CENTER);

        borderPaint.setColor(handleColor);
        borderPaint.setStrokeWidth(10);

        // Each corner is an L of two strokes running handleLength (30) inward along the edges and
        // handleSlop / 2 (5) outward past the corner.
        canvas.drawLine(cropRect.cropLeft - handleSlop / 2, cropRect.cropTop,
                cropRect.cropLeft + handleLength, cropRect.cropTop, borderPaint);
        canvas.drawLine(cropRect.cropLeft,
                cropRect.cropTop - handleSlop / 2,
                cropRect.cropLeft,
                cropRect.cropTop + handleLength,
                borderPaint);

        canvas.drawLine(cropRect.cropRight - handleLength, cropRect.cropTop,
                cropRect.cropRight + handleSlop / 2, cropRect.cropTop, borderPaint);
        canvas.drawLine(cropRect.cropRight,
                cropRect.cropTop - handleSlop / 2,
                cropRect.cropRight,
                cropRect.cropTop + handleLength,
                borderPaint);

        canvas.drawLine(cropRect.cropRight - handleLength, cropRect.cropBottom,
                cropRect.cropRight + handleSlop / 2, cropRect.cropBottom, borderPaint);
        canvas.drawLine(cropRect.cropRight,
                cropRect.cropBottom - handleLength,
                cropRect.cropRight,
                cropRect.cropBottom + handleSlop / 2,
                borderPaint);

        canvas.drawLine(cropRect.cropLeft - handleSlop / 2, cropRect.cropBottom,
                cropRect.cropLeft + handleLength, cropRect.cropBottom, borderPaint);
        canvas.drawLine(cropRect.cropLeft,
                cropRect.cropBottom - handleLength,
                cropRect.cropLeft,
                cropRect.cropBottom + handleSlop / 2,
                borderPaint);

        if (!cropRect.fixedRatio) {

            // Midpoint bars are 50 px long and centred on each side; they mark the handles that
            // hitTest accepts only in free mode.
            canvas.drawLine(cropRect.cropLeft + boxWidth / 2 - 25, cropRect.cropTop,
                    cropRect.cropLeft + boxWidth / 2 + 25, cropRect.cropTop, borderPaint);

            canvas.drawLine(cropRect.cropLeft + boxWidth / 2 - 25, cropRect.cropBottom,
                    cropRect.cropLeft + boxWidth / 2 + 25, cropRect.cropBottom, borderPaint);

            canvas.drawLine(cropRect.cropLeft, cropRect.cropTop + boxHeight / 2 - 25,
                    cropRect.cropLeft, cropRect.cropTop + boxHeight / 2 + 25, borderPaint);

            canvas.drawLine(cropRect.cropRight, cropRect.cropTop + boxHeight / 2 - 25,
                    cropRect.cropRight, cropRect.cropTop + boxHeight / 2 + 25, borderPaint);
        }
    }

    private void drawHorizontalGuide(int y, Canvas canvas) {
        canvas.drawLine(cropRect.cropLeft, y, cropRect.cropRight, y, borderPaint);
    }

    /**
     * The label gives the box size in bitmap px, with width rounded and height rounded up: a 540
     * by 300 view-px box at scale 2.0 reads 1080x600. It is centred in the box. Because ascent is
     * negative, subtracting half of descent plus ascent from the middle puts the text's visual
     * centre there.
     */
    private void drawSizeLabel(Canvas canvas) {
        int w = cropRect.cropRight - cropRect.cropLeft;
        int h = cropRect.cropBottom - cropRect.cropTop;
        String text = Math.round((w * cropRect.scale)) + "x" + (int)Math.ceil((h * cropRect.scale));
        canvas.drawText(text,
                (int) (cropRect.cropLeft + w / 2 - textPaint.measureText(text) / 2),
                (int) (cropRect.cropTop + h / 2 - (textPaint.descent() + textPaint.ascent()) / 2),
                textPaint);
    }

    /**
     * Called from every constructor. Field initialisers such as primaryColor have already run by
     * then, so textPaint gets that colour.
     */
    private void initPaints() {
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setDither(true);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        maskPaint.setColor(0x90000000);

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(primaryColor);

        cropRect = new CropRect();
    }

    /**
     * Returns the on-screen rectangle of the drawn image in view px, or an empty rectangle when
     * there is no drawable. It reads scale and translation from the image matrix, adds the padding
     * and clips the result to the view. For example, a 1080 px wide drawable at scale 0.5 with
     * translation 0 and no padding gives left 0 and right 540.
     */
    private RectF getBitmapRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return new RectF();
        }

        Matrix m = getImageMatrix();
        float[] values = new float[9];
        m.getValues(values);
        float scaleX = values[Matrix.MSCALE_X];
        float scaleY = values[Matrix.MSCALE_Y];

        float transX = values[Matrix.MTRANS_X] + getPaddingLeft();
        float transY = values[Matrix.MTRANS_Y] + getPaddingTop();
        // Stores the matrix scale, view px per bitmap px. For a BitmapDrawable, onLayout
        // overwrites it right after this call with bitmap width over drawn width.
        if (cropRect != null) cropRect.scale = scaleX;

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        int drawableWidth = Math.round(intrinsicWidth * scaleX);
        int drawableHeight = Math.round(intrinsicHeight * scaleY);

        float left = Math.max(transX, 0);
        float top = Math.max(transY, 0);

        float right = Math.min(drawableWidth + left, getWidth());
        float bottom = Math.min(drawableHeight + top, getHeight());
        return new RectF(left, top, right, bottom);
    }

    /**
     * Cuts the box out of the current bitmap, shows the piece in place of the image and returns
     * it. Returns null when the image is not a BitmapDrawable or has no bitmap. Offsets from the
     * image edge are scaled to bitmap px, and the compound assignments truncate to int: box left
     * 100, image left 40 and scale 2.0 give x 120.
     */
    public Bitmap crop() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            int w = cropRect.cropRight - cropRect.cropLeft;
            int h = cropRect.cropBottom - cropRect.cropTop;

            int oriX0 = cropRect.cropLeft - cropRect.imageLeft;
            oriX0 *= cropRect.scale;
            int oriY0 = cropRect.cropTop - cropRect.imageTop;
            oriY0 *= cropRect.scale;
            int oriW = w;
            int oriH = h;
            // Holds the drawable shown before the first crop, since setImageBitmap below replaces
            // it in the view; releaseCachedDrawable clears this reference.
            if(cachedDrawable == null) {
                cachedDrawable = drawable;
            }
            oriW *= cropRect.scale;
            oriH *= cropRect.scale;

            Bitmap resourceBmp = bmpDrawable.getBitmap();
            if(resourceBmp == null) return null;
            int currentWidth = resourceBmp.getWidth();
            // Width and height are trimmed so the region ends at the bitmap's edge at most.
            if(oriX0 + oriW > currentWidth){
                oriW = currentWidth - oriX0;
            }
            int currentHeight = resourceBmp.getHeight();
            if(oriY0 + oriH > currentHeight){
                oriH = currentHeight - oriY0;
            }
            Bitmap clippedBmp = Bitmap.createBitmap(resourceBmp, oriX0, oriY0, oriW, oriH);
            // The view now displays the same bitmap object that is returned.
            setImageBitmap(clippedBmp);
            return clippedBmp;
        } else {
            return null;
        }
    }

    /**
     * A positive ratio fixes the ratio and re-centres the box in the image; zero or less returns
     * to free resizing and keeps the box as it is. Returns false, changing nothing, when the new
     * box would be narrower or shorter than minCropSize. Otherwise it returns true, including when
     * cropRect is null.
     */
    public boolean setAspectRatio(float aspectRatio) {
        if (cropRect != null) {
            if (aspectRatio > 0) {
                int imgWidth = cropRect.imageRight - cropRect.imageLeft;
                int imgHeight = cropRect.imageBottom - cropRect.imageTop;
                int cropWidth, cropHeight;
                int l, t, r, b;
                // If the ratio-scaled width is less than the image height, the box spans the full
                // image width and is centred vertically. Otherwise it spans the full height and is
                // centred horizontally. In both branches the one computed side is used for both
                // width and height.
                if (imgWidth * aspectRatio < imgHeight) {
                    l = cropRect.imageLeft;
                    r = cropRect.imageRight;
                    cropWidth = (int) (imgWidth * aspectRatio);
                    cropHeight = cropWidth;
                    t = cropRect.imageTop + ((imgHeight - cropHeight) / 2);
                    b = t + cropHeight;
                } else {
                    t = cropRect.imageTop;
                    b = cropRect.imageBottom;
                    cropHeight = (int) (imgHeight / aspectRatio);
                    cropWidth = cropHeight;
                    l = cropRect.imageLeft + ((imgWidth - cropWidth) / 2);
                    r = l + cropWidth;
                }

                // On false, fixedRatio, aspectRatio and the box keep their old values.
                if ((b - t) < minCropSize || r - l < minCropSize) {
                    return false;
                }
                cropRect.fixedRatio = true;
                cropRect.aspectRatio = aspectRatio;
                cropRect.cropLeft = l;
                cropRect.cropRight = r;
                cropRect.cropTop = t;
                cropRect.cropBottom = b;
            } else {
                cropRect.fixedRatio = false;
            }

            invalidate();
        }
        return true;
    }

    /**
     * Drops only this view's reference; the drawable itself is not recycled here.
     */
    public void releaseCachedDrawable() {
        if (cachedDrawable != null) {
            cachedDrawable = null;
        }
    }

    /**
     * Returns the bitmap shown now, so after crop() this is the cut piece.
     */
    public Bitmap getImageBitmap() {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            return bmpDrawable.getBitmap();
        }

        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The overlay and label are drawn after super.onDraw so they lie on top of the image.
        super.onDraw(canvas);
        drawOverlay(canvas);
        drawSizeLabel(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each layout resets the box to cover the whole drawn image, so a box the user dragged is
        // lost on relayout; only a fixed ratio is reapplied.
        super.onLayout(changed, left, top, right, bottom);

        RectF rc = getBitmapRect();
        cropRect.cropLeft = (int) rc.left;
        cropRect.imageLeft = cropRect.cropLeft;
        cropRect.cropTop = (int) rc.top;
        cropRect.imageTop = cropRect.cropTop;
        cropRect.cropRight = (int) rc.right;
        cropRect.imageRight = cropRect.cropRight;
        cropRect.cropBottom = (int) rc.bottom;
        cropRect.imageBottom = cropRect.cropBottom;
        Drawable drawable = getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) drawable;
            // Adding 0f makes the division below floating point: for a 1080 px bitmap drawn 540 px
            // wide, scale becomes 2.0.
            float width = cropRect.imageRight - cropRect.imageLeft + 0f;
            float bmpWidth = bmpDrawable.getIntrinsicWidth();
            cropRect.scale = bmpWidth / width;
            // Converts minCropBitmapSize (20 bitmap px) into view px, with a floor of minCropViewSize (130).
            // For example, scale 0.1 gives 200.
            int scaledMinSize = (int)(minCropBitmapSize / cropRect.scale);
            minCropSize = scaledMinSize > minCropViewSize ? scaledMinSize : minCropViewSize;
        }
        // Re-centres a fixed-ratio box inside the new image bounds. If it no longer fits,
        // setAspectRatio refuses and the full-image box set above stays.
        if (cropRect.fixedRatio) {
            setAspectRatio(cropRect.aspectRatio);
        }
        // Label text is 5% of the drawn image width, so a 540 px image gives 27 px.
        textPaint.setTextSize((cropRect.imageRight - cropRect.imageLeft) * 0.05f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        float x = event.getX();
        float y = event.getY();
        boolean done = false;
        if (action == MotionEvent.ACTION_DOWN) {
            if (cropRect.hitTest(x, y)) {
                done = true;
            }
        } else if (MotionEvent.ACTION_MOVE == action) {
            if(cropRect.dragHandle(x, y)) {
                done = true;
                invalidate();
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            cropRect.resetHandle();
            done = true;
        } else {
            done = true;
        }

        if (!done) return super.onTouchEvent(event);
        return true;
    }
}
