/*
 * Tests how RecorderUtils.openResultPage chooses between the result page and the rating prompt,
 * reading each started intent back from the application shadow. Every call goes through the
 * openResultPage helper, so the shared preference keys rate_clicked, rate_time_last and rate_show,
 * set between calls, decide where the next call lands.
 */
package com.pelvalix.recorder.videorecorder.screenshot.state;

import android.app.Application;
import android.content.Intent;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.MediaResultV2Activity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.RateDialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecorderUtilsTest {
    /**
     * The Robolectric application serves as both the context passed in and the place started
     * intents are read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The first result of the day opens the result page, the second asks for a rating. */
    @Test
    public void opensTheResultPageThenTheRatePrompt() {
        // The first call lands on the result page, with the recording's path and the isVideo flag
        // carried as extras.
        Intent first = openResultPage();
        assertEquals(MediaResultV2Activity.class.getName(), first.getComponent().getClassName());
        assertEquals("/sdcard/Record_1.mp4", first.getStringExtra("path"));
        assertTrue(first.getBooleanExtra("isVideo", false));

        assertEquals(RateDialogActivity.class.getName(), openResultPage().getComponent().getClassName());
    }

    /** Once rated, the prompt waits for its postponed time; it never comes once turned off. */
    @Test
    public void asksAgainOnlyWhenThePostponedTimeHasComeAndNeverWhenTurnedOff() {
        openResultPage();
        PrefUtils.put("rate_clicked", true);
        // The prompt has been rated and its postponed time is 60000 ms (one minute) ahead, so it
        // is held back.
        PrefUtils.put("rate_time_last", System.currentTimeMillis() + 60000L);
        assertEquals(MediaResultV2Activity.class.getName(), openResultPage().getComponent().getClassName());

        // One millisecond past the postponed time the prompt comes back, and showing it moves
        // rate_time_last more than 13 × 86400000 = 1123200000 ms, thirteen days, into the future.
        PrefUtils.put("rate_time_last", System.currentTimeMillis() - 1L);
        assertEquals(RateDialogActivity.class.getName(), openResultPage().getComponent().getClassName());
        assertTrue(PrefUtils.get("rate_time_last", 0L) > System.currentTimeMillis() + 13 * 86400000L);

        // A time of 0 would be due at once, so here only rate_show set to false keeps the prompt
        // away.
        PrefUtils.put("rate_time_last", 0L);
        PrefUtils.put("rate_show", false);
        assertEquals(MediaResultV2Activity.class.getName(), openResultPage().getComponent().getClassName());
    }

    /** As the video list calls it for a new recording: from a new task. */
    private Intent openResultPage() {
        RecorderUtils.openResultPage(app, "/sdcard/Record_1.mp4", true, true);
        return shadowOf(app).getNextStartedActivity();
    }
}
