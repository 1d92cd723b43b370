/*
 * Robolectric checks of what MainActivity does when it starts, driven by preferences written
 * beforehand through a plain Activity used only as a Context. With version "2.0", the update
 * dialog on, the reminder on and a more-apps list stored, the first start shows an update dialog
 * whose button opens the store page and schedules an alarm, and the third start shows the
 * more-apps list. A stored "1.0", or the update dialog turned off, gives no dialog. A last check
 * covers TestActivity's layout and ToolsAll.getIdLayout.
 */
package com.pelvalix.recorder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheUpdateSchedulesTheReminderAndEveryThirdStartShowsMoreApps() {
        // Never set up; only its Context is needed for the preference writes.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConfigFlurry.setVersionNow(activity, "2.0");
        ConfigFlurry.setControlDialogUpdate(activity, true);
        ConfigFlurry.setOpenNotifi(activity, true);
        AdsUtil.setDataMoreApp(activity, "[{\"name\": \"Photo\", \"package\": \"com.example.photo\"}]");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // The message is the update_message resource formatted with the stored version.
        assertEquals(app.getString(R.string.update_message, "2.0"), shadowOf(update).getMessage().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the click posts, so the started store intent is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(main).getNextStartedActivity().getDataString());
        // The stored reminder switch is on, so the start schedules an alarm.
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

        // The second start is not checked; the third start's latest alert dialog must be the
        // more-apps list.
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity third = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog moreApps = ShadowAlertDialog.getLatestAlertDialog();
        // Item labels come from the stored list's "name" fields.
        assertEquals("Photo", shadowOf(moreApps).getItems()[0].toString());
        shadowOf(moreApps).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(third).getNextStartedActivity();
        // Choosing the item opens the store page for that entry's "package".
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photo", store.getDataString());
    }

    @Test
    public void noUpdateDialogForTheInstalledVersionOrWhenTurnedOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ConfigFlurry.setVersionNow(activity, "1.0");
        ConfigFlurry.setControlDialogUpdate(activity, true);
        // A stored "1.0" with the dialog enabled must show no alert.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ConfigFlurry.setVersionNow(activity, "2.0");
        // A different version with the dialog turned off must also show none.
        ConfigFlurry.setControlDialogUpdate(activity, false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void testActivityShowsItsLayoutFoundByName() {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();
        ViewGroup content = test.findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
        // The layout id found from the name "activity_first" must equal the generated resource id.
        assertEquals(R.layout.activity_first, ToolsAll.getIdLayout(test, "activity_first"));
    }
}
