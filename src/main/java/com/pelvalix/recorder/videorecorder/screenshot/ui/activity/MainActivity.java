/*
 * Entry activity that starts the payment service with logging off and resets the camera_open flag.
 * It then makes sure the overlay permission and the background DaemonService are in place before
 * handing off through Action.delayIntentMain. Without the overlay permission it shows a dialog
 * that leads to the system overlay settings and then finishes.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.fenmeza.jbase.util.PermissionUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionListener;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.FloatWindowDialog;
import com.welnedor.paylib.PayService;

public class MainActivity extends BaseActivity {

    /**
     * isCheckSkipped returns false, so these checks always run. Without the overlay permission,
     * the daemon is started and the hand-off still follows. With the permission and no daemon
     * running, the daemon is started and the activity finishes at once, skipping the hand-off.
     */
    private void ensureDaemonRunning() {
        if (!isCheckSkipped()) {
            if (!PermissionUtils.canDrawOverlays(getApplicationContext())) {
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
        // Every way of closing the dialog opens the overlay settings and finishes this activity; a
        // failure to open the settings is only logged.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    PermissionUtils.openOverlaySettings(getApplication());
                } catch (Exception e) {
                    Log.w(tag, tag + " => onPositiveAction: ", e);
                }
                finish();
            }
        });
        dialog.setActionListener(new ActionListener<Void>() {
            @Override
            public void onResult(Void result) {
                // Confirming only dismisses the dialog, which reaches the dismiss listener above.
                dialog.dismiss();
            }

            @Override
            public void onSecondaryAction() {
                try {
                    PermissionUtils.requestOverlayPermission(getApplication());
                } catch (Exception e) {
                    // nothing
                }
                dialogManager.checkPermissions();
            }
        });
        dialog.show();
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

        PrefUtils.put("camera_open", false);

        if (!PermissionUtils.canDrawOverlays(this)) {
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
        // Request code 2 clears show_guide and runs the daemon check again before the base class
        // handles the result.
        if (requestCode == 2) {
            PrefUtils.put("show_guide", false);
            ensureDaemonRunning();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
