package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoEditSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class VideoEditActivityTest {
    private String video;

    @Before
    public void setUp() throws Exception {
        video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 5000, 320, 240);
    }

    private VideoEditActivity open(int action) throws InterruptedException {
        Intent intent = VideoEditActivity.createIntent(RuntimeEnvironment.getApplication(), video, action, "test");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        final VideoEditSeekBar seekBar = activity.findViewById(R.id.video_edit_seek_bar);
        TestMedia.waitFor(() -> seekBar.getCurrentDuration() > 0);
        return activity;
    }

    private static Intent shareIntent(VideoEditActivity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    @Test
    public void theSelectionBecomesAGifWithTheChosenSettings() throws Exception {
        VideoEditActivity activity = open(0);
        activity.findViewById(R.id.edit_action).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.gif_size_0).performClick();
        settings.findViewById(R.id.dialog_confirm).performClick();
        TestMedia.waitFor(activity::isFinishing);

        Intent share = shareIntent(activity);
        assertEquals(32, share.getIntExtra("type", 0));
        byte[] gif = Files.readAllBytes(new File(share.getStringExtra("path")).toPath());
        assertEquals("GIF89a", new String(gif, 0, 6, "US-ASCII"));
        // 240 x 180: the first size keeps the video's 4:3.
        assertEquals(240, (gif[6] & 0xFF) | (gif[7] & 0xFF) << 8);
        assertEquals(180, (gif[8] & 0xFF) | (gif[9] & 0xFF) << 8);
    }

    @Test
    public void cuttingTheTailKeepsTheHeadAndSavesIt() throws Exception {
        VideoEditActivity activity = open(1);
        VideoEditSeekBar seekBar = activity.findViewById(R.id.video_edit_seek_bar);
        long start = seekBar.getCurrentStartTime();
        // The first selection runs to the end, so only the part before it stays.
        assertTrue(start > 0 && start + seekBar.getCurrentDuration() >= 5000);
        activity.findViewById(R.id.edit_action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        TestMedia.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Intent share = shareIntent(activity);
        assertEquals(4, share.getIntExtra("type", 0));
        TestMedia.Video saved = TestMedia.get(share.getStringExtra("path"));
        assertEquals(start / 100 * 100 + 100, saved.durationMs(), 100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedGifLeavesNoFileAndSaysSo() throws Exception {
        VideoEditActivity activity = open(0);
        new File(video).delete();
        TestMedia.makeVideo(video, 5000, 0, 0);
        activity.findViewById(R.id.edit_action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        TestMedia.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.retry_later), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertEquals(0, new File(ScreenshotApp.getImageDir()).list().length);
    }
}
