/*
 * Tests the rotate screen under Robolectric, with TestMedia's shadow classes in place of the
 * platform media classes. Before each test, setUp writes a 3000 ms, 320x240 clip.mp4 into the
 * app's video folder and opens RotateVideoActivity on it through the "video_path" extra. One test
 * taps rotate and saves, then reads the saved copy back through TestMedia. The other saves with no
 * turn and checks that the activity neither started a screen nor wrote a file.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class RotateVideoActivityTest {
    private RotateVideoActivity activity;
    private String video;

    @Before
    public void setUp() throws Exception {
        video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 3000, 320, 240);
        Intent intent = new Intent().putExtra("video_path", video);
        activity = Robolectric.buildActivity(RotateVideoActivity.class, intent).setup().get();
    }

    @Test
    public void savesACopyTurnedAsOftenAsTapped() throws Exception {
        // Three taps are expected to give a rotation of 270 below, so each tap adds 90 degrees (3
        // × 90 = 270).
        activity.findViewById(R.id.rotate).performClick();
        activity.findViewById(R.id.rotate).performClick();
        activity.findViewById(R.id.rotate).performClick();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        // Saving is only known to be done once the activity finishes, so the test waits for that
        // before reading the result.
        TestMedia.waitFor(activity::isFinishing);

        Intent share = shadowOf(activity).getNextStartedActivity();
        // The activity passes the saved copy on to the next screen with type 2 and its "path".
        assertEquals(2, share.getIntExtra("type", 0));
        TestMedia.Video saved = TestMedia.get(share.getStringExtra("path"));
        assertEquals(270, saved.getRotation());
        // Only the orientation changes: the copy keeps the source's 3000 ms length.
        assertEquals(3000, saved.durationMs());
    }

    @Test
    public void withoutATurnNothingIsSaved() {
        // Save is chosen with no rotate tap before it.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));

        assertEquals(activity.getString(R.string.video_has_edited_never), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // setUp wrote only clip.mp4 into the folder, so a count of one means no copy was written.
        assertEquals(1, new File(ScreenshotApp.getVideoDir()).list().length);
    }
}
