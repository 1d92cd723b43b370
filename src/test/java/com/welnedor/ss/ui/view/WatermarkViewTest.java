/*
 * Robolectric tests that build editor views straight on a bare activity and check them as views.
 * They cover stickers in a WatermarkView layer taking touches, a sticker drawing after its bitmap
 * is released or recycled, the clock sticker's rendered hour, and an SSExoPlayerView fed a
 * playlist of clip segments together with an SSControllerView. The player tests share player(),
 * which writes a 3 s test video and turns pairs of seconds into playlist items. clockAt() changes
 * the JVM's default time zone and puts it back before returning.
 */
package com.welnedor.ss.ui.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;
import com.welnedor.ss.model.EditSettings;
import com.welnedor.ss.model.PlaylistManager;
import com.welnedor.ss.ui.view.watermark.TimeWatermarkTheItemView;
import com.welnedor.ss.ui.view.watermark.WatermarkTheItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The editor's views that no screen builds yet work as views. */
@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class WatermarkViewTest {
    // JUnit makes a new instance of the class for each test, so every test gets a fresh activity
    // that has been set up.
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    // Sends one event of the given action at the given point straight to the sticker's
    // dispatchTouchEvent, with a down time of 0 and the current uptime as the event time; x and y
    // are used as they are passed.
    private static void touch(WatermarkTheItemView view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test
    public void stickersAreSelectedOneAtATimeAndDragged() {
        WatermarkView layer = new WatermarkView(activity);
        WatermarkTheItemView sticker = new WatermarkTheItemView(activity);
        sticker.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        sticker.getBitmap(0);
        sticker.setOnSelectListener(layer);
        TimeWatermarkTheItemView clock = new TimeWatermarkTheItemView(activity);
        assertNotNull(clock.getBitmap(0));
        clock.setOnSelectListener(layer);
        layer.addView(sticker);
        layer.addView(clock);

        // The sticker was added first, so it sits at index 0 until this touch.
        touch(sticker, MotionEvent.ACTION_DOWN, 100, 50);
        touch(sticker, MotionEvent.ACTION_MOVE, 130, 70);
        touch(sticker, MotionEvent.ACTION_UP, 130, 70);
        // The drag moved from (100, 50) to (130, 70), so the expected offsets are 130 - 100 = 30
        // and 70 - 50 = 20, within 0.01.
        assertEquals(30, sticker.translateX, 0.01);
        assertEquals(20, sticker.translateY, 0.01);
        // The touched sticker comes to the front.
        assertEquals(sticker, layer.getChildAt(1));
    }

    @Test
    public void aReleasedOrRecycledStickerDrawsNothing() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        WatermarkTheItemView sticker = new WatermarkTheItemView(activity);
        sticker.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // The test holds no assertion: it passes as long as none of the three draws throws.
        sticker.draw(canvas);
        // Drawn again after its bitmap is released, then recycled (a recycled bitmap can't be drawn).
        sticker.releaseBitmap();
        sticker.draw(canvas);
        sticker.setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        sticker.recycleAll();
        sticker.draw(canvas);
    }

    /** The clock sticker drawn at that hour of today. */
    private Bitmap clockAt(int hour) {
        // The default zone is saved so the finally block can put it back for the rest of the run,
        // even when drawing throws.
        TimeZone zone = TimeZone.getDefault();
        try {
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            // A zone whose offset turns the current UTC hour into the wanted one: with UTC at 9
            // and hour 13 the offset is (13 - 9) * 3600000 = 14400000 ms, and for hour 12 with UTC
            // at 20 it is -8 hours.
            TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
            return new TimeWatermarkTheItemView(activity).getBitmap(0);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Columns are the outer loop, so the result is the smallest x at which any row differs,
    // scanning only the area both bitmaps share; -1 means no pixel there differs.
    private static int firstColumnThatDiffers(Bitmap a, Bitmap b) {
        for (int x = 0; x < Math.min(a.getWidth(), b.getWidth()); x++) {
            for (int y = 0; y < Math.min(a.getHeight(), b.getHeight()); y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) {
                    return x;
                }
            }
        }
        return -1;
    }

    @Test
    public void theClockShowsTwelveAtNoon() {
        // 01 and 02 PM differ in the hour's second digit; 12 PM differs from 01 PM in its first.
        Bitmap one = clockAt(13);
        // The first difference of 12 against 13 must lie more than 10 pixels left of the first
        // difference of 14 against 13, which holds when the first digit changes for 12 and only
        // the second for 14.
        assertTrue(firstColumnThatDiffers(one, clockAt(12)) + 10 < firstColumnThatDiffers(one, clockAt(14)));
    }

    /** A player of parts of a 3 s video, each from its start to its end second. */
    private SSExoPlayerView player(float... times) throws Exception {
        // Each call writes to the same clip.mp4 path: a video 3000 ms long at 320 x 240.
        String video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 3000, 320, 240);
        PlaylistManager playlist = new PlaylistManager();
        // The times are read as start, end pairs; an odd count reaches past the array at times[i +
        // 1] and throws.
        for (int i = 0; i < times.length; i += 2) {
            EditSettings item = new EditSettings();
            item.setVideoPath(video);
            item.setStartTime(times[i]);
            item.setEndTime(times[i + 1]);
            playlist.getItems().add(item);
        }
        SSExoPlayerView player = new SSExoPlayerView(activity);
        player.setPlaylistManager(playlist);
        return player;
    }

    @Test
    public void aSeekLandsInTheSegmentsPartOfItsFile() throws Exception {
        SSExoPlayerView player = player(0.5f, 2.5f, 1f, 3f);
        // The segments are 0.5-2.5 s and 1-3 s, 2000 ms each; 1000 ms into the timeline falls in
        // the first, at 0.5 s + 1000 ms = 1500 ms of the file.
        player.setProgress(1000, false);
        assertEquals(1500, player.getCurrentPosition());
        // 2500 ms is 500 ms past the first segment's 2000 ms, so it lands in the second at 1 s +
        // 500 ms = 1500 ms of the file.
        player.setProgress(2500, false);
        assertEquals(1500, player.getCurrentPosition());
    }

    @Test
    public void thePlayersTimerThreadEndsWhenTheViewIsDetached() throws Exception {
        // The threads alive before the player is made, so the timer can be told apart as a new
        // thread named like java.util.Timer's default "Timer-" threads; findFirst().get() throws
        // if building the player started none.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SSExoPlayerView player = player(0.5f, 2.5f);
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(player);
        // The player is attached first and then reported as playing, so the removal that follows
        // detaches a playing view; join then waits at most 2 s for the timer thread to end.
        player.onIsPlayingChanged(true);
        content.removeView(player);
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    @Test
    public void thePlayerPlaysItsPlaylistAndTheBarForwardsPause() throws Exception {
        SSExoPlayerView player = player(0.5f, 2.5f);
        // One item from 0.5 s to 2.5 s gives 2000 ms in all.
        assertEquals(2000, player.getTotalDuration());
        assertTrue(player.prepared);

        SSControllerView bar = new SSControllerView(activity);
        // A one-element array, since the lambda can only capture an effectively final local.
        final boolean[] paused = {false};
        bar.setControllerViewListener(() -> paused[0] = true);
        bar.setMaxProgress(2000);
        bar.findViewById(R.id.videoPauseBtn).performClick();
        assertTrue(paused[0]);
    }
}
