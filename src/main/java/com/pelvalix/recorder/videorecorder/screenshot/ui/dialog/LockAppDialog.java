/*
 * Builds a one-button help dialog from three resource ids packed into the base dialog's data
 * array: the picture at index 0 and the two step texts at 1 and 2. initView reads them back by
 * those indexes, so the constructor's order and initView's must stay the same. The confirm button
 * only closes the dialog.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Shows how to lock the app in the recent tasks on this phone's system: a picture and two steps.
 */
public class LockAppDialog extends BaseDialog<int[]> {

    public LockAppDialog(Activity activity, @DrawableRes int imageRes, @StringRes int step1Res, @StringRes int step2Res) {
        // Order here is image, step one, step two, which is what data[0], data[1] and data[2] mean
        // in initView.
        super(activity, new int[]{imageRes, step1Res, step2Res});
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_lock_app;
    }

    @Override protected void initView(View contentView) {
        ((ImageView) contentView.findViewById(R.id.lock_app_image)).setImageResource(data[0]);
        ((TextView) contentView.findViewById(R.id.lock_app_step1)).setText(data[1]);
        ((TextView) contentView.findViewById(R.id.lock_app_step2)).setText(data[2]);
        // The dialog has no result to report, so dismissing is the button's whole effect.
        contentView.findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
