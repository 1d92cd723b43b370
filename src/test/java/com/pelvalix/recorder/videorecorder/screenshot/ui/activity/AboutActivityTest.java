/*
 * Opens AboutActivity and checks that it shows version 1.0 and that its two link rows start
 * activities whose url extras carry the page addresses.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheVersionAndOpensItsLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // setup runs create, start and resume, so the views exist before the lookups.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());

        // The queue is read straight after each click, which pairs each intent with its row, since
        // getNextStartedActivity returns them in the order they were started.
        about.findViewById(R.id.tv_facebook).performClick();
        assertEquals("https://www.facebook.com/ExamplePage", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
        about.findViewById(R.id.tv_policy).performClick();
        assertEquals("http://app.example/privacy.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
    }
}
