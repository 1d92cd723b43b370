/*
 * Shows a number that steps once per second from maxCount down to minCount, or up from minCount to
 * maxCount, animating each change, and calls the listener once the count passes its end.
 * readAttributes sets the range, direction and text style from XML and builds the tick runnable.
 * start posts that runnable on the main looper, and each tick shows the current value and
 * reschedules itself. setMaxCount changes the range only while no run is in progress.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class TimerView extends TextSwitcher implements ViewSwitcher.ViewFactory {

  private final static String TAG = "TimerView";
  private Handler handler;
  private Runnable tickRunnable;

  private int textColor =  Color.BLUE;

  private int textSize = 30;

  private int currentCount;
  private int maxCount = 3;
  private int minCount = 1;
  private boolean countingDown = true;

  private OnTimeOverListener onTimeOverListener;
  private boolean running;

  public TimerView(Context context) {
    this(context, null);
  }

  public TimerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    if (attrs != null) {
      TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TimerView);
      textColor = array.getColor(R.styleable.TimerView_timerTextColor, textColor);
      textSize = array.getDimensionPixelSize(R.styleable.TimerView_timerTextSize, textSize);
      maxCount = array.getInt(R.styleable.TimerView_timerMaxCount, maxCount);
      minCount = array.getColor(R.styleable.TimerView_timerMinCount, minCount);
      countingDown = array.getBoolean(R.styleable.TimerView_timerCountingDown, countingDown);
      array.recycle();
    }

    // The count starts at the end it moves away from.
    currentCount = countingDown ? maxCount : minCount;

    setInAnimation(context, R.anim.timer_in_anim);
    setOutAnimation(context, R.anim.timer_out_anim);
    setFactory(this);
    handler = new Handler(Looper.getMainLooper());
    tickRunnable = new Runnable() {
      @Override
      public void run() {
        // Ticks stop without calling the listener once the view is no longer attached to a window.
        if (!isAttachedToWindow()) {
          return;
        }

        running = true;
        // The end is found one tick after the last number is shown: with maxCount 3 and minCount 1
        // counting down, 3, 2 and 1 appear at 0, 1 and 2 seconds, and at 3 seconds the count 0 is
        // below 1, so the listener fires.
        boolean over = countingDown ? currentCount < minCount : currentCount > maxCount;
        if (over) {
          Log.v(TAG, "TimerView" + String.format(" => run: over %d, %d", currentCount, maxCount));
          handler.removeCallbacks(this);
          if (onTimeOverListener != null) {
            onTimeOverListener.onTimeOver();
          }
          running = false;
          return;
        }

        Log.v(TAG, "TimerView" + String.format(" => run: %d, %d", currentCount, maxCount));
        updateText();
        if (countingDown) {
          currentCount--;
        } else {
          currentCount++;
        }
        // Each tick reschedules itself one second later on the main thread; the number shown is
        // the value before this step.
        handler.postDelayed(this, 1000);
      }
    };
  }

  private void updateText() {
    setText(String.valueOf(currentCount));
  }

  public void start() {
    // Runs the first tick at once; the count is not rewound here, so a run continues from the
    // current count.
    handler.post(tickRunnable);
  }

  @Override
  public View makeView() {
        // Called by the switcher for each child TextView it animates between, so both children get
        // the configured color and size.
        TextView textView = new TextView(getContext());
        textView.setTextColor(textColor);
        textView.setTextSize(textSize);
        return textView;
  }

  public void setMaxCount(int maxCount) {
    if (!running) {
      this.maxCount = maxCount;
      // Apart from construction, this is the only place that rewinds the current count.
      this.currentCount = countingDown ? this.maxCount : minCount;
    }
  }

  public void setOnTimeOverListener(OnTimeOverListener listener) {
    this.onTimeOverListener = listener;
  }

  //===============================================================
  //                 Inner classes
  //===============================================================


  public interface OnTimeOverListener {
    void onTimeOver();
  }

}
