/*
 * A text button that, once startCountdown is called, disables itself and shows a label each second
 * from 60s down to 0s, then re-enables and shows the fetch-again text. The handler carries the
 * remaining count in each message's arg1 and resends itself, and isCounting reports whether a run
 * is in progress.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class VerifyCodeButton extends AppCompatTextView {

  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          int count = msg.arg1;
          // Post-decrement shows the received value and passes the next one on: arg1 60 shows 60s,
          // and after arg1 0 shows 0s the count is -1, so message 2 ends the run 60 seconds after
          // the start.
          setText(count-- + "s");
          if (count >= 0) {
            Message newMsg = obtainMessage();
            newMsg.arg1 = count;
            newMsg.what = msg.what;
            sendMessageDelayed(newMsg, 1000);
          } else {
            sendEmptyMessage(2);
          }
          break;
        case 2:
          setEnabled(true);
          counting = false;
          setText(R.string.fetch_again);
          break;
      }
    }
  };
  private boolean counting;

  public VerifyCodeButton(Context context) {
    super(context);
  }

  public VerifyCodeButton(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public VerifyCodeButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public void startCountdown() {
    setEnabled(false);
    counting = true;
    Message msg = handler.obtainMessage();
    msg.what = 1;
    msg.arg1 = 60;
    handler.sendMessage(msg);
  }

  public boolean isCounting() {
    return counting;
  }
}
