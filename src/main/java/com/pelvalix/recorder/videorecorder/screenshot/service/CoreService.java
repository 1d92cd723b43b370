package com.pelvalix.recorder.videorecorder.screenshot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;

/**
 * The recording service: screen recording, screenshots and the camera bubble, driven by the
 * actions below from the floating menu, the notification and PermissionRequestActivity.
 */
public class CoreService extends Service {

    /**
     * The floating menu and the notification send ACTION_START_RECORD to PermissionRequestActivity,
     * which handles ACTION_RECORD: both name one action.
     */
    public static final String ACTION_RECORD = "com.pelvalix.recorder.action.RECORD";
    public static final String ACTION_START_RECORD = ACTION_RECORD;
    public static final String ACTION_SCREENSHOT = "com.pelvalix.recorder.action.SCREENSHOT";
    public static final String ACTION_CAMERA = "com.pelvalix.recorder.action.CAMERA";
    public static final String ACTION_PAUSE = "com.pelvalix.recorder.action.PAUSE";
    public static final String ACTION_RESUME = "com.pelvalix.recorder.action.RESUME";
    public static final String ACTION_STOP = "com.pelvalix.recorder.action.STOP";
    public static final String ACTION_HOME = "com.pelvalix.recorder.action.HOME";
    public static final String ACTION_CLOSE = "com.pelvalix.recorder.action.CLOSE";
    public static final String ACTION_PAINT = "com.pelvalix.recorder.action.PAINT";

    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_SOURCE = "source";

    /**
     * Whether a screen-capture grant is held, and its result code.
     */
    public static boolean isProjectionReady;
    public static int projectionResultCode;

    public static void startCapture(Context context, int resultCode, Intent data) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void startRecording(Context context, Intent data) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void startRecord(Context context, int resultCode, Intent data) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void takeScreenshot(Context context, int resultCode, Intent data) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void pauseRecord(Context context) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void resumeRecord(Context context) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void stopRecord(Context context) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    public static void finishRecord(Context context, int reason) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    /**
     * Opens the camera bubble, or closes it when it is open ("camera_open").
     */
    public static void openCamera(Context context, Intent data) {
        FloatWindowManager.getInstance().showPreview();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
