/*
 * A full-screen relay that gathers everything a record, screenshot or camera request needs before
 * handing it to CoreService. The request's action is read in requiredPermissions, which also
 * stores requestIntent and requestAction. initData then requires the overlay permission and
 * branches by action. For capture it either reuses a ready projection or asks for screen-capture
 * consent with request code 10, possibly after a guide screen whose code-11 result leads back to
 * the consent request. onActivityResult passes the granted consent, merged with the original
 * extras, on to CoreService or the countdown. The exit paths reset FloatWindowManager.isGuideShown
 * and put the floating menu back when capture does not proceed.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.WindowManager;

import com.fenmeza.jbase.ui.JBaseActivity;
import com.fenmeza.jbase.util.PermissionUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.DeviceCapabilities;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionListener;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.FloatWindowDialog;

public class PermissionRequestActivity extends BaseActivity {

    /**
     * Both fields are assigned only in requiredPermissions. initData finishes early when
     * requestIntent is still null.
     */
    private Intent requestIntent;
    private String requestAction;

    /**
     * Starts directly and passes the code through CoreService.EXTRA_REQUEST_CODE.
     */
    public static void startWithRequestCode(Context context, String requestAction, int code) {
        startRequest(context, requestAction, false, code);
    }

    /**
     * Passes code 0 and may start through a PendingIntent.
     */
    public static void startWithFinishFlag(Context context, String requestAction, boolean useNewTask) {
        startRequest(context, requestAction, useNewTask, 0);
    }

    /**
     * Uses the same launch pattern as MediaResultV2Activity.start with two differences. setFlags
     * replaces any earlier flags. The top activity is also finished, unless it is already
     * finishing, before CLEAR_TASK is added.
     */
    public static void startRequest(Context context, String requestAction, boolean requireNewTask, int code) {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        intent.setAction(requestAction);
        intent.putExtra(CoreService.EXTRA_REQUEST_CODE, code);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity topActivity = ScreenshotApp.getInstance().getTopActivity();
            if (topActivity != null && topActivity instanceof JBaseActivity
                    && !((JBaseActivity) topActivity).shouldKeepTask()) {
                if (!topActivity.isFinishing()) {
                    topActivity.finish();
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        if (requireNewTask) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ignored) {}
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    public void onPermissionsResult(String[] permission, int[] grantResult) {
        String deniedPermission = null;
        boolean shouldGuide = false;
        // For a record request only a denied WRITE_EXTERNAL_STORAGE counts, so [storage granted,
        // audio denied] still reaches onPermissionsGranted. For camera and screenshot requests any
        // denial counts. When several permissions are denied, the last one is kept for the
        // rationale check.
        for (int i = 0; i < permission.length; i++) {
            if (CoreService.ACTION_RECORD.equals(requestAction)) {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission[i])
                        && grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    shouldGuide = true;
                    deniedPermission = permission[i];
                }
            } else if (CoreService.ACTION_CAMERA.equals(requestAction)
                    || CoreService.ACTION_SCREENSHOT.equals(requestAction)) {
                if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
                    shouldGuide = true;
                    deniedPermission = permission[i];
                }
            }
        }

        if (shouldGuide) {
            final String denied = deniedPermission;
            // The dialog cannot be cancelled, so the user must choose. Cancel restores the
            // floating menu when overlay permission exists, clears the guide flag and finishes.
            new AlertDialog.Builder(this)
                    .setMessage(R.string.permission_to_function)
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (RecorderUtils.hasOverlayPermission()) {
                                FloatWindowManager.getInstance().restoreMenu();
                            }
                            FloatWindowManager.isGuideShown = false;
                            finish();
                        }
                    })
                    .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The rationale check returns false once the user has chosen not to be
                            // asked again, and in that case the screen just finishes. Otherwise
                            // the whole original permission set is requested again.
                            boolean shouldShowMsg = ActivityCompat
                                    .shouldShowRequestPermissionRationale(PermissionRequestActivity.this, denied);
                            if (!shouldShowMsg) {
                                finish();
                            } else {
                                askPermissions(permission);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            onPermissionsGranted();
        }
    }

    @Override
    protected String[] requiredPermissions() {
        requestIntent = getIntent();
        requestAction = requestIntent.getAction();
        // Record needs storage and microphone, and screenshot needs storage. Camera needs CAMERA
        // only while "camera_open" is false. Every other case falls back to the base class's list.
        if (CoreService.ACTION_RECORD.equals(requestAction)) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        } else if (CoreService.ACTION_SCREENSHOT.equals(requestAction)) {
            return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (CoreService.ACTION_CAMERA.equals(requestAction)) {
            boolean cameraOpen = PrefUtils.get("camera_open", false);
            if (!cameraOpen) {
                return new String[]{Manifest.permission.CAMERA};
            }
        }
        return super.requiredPermissions();
    }

    @Override
    public boolean isCheckDisabled() {
        return false;
    }

    @Override
    protected void setWindowFlags() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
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
        // Overlay permission is checked before anything else. Without it, the settings dialog is
        // shown and no request proceeds.
        if (!PermissionUtils.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
            FloatWindowManager.isGuideShown = false;
            return;
        }
        if (requestIntent == null) {
            finish();
            FloatWindowManager.isGuideShown = false;
            return;
        }
        if (CoreService.ACTION_RECORD.equals(requestAction)
                || CoreService.ACTION_SCREENSHOT.equals(requestAction)) {
            // The floating menu is hidden here and put back only on the cancel or failure paths.
            if (RecorderUtils.hasOverlayPermission()) {
                FloatWindowManager.getInstance().hideMenu();
            }

            if (CoreService.ACTION_SCREENSHOT.equals(requestAction)) {
                // When CoreService already holds a projection, a screenshot skips the consent
                // dialog and reuses the stored result code.
                if (CoreService.isProjectionReady) {
                    CoreService.startCapture(this, CoreService.projectionResultCode, requestIntent);
                    finish();
                    return;
                }
            }

            // On API 21 and 22 the guide screen comes first until the
            // "screen_capture_permission_guide" pref is false. The code-11 branch of
            // onActivityResult clears that pref and then requests consent. All other versions go
            // straight to consent.
            if ((Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP
                    && Build.VERSION.SDK_INT != Build.VERSION_CODES.LOLLIPOP_MR1)
                    || !PrefUtils.get("screen_capture_permission_guide", true)) {
                requestScreenCapture();
            } else {
                GuideActivity.start(this, 11, 3);
                FloatWindowManager.isGuideShown = false;
            }
        } else if (CoreService.ACTION_CAMERA.equals(requestAction)) {
            // Camera availability is stored only before the camera has been opened, and then
            // CoreService opens it with the original intent.
            boolean cameraOpened = PrefUtils.get("camera_open", false);
            if (!cameraOpened) {
                PrefUtils.put("can_open_camera", DeviceCapabilities.isCameraAvailable());
            }
            CoreService.openCamera(this, requestIntent);
            finish();
        }
    }

    @Override
    protected void afterInit() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is rechecked for overlay permission, and without it the dialog is shown
        // again and nothing else runs.
        if (!PermissionUtils.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
            return;
        }
        if (requestCode == 10) {
            if (resultCode == RESULT_OK && data != null) {
                // Merges the original request's extras into the consent data so that CoreService
                // receives both in one intent.
                data.putExtras(requestIntent);
                if (CoreService.ACTION_RECORD.equals(requestAction)) {
                    // Microphone availability is saved here, at the time recording starts. If a
                    // timer limit is set, the floating window shows a countdown before starting;
                    // otherwise capture starts at once.
                    PrefUtils.put("can_record_audio", DeviceCapabilities.isMicrophoneAvailable());

                    if (RecorderUtils.hasTimerLimit()) {
                        FloatWindowManager.getInstance().showCountdown(resultCode, data);
                    } else {
                        CoreService.startCapture(this, resultCode, data);
                    }
                } else if (CoreService.ACTION_SCREENSHOT.equals(requestAction)) {
                    CoreService.takeScreenshot(this, resultCode, data);
                }
            } else {
                // When consent is denied or returns no data, the hidden floating menu is shown
                // again.
                if (RecorderUtils.hasOverlayPermission()) {
                    FloatWindowManager.getInstance().restoreMenu();
                }
            }
            // Every code-10 result closes the screen, whether consent was granted or not.
            finish();
        } else if (requestCode == 11) {
            PrefUtils.put("screen_capture_permission_guide", false);
            requestScreenCapture();
        }
        Log.d(tag, tag + " => onActivityResult: " + resultCode + ", " + data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An ActivityNotFoundException means no consent screen could be opened: a long toast is shown,
     * the screen finishes and handleUnsupported runs. Any other failure finishes and reports to
     * the app's screen-capture error hook.
     */
    private void requestScreenCapture() {
        try {
            startActivityForResult(((MediaProjectionManager) getSystemService(
                    Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent(), 10);
        } catch (ActivityNotFoundException e) {
            FloatWindowManager.isGuideShown = false;
            ViewUtils.showLongToast(R.string.unsupported_record);
            finish();
            handleUnsupported();
        } catch (Exception e) {
            FloatWindowManager.isGuideShown = false;
            finish();
            ScreenshotApp.getInstance().onScreenCaptureError();
        }
    }

    /**
     * Every dismissal tries to open overlay settings, logging any failure, and then finishes. The
     * primary action only dismisses, so it reaches the same path. The secondary action requests
     * overlay permission and then starts permissionGuide.
     */
    private void showOverlayPermissionDialog() {
        final FloatWindowDialog floatDialog = new FloatWindowDialog(this,
                ViewUtils.getString(R.string.float_window));
        floatDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    PermissionUtils.openOverlaySettings(getApplication());
                } catch (Exception e) {
                    Log.w(tag, tag + " => onPositiveAction: ", e);
                }
                PermissionRequestActivity.this.finish();
            }
        });
        floatDialog.setActionListener(new ActionListener<Void>() {
            @Override
            public void onResult(Void data) {
                floatDialog.dismiss();
            }

            @Override
            public void onSecondaryAction() {
                try {
                    PermissionUtils.requestOverlayPermission(getApplication());
                } catch (Exception ignored) {}
                permissionGuide.start();
            }
        });
        floatDialog.show();
    }
}
