/*
 * Tests the compress screen under Robolectric, with TestMedia's shadow classes in place of the
 * platform media classes. Before each test, setUp writes a 3000 ms, 1280x720 clip.mp4 and opens
 * VideoCompressActivity on it through "path". tearDown puts TestMedia.readDelayMs back to 0,
 * because that field is static and the cancel test raises it. One test checks the starting
 * resolution text, then confirms and checks what is handed to the share screen. The other cancels
 * mid-job and checks that no file is left and no screen started.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class VideoCompressActivityTest {
    private VideoCompressActivity activity;
    private String video;

    @Before
    public void setUp() throws Exception {
        video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 3000, 1280, 720);
        Intent intent = new Intent().putExtra("path", video);
        activity = Robolectric.buildActivity(VideoCompressActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        TestMedia.readDelayMs = 0;
    }

    @Test
    public void slidersStartHalfwayAndTheResultGoesToTheShareScreen() throws Exception {
        TextView resolution = activity.findViewById(R.id.resolution_progress).findViewById(R.id.tv_progress);
        // The height keeps the source's aspect ratio: 760 × 720 / 1280 = 427.5, shown as 427.
        assertEquals("760x427", resolution.getText().toString());
        activity.findViewById(R.id.dialog_confirm).performClick();
        // The activity finishing marks the end of the compress job.
        TestMedia.waitFor(activity::isFinishing);

        Intent share = shadowOf(activity).getNextStartedActivity();
        // Type 3 with "oldPath" set to the source is what the share screen treats as a compressed
        // result.
        assertEquals(3, share.getIntExtra("type", 0));
        assertEquals(video, share.getStringExtra("oldPath"));
        // The compressed copy keeps the 3000 ms length.
        assertEquals(3000, TestMedia.get(share.getStringExtra("path")).durationMs());
    }

    @Test
    public void cancelStopsTheJobAndLeavesNoFile() throws Exception {
        // A 5 ms delay per read keeps the job running long enough for the cancel to land during
        // it.
        TestMedia.readDelayMs = 5;
        activity.findViewById(R.id.dialog_confirm).performClick();
        // The cancel button of the progress dialog shown by confirm.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
        // Gives the job's thread time to see the cancel and stop before anything is checked.
        Thread.sleep(300);
        TestMedia.waitFor(() -> false);

        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only the source clip.mp4 remains, so the cancelled job left no output file.
        assertEquals(1, new File(ScreenshotApp.getVideoDir()).list().length);
    }
}
