package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;

import com.fenmeza.jbase.ui.JBaseActivity;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

/**
 * Base of the app's screens: the library's start-up hooks, plus the permission dialogs and the
 * permission guide.
 */
public abstract class BaseActivity extends JBaseActivity {

    protected final DialogManager dialogManager = new DialogManager();

    protected final PermissionGuide permissionGuide = new PermissionGuide(this);

    /**
     * Capture is not possible on this device: the floating menu hidden for it comes back.
     */
    protected void handleUnsupported() {
        if (RecorderUtils.hasOverlayPermission()) {
            FloatWindowManager.getInstance().restoreMenu();
        }
    }

    public class DialogManager {

        /**
         * Checks the screen's runtime permissions again and asks for the missing ones.
         */
        public void checkPermissions() {
            String[] missing = getMissingPermissions(requiredPermissions());
            if (missing.length > 0) {
                askPermissions(missing);
            }
        }
    }

    public static class PermissionGuide {

        private final Activity activity;

        PermissionGuide(Activity activity) {
            this.activity = activity;
        }

        /**
         * Shows the guide page that tells how to allow the floating window.
         */
        public void start() {
            GuideActivity.start(activity, -1, 0);
        }
    }
}
