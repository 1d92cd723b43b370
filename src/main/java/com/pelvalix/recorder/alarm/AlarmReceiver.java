/*
 * Posts one reminder notification each time the alarm fires, choosing a random index into the
 * stored title and text lists. count is the smallest of the configured list size and both array
 * lengths, so lists of unequal length are never read past their end, and nothing is posted when
 * any of them is zero or less. On Android O and later the channel is created first; creating it
 * again with the same id is allowed. A tap launches the app's launcher activity and removes the
 * notification.
 */
package com.pelvalix.recorder.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.pelvalix.recorder.ConfigFlurry;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.util.Random;

/**
 * Receives the daily reminder alarm that HomeActivity and MainActivity schedule, and posts one of
 * the stored reminder texts, picked at random; a tap opens the app.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "reminder";
    /**
     * One fixed id, so a new reminder replaces the previous one instead of stacking beside it.
     */
    private static final int NOTIFICATION_ID = 100;

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] titles = ConfigFlurry.getListContentNotifiTitle(context);
        String[] texts = ConfigFlurry.getListContentNotifiText(context);
        int count = Math.min(ConfigFlurry.getSizeListContentNotifi(context), Math.min(titles.length, texts.length));
        if (count <= 0) {
            return;
        }
        // nextInt(count) gives 0 to count-1; with count 3, titles[2] and texts[2] are the furthest
        // read.
        int which = new Random().nextInt(count);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(titles[which])
                .setContentText(texts[which])
                .setContentIntent(PendingIntent.getActivity(context, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setAutoCancel(true)
                .build();
        manager.notify(NOTIFICATION_ID, notification);
    }
}
