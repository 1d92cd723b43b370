/*
 * Draws an image inside an editable frame and turns touch gestures into moves, rotations and
 * scaling of the view itself. The first transformable draw captures the measured size. Each later
 * draw shrinks the image to fit inside a frame inset by half of each corner icon, draws the frame
 * and the close and rotate icons, and stores padded hit areas for those icons. onTouchEvent reads
 * those hit areas: a drag from the bottom-right icon rotates and scales, a drag elsewhere
 * translates, a tap on the top-left icon hides the frame, and a tap inside the frame of a selected
 * view shows it again. A TransformListener may veto a scale or a move and is told of each change
 * that is applied.
 */
package com.welnedor.ss.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import android.support.v7.appcompat.R;

import com.qiniu.pili.droid.shortvideo.PLImageView;

/**
 * 可变换的图片控件，右下角控制旋转和缩放，左上角控制删除，可设定虚线或者实线
 */
public class PLTransformableImageView extends PLImageView
{
    /**
     * Frame line styles. The styled integer attribute is compared with these ordinals, so SOLID is
     * 0 and DASH is 1.
     */
    enum LineStyle
    {
        SOLID, DASH
    }

    /**
     * Callbacks for frame gestures. canScale and canMove are asked before a change is applied, and
     * a false answer leaves the view as it is.
     */
    public interface TransformListener
    {
        void onRotate(View view, float angle);

        void onScale(View view, float scaleX, float scaleY);

        /**
         * Receives the width and height the view would have at the proposed scale.
         */
        boolean canScale(float width, float height);

        /**
         * Receives mappedRect shifted by the proposed translation.
         */
        boolean canMove(float left, float top, float right, float bottom);

        void onMove(View view, float x, float y);

        void onClosed(View view);

        void onSelected(View view);
    }

    private Drawable rotateIcon;
    private int rotateIconWidth;
    private int rotateIconHeight;
    private Drawable closeIcon;
    private int closeIconWidth;
    private int closeIconHeight;
    private Paint borderPaint;

    private float borderWidth;
    private boolean showBorder = true;
    private boolean transformEnabled = true;
    /**
     * Set on the first transformable draw, after which contentRect keeps that first measured size.
     */
    private boolean initialized;
    private RectF contentRect;
    /**
     * Area the image is fitted into; a tap must also start inside it to select the view.
     */
    private RectF borderRect;
    /**
     * Touch areas of the icons, 10 px wider on each side than the icon and kept in the view's own
     * coordinates; they stay empty until an icon is drawn.
     */
    private RectF closeRect;
    private RectF rotateRect;

    /**
     * Degrees between the finger's starting direction around the view centre and the view's
     * rotation at that moment. Each move sets the rotation to the finger's angle minus this value,
     * so the view turns by exactly the angle the finger sweeps.
     */
    private double rotationAngle;
    /**
     * Scale about the view centre from the last accepted resize; it maps contentRect into
     * mappedRect.
     */
    private Matrix transformMatrix;
    private RectF mappedRect;

    private float downX;
    private float downY;
    /**
     * Screen position of the last event that reached the end of onTouchEvent; drag deltas are
     * measured from it.
     */
    private float lastRawX;
    private float lastRawY;
    private boolean rotateTouched;
    private boolean closeTouched;
    private TransformListener transformListener;
    private int touchSlop;
    /**
     * Undoes the view's own scale for the icon hit areas.
     */
    private Matrix handleMatrix;

    public PLTransformableImageView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // A drag must move at least half of this distance from the down point before it counts.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Attributes are read by index into this styleable array: the two icon drawables, then
        // frame width, colour, line style, dash length and gap length, each with a default.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, com.pelvalix.recorder.videorecorder.screenshot.R.styleable
                .PLTransformableImageView);

        rotateIcon = typedArray.getDrawable(6);
        if (rotateIcon != null)
        {
            rotateIconWidth = rotateIcon.getIntrinsicWidth();
            rotateIconHeight = rotateIcon.getIntrinsicHeight();
            // Bounds sit at the origin; onDraw translates the canvas to the icon's corner before
            // drawing it.
            rotateIcon.setBounds(0, 0, rotateIconWidth, rotateIconHeight);
        }

        closeIcon = typedArray.getDrawable(3);
        if (closeIcon != null)
        {
            closeIconWidth = closeIcon.getIntrinsicWidth();
            closeIconHeight = closeIcon.getIntrinsicHeight();
            closeIcon.setBounds(0, 0, closeIconWidth, closeIconHeight);
        }

        borderWidth = typedArray.getDimension(2, 2);
        int color = typedArray.getColor(0,
                getResources().getColor(R.color.bright_foreground_disabled_material_light));
        int lineStyle = typedArray.getInt(1,
                LineStyle.SOLID.ordinal());
        float dashWidth = typedArray.getDimension(5,
                6); float dashGap = typedArray.getDimension(4,
                4);
        typedArray.recycle();

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(color);
        borderPaint.setStrokeWidth(borderWidth);
        // The dash pattern draws dashWidth, skips dashGap and repeats; the solid style keeps the
        // plain stroke.
        if (lineStyle == LineStyle.DASH.ordinal())
        {
            borderPaint.setPathEffect(new DashPathEffect(new float[]{dashWidth, dashGap}, 0));
        }

        contentRect = new RectF();
        borderRect = new RectF();
        closeRect = new RectF();
        rotateRect = new RectF();
        mappedRect = new RectF();
        transformMatrix = new Matrix();
        handleMatrix = new Matrix();
    }

    /**
     * Stops drawing the frame and icons. Drags are then ignored until a tap on a selected view
     * shows the frame again.
     */
    public void hideBorder()
    {
        showBorder = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // 如果不可控，保持原样，直接返回
        if (!transformEnabled)
        {
            super.onDraw(canvas);
            return;
        }

        // Done here because the measured size is not known at construction. The initial
        // rotationAngle is replaced when a drag starts on the rotate icon.
        if (!initialized)
        {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            contentRect.set(0, 0, width, height);
            mappedRect.set(0, 0, width, height);
            rotationAngle = Math.atan2(height / 2, width / 2) * 180 / Math.PI;
            initialized = true;
        }

        // With the identity matrix mappedRect equals contentRect; after a resize it is the content
        // scaled about the centre.
        transformMatrix.mapRect(mappedRect, contentRect);

        float left = mappedRect.left;
        float top = mappedRect.top;
        float right = mappedRect.right;
        float bottom = mappedRect.bottom;

        // Inset by half of each corner icon plus the stroke width, so the icons straddle the frame
        // corners. Example: a 200x100 view with 40x40 icons and width 2 gives (22, 22, 178, 78).
        borderRect.set(left + closeIconWidth / 2f + borderWidth, top + closeIconHeight / 2f + borderWidth, right -
                rotateIconWidth / 2f - borderWidth, bottom - rotateIconHeight / 2f - borderWidth);

        float scaleX = borderRect.width() / mappedRect.width();
        float scaleY = borderRect.height() / mappedRect.height();
        // Taking the smaller ratio keeps the aspect ratio. In the example 156/200 = 0.78 and
        // 56/100 = 0.56, so the image is drawn at 0.56 about the centre.
        float scale = scaleX <= scaleY ? scaleX : scaleY;

        canvas.save();
        canvas.scale(scale, scale, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
        super.onDraw(canvas);
        canvas.restore();

        // With the frame hidden, only the fitted image is drawn.
        if (!showBorder)
        {
            return;
        }

        // 边框不能随父类缩放
        float inverseScaleX = 1 / getScaleX();
        float inverseScaleY = 1 / getScaleY();

        canvas.save();
        canvas.scale(inverseScaleX, inverseScaleY, getMeasuredWidth() / 2, getMeasuredHeight() / 2);

        // The line is centred half a stroke inward, so its inner edge meets borderRect and it does
        // not cover the fitted image.
        canvas.drawRect(left + closeIconWidth / 2f + borderWidth / 2, top + closeIconHeight / 2f + borderWidth / 2,
                right - rotateIconWidth / 2f - borderWidth / 2, bottom - rotateIconHeight / 2f - borderWidth / 2,
                borderPaint);

        // 删除图标
        if (closeIcon != null)
        {
            canvas.save();
            // The close icon's top-left corner sits on mappedRect's top-left corner.
            canvas.translate(left, top);
            closeIcon.draw(canvas);
            canvas.restore();

            closeRect.set(left - 10, top - 10, left + closeIconWidth + 10, top + closeIconHeight + 10);
        }

        // 旋转图标
        if (rotateIcon != null)
        {
            // The rotate icon's bottom-right corner sits on mappedRect's bottom-right corner.
            float rotateLeft = right - rotateIconWidth;
            float rotateTop = bottom - rotateIconHeight;
            canvas.save();
            canvas.translate(rotateLeft, rotateTop);
            rotateIcon.draw(canvas);
            canvas.restore();

            rotateRect.set(rotateLeft - 10, rotateTop - 10, rotateLeft + rotateIconWidth + 10, rotateTop +
                    rotateIconHeight + 10);
        }

        canvas.restore();

        // 图标不能随父类缩放
        handleMatrix.setScale(inverseScaleX, inverseScaleY, getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
        handleMatrix.mapRect(closeRect);
        handleMatrix.mapRect(rotateRect);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // getAction is compared without masking, so a second pointer's down or up never matches
        // these constants.
        int action = event.getAction();
        // Screen coordinates drive the drag deltas, because the view's own coordinates shift with
        // its translation, rotation and scale.
        float rawX = event.getRawX();
        float rawY = event.getRawY();

        if (action == MotionEvent.ACTION_DOWN)
        {
            downX = event.getX();
            downY = event.getY();

            // The close icon only counts while the frame is visible.
            if (showBorder && closeRect.contains(downX, downY))
            {
                closeTouched = true;
            }

            if (rotateRect.contains(downX, downY))
            {
                rotateTouched = true;
                float centerX = getX() + getWidth() / 2f;
                // The finger's angle around the view centre, less the current rotation. A finger
                // at 90 degrees with rotation 30 stores 60.
                rotationAngle = Math.atan2(rawY - (getY() + getHeight() / 2f), rawX - centerX) * 180 / Math.PI -
                        getRotation();
            }
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            // An unselected view ignores drags.
            if (!showBorder)
            {
                return true;
            }

            // A gesture that started on the close icon never moves the view.
            if (closeTouched)
            {
                return true;
            }

            float dx = rawX - lastRawX;
            float dy = rawY - lastRawY;

            double dis = Math.hypot(event.getX() - downX, event.getY() - downY);
            // Returning here skips the update of lastRawX and lastRawY, so the first accepted move
            // also includes the motion made inside the slop.
            if (dis < touchSlop / 2)
            {
                // 如果小于手指按下时的移动容差，不响应点击事件
                return true;
            }

            if (rotateTouched)
            {
                float centerX = getX() + getWidth() / 2f;
                // Example: with 60 stored and the finger now at 120 degrees, the rotation becomes
                // 60.
                float degrees = (float) (Math.atan2(rawY - (getY() + getHeight() / 2f), rawX - centerX) * 180 / Math
                        .PI - rotationAngle);
                setRotation(degrees);

                if (transformListener != null && degrees != 0)
                {
                    transformListener.onRotate(this, degrees);
                }

                // Averages the two scales suggested by the finger's screen delta. Example: width
                // 200, height 100, scale 1 and delta (10, 10) give (1.05 + 1.1) / 2 = 1.075;
                // dragging toward the top-left shrinks the view.
                float scale = (getScaleX() + dx / getWidth() + getScaleY() + dy / getHeight()) / 2f;

                float scaledWidth = getWidth() * scale;
                float scaledHeight = getHeight() * scale;
                boolean canScale = true;
                if (transformListener != null)
                {
                    canScale = transformListener.canScale(scaledWidth, scaledHeight);
                }
                if (canScale)
                {
                    setScaleX(scale);
                    setScaleY(scale);
                    // Kept equal to the view's scale so that onDraw's mappedRect grows with the
                    // view.
                    transformMatrix.setScale(scale, scale, getWidth() / 2f, getHeight() / 2f);
                    invalidate();

                    if (transformListener != null && scale != 0)
                    {
                        transformListener.onScale(this, scale, scale);
                    }
                }
            } else
            {
                // Translation adds up screen deltas, so the view follows the finger whatever its
                // rotation.
                float x = getTranslationX() + dx;
                float y = getTranslationY() + dy;

                boolean canMove = true;
                if (transformListener != null)
                {
                    // The proposed bounds: mappedRect offset by the new translation.
                    canMove = transformListener.canMove(mappedRect.left + x, mappedRect.top + y, mappedRect.right + x
                            , mappedRect.bottom + y);
                }
                if (canMove)
                {
                    setTranslationX(x);
                    setTranslationY(y);
                    if (transformListener != null)
                    {
                        transformListener.onMove(this, x, y);
                    }
                }
            }
        }

        // CANCEL ends a gesture the same way as UP, so a cancelled close tap still closes.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            if (closeTouched)
            {
                // Closing only hides the frame; the view stays in place and the listener decides
                // what to remove.
                showBorder = false;
                closeTouched = false;
                invalidate();

                if (transformListener != null)
                {
                    transformListener.onClosed(this);
                }
            } else if (rotateTouched)
            {
                rotateTouched = false;
            } else
            {
                // selector state
                if (isSelected())
                {
                    // down at the content area
                    if (borderRect.contains(downX, downY))
                    {
                        // Reached only when isSelected() is true and the tap began inside
                        // borderRect. Showing the frame here is what re-enables drags and the
                        // close icon.
                        if (!showBorder)
                        {
                            // 未被选中的情况下，点击后设置其被选中
                            showBorder = true;
                            invalidate();

                            if (transformListener != null)
                            {
                                transformListener.onSelected(this);
                            }
                        }
                    }
                }
            }
        }

        // Stored for every event that reaches this point, the down included, so the first move is
        // measured from the touch point.
        lastRawX = rawX;
        lastRawY = rawY;

        // Always consumes the event, so this view receives the rest of every gesture that starts
        // on it.
        return true;
    }

    public void setOnTransformClickListener(TransformListener listener)
    {
        transformListener = listener;
    }
}
