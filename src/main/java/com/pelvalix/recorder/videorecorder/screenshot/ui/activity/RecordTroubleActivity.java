/*
 * A troubleshooting screen for recording. A radio choice of record mode is saved to "record_mode"
 * (1 for advanced, 2 for basic), and any change restarts a record request through
 * PermissionRequestActivity before closing. The other buttons open the help page or the feedback
 * screen, or just close.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RadioGroup;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class RecordTroubleActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    public static void start(Context context) {
        Intent intent = new Intent(context, RecordTroubleActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_record_trouble;
    }

    @Override
    protected void initViews() {
        RadioGroup radioGroup = findView(R.id.record_mode);
        // When the pref is unset, mode 1 (advanced) is checked. Values other than 1 and 2 leave
        // both radios unchecked.
        int mode = PrefUtils.get("record_mode", 1);
        if (1 == mode) {
            radioGroup.check(R.id.record_mode_advanced);
        } else if (2 == mode) {
            radioGroup.check(R.id.record_mode_basic);
        }
        // The listener is attached after the initial check, so restoring the saved mode does not
        // start a new record request.
        radioGroup.setOnCheckedChangeListener(this);
        findView(R.id.view_faq).setOnClickListener(this);
        findView(R.id.feedback).setOnClickListener(this);
        findView(R.id.cancel).setOnClickListener(this);
    }

    @Override
    protected void afterInit() {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.record_mode_advanced) {
            PrefUtils.put("record_mode", 1);
        } else if (checkedId == R.id.record_mode_basic) {
            PrefUtils.put("record_mode", 2);
        }
        // Starts a direct request with code 2 and then closes this screen.
        PermissionRequestActivity.startWithRequestCode(this, CoreService.ACTION_RECORD, 2);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancel only finishes, and ids matching none of the three buttons return without
        // finishing. The FAQ link carries the current locale's language code.
        if (id != R.id.cancel) {
            if (id != R.id.feedback) {
                if (id != R.id.view_faq) return;

                WebActivity.openUrl(this, String.format("https://help.app.example/recorder_help/index.html?lang=%s",
                        RecorderUtils.getCurrentLocale().getLanguage()));
            } else {
                FeedbackAPI.openFeedbackActivity();
            }
        }
        finish();
    }
}
