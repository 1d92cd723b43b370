/*
 * Shows a three-second countdown and then starts recording. The launch intent carries the capture
 * result code and the consent data, and when the animation ends the whole intent is handed to
 * CoreService.startRecording. Leaving early cancels the animation with its listeners removed, so
 * no recording starts.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;

public class RecorderReadyActivity extends BaseActivity {

    /**
     * The animator runs from 3 down to 0 over 3000 ms. The default interpolator accelerates and
     * then decelerates, so the digits do not change at even one-second steps.
     */
    private int startValue = 3;
    private int endValue = 0;

    private TextView countdownText;
    private ValueAnimator valueAnimator;

    public static void start(Context context, int resultCode, Intent data) {
        Intent intent = new Intent(context, RecorderReadyActivity.class);
        intent.putExtra(CoreService.EXTRA_RESULT_CODE, resultCode);
        // Copies the consent extras into this intent, so the intent handed to CoreService at the
        // end holds both the result code and the data.
        intent.putExtras(data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_record_ready;
    }

    @Override
    protected void initViews() {
        countdownText = findView(R.id.root_view);
    }

    @Override
    protected void initData() {
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        valueAnimator = ValueAnimator.ofInt(startValue, endValue);
        valueAnimator.setDuration(3000L);
        valueAnimator.start();

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int number = (int) animation.getAnimatedValue();
                countdownText.setText(String.valueOf(number));
            }
        });

        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                countdownText.setVisibility(View.GONE);
                finish();
                CoreService.startRecording(RecorderReadyActivity.this, intent);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void afterInit() {

    }

    @Override
    protected void releaseData() {
        // Leaving during the countdown cancels it without starting the recording.
        if (valueAnimator != null) {
            // cancel() also invokes onAnimationEnd, so the listeners must be removed first or
            // recording would still start.
            valueAnimator.removeAllListeners();
            valueAnimator.cancel();
        }
    }
}
