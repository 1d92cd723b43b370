/*
 * Tests the two choices of FeedbackDialogActivity: see_help opens WebActivity on a help address,
 * and feedback opens the feedback SDK's FeedbackActivity. Each intent is read from the
 * started-activity queue right after its click.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.content.Intent;

import com.alibaba.sdk.android.feedback.impl.FeedbackActivity;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackDialogActivityTest {

    @Test
    public void choicesOpenTheHelpPageOrTheFeedbackScreen() {
        Application app = RuntimeEnvironment.getApplication();
        FeedbackDialogActivity dialog = Robolectric.buildActivity(FeedbackDialogActivity.class).setup().get();

        dialog.findViewById(R.id.see_help).performClick();
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
        // The page address travels in the url extra, the same key that AboutActivity's links use.
        assertEquals("https://www.google.com", help.getStringExtra("url"));

        dialog.findViewById(R.id.feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
