/*
 * BaseDialog's data holds the message's string resource id, and the button texts default to
 * confirm and cancel. initView reads the texts, so the setters take effect only when called before
 * the view is built. A click closes the dialog first, then runs that button's click listener and
 * then the callback.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * A message with a confirm and a cancel button. Either button closes the dialog, then calls its
 * click listener and the callback (onResult(null) or onCancel()).
 */
public class ConfirmDialog extends BaseDialog<Integer> implements View.OnClickListener {
    private ActionListener<Void> callback;
    /**
     * Read only in initView; changing it after the dialog is built does not relabel the button.
     */
    private int positiveText = R.string.dialog_confirm;
    private int negativeText = R.string.dialog_cancel;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public ConfirmDialog(Activity activity, @StringRes int messageRes) {
        super(activity, messageRes);
    }

    public void setCallback(ActionListener<Void> callback) {
        this.callback = callback;
    }

    /**
     * Changes only the label; a listener set earlier stays.
     */
    public void setPositiveButton(@StringRes int textRes) {
        positiveText = textRes;
    }

    public void setPositiveButton(@StringRes int textRes, View.OnClickListener listener) {
        positiveText = textRes;
        positiveListener = listener;
    }

    public void setNegativeButton(@StringRes int textRes, View.OnClickListener listener) {
        negativeText = textRes;
        negativeListener = listener;
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_confirm;
    }

    @Override protected void initView(View contentView) {
        ((TextView) contentView.findViewById(R.id.dialog_prompt)).setText(data.intValue());
        TextView confirm = contentView.findViewById(R.id.dialog_confirm);
        confirm.setText(positiveText);
        confirm.setOnClickListener(this);
        TextView cancel = contentView.findViewById(R.id.dialog_cancel);
        cancel.setText(negativeText);
        cancel.setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // The dialog is already closed when any listener or callback runs.
        dismiss();
        if (v.getId() == R.id.dialog_confirm) {
            if (positiveListener != null) {
                positiveListener.onClick(v);
            }
            if (callback != null) {
                callback.onResult(null);
            }
        } else {
            if (negativeListener != null) {
                negativeListener.onClick(v);
            }
            if (callback != null) {
                callback.onCancel();
            }
        }
    }
}
