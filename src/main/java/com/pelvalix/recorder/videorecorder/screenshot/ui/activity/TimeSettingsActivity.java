package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Sets the time after which a recording stops by itself, then goes on with the request it was opened for.
 * The time is kept in seconds under "timer_stop_time" (0: no limit), which the floating window's
 * recording timer reads.
 */
public class TimeSettingsActivity extends BaseActivity {

    private NumberPicker minutesPicker;
    private NumberPicker secondsPicker;

    public static void launch(Context context, String action, boolean useNewTask) {
        Intent intent = new Intent(context, TimeSettingsActivity.class).setAction(action);
        if (useNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_time_settings;
    }

    @Override
    protected void initViews() {
        long stopTime = PrefUtils.get("timer_stop_time", 0L);
        minutesPicker = findView(R.id.time_settings_minutes);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(120);
        minutesPicker.setValue((int) Math.min(stopTime / 60, 120));
        secondsPicker = findView(R.id.time_settings_seconds);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);
        secondsPicker.setValue((int) (stopTime % 60));
        findView(R.id.time_settings_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.put("timer_stop_time", minutesPicker.getValue() * 60L + secondsPicker.getValue());
                PermissionRequestActivity.startWithFinishFlag(TimeSettingsActivity.this, getIntent().getAction(), false);
                finish();
            }
        });
    }
}
