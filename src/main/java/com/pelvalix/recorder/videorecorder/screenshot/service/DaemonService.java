/*
 * Ties the floating window to this service's lifetime. onCreate raises the static isRunning flag
 * and shows the window when overlay permission is held, and onDestroy clears the flag and removes
 * the window's views. Extra start requests reach only onStartCommand, so the window is shown once
 * per creation.
 */
package com.pelvalix.recorder.videorecorder.screenshot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

/**
 * The long-running service that keeps the app's floating window alive: the ball shows while it
 * runs, given the overlay permission.
 */
public class DaemonService extends Service {

    public static boolean isRunning;

    public static void start(Context context) {
        context.startService(new Intent(context, DaemonService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        if (RecorderUtils.hasOverlayPermission()) {
            FloatWindowManager.getInstance().show();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a sticky result the system may recreate the service after its process is killed,
        // and onCreate then shows the window again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        isRunning = false;
        FloatWindowManager.getInstance().removeViews();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
