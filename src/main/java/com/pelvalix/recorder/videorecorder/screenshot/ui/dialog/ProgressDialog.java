/*
 * A dialog that cannot be dismissed by back or outside taps, showing a prompt string and a
 * percentage, with a cancel button that runs an optional callback and then dismisses. setProgress
 * can be called from any thread: it posts to the UI thread and drops the update once the activity
 * or dialog is gone. The hide-progress flag may be set before or after the view is built, because
 * initView applies the stored value and setHideProgress also updates an existing view. show resets
 * the text to 0%.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class ProgressDialog extends BaseDialog<Integer> implements View.OnClickListener {
    /**
     * Stored so initView can apply it when setHideProgress runs before the view exists.
     */
    private boolean hideProgress;

    private TextView progressText;
    /**
     * When null, the cancel button only dismisses the dialog.
     */
    private ActionListener<Void> cancelCallback;

    public ProgressDialog(Activity activity, @StringRes int descId) {
        super(activity, descId);
    }

    public void setProgress(final float progress) {
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The posted runnable may run after the activity finishes or the dialog is
                // dismissed, or before initView has set progressText.
                if (activity == null || activity.isFinishing() || progressText == null || !isShowing()) {
                    return;
                }
                if (progress == 0f) {
                    progressText.setText("0%");
                } else {
                    // The fraction is scaled and truncated: 0.456 gives 45%, and values above 1
                    // give more than 100%.
                    int percent = (int) (progress * 100);
                    progressText.setText(percent + "%");
                }
            }
        });
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }

    @Override protected void initView(View contentView) {
        progressText = contentView.findViewById(R.id.tv_progress);
        TextView descTV = contentView.findViewById(R.id.dialog_prompt);
        // data is the descId passed to the constructor, used here as a string resource id.
        descTV.setText(data.intValue());
        progressText.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    public void setCancelCallback(ActionListener<Void> callback) {
        cancelCallback = callback;
    }

    public void setHideProgress(boolean hide) {
        hideProgress = hide;
        if (progressText != null) {
            progressText.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    @Override protected int getThemeResId() {
        return R.style.AppTheme_Dialog_Discard;
    }

    @Override protected int getLayoutResId() {
        return R.layout.layout_dialog_video_edit;
    }

    @Override protected void initWindow() {
        Window window = dialog.getWindow();
        // A ColorDrawable of 0 is fully transparent, so only the layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        // Fixed width of 280 dp, converted to pixels; the height follows the content.
        lp.width = ViewUtils.dp2px(280);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setType(RecorderUtils.getOverlayWindowType());
        // Back presses and outside taps cannot close it, so the cancel button or a call to dismiss
        // is the only way out.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
    }


    @Override public void show() {
        super.show();
        // setProgress posts its work, so the reset runs after super.show has returned and
        // isShowing is true.
        setProgress(0);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.dialog_cancel) {
            if (cancelCallback != null) {
                cancelCallback.onCancel();
            }
            dismiss();
        }
    }
}
