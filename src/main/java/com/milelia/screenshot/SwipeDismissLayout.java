package com.milelia.screenshot;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.dynamicanimation.animation.SpringAnimation;

public class SwipeDismissLayout extends LinearLayout {

    private RectF bounds;          // the bounds of the shape
    private Path clipPath = new Path();         // path to clip the canvas with
    private float cornerRadius = 40f;           // corner radius
    private float edgeLimit = 0f;

    private float moveX, downX, upX;
    private DismissCallback dismissListener;
    private float density;
    float restTranslation = 0;
    private Context context;
    private static final String translationProperty;

    // XOR-decodes the string constant
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int keyIndex = index;
                while (true) {
                    char current = chars[index];
                    int slot = keyIndex % 7;
                    chars[index] = (char) (current ^ (slot != 0
                            ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 84 : 105 : 113 : 50 : 78 : 13 : 8));
                    keyIndex++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = keyIndex;
            } while (length > index);
        }
        translationProperty = new String(chars).intern();
    }

    public SwipeDismissLayout(Context context) {
        super(context);
        density = ScreenUtils.getDensity(context);
        this.context = context;
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // gives other classes of the package access to the listener
    static DismissCallback getDismissListener(SwipeDismissLayout layout) {
        return layout.dismissListener;
    }

    private void updateClipPath() {
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

    public void animateTranslation(final View popupGroup, float start, float end, long duration) {
        AdOverlayHelper.dismissed = true;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(popupGroup, translationProperty, start, end);
        objectAnimator.setDuration(duration);
        objectAnimator.start();
        objectAnimator.addListener(new SwipeAnimatorListener(this));
    }

    public void setDismissListener(DismissCallback dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // clip the group viewport
        final int state = canvas.save();
        canvas.clipPath(clipPath);

        super.dispatchDraw(canvas);

        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
    }

    @Override
    public void draw(Canvas canvas) {
        // clip the viewport that will be drawn
        final int state = canvas.save();
        canvas.clipPath(clipPath);

        super.draw(canvas);

        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // cache the bounds
        bounds = new RectF(0, 0, w, h);
        updateClipPath(); /* need to re-calculate the path to clip whenever the size changes */
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int branchFlag = AdOverlayHelper.branchFlag;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getRawX();
                if (moveX >= 0 && moveX < edgeLimit) {
                    this.setTranslationX(moveX - getHeight());
                }
                this.setTranslationX(moveX - downX);
                if (branchFlag == 0) {
                    break;
                }
                // falls through
            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                if ((upX - downX) > (getWidth() / 2.5)) {
                    animateTranslation(this, moveX, getWidth(), 200);
                    if (branchFlag == 0) {
                        break;
                    }
                }
                // Short of the threshold the popup springs back; a swipe-out tells the dismiss
                // listener when its animation ends (SwipeAnimatorListener).
                if (dismissListener != null && branchFlag != 0) {
                    dismissListener.onDismiss();
                    if (branchFlag == 0) {
                        break;
                    }
                }
                float stiffness = 300f;
                float damping = 0.35f;

                SpringAnimation springAnimationX = SpringUtils.springTo(this, SpringAnimation.X, restTranslation, 0.0f, stiffness, damping);
                springAnimationX.start();
                break;

        }
        return true;
    }
}
