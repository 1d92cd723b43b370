/*
 * Draws a horizontal track with two draggable thumbs that pick a time range within totalDuration,
 * plus an optional white playback cursor. onLayout derives all geometry from the view height and
 * builds the ThumbPair, so a layout pass must come before any touch reaches the pair. A gesture
 * goes through pressThumb on down, moveThumb on each move and notifyChange on up or cancel.
 * notifyChange turns both thumb positions into times for the listener. Thumb and ThumbPair read
 * the outer view's fields, such as startX, trackLength and the paints, directly.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TimePicker extends View {
  private Paint linePaint, thumbPaint;

  private int lineColor = 0xFFC3C3C3;
  private int selectedColor = 0xFF00AFFE;
  private int unselectedColor = 0xFF999999;

  private float centerY, startX;
  private float lineY, trackLength;
  private float thumbRadius;


  /**
   * Length of the whole track in seconds, since thumb labels split it into minutes and seconds;
   * the default is 1200, or 20 minutes.
   */
  private float totalDuration = 20 * 60;
  private float paddingBottom;
  private int viewWidth;

  private ThumbPair thumbPair;

  /**
   * Fraction of the track, expected from 0 to 1, where the playback cursor sits; at 0 or below no
   * cursor is drawn.
   */
  private float progress;
  private OnTimeRangeChangeListener listener;

  public TimePicker(Context context) {
    super(context);
    initPaints();
  }

  public TimePicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints();
  }

  public TimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initPaints();
  }

  private void initPaints() {
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setDither(true);
    linePaint.setStyle(Paint.Style.STROKE);
    linePaint.setTextAlign(Paint.Align.CENTER);
    linePaint.setStrokeCap(Paint.Cap.BUTT);
    linePaint.setStrokeJoin(Paint.Join.ROUND);

    thumbPaint = new Paint();
    thumbPaint.setAntiAlias(true);
    thumbPaint.setStyle(Paint.Style.FILL);
    thumbPaint.setTextAlign(Paint.Align.CENTER);
    thumbPaint.setStrokeCap(Paint.Cap.ROUND);
  }

  /**
   * Puts both thumbs back at the track ends and hides the cursor, keeping whichever thumb is
   * selected; the change appears on the next redraw, and before the first layout only the cursor
   * is affected.
   */
  public void reset() {
    progress = 0;
    if (thumbPair != null) {
      thumbPair.leftThumb.x = startX;
      thumbPair.rightThumb.x = viewWidth - startX;
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    linePaint.setColor(lineColor);
    // The whole track is drawn in the neutral color first so the selected segment and thumbs drawn
    // by the pair, then the cursor, paint over it.
    canvas.drawLine(startX, lineY, viewWidth - startX, lineY, linePaint);

    if (thumbPair != null) {
      thumbPair.draw(canvas);
    }

    if (progress > 0) {
      // For example startX 30, trackLength 440 and progress 0.5 put the cursor at x 250.
      float cursorX = startX + trackLength * progress;
      thumbPaint.setColor(Color.WHITE);
      thumbPaint.setStrokeWidth(thumbRadius * 0.5f);
      canvas.drawLine(cursorX, lineY - thumbRadius, cursorX, lineY + thumbRadius, thumbPaint);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    paddingBottom = getPaddingBottom();
    viewWidth = right - left;
    // Geometry scales with the height less bottom padding: a height of 100 gives centerY 50 for
    // the labels, lineY 75 for the track, startX 30 as the side margin and thumbRadius about 10.9,
    // which also sets the track stroke width; with a width of 500 the track is 440 long.
    float height = bottom - top - paddingBottom;
    centerY = height * 0.5f;
    lineY = height * 0.75f;
    startX = height * 0.3f;
    trackLength = viewWidth - startX - startX;
    thumbRadius = height * 0.1086f;
    linePaint.setStrokeWidth(thumbRadius);
    // The pair is built only on the first layout, so later layouts keep the thumb positions rather
    // than moving them back to the ends.
    if (thumbPair == null) {
      thumbPair = new ThumbPair(viewWidth, height);
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int action = event.getAction();
    float x = event.getX();
    if (action == MotionEvent.ACTION_DOWN) {
      // A down that misses both thumbs goes to the default View handling; a hit stops parents such
      // as scroll containers from taking over the drag.
      if (!thumbPair.pressThumb(x)) {
        return super.onTouchEvent(event);
      } else {
        getParent().requestDisallowInterceptTouchEvent(true);
      }
    } else if (MotionEvent.ACTION_MOVE == action) {
      if (!thumbPair.moveThumb(x)) {
        return super.onTouchEvent(event);
      } else {
        invalidate();
      }
    } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
      // The listener hears about the range only when a gesture ends, not during the drag.
      thumbPair.notifyChange();
    }
    return true;
  }

  //=====================================================================
  //                     Public method
  //=====================================================================


  public void setPickerTimeListener(OnTimeRangeChangeListener listener) {
    this.listener = listener;
  }

  public void setProgress(float progress) {
    this.progress = progress;
    invalidate();
  }

  public void setTotalDuration(float totalDuration) {
    this.totalDuration = totalDuration;
    invalidate();
  }

  //=====================================================================
  //                     Inner classes
  //=====================================================================


  public interface OnTimeRangeChangeListener {
    void onRangeChanged(float leftTime, float rightTime, boolean leftSelected);
  }

  private class Thumb {
    boolean selected;
    float x;
    float bottom;

    private String getTimeText() {
      // Position maps linearly to seconds and the cast truncates: with startX 30, trackLength 440
      // and totalDuration 1200, x 250 gives 600 seconds, shown as 10:00.
      int totalSeconds = (int) ((x - startX) / trackLength * totalDuration);
      return formatTime(totalSeconds);
    }

    private String formatTime(int totalSeconds) {
      int minutes = totalSeconds / 60;
      int seconds = totalSeconds % 60;
      return String.format("%02d:%02d", minutes, seconds);
    }

    private void draw(Canvas canvas) {
      float thumbPainWidth = thumbRadius * 0.25f;
      float thumbtextSize = thumbRadius * 0.5f;

      // A wider translucent white stroke drawn first leaves a light outline around the colored
      // stem drawn over it.
      thumbPaint.setStrokeWidth(thumbPainWidth + 2);
      thumbPaint.setColor(0xAAFFFFFF);
      canvas.drawLine(x, centerY + thumbtextSize, x, bottom - 2, thumbPaint);

      thumbPaint.setStrokeWidth(thumbPainWidth);
      thumbPaint.setColor(selected ? selectedColor : unselectedColor);
      canvas.drawLine(x, centerY + thumbtextSize, x, bottom - 2, thumbPaint);

      thumbPaint.setStrokeWidth(thumbRadius);
      // With the round stroke cap set in initPaints, each point is a dot of diameter thumbRadius,
      // one at the top of the stem and one near its bottom.
      canvas.drawPoint(x, centerY + thumbtextSize, thumbPaint);
      canvas.drawPoint(x, bottom - thumbtextSize, thumbPaint);

      thumbPaint.setStrokeWidth(thumbPainWidth);
      thumbPaint.setTextSize(thumbRadius * 2.f);
      String text = getTimeText();
      // The time label sits above the stem and is centered on x because the paint aligns text to
      // the center.
      canvas.drawText(text, x, centerY - thumbRadius, thumbPaint);
    }

    private boolean hitTest(float touchX) {
      float distance = Math.abs(x - touchX);
      // A touch within 60 pixels of the thumb counts as a hit and marks it selected; pressThumb
      // tests the left thumb first, so it wins when both are in reach.
      if (distance < 60) {
        selected = true;
        return true;
      }
      return false;
    }
  }

  private class ThumbPair {
    Thumb leftThumb;
    Thumb rightThumb;
    float dragStartX;
    float downX;
    float minGap;

    ThumbPair(int viewWidth, float viewHeight) {
      leftThumb = new Thumb();
      rightThumb = new Thumb();

      leftThumb.bottom = viewHeight;
      rightThumb.bottom = viewHeight;

      leftThumb.x = startX;
      rightThumb.x = viewWidth - startX;

      leftThumb.selected = true;

      // The thumbs must stay at least two side margins apart, 60 pixels when startX is 30.
      minGap = startX * 2f;
    }

    private void notifyChange() {
      // Times use the same units as totalDuration; leftSelected tells the listener which thumb was
      // pressed last.
      if (listener != null && (leftThumb.selected || rightThumb.selected)) {
        listener.onRangeChanged((leftThumb.x - startX) / trackLength * totalDuration, (rightThumb.x - startX) / trackLength * totalDuration, leftThumb.selected);
      }
      TimePicker.this.invalidate();
    }

    private boolean pressThumb(float touchX) {
      downX = touchX;
      Thumb unselectedThumb;
      if (leftThumb.hitTest(touchX)) {
        dragStartX = leftThumb.x;
        unselectedThumb = rightThumb;
      } else if (rightThumb.hitTest(touchX)) {
        dragStartX = rightThumb.x;
        unselectedThumb = leftThumb;
      } else {
        return false;
      }
      // Clearing the other thumb leaves exactly one selected, which moveThumb relies on to pick
      // the thumb to drag.
      unselectedThumb.selected = false;
      return true;
    }

    private boolean moveThumb(float touchX) {
      float left;
      Thumb selectedThumb;
      if (leftThumb.selected) {
        selectedThumb = leftThumb;
        // The thumb moves by the finger's offset from the down point rather than jumping to the
        // finger; the gap rule is applied before the track-end rule, so the end wins: with the
        // right thumb at 470 and minGap 60 the left thumb stops at 410, and never left of startX.
        left = dragStartX + touchX - downX;
        if (left > rightThumb.x - minGap) {
          left = rightThumb.x - minGap;
        }
        if (left < startX) {
          left = startX;
        }
      } else if (rightThumb.selected) {
        selectedThumb = rightThumb;
        left = dragStartX + touchX - downX;
        if (left < leftThumb.x + minGap) {
          left = leftThumb.x + minGap;
        }
        if (left > viewWidth - startX) {
          left = viewWidth - startX;
        }
      } else {
        return false;
      }
      selectedThumb.x = left;
      TimePicker.this.invalidate();
      return true;
    }

    void draw(Canvas canvas) {
      linePaint.setColor(selectedColor);
      // The segment between the thumbs is painted in the selected color over the gray track, using
      // the track's stroke width.
      canvas.drawLine(leftThumb.x, lineY, rightThumb.x, lineY, linePaint);
      leftThumb.draw(canvas);
      rightThumb.draw(canvas);
    }
  }

}
