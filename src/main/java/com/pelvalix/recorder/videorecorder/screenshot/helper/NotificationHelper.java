package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.NotificationManager;
import android.content.Context;

import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;

/**
 * Posts and removes the app's notifications (65540: a recording's result, 65541: a screenshot's).
 */
public class NotificationHelper {

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    public void cancelNotification(int id) {
        NotificationManager manager = (NotificationManager) ScreenshotApp.getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
    }
}
