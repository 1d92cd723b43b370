/*
 * Covers the countdown screen between a granted result and recording: start builds its intent, and
 * once the countdown ends the activity starts CoreService with ACTION_RECORD and the result code,
 * then finishes. Backing out before the countdown ends must start no service.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderReadyActivityTest {

    @Test
    public void theCountdownHandsTheGrantToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        // start is given the result code and a data intent; its intent is read back from the
        // application and replayed into the activity.
        RecorderReadyActivity.start(app, Activity.RESULT_OK, new Intent().putExtra("token", 7));
        Intent intent = shadowOf(app).getNextStartedActivity();
        RecorderReadyActivity activity = Robolectric.buildActivity(RecorderReadyActivity.class, intent).setup().get();
        // Four seconds of main-looper time is enough for the countdown to run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.ACTION_RECORD, record.getAction());
        assertEquals(Activity.RESULT_OK, record.getIntExtra(CoreService.EXTRA_RESULT_CODE, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringTheCountdownStartsNoRecording() {
        Application app = RuntimeEnvironment.getApplication();
        // The intent is built by hand with only the result code and no data intent.
        Intent intent = new Intent(app, RecorderReadyActivity.class).putExtra(CoreService.EXTRA_RESULT_CODE, Activity.RESULT_OK);
        ActivityController<RecorderReadyActivity> ready = Robolectric.buildActivity(RecorderReadyActivity.class, intent).create().start().resume();
        ready.get().onBackPressed();
        // The activity is fully torn down before time advances, so any countdown callback still
        // queued would run during the idle and show up as a started service.
        ready.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
