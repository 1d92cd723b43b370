/*
 * An activity that sets no content view. onCreate records itself as the shared instance, runs the
 * update-dialog and more-app steps, and then schedules or cancels the daily notification alarm.
 * AlarmNotifi reads the hour, minute and on/off flag from ConfigFlurry, builds today's trigger
 * time, moves it one day ahead if that time has already passed, and registers a repeating
 * RTC_WAKEUP broadcast to AlarmReceiver. getInstance returns the shared instance or, if none was
 * set, a newly constructed one.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.pelvalix.recorder.alarm.AlarmReceiver;
import com.pelvalix.recorder.more_app.CountShowMoreApp;

import java.util.Calendar;

public class MainActivity extends Activity {

    /**
     * Holds the last activity that ran onCreate, or the instance built by getInstance.
     */
    private static MainActivity INSTANCE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the later steps, so anything they reach through getInstance gets this
        // running activity.
        INSTANCE = this;
        ShowDialogUpdate.showDialogUpdate(this);

        CountShowMoreApp.countToShowDialog(this);

        AlarmNotifi();
    }

    public void AlarmNotifi() {
        try {
            // Set the alarm here.
            AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent notificationIntent = new Intent(this, AlarmReceiver.class);
            // Request code 100 with FLAG_CANCEL_CURRENT means each call replaces the earlier
            // PendingIntent for this intent, and the cancel branch below matches that same intent.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 100, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar calendar = Calendar.getInstance();
            Log.e("LeoVirgo", "Calender: currentTimeMillis: " + System.currentTimeMillis());
            // Only the hour and minute are replaced, so seconds and milliseconds stay as they are
            // now; for example, at 14:30:15 with 9:00 stored, the trigger becomes today at
            // 09:00:15.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.HOUR_OF_DAY, ConfigFlurry.getHour(this));
            calendar.set(Calendar.MINUTE, ConfigFlurry.getMinute(this));

            // Below KITKAT nothing is scheduled or cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Log.e("LeoVirgo", "Calender: TimeInMillis: " + calendar.getTimeInMillis());
                if (ConfigFlurry.isOpenNotifi(this)) {

                    // In the example above, 14:30:15 is past 09:00:15, so one INTERVAL_DAY is
                    // added, and the first alarm fires tomorrow at 09:00:15 and then once a day.
                    if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
                        calendar.setTimeInMillis(calendar.getTimeInMillis() + AlarmManager.INTERVAL_DAY);
                        Log.e("LeoVirgo", "Calender: TimeInMillis NextDay: " + calendar.getTimeInMillis());
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                        Log.e("LeoVirgo", "Start Alarm Next Day");
                    } else {
                        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
                        Log.e("LeoVirgo", "Start Alarm");
                    }

                } else {
                    if (alarmMgr != null) {
                        alarmMgr.cancel(alarmIntent);
                        Log.e("LeoVirgo", "Cancel Alarm");
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while building or registering the alarm is printed and swallowed, so
            // onCreate continues.
            e.printStackTrace();
            System.out.println("LeoVirgo AlarmNotifiMain: Exception : " + e.getMessage());
        }
    }

    public static MainActivity getInstance() {
        // If no activity has run onCreate, this returns an instance created with new, which the
        // system has not started as an activity.
        if (null == INSTANCE) INSTANCE = new MainActivity();
        return INSTANCE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
