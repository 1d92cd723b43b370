/*
 * Robolectric checks of the daily reminder. storeReminder writes a 9:30 time, an on/off switch and
 * one title/text pair into ConfigFlurry. HomeActivity then schedules an alarm that repeats daily
 * and falls on the next 9:30 ahead of now. Firing that alarm posts a notification with the stored
 * texts, minus their trailing commas, that opens the launcher activity. With nothing stored,
 * AlarmReceiver posts nothing, and with the switch off, MainActivity schedules no alarm.
 */
package com.pelvalix.recorder.alarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelvalix.recorder.ConfigFlurry;
import com.pelvalix.recorder.MainActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow exposes the scheduled alarms so the test can read and fire them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * A plain, never set-up Activity serves as the Context for the writes; the size 1 tells the
     * reminder there is one title/text pair.
     */
    private static void storeReminder(boolean on) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConfigFlurry.setHour(activity, 9);
        ConfigFlurry.setMinute(activity, 30);
        ConfigFlurry.setOpenNotifi(activity, on);
        ConfigFlurry.setSizeListContentNotifi(activity, 1);
        ConfigFlurry.saveListContentNotifiTitle(activity, "Record today,");
        ConfigFlurry.saveListContentNotifiText(activity, "Your screen is waiting,");
    }

    @Test
    public void homeSchedulesTheReminderDailyAtTheStoredTimeAndItPostsTheStoredText() {
        storeReminder(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Nine seconds of looper time let the home screen's start work finish, including the alarm
        // scheduling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        // Peek leaves the alarm scheduled so fireAlarm can take it below.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        // Read in local time, the trigger must be hour 9 and minute 30, and it must lie in the
        // future, so it is the next such time.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());

        alarms.fireAlarm(alarm);
        // Runs the receiver's posted work so the notification exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        // The stored "Record today," is posted as "Record today", without the trailing comma.
        assertEquals("Record today", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your screen is waiting", posted.extras.getString(Notification.EXTRA_TEXT));
        // The saved intent behind the tap must target the same component as the app's launch
        // intent.
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), open.getComponent());
    }

    @Test
    public void nothingStoredPostsNothingAndAReminderTurnedOffIsNotScheduled() {
        // An empty intent with no reminder stored must post no notification.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());

        storeReminder(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        // With the switch off, MainActivity's start leaves no alarm scheduled.
        assertNull(alarms.getNextScheduledAlarm());
    }
}
