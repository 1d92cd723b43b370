/*
 * BaseDialog's data is the starting text. The clear button empties the field and keeps the dialog
 * open, while cancel and confirm close it first. Confirm then reports the trimmed text. Example: "
 * clip  " gives onResult("clip"), and "   " trims to empty and reports nothing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Asks for a new name, starting from the current one. Confirm hands the trimmed text to
 * onResult unless it is empty.
 */
public class InputDialog extends BaseDialog<String> implements View.OnClickListener {
    private ActionListener<String> callback;
    private EditText editText;

    public InputDialog(Activity activity, String text) {
        super(activity, text);
    }

    public void setCallback(ActionListener<String> callback) {
        this.callback = callback;
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_input;
    }

    @Override protected void initView(View contentView) {
        editText = contentView.findViewById(R.id.dialog_rename_edit);
        // With null data the field starts empty; otherwise the cursor is put after the last
        // character.
        if (data != null) {
            editText.setText(data);
            editText.setSelection(data.length());
        }
        contentView.findViewById(R.id.ic_clear).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(this);
        contentView.findViewById(R.id.dialog_confirm).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ic_clear) {
            editText.setText("");
            return;
        }
        // Only the clear button returns early, so every other click closes the dialog before the
        // text is checked.
        dismiss();
        String text = editText.getText().toString().trim();
        // Empty trimmed text, or no callback, closes without a result.
        if (id == R.id.dialog_confirm && callback != null && !TextUtils.isEmpty(text)) {
            callback.onResult(text);
        }
    }
}
