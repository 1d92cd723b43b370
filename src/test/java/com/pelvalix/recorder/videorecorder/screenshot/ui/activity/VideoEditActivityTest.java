/*
 * Robolectric tests drive the video edit screen and its trimming seek bar against fake media from
 * TestMedia, whose extractor, muxer and retriever shadows the class's Config installs. Before each
 * test a 5000 ms, 320 x 240 clip is made in the app's video directory. The screen tests go through
 * open, press the edit button, confirm its dialog and read the ShareActivity intent that
 * shareIntent checks. The seek-bar tests build a bar directly, fix it at 400 x 48 px with layOut,
 * and drive it with touches and pixel reads from thumbColour.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class VideoEditActivityTest {
    // Path of the clip made in setUp, passed to the screen's intent and to bare seek bars;
    // aFailedGifLeavesNoFileAndSaysSo replaces the file at this same path while the screen is
    // open.
    private String video;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from a fresh 5000 ms clip at the same path.
        video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 5000, 320, 240);
    }

    // The action code goes into createIntent as given; these tests use 0 for the GIF path and 1
    // for cutting. The wait on the bar's duration matters because it reads 0 until the bar has
    // loaded the video, and clicking edit_action before that would act on no selection.
    private VideoEditActivity open(int action) throws InterruptedException {
        Intent intent = VideoEditActivity.createIntent(RuntimeEnvironment.getApplication(), video, action, "test");
        VideoEditActivity activity = Robolectric.buildActivity(VideoEditActivity.class, intent).setup().get();
        final VideoEditSeekBar seekBar = activity.findViewById(R.id.video_edit_seek_bar);
        TestMedia.waitFor(() -> seekBar.getCurrentDuration() > 0);
        return activity;
    }

    // Takes the next intent from the shadow's queue of started activities, so a second call sees a
    // later intent or none; the assertion fails the test if that intent is not for ShareActivity.
    private static Intent shareIntent(VideoEditActivity activity) {
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    @Test
    public void theSelectionBecomesAGifWithTheChosenSettings() throws Exception {
        VideoEditActivity activity = open(0);
        activity.findViewById(R.id.edit_action).performClick();
        // The edit button opens a settings dialog; gif_size_0 picks its first size before
        // confirming.
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.gif_size_0).performClick();
        settings.findViewById(R.id.dialog_confirm).performClick();
        // The screen finishes once it has started the share screen, so waiting on isFinishing
        // means the GIF is written.
        TestMedia.waitFor(activity::isFinishing);

        Intent share = shareIntent(activity);
        // 32 is the type this screen puts on a GIF result; the cut video in the next test carries
        // 4.
        assertEquals(32, share.getIntExtra("type", 0));
        byte[] gif = Files.readAllBytes(new File(share.getStringExtra("path")).toPath());
        // A GIF starts with a six-byte ASCII signature, followed by width and height as
        // little-endian 16-bit values; for example, bytes 0xF0 and 0x00 give 240.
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
        // The confirm dialog closes when the cut is done, so saving only starts after that.
        TestMedia.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // The save item is passed straight to onOptionsItemSelected as a RoboMenuItem that carries
        // only its id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        Intent share = shareIntent(activity);
        assertEquals(4, share.getIntExtra("type", 0));
        TestMedia.Video saved = TestMedia.get(share.getStringExtra("path"));
        // The expected length is start rounded down to 100 ms plus 100, with a 100 ms tolerance: a
        // start of 1234 gives 1300, which accepts 1200 to 1400.
        assertEquals(start / 100 * 100 + 100, saved.durationMs(), 100);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedGifLeavesNoFileAndSaysSo() throws Exception {
        VideoEditActivity activity = open(0);
        // Swaps the clip under the open screen for one of 0 x 0 size, so the GIF step fails.
        new File(video).delete();
        TestMedia.makeVideo(video, 5000, 0, 0);
        activity.findViewById(R.id.edit_action).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        TestMedia.waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.retry_later), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The image directory must be empty afterwards, so the failed run leaves no partial GIF
        // behind.
        assertEquals(0, new File(ScreenshotApp.getImageDir()).list().length);
    }

    /** A seek bar of the screen's kind, 400 x 48 px, with a thumb drawable of the layout's own. */
    private static VideoEditSeekBar seekBar(VideoEditSeekBar.OnIntervalChangeListener listener) {
        // The attribute set gives the bar its editThumb drawable; a bare Activity hosts it, not
        // the edit screen.
        VideoEditSeekBar bar = new VideoEditSeekBar(Robolectric.setupActivity(Activity.class),
                Robolectric.buildAttributeSet().addAttribute(R.attr.editThumb, "@drawable/ic_trimmer_normal").build());
        bar.setOnIntervalChangeListener(listener);
        return bar;
    }

    private static void layOut(View view) {
        // Exact specs force 400 x 48 whatever size the bar asks for, and laying it out at the
        // origin makes touch x values equal pixel columns.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 48);
    }

    private static int thumbColour(View view, int x) {
        // Draws the bar into a bitmap of its own size and reads row 24, the middle of the 48 px
        // height.
        Bitmap bitmap = Bitmap.createBitmap(400, 48, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, 24);
    }

    private static void touch(View view, int action, float x) {
        // Down time, event time and meta state are all 0, and y is fixed at 24, the bar's
        // mid-height.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 24, 0));
    }

    @Test
    public void aDraggedThumbIsMarkedUntilTheGestureEndsOrIsCancelled() throws Exception {
        VideoEditSeekBar bar = seekBar((thumb, start, duration, videoTime) -> { });
        layOut(bar);
        bar.setVideoPath(video);
        TestMedia.waitFor(() -> bar.getCurrentDuration() > 0);
        // Extra time for the bar's background loading after the duration first shows, before any
        // touch.
        Thread.sleep(500);
        // x 7 presses on the left thumb; the move carries it 100 px right, to 107.
        touch(bar, MotionEvent.ACTION_DOWN, 7);
        touch(bar, MotionEvent.ACTION_MOVE, 107);
        // While it is dragged, the thumb is drawn in 0xffffc107 at its new place, and dragging it
        // right makes the start time positive.
        assertEquals(0xffffc107, thumbColour(bar, 107));
        long start = bar.getCurrentStartTime();
        assertTrue(start > 0);

        // A cancel, like the end of a gesture, must clear the mark and return the thumb to white.
        touch(bar, MotionEvent.ACTION_CANCEL, 107);
        assertEquals(Color.WHITE, thumbColour(bar, 107));
        // A touch away from the thumbs moves neither.
        touch(bar, MotionEvent.ACTION_DOWN, 200);
        touch(bar, MotionEvent.ACTION_MOVE, 250);
        assertEquals(start, bar.getCurrentStartTime());
    }

    @Test
    public void aNewVideoStopsTheLastOnesFramesAndTheRangeIsSetOnTheUiThread() throws Exception {
        List<Boolean> onUiThread = new ArrayList<>();
        // Each listener call records whether it ran on the main looper; at the end there must be
        // at least one call and no false entry.
        VideoEditSeekBar bar = seekBar((thumb, start, duration, videoTime) -> onUiThread.add(Looper.myLooper() == Looper.getMainLooper()));
        bar.setIntervalInTime(1000, -1000);
        // Loading the same path twice checks that the second load stops the first one's frames:
        // the count below must match a single load.
        bar.setVideoPath(video);
        bar.setVideoPath(video);
        Thread.sleep(300);
        // The layout comes after both loads have started, so the strip's width is only known late.
        layOut(bar);
        // The frames list is private, so it is read by reflection.
        Field frames = VideoEditSeekBar.class.getDeclaredField("frames");
        frames.setAccessible(true);
        // 384 px of strip, frames 58.7 px wide: 7, and the loop's one more.
        TestMedia.waitFor(() -> bar.getCurrentDuration() > 0);
        // Gives frame loading time to finish before the list is counted.
        Thread.sleep(1000);
        assertEquals(8, ((List<?>) frames.get(bar)).size());
        assertFalse(onUiThread.isEmpty());
        assertFalse(onUiThread.contains(false));
    }
}
