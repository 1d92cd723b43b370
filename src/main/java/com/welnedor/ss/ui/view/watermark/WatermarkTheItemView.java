/*
 * Shows one watermark bitmap as a movable item: contentMatrix places it on the canvas, and
 * originalPoints and currentPoints track its four corners and centre through that matrix. Touches
 * arrive through dispatchTouchEvent. It claims a gesture only when ACTION_DOWN lands on the
 * top-left close icon, the body or the bottom-right handle, then feeds every event of that gesture
 * to handleTouch until UP or CANCEL. handleTouch picks a mode on DOWN and on later events drags,
 * or rotates and scales around the centre. Each change is posted onto contentMatrix and mapped
 * back into currentPoints and boundsPoints. getBitmap lazily runs loadBitmaps, which subclasses
 * override to draw their own content.
 */
package com.welnedor.ss.ui.view.watermark;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

public class WatermarkTheItemView extends View {
    public static final int DEFAULT_SIZE = ViewUtils.dp2px(50.0F);
    public static final int DEFAULT_PADDING = ViewUtils.dp2px(10.0F);

    public interface OnCloseBtnClickListener {
        void onCloseButtonClick(WatermarkTheItemView view);
    }

    public interface OnSelectListener {
        void onSelected(WatermarkTheItemView view);
    }

    public float anchorX = 0;
    public float anchorY = 0;
    /**
     * translateX/Y, scaleFactor and rotation total the deltas passed to translate, scale and the
     * rotate methods. contentMatrix holds the actual transform, and setBitmap(b, scale) or
     * setContentMatrix replace it without touching these totals.
     */
    public float translateX = 0;
    public float translateY = 0;
    public float scaleFactor = 1;
    public float rotation = 0;

    protected Bitmap mainBitmap;
    protected Bitmap handleBitmap;
    protected Bitmap closeBitmap;
    /**
     * Untransformed corners in bitmap pixels, stored as x,y pairs in the order top-left,
     * top-right, bottom-right, bottom-left, then the centre. currentPoints is the same list mapped
     * through contentMatrix.
     */
    protected float[] originalPoints;
    protected float[] currentPoints;
    /**
     * Only pairs 0-1 and 4-5 are ever refreshed by syncPoints; they position and hit-test the
     * close icon and the handle.
     */
    protected float[] boundsPoints;
    protected RectF bounds;
    protected Matrix contentMatrix;
    /**
     * Half the side of the square hit area around each corner icon, set to 20dp in init.
     */
    protected float touchRadius = 0;

    protected float width = 0;
    protected float height = 0;

    protected float lastTouchX = 0;
    protected float lastTouchY = 0;

    /**
     * rotateOrScaleTo ignores touches at or beyond these pixel limits, or at or below zero.
     */
    protected float maxWidth = 1000;
    protected float maxHeight = 2000;

    /**
     * lastAngle is the handle's angle around the centre at the previous event, in degrees from 0
     * to 360. initialAngle records the first angle captured and is set only once.
     */
    protected float lastAngle = 0;
    protected float initialAngle = 0;

    protected boolean canMove = true;
    protected boolean canRotate = true;
    protected boolean canScale = true;
    protected boolean canDragBody = true;
    protected boolean angleCaptured = false;

    /**
     * Clearing initialized, as setInit does, forces getBitmap to call loadBitmaps. matrixChanged
     * marks a matrix from setContentMatrix that still has to be mapped into the points.
     */
    protected boolean initialized = false;
    protected boolean needRefresh = false;
    protected boolean selected = false;
    protected boolean matrixChanged = false;

    /**
     * True from a claimed ACTION_DOWN until UP or CANCEL; while it is set, this view consumes
     * every event.
     */
    private boolean touching;
    /**
     * 0 none, 1 close icon, 2 body drag, 3 rotate/scale handle; chosen in handleTouch on
     * ACTION_DOWN.
     */
    private int touchMode;
    private OnCloseBtnClickListener closeListener;
    private OnSelectListener selectListener;

    public WatermarkTheItemView(Context context) {
        super(context);
        init();
    }

    public WatermarkTheItemView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WatermarkTheItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns the y of the line through the two points at x. A zero slope, which slope also
     * reports for two identical points, returns y1.
     */
    public static float lineY(final float x, final float x1, final float y1, final float x2, final float y2) {
        final float m = slope(x1, y1, x2, y2);
        return (m == 0) ? y1 : m * x + intercept(m, x1, y1);
    }

    /**
     * Centres bmp on the top-left corner pair, where the close icon sits.
     */
    private void drawCenteredBitmap(final Canvas cvs, final Bitmap bmp) {
        cvs.drawBitmap(bmp,
                boundsPoints[0] - bmp.getWidth() / 2,
                boundsPoints[1] - bmp.getHeight() / 2,
                null);
    }

    private void drawContent(final Canvas cvs, final boolean isSelected) {

        // The filter adds antialiasing and bitmap filtering to every draw on this canvas,
        // smoothing the rotated or scaled bitmap.
        cvs.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        // getBitmap may run loadBitmaps here, so the first draw also builds the content and the
        // corner points.
        Bitmap bitmap = getBitmap(0);
        // An item whose bitmap was released or recycled, and that can't make it again, draws
        // nothing.
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        // contentMatrix alone places the bitmap on the canvas.
        cvs.drawBitmap(bitmap, contentMatrix, null);

        // A selected item gets the outline through the mapped corners and the close icon at the
        // top-left. It also gets the handle at the bottom-right when rotating or scaling is on.
        if (isSelected) {
            drawDashedOutline(cvs, currentPoints);
            drawCenteredBitmap(cvs, closeBitmap);
            if (canRotate || canScale) {
                cvs.drawBitmap(handleBitmap,
                        boundsPoints[4] - handleBitmap.getWidth() / 2,
                        boundsPoints[5] - handleBitmap.getHeight() / 2,
                        null);
            }
        }
    }

    public static void drawDashedOutline(final Canvas cvs, final float[] cp) {
        final Paint dashedPaint = new Paint();
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setColor(0xffff0000);
        dashedPaint.setStrokeWidth(2);
        // Dashes are 15 px on and 7 px off, starting 1 px into the pattern.
        dashedPaint.setPathEffect(new DashPathEffect(new float[]{15.0f, 7.0f, 15.0f, 7.0f}, 1));
        dashedPaint.setAntiAlias(true);
        // The lines join the mapped corners, so the outline follows any rotation rather than an
        // axis-aligned box.
        cvs.drawLine(cp[0], cp[1], cp[2], cp[3], dashedPaint);
        cvs.drawLine(cp[0], cp[1], cp[6], cp[7], dashedPaint);
        cvs.drawLine(cp[6], cp[7], cp[4], cp[5], dashedPaint);
        cvs.drawLine(cp[2], cp[3], cp[4], cp[5], dashedPaint);
    }

    /**
     * Corners are given in order begin, end, endop, beginop. First it checks that eventY lies
     * between edges begin-end and endop-beginop at eventX, then that eventX lies between edges
     * begin-beginop and end-endop at eventY. The swaps make each check independent of which line
     * is above or left. For an unrotated 100 by 50 box at the origin, (50, 25) passes both checks
     * and (50, 60) fails the first.
     */
    public static boolean containsPoint(final float eventX, final float eventY, final float beginX, final float beginY, final float endX, final float endY, final float endopX, final float endopY, final float beginopX, final float beginopY) {
        float lineUpper = lineY(eventX, beginX, beginY, endX, endY);
        float lineDown = lineY(eventX, endopX, endopY, beginopX, beginopY);
        if (lineUpper > lineDown) {
            float temp = lineDown;
            lineDown = lineUpper;
            lineUpper = temp;
        }
        if (eventY < lineUpper || eventY > lineDown) {
            return false;
        }
        lineUpper = lineX(eventY, beginX, beginY, beginopX, beginopY);
        lineDown = lineX(eventY, endX, endY, endopX, endopY);
        if (lineUpper > lineDown) {
            final float temp = lineDown;
            lineDown = lineUpper;
            lineUpper = temp;
        }
        return !(eventX < lineUpper) && !(eventX > lineDown);
    }

    public static float distance(final float x1, final float y1, final float x2, final float y2) {
        final float dx = x1 - x2;
        final float dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Solves the line through the two points for x at y. When slope reports zero it returns 0
     * instead of dividing.
     */
    public static float lineX(final float y, final float x1, final float y1, final float x2, final float y2) {
        final float m = slope(x1, y1, x2, y2);
        if (m == 0.0f) {
            return 0;
        }
        return (y - intercept(m, x1, y1)) / m;
    }

    public static float intercept(final float m, final float x, final float y) {
        return y - m * x;
    }

    /**
     * For distinct x values this is rise over run. A vertical pair gets a fixed constant chosen by
     * direction, and identical points get 0.
     */
    public static float slope(final float x1, final float y1, final float x2, final float y2) {
        if (x1 == x2) {
            if (y1 == y2) {
                return 0.0f;
            } else if (y1 < y2) {
                return 90.0f;
            } else {
                return 270.0f;
            }
        } else {
            return (y1 - y2) / (x1 - x2);
        }
    }

    /**
     * The fields still point at the recycled bitmaps. getBitmap reloads because mainBitmap then
     * reports isRecycled; a mainBitmap given through setBitmap can't be reloaded, and the item then
     * draws nothing.
     */
    public void recycleAll() {
        if (mainBitmap != null) {
            mainBitmap.recycle();
        }
        if (closeBitmap != null) {
            closeBitmap.recycle();
        }
        if (handleBitmap != null) {
            handleBitmap.recycle();
        }
    }

    /**
     * postTranslate applies the shift after any existing rotation and scale, so the offsets are in
     * view pixels. The points are remapped so that hit tests follow at once.
     */
    public void translate(final float xDiff, final float yDiff) {
        translateX += xDiff;
        translateY += yDiff;
        contentMatrix.postTranslate(xDiff, yDiff);
        contentMatrix.mapPoints(currentPoints, originalPoints);
        syncPoints();
    }

    /**
     * Records the angle from the centre (currentPoints 8 and 9) to the touch, with y pointing down
     * so the angle grows clockwise on screen. asin yields -90 to 90, and the signs of dx and dy
     * pick the quadrant: dx=-10, dy=0 gives 180; dx=10, dy=-10 gives 315; dx=-10, dy=-10 gives
     * 225. A touch exactly on the centre makes asin NaN and leaves lastAngle as it was.
     */
    public void captureStartAngle(final float eventX, final float eventY) {
        final float dx = eventX - this.currentPoints[8];
        final float dy = eventY - this.currentPoints[9];
        float angle = (float) (Math.asin(dy / Math.sqrt(dx * dx + dy * dy)) * 180.0 / Math.PI);
        if (!Float.isNaN(angle)) {
            if (dx >= 0 && dy >= 0) {
                this.lastAngle = angle;
            } else if (dx < 0 && dy >= 0) {
                this.lastAngle = 180 - angle;
            } else if (dx >= 0 && dy < 0) {
                angle += 360.0f;
                this.lastAngle = angle;
            } else if (dx < 0 && dy < 0) {
                this.lastAngle = 180 - angle;
            }
        }
        if (!angleCaptured) {
            angleCaptured = true;
            initialAngle = lastAngle;
        }
    }

    /**
     * Unlike rotateAndRefresh, this leaves the points unmapped; rotateOrScaleTo relies on the
     * scale call that follows to remap them.
     */
    public void rotate(final float r, final float anchorx, final float anchory) {
        rotation += r;
        contentMatrix.postRotate(r, anchorx, anchory);
    }

    public void scale(final float xScale, final float yScale, final float px, final float py) {
        // Only xScale feeds scaleFactor; the call in rotateOrScaleTo passes the same factor for
        // both axes.
        scaleFactor *= xScale;
        contentMatrix.postScale(xScale, yScale, px, py);
        contentMatrix.mapPoints(currentPoints, originalPoints);
        syncPoints();
    }

    public boolean hitsTopLeft(final float eventX, final float eventY) {
        final float top_left_x = boundsPoints[0];
        final float top_left_y = boundsPoints[1];
        // The hit area is a square reaching touchRadius each way from the top-left corner.
        return top_left_x - touchRadius <= eventX && top_left_x + touchRadius >= eventX && top_left_y + touchRadius >= eventY && top_left_y - touchRadius <= eventY;
    }

    public boolean hitsBottomRight(final float eventX, final float eventY) {
        final float bottom_right_x = boundsPoints[4];
        final float bottom_right_y = boundsPoints[5];
        return bottom_right_x - touchRadius <= eventX && bottom_right_x + touchRadius >= eventX && bottom_right_y + touchRadius >= eventY && bottom_right_y - touchRadius <= eventY;
    }

    public boolean hitsBody(final float eventX, final float eventY) {
        return WatermarkTheItemView.containsPoint(eventX, eventY, this.currentPoints[0], this.currentPoints[1], this.currentPoints[2], this.currentPoints[3], this.currentPoints[4], this.currentPoints[5], this.currentPoints[6], this.currentPoints[7]);
    }

    public boolean hitTest(final float eventX, final float eventY, final int action) {
        // The bottom-right handle claims the gesture whatever canRotate and canScale are, but
        // rotateOrScaleTo then does nothing if both are off.
        return action == MotionEvent.ACTION_DOWN && ((canMove && hitsTopLeft(eventX, eventY)) || (canDragBody && hitsBody(eventX, eventY)) || hitsBottomRight(eventX, eventY));
    }

    public int getTouchMode() {
        return touchMode;
    }

    public void rotateAndRefresh(final float r, final float anchorx, final float anchory) {
        rotation += r;
        contentMatrix.postRotate(r, anchorx, anchory);
        contentMatrix.mapPoints(currentPoints, originalPoints);
        syncPoints();
    }

    /**
     * Hook that gates ACTION_MOVE in handleTouch: returning false skips the move and makes
     * handleTouch return false. In this class every point is allowed.
     */
    public boolean isTouchAllowed(final float eventX, final float eventY) {
        return true;
    }

    /**
     * Moves by the change since the previous event. handleTouch updates lastTouchX/Y after this
     * call, so each move applies only its own delta.
     */
    private void dragTo(final float touchX, final float touchY) {
        final float diffX = touchX - lastTouchX;
        final float diffY = touchY - lastTouchY;
        translate(diffX, diffY);
    }

    private void rotateOrScaleTo(final float touchX, final float touchY) {
        if (!canRotate && !canScale) {
            return;
        }
        final float centerX = currentPoints[8];
        final float centerY = currentPoints[9];
        // Touches outside the open ranges 0 to maxWidth and 0 to maxHeight cause neither rotation
        // nor scaling.
        if (touchX <= 0 || touchX >= maxWidth || touchY <= 0 || touchY >= maxHeight) {
            return;
        }
        float angle = 0;
        if (canRotate) {
            final float dx = touchX - centerX;
            final float dy = touchY - centerY;
            final float asinAngle = (float) (Math.asin(dy / Math.sqrt(dx * dx + dy * dy)) * 180.0 / Math.PI);
            if (!Float.isNaN(asinAngle)) {
                if (dx >= 0 && dy >= 0) {
                    angle = asinAngle;
                } else if (dx < 0 && dy >= 0) {
                    angle = 180 - asinAngle;
                } else if (dx >= 0 && dy < 0) {
                    angle = 360.0f + asinAngle;
                } else if (dx < 0 && dy < 0) {
                    angle = 180 - asinAngle;
                }
            }
            if (canScale) {
                // Turns by the change since the last event, so going from 80 to 95 degrees rotates
                // 15 degrees about the centre. A wrap from 355 to 5 gives -350, the same turn as
                // +10. With scaling on, the scale call below remaps the points.
                rotate(angle - lastAngle, centerX, centerY);
            } else {
                rotateAndRefresh(angle - lastAngle, centerX, centerY);
            }
            lastAngle = angle;
        }
        if (canScale) {
            final float dist1 = distance(touchX, touchY, centerX, centerY);
            final float dist2 = distance(lastTouchX, lastTouchY, centerX, centerY);
            // The ratio compares the touch's distance from the centre now with that at the last
            // event: 100 px before and 150 px now scales by 1.5.
            final float ratio = dist1 / dist2;
            scale(ratio, ratio, centerX, centerY);
        }
    }

    /**
     * Copies the top-left pair, and the bottom-right pair when rotating or scaling is enabled,
     * from currentPoints into boundsPoints, where the icons are drawn and hit.
     */
    public void syncPoints() {
        boundsPoints[0] = currentPoints[0];
        boundsPoints[1] = currentPoints[1];
        if (canRotate || canScale) {
            if (boundsPoints.length > 5) {
                boundsPoints[4] = currentPoints[4];
                boundsPoints[5] = currentPoints[5];
            }
        }
    }

    public void setOnCloseBtnClickListener(OnCloseBtnClickListener listener) {
        this.closeListener = listener;
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public boolean handleTouch(final float touchX, final float touchY, final int action) {
        // On DOWN the close icon is checked first, then the handle, then the body, so an icon
        // overlapping the body wins.
        if (action == MotionEvent.ACTION_DOWN) {
            if (canMove && hitsTopLeft(touchX, touchY)) {
                touchMode = 1;
            } else if (hitsBottomRight(touchX, touchY)) {
                captureStartAngle(touchX, touchY);
                touchMode = 3;
            } else if (canDragBody && hitsBody(touchX, touchY)) {
                touchMode = 2;
            } else {
                touchMode = 0;
            }
            lastTouchX = touchX;
            lastTouchY = touchY;
        }
        if (action == MotionEvent.ACTION_UP) {
            // The close listener fires only if the gesture began on the close icon and ends within
            // its hit square. The mode reset below keeps UP from dragging.
            if (touchMode == 1 && canMove && hitsTopLeft(touchX, touchY)) {
                if (closeListener != null) {
                    closeListener.onCloseButtonClick(this);
                }
            }
            touchMode = 0;
        }
        // Non-move events always pass. A DOWN only records the touch, and later events act on the
        // mode chosen at DOWN.
        if (isTouchAllowed(touchX, touchY) || action != MotionEvent.ACTION_MOVE) {
            if (action != MotionEvent.ACTION_DOWN) {
                switch (getTouchMode()) {
                    case 2: {
                        dragTo(touchX, touchY);
                        break;
                    }
                    case 3: {
                        rotateOrScaleTo(touchX, touchY);
                        break;
                    }
                }
            }
            lastTouchX = touchX;
            lastTouchY = touchY;
            invalidate();
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // hitTest can be true only for ACTION_DOWN, so selection and the select listener happen
        // once per gesture.
        if (hitTest(event.getX(), event.getY(), action)) {
            touching = true;
            selected = true;
            if (selectListener != null) {
                selectListener.onSelected(this);
            }
        }
        // Once a gesture is claimed, every event through UP or CANCEL goes to handleTouch and is
        // consumed, even after the finger leaves the item. Unclaimed events fall through to the
        // default dispatch.
        if (touching) {
            handleTouch(event.getX(), event.getY(), action);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    protected void initPoints() {
        // The corners run clockwise from top-left in bitmap coordinates, followed by the centre.
        // currentPoints starts as an untransformed copy until a mapPoints call.
        originalPoints = new float[]{bounds.left, bounds.top, bounds.right, bounds.top, bounds.right, bounds.bottom,
                bounds.left, bounds.bottom, (bounds.right + bounds.left) / 2, (bounds.bottom + bounds.top) / 2};
        currentPoints = originalPoints.clone();
        boundsPoints = new float[]{bounds.left, bounds.top, bounds.right, bounds.top, bounds.right, bounds.bottom};
    }

    public Bitmap getBitmap(int textColor) {
        // wasInitialized is read before loadBitmaps sets initialized, so on a first load the
        // refresh hook runs only when needRefresh is set.
        boolean wasInitialized = initialized;
        if (!initialized || this.mainBitmap == null || this.mainBitmap.isRecycled()) {
            loadBitmaps();
        }
        if (wasInitialized || needRefresh) {
            clearRefreshFlag(textColor);
        }
        return mainBitmap;
    }

    private void init() {
        contentMatrix = new Matrix();
        touchRadius = ViewUtils.dp2px(20.0F);
        // width and height are 0 here, so bounds stays empty until loadBitmaps sizes it to the
        // bitmap.
        bounds = new RectF(0, 0, width, height);
    }

    public void loadBitmaps() {
        initialized = true;
        // mainBitmap comes from setBitmap; once released or recycled there is nothing to load.
        if (this.mainBitmap == null || this.mainBitmap.isRecycled()) {
            return;
        }
        // The icons are decoded again on every load.
        this.handleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_watermark_btn);
        closeBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_edit_close);
        // bounds takes the bitmap's pixel size, and initPoints rebuilds the points from it,
        // discarding any earlier mapping.
        bounds.set(0, 0, this.mainBitmap.getWidth(), this.mainBitmap.getHeight());
        initPoints();
        if (matrixChanged) {
            matrixChanged = false;
            contentMatrix.mapPoints(currentPoints, originalPoints);
            syncPoints();
        }
    }

    /**
     * In this class it only clears needRefresh; textColor comes from getBitmap.
     */
    public void clearRefreshFlag(int textColor) {
        needRefresh = false;
    }

    public void releaseBitmap() {
        if (mainBitmap != null) {
            mainBitmap.recycle();
        }
        // With mainBitmap null, the next getBitmap call runs loadBitmaps, which makes it again only
        // where a subclass draws its own.
        mainBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas, selected);
    }

    public Matrix getContentMatrix() {
        return contentMatrix;
    }

    public void setBitmap(Bitmap b) {
        this.mainBitmap = b;
    }

    /**
     * With initialized cleared, the next getBitmap call runs loadBitmaps again.
     */
    public void setInit() {
        this.initialized = false;
    }

    public void setNeedRefresh(boolean needRefresh) {
        this.needRefresh = needRefresh;
    }

    public void setBitmap(Bitmap b, float scale) {
        this.mainBitmap = b;
        // setScale replaces the whole matrix, dropping any earlier translation or rotation.
        // translateX, rotation and scaleFactor keep their totals.
        contentMatrix.setScale(scale, scale);
    }

    public void setItemSelected(boolean selected) {
        this.selected = selected;
        invalidate();
    }

    public void setContentMatrix(Matrix contentMatrix) {
        // The matrix is stored by reference, so the caller and this view share later changes.
        // matrixChanged makes the next loadBitmaps map the points through it.
        this.contentMatrix = contentMatrix;
        matrixChanged = true;
    }
}
