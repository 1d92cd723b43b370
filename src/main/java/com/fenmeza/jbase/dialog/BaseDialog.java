package com.fenmeza.jbase.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * A dialog shown from a layout and one piece of data. The window exists from construction, so
 * listeners can be set on it at once; the layout is inflated and bound on the first show().
 */
public abstract class BaseDialog<T> {
    protected Activity activity;
    protected T data;
    protected Dialog dialog;
    private View contentView;

    public BaseDialog(Activity activity, T data) {
        this.activity = activity;
        this.data = data;
        dialog = new Dialog(activity, getThemeResId());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    protected abstract int getLayoutResId();

    protected abstract void initView(View contentView);

    /** 0 takes the activity theme's dialog theme. */
    protected int getThemeResId() {
        return 0;
    }

    protected void initWindow() {
    }

    public void show() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (contentView == null) {
            contentView = LayoutInflater.from(dialog.getContext()).inflate(getLayoutResId(), null);
            dialog.setContentView(contentView);
            initView(contentView);
            initWindow();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dialog.setOnDismissListener(listener);
    }
}
