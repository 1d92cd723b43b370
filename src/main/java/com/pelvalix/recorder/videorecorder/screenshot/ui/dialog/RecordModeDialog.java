/*
 * Lets the user pick one of two record modes from a radio group, preselecting the one stored under
 * "record_mode". Both buttons share one click handler, which closes the dialog and turns the
 * tapped button's id into the mode number. The dialog does not write the preference; storing the
 * choice is left to the callback.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Picks the record mode: 1 advanced, 2 basic. The stored "record_mode" (default 1) is checked
 * first; a choice closes the dialog and reports the mode with onResult, the checked one too.
 */
public class RecordModeDialog extends BaseDialog<Void> implements View.OnClickListener {
    private ActionCallback<Integer> callback;

    public RecordModeDialog(Activity activity, Void unused) {
        super(activity, unused);
    }

    public void setActionCallback(ActionCallback<Integer> callback) {
        this.callback = callback;
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_record_mode;
    }

    @Override protected void initView(View contentView) {
        RadioGroup group = contentView.findViewById(R.id.record_mode);
        int mode = PrefUtils.get("record_mode", 1);
        // A stored value other than 1 or 2 leaves both buttons unchecked.
        if (mode == 1) {
            group.check(R.id.record_mode_advanced);
        } else if (mode == 2) {
            group.check(R.id.record_mode_basic);
        }
        contentView.findViewById(R.id.record_mode_advanced).setOnClickListener(this);
        contentView.findViewById(R.id.record_mode_basic).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        dismiss();
        if (callback != null) {
            // Any view id other than the basic button's is reported as 1, advanced.
            callback.onResult(v.getId() == R.id.record_mode_basic ? 2 : 1);
        }
    }
}
