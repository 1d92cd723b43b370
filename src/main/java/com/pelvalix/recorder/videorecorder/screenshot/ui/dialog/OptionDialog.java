package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.Arrays;

/**
 * The settings picker. options holds the title first, then the choices, and last the index of
 * the current choice as text. A choice reports its index with onResult; closing without one
 * reports onCancel.
 */
public class OptionDialog extends OptionsDialog {

    public OptionDialog(Activity activity, String[] options) {
        super(activity, options[0], Arrays.copyOfRange(options, 1, options.length - 1));
        setSelected(Integer.parseInt(options[options.length - 1]));
    }

    public void setActionListener(final ActionListener<Integer> listener) {
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(String option, int index) {
                listener.onResult(index);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });
    }
}
