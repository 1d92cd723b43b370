/*
 * Manages a floating view that is added straight to a WindowManager. An attached flag keeps add,
 * update and remove calls in step with whether the view is actually in the window. initPosition
 * measures the view and sets it against the left or right screen edge. hideToEdge fades and
 * shrinks the view, then shifts it 30% of its size past an edge and marks it docked, and
 * showFromEdge undoes that shift. Every position change is written into the caller's LayoutParams
 * and pushed with updateViewLayout.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;

public class FloatActionCenterView extends FrameLayout {

    private AnimatorSet animatorSet;
    /**
     * True once a hideToEdge animation has finished and moved the view past an edge, and false
     * again after showFromEdge restores it.
     */
    private boolean docked;
    /**
     * Set when addToWindow succeeds, so updates and removal are skipped while the view is not in
     * the window and a second add is ignored.
     */
    private boolean attached;
    /**
     * Set after the first measure in initPosition, so the view is measured only once.
     */
    private boolean measured;
    private OnConfigurationChangedListener configListener;

    public FloatActionCenterView(Context context) {
        this(context, null);
    }

    public FloatActionCenterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatActionCenterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnConfigurationChangedListener {
        void onConfigChanged(Configuration newConfig);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }

    public boolean isHiddenToEdge() {
        return docked;
    }

    public void updateLayout(WindowManager windowManager, final WindowManager.LayoutParams layoutParams) {
        // Pushes the params only while the view is attached; refresh below does the same.
        if(!attached) return;
        if(windowManager != null && layoutParams != null) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void refresh(WindowManager windowManager, final WindowManager.LayoutParams layoutParams) {
        if(!attached) return;
        if(windowManager != null && layoutParams != null) {
            windowManager.updateViewLayout(this, layoutParams);
        }
    }

    public void removeFromWindow(WindowManager windowManager) {
        if(!attached) return;
        if(windowManager != null) {
            // Hidden before removal; addToWindow shows it again when it is re-added.
            hide();
            windowManager.removeView(this);
        }
        attached = false;
    }

    public void addToWindow(WindowManager windowManager, final WindowManager.LayoutParams layoutParams) {
        if(attached) {
            return;
        }
        if(windowManager == null || layoutParams == null) return;
        show();
        windowManager.addView(this, layoutParams);
        // Set only after addView returns, so null arguments leave the view unattached.
        attached = true;
    }

    // edge: 0 = left, 1 = right
    public void initPosition(WindowManager.LayoutParams layoutParams, int edge) {
        if(!measured) {
            // A measure spec of 0 is UNSPECIFIED with size 0, so the view takes its natural
            // wrapped size, which the x and y below depend on.
            measure(0, 0);
            measured = true;
        }
        if(layoutParams == null) return;
        switch(edge) {
            case 0:
                layoutParams.x = 0;
                break;

            case 1:
                // On a 1080 px wide screen, a 150 px wide view gets x = 930.
                layoutParams.x = ViewUtils.getDisplayMetrics().widthPixels - getMeasuredWidth();
                break;

            default:
                // An unknown edge returns here and leaves both x and y untouched.
                return;
        }
        // Puts the bottom of the view at three fifths of the screen height: 1920/5*3 = 1152, and a
        // 150 px height gives y = 1002.
        layoutParams.y = (ViewUtils.getDisplayMetrics().heightPixels / 5) * 3 - getMeasuredHeight();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Forwards each configuration change to the registered listener, if there is one.
        if(configListener != null) {
            configListener.onConfigChanged(newConfig);
        }
    }

    public void setOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        this.configListener = listener;
    }

    public void showFromEdge(WindowManager windowManager, final WindowManager.LayoutParams layoutParams, int edge) {
        if(!attached) return;
        if(animatorSet != null && animatorSet.isRunning()) {
            // end() jumps to the final values and runs onAnimationEnd, so a pending edge shift and
            // the docked flag are applied before they are checked below.
            animatorSet.end();
        }
        if(docked && layoutParams != null) {
            switch(edge) {
                case 0:
                    // Each case reverses the matching shift in hideToEdge; with a 100 px wide
                    // view, edge 0 moves x right by 30 px.
                    layoutParams.x = (int) (layoutParams.x + getMeasuredWidth() * 0.3F);
                    break;

                case 1:
                    layoutParams.x = (int) (layoutParams.x - (getMeasuredWidth() * 0.3F));
                    break;

                case 2:
                    layoutParams.y = (int) (layoutParams.y + getMeasuredHeight() * 0.3F);
                    break;

                case 3:
                    layoutParams.y = (int) (layoutParams.y - getMeasuredHeight() * 0.3F);
                    break;
            }
            setScaleX(1.0f);
            setScaleY(1.0f);
            layoutParams.alpha = 1.0f;
            if(windowManager != null) {
                windowManager.updateViewLayout(this, layoutParams);
                // docked is cleared only when the new params reach the window.
                docked = false;
            }
        }
    }

    public void hideToEdge(final WindowManager windowManager, final WindowManager.LayoutParams layoutParams, int edge) {
        // The animators are built on the first call only, so the alpha listener keeps the window
        // manager and params from that first call; later calls replace only the end listener.
        if(animatorSet == null) {
            // Fades from opaque to the alpha saved under float_window_alpha (1.0 when unset),
            // while the scale animator shrinks the view to 80%.
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(1.0f, PrefUtils.get("float_window_alpha", 1.0F));
            ValueAnimator scaleAnimator = ValueAnimator.ofFloat(1.0f, 0.8f);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.alpha = (float) animation.getAnimatedValue();
                    // Any exception from updateViewLayout is dropped so that one failing frame
                    // does not stop the animation.
                    try {
                        if (windowManager != null && layoutParams != null) {
                            windowManager.updateViewLayout(FloatActionCenterView.this, layoutParams);
                        }
                    } catch (Exception e) {}
                }
            });
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    setScaleX(scale);
                    setScaleY(scale);
                }
            });
            animatorSet = new AnimatorSet();
            animatorSet.setDuration(200);
            animatorSet.play(alphaAnimator).with(scaleAnimator);
        }
        // Drops the previous call's end listener so that only this call's edge and params are
        // used.
        animatorSet.removeAllListeners();
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if(layoutParams != null) {
                    // Edge 0 moves x left and edge 1 moves it right by 30% of the measured width;
                    // edges 2 and 3 move y up or down by 30% of the height, so part of the view
                    // lies off screen.
                    switch(edge) {
                        case 0:
                            layoutParams.x = (int) (layoutParams.x - (getMeasuredWidth() * 0.3F));
                            break;

                        case 1:
                            layoutParams.x = (int) (layoutParams.x + (getMeasuredWidth() * 0.3F));
                            break;

                        case 2:
                            layoutParams.y = (int) (layoutParams.y - (getMeasuredHeight() * 0.3F));
                            break;

                        case 3:
                            layoutParams.y = (int) (layoutParams.y + (getMeasuredHeight() * 0.3F));
                            break;
                    }
                    try {
                        if (windowManager != null) {
                            windowManager.updateViewLayout(FloatActionCenterView.this, layoutParams);
                        }
                    } catch (Exception e) {}
                    docked = true;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }
}
