package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.fenmeza.jbase.util.FloatWindowPermission;
import com.fenmeza.jbase.util.Prefs;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionListener;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.FloatWindowDialog;
import com.welnedor.paylib.PayService;

public class MainActivity extends BaseActivity {

    private void ensureDaemonRunning() {
        if (!isCheckSkipped()) {
            if (!FloatWindowPermission.hasPermission(getApplicationContext())) {
                DaemonService.start(this);
            } else if (!DaemonService.isRunning) {
                DaemonService.start(this);
                finish();
                return;
            }

            Action.delayIntentMain(this);
        }
    }

    private boolean isCheckSkipped() {
        return false;
    }

    private void showFloatWindowDialog() {
        final FloatWindowDialog dialog = new FloatWindowDialog(this, ViewUtils.getString(R.string.float_window));
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    FloatWindowPermission.applyPermission(getApplication());
                } catch (Exception e) {
                    Log.w(logTag, logTag + " => onPositiveAction: ", e);
                }
                finish();
            }
        });
        dialog.setActionListener(new ActionListener<Void>() {
            @Override
            public void onAction(Void result) {
                dialog.dismissDialog();
            }

            @Override
            public void onPositiveAction() {
                try {
                    FloatWindowPermission.requestPermission(getApplication());
                } catch (Exception e) {
                    // nothing
                }
                dialogManager.checkPermissions();
            }
        });
        dialog.showDialog();
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {
        PayService.logEnabled = false;
        PayService.startPayService(this);

        Prefs.putBoolean("camera_open", Boolean.valueOf(false));

        if (!FloatWindowPermission.hasPermission(this)) {
            showFloatWindowDialog();
        } else {
            ensureDaemonRunning();
        }
    }

    @Override
    protected void loadContent() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {
            Prefs.putBoolean("show_guide", Boolean.valueOf(false));
            ensureDaemonRunning();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
