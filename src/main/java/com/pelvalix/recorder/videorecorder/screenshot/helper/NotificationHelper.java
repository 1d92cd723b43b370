package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;

/**
 * Posts and removes the app's notifications (65539: the recording controls, 65540: a recording's
 * result, 65541: a screenshot's). Their views are filled by a ViewUpdater.
 */
public class NotificationHelper {

    public static final int CORE_ID = 65539;
    public static final int VIDEO_ID = 65540;
    public static final int IMAGE_ID = 65541;
    private static final String CHANNEL_ID = "recorder";

    private static final NotificationHelper INSTANCE = new NotificationHelper();

    public static NotificationHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Fills a notification's small and big views.
     */
    public abstract static class ViewUpdater {
        public abstract void updateViews(RemoteViews views, RemoteViews bigViews);
    }

    public void cancelNotification(int id) {
        getManager().cancel(id);
    }

    /**
     * The controls for a recording in the given state; while it runs, a clock shows the time
     * recorded, counted from recordStartMs (wall clock, pauses left out).
     */
    public Notification createCoreNotification(MediaMuxerWrapper.RecordState state, long recordStartMs) {
        Context context = ScreenshotApp.getContext();
        NotificationViewUpdater updater = new NotificationViewUpdater(context);
        updater.setViewType(0);
        updater.setRecordState(state);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_notification_core);
        RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_core);
        updater.updateViews(views, bigViews);
        boolean recording = state != MediaMuxerWrapper.RecordState.INIT && state != MediaMuxerWrapper.RecordState.STOP;
        for (RemoteViews v : new RemoteViews[]{views, bigViews}) {
            v.setViewVisibility(R.id.notify_chronometer, recording ? View.VISIBLE : View.GONE);
            v.setChronometer(R.id.notify_chronometer,
                    SystemClock.elapsedRealtime() - (System.currentTimeMillis() - recordStartMs), null,
                    state == MediaMuxerWrapper.RecordState.START || state == MediaMuxerWrapper.RecordState.RESUME);
        }
        return build(views, bigViews).setOngoing(true).build();
    }

    public void showCoreNotification(MediaMuxerWrapper.RecordState state, long recordStartMs) {
        getManager().notify(CORE_ID, createCoreNotification(state, recordStartMs));
    }

    /**
     * The result of a saved recording or screenshot, with its view, share, delete and edit buttons.
     */
    public void showResultNotification(String path, boolean isVideo) {
        Context context = ScreenshotApp.getContext();
        NotificationViewUpdater updater = new NotificationViewUpdater(context);
        updater.setViewType(isVideo ? 1 : 2);
        updater.setRecordPath(path);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_notification_result);
        RemoteViews bigViews = new RemoteViews(context.getPackageName(), R.layout.layout_notification_result);
        updater.updateViews(views, bigViews);
        getManager().notify(isVideo ? VIDEO_ID : IMAGE_ID, build(views, bigViews).setAutoCancel(true).build());
    }

    private NotificationCompat.Builder build(RemoteViews views, RemoteViews bigViews) {
        NotificationManager manager = getManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    ScreenshotApp.getContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(ScreenshotApp.getContext(), CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setCustomContentView(views)
                .setCustomBigContentView(bigViews);
    }

    private NotificationManager getManager() {
        return (NotificationManager) ScreenshotApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
