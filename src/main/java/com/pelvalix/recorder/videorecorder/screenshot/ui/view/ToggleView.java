/*
 * Draws an on/off switch as a track drawable with a knob drawable that slides across it, placing
 * the knob by an animated progress from 0 for off to 1 for on. The track comes from the
 * toggleTrack attribute into checkedDrawable, and the knob comes from toggleKnob into
 * uncheckedDrawable. setChecked stores the new state, animates progress, tells the listener and
 * refreshes the drawable state. That refresh adds state_checked through onCreateDrawableState and
 * pushes it to both drawables in drawableStateChanged. Nothing in the class changes the state on
 * touch; callers go through setChecked.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class ToggleView extends View {
  /**
   * Extra drawable state merged in while checked, so stateful drawables can show their checked
   * look.
   */
  private static final int[] STATE_CHECKED = new int[] {android.R.attr.state_checked};

  private boolean checked;

  private Drawable uncheckedDrawable;

  private Drawable checkedDrawable;

  private OnCheckedChangeListener listener;

  private ValueAnimator animator;

  /**
   * Knob position from 0, at the left, to 1, at the right; set to 1 in the constructor when
   * toggleChecked is true, so the knob starts at its end without animating.
   */
  private float progress;

  public ToggleView(Context context) {
    this(context, null);
  }

  public ToggleView(Context context, @Nullable AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ToggleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    // Without the track and knob attributes (made in code) the toggle has no drawables, and draws nothing.
    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.ToggleView);

    checkedDrawable = arr.getDrawable(R.styleable.ToggleView_toggleTrack);
    if (checkedDrawable != null) {
      // Making this view the callback lets a changing or animated track ask for a redraw, which
      // verifyDrawable then accepts.
      checkedDrawable.setCallback(this);
    }

    uncheckedDrawable = arr.getDrawable(R.styleable.ToggleView_toggleKnob);

    checked = arr.getBoolean(R.styleable.ToggleView_toggleChecked, false);
    if (checked) {
      progress = 1;
    }

    arr.recycle();
  }

  public boolean isChecked() {
    return checked;
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    Drawable d = checkedDrawable;
    int[] state = getDrawableState();
    if (d != null && d.isStateful()) {
      // setState returns true only when the drawable's look changed, so the redraw is skipped
      // otherwise.
      if (d.setState(state)) {
        invalidateDrawable(d);
      }
    }

    d = uncheckedDrawable;
    if (d != null && d.isStateful()) {
      if (d.setState(state)) {
        invalidateDrawable(d);
      }
    }
  }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
      // Room for STATE_CHECKED is reserved even when unchecked, because the array size is fixed
      // before the check.
      final int[] drawableState = super.onCreateDrawableState(extraSpace + STATE_CHECKED.length);
      if (isChecked()) {
        mergeDrawableStates(drawableState, STATE_CHECKED);
        return drawableState;
      }
      return drawableState;
    }

  @Override
  protected void onDraw(Canvas canvas) {
    if (checkedDrawable == null || uncheckedDrawable == null) {
      return;
    }

    int width = getMeasuredWidth(), height = getMeasuredHeight();

    int w0 = uncheckedDrawable.getIntrinsicWidth(), h0 = uncheckedDrawable.getIntrinsicHeight();

    int w1 = checkedDrawable.getIntrinsicWidth();
    int h1 = checkedDrawable.getIntrinsicHeight();
    // Half the height difference centers the track vertically on the knob: a knob 40 high and a
    // track 20 high give an offset of 10, insetting the track at top and bottom.
    int offset = (h0 - h1) / 2;

    int l = getPaddingLeft(), t = getPaddingTop(), pr = getPaddingRight(), pb = getPaddingBottom();
    checkedDrawable.setBounds(l, t + offset, width - l - pr, height - t - pb - offset);
    checkedDrawable.draw(canvas);

    // The knob's left edge travels from the left padding to w1 - w0 past it, so at progress 1 its
    // right edge meets the track's intrinsic right edge: with w1 100, w0 40 and no padding,
    // progress 0.5 places the knob from 30 to 70.
    uncheckedDrawable.setBounds((int) (l + progress * (w1 - w0)), t, (int) (l + w0 + progress * (w1 - w0)), height - t - pb);
    uncheckedDrawable.draw(canvas);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    // Without an exact size the view wraps its content: width from the track's intrinsic width,
    // height from the knob's, each plus padding.
    int measuredWidth = widthMode == MeasureSpec.EXACTLY ? widthSize :
        (widthMode == MeasureSpec.AT_MOST
            || widthMode == MeasureSpec.UNSPECIFIED ? getPaddingLeft() + getPaddingRight() + (checkedDrawable == null ? 0 : checkedDrawable.getIntrinsicWidth()) : widthSize);

    int measuredHeight = heightMode == MeasureSpec.EXACTLY ? heightSize :
        (heightMode == MeasureSpec.AT_MOST
            || heightMode == MeasureSpec.UNSPECIFIED ? getPaddingTop() + getPaddingBottom() + (uncheckedDrawable == null ? 0 : uncheckedDrawable.getIntrinsicHeight()) : heightSize);

    setMeasuredDimension(measuredWidth, measuredHeight);
  }

  public void setChecked(boolean checked) {
    if (this.checked != checked) {
      this.checked = checked;
      // One animator is created lazily and reused; start runs it from 0 to 1, while reverse runs
      // it back to 0, or turns it around from its current point if it is still running.
      if (animator == null) {
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
          @Override
          public void onAnimationUpdate(ValueAnimator animation) {
            progress = (float) animation.getAnimatedValue();
            invalidate();
          }
        });
        animator.setDuration(100);
      }

      if (checked) {
        animator.start();
      } else {
        animator.reverse();
      }

      // The listener fires at once, before the 100 ms animation ends, and isChecked already
      // returns the new value.
      if (listener != null) {
        listener.onCheckedChanged(this, checked);
      }

      // This re-runs onCreateDrawableState and then drawableStateChanged, so both drawables gain
      // or drop state_checked.
      refreshDrawableState();
    }
  }

  public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
    this.listener = listener;
  }

  @Override
  protected boolean verifyDrawable(Drawable who) {
    // Both drawables belong to this view, so their invalidation requests are accepted.
    return who == uncheckedDrawable || who == checkedDrawable || super.verifyDrawable(who);
  }

  public interface OnCheckedChangeListener {
    void onCheckedChanged(ToggleView view, boolean checked);
  }
}
