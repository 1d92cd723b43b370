/*
 * Presents an upgrade prompt built from an UpgradeInfo: a title, the info's description, an
 * upgrade button and a not-now button. When the required minimum version code is above the
 * installed one, the dialog is forced. The not-now button is hidden, back and outside dismissal
 * are turned off, and after the upgrade button opens the store listing the activity is finished
 * too. The listing opens in the store app when that package is installed, otherwise as a web
 * address.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.UpgradeInfo;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class UpgradeDialog extends BaseDialog<UpgradeInfo> implements View.OnClickListener {
    /**
     * Set in initView and read in onClick, so it reflects the info as it was when the view was
     * built.
     */
    private boolean forceUpdate;

    public UpgradeDialog(Activity activity, UpgradeInfo info) {
        super(activity, info);
    }

    @Override protected void initView(View contentView) {
        String upgradeMessage = data.getDescription();
        ((TextView) contentView.findViewById(R.id.upgrade_title)).setText(ViewUtils.getString(R.string.upgrade_title));
        ((TextView) contentView.findViewById(R.id.upgrade_content)).setText(upgradeMessage);
        contentView.findViewById(R.id.upgrade_now).setOnClickListener(this);
        View btn = contentView.findViewById(R.id.upgrade_not_now);
        // The installed version is below the minimum one: the upgrade cannot be skipped
        forceUpdate = data.getMinVersionCode() > com.fenmeza.jbase.util.AppUtils.getVersionCode();
        if (forceUpdate) {
            btn.setVisibility(View.GONE);
            // Clearing the listener as well as hiding the button means it cannot trigger a
            // dismiss.
            btn.setOnClickListener(null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(this);
            // In the optional case, back presses and outside taps also close the dialog.
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
        }
    }

    @Override protected int getThemeResId() {
        return R.style.AppTheme_Dialog_Upgrade;
    }

    @Override protected int getLayoutResId() {
        return R.layout.layout_dialog_upgrade;
    }

    @Override protected void initWindow() {
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        // The attributes are written back without changes, so the size stays as the theme and
        // layout give it.
        window.setAttributes(lp);
        window.setType(RecorderUtils.getOverlayWindowType());
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.upgrade_not_now:
                dismiss();
                break;
            case R.id.upgrade_now:
                // With no usable activity the dialog stays open and nothing is launched.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                String pkg = com.fenmeza.jbase.util.AppUtils.getPackageName();
                Intent intent;
                // When the store app is present, the intent is restricted to that package with a
                // market URI; otherwise any app that handles the web URI can open it.
                if (com.fenmeza.jbase.util.AppUtils.isAppInstalled("com.android.vending")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setPackage("com.android.vending");
                    intent.setData(Uri.parse("market://details?id=" + pkg));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
                }
                activity.startActivity(intent);
                dismiss();
                if (forceUpdate) {
                    // In forced mode the activity is also finished, so returning from the store
                    // does not land back on this screen.
                    activity.finish();
                }
                break;
        }
    }
}
