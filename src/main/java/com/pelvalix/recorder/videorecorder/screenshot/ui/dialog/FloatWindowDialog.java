/*
 * BaseDialog's data is the title text. A listener decides what the two buttons do. Without one,
 * either button only closes the dialog.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Asks for the permission to draw over other apps. The main button reports onResult(null), the
 * guide button onSecondaryAction(); the caller decides what each does.
 */
public class FloatWindowDialog extends BaseDialog<String> implements View.OnClickListener {
    private ActionListener<Void> actionListener;

    public FloatWindowDialog(Activity activity, String title) {
        super(activity, title);
    }

    public void setActionListener(ActionListener<Void> listener) {
        actionListener = listener;
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_float_window;
    }

    @Override protected void initView(View contentView) {
        ((TextView) contentView.findViewById(R.id.tv_title)).setText(data);
        contentView.findViewById(R.id.dialog_confirm).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_guide).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // With no listener set, both buttons just close the dialog.
        if (actionListener == null) {
            dismiss();
        } else if (v.getId() == R.id.dialog_confirm) {
            // The dialog stays open here; closing it is left to the listener.
            actionListener.onResult(null);
        } else {
            actionListener.onSecondaryAction();
        }
    }
}
