/*
 * Drives both sound-effect editors through a whole edit on a 6-second test video without sound. A
 * ding is picked from the sound picker, a voice-over is recorded from a Microphone source, and
 * saving must finish the editor and open the share screen. The first editor is driven by scrolling
 * its timeline and tapping record twice. The second is driven by moving its frames view's
 * progress, holding record down and then changing the voice. Steps that complete later are awaited
 * with waitFor, which keeps idling the main looper until its condition holds.
 */
package com.taltevo.android.ui.pager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.audio.TestSounds;
import com.taltevo.android.effect.sound.SoundLibrary;
import com.taltevo.android.ui.widget.VideoFramesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import device.Microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundEffectActivityTest {

    private static Intent editorIntent(Class<?> editor) throws Exception {
        // Registers a 6000 ms video with no audio track in the app's video folder; the frame path
        // passed with it is the video path plus ".fram".
        String video = TestSounds.video(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 6000, null);
        return new Intent(RuntimeEnvironment.getApplication(), editor).putExtra("video_path", video)
                .putExtra("cr_path", video + ".fram");
    }

    /** Runs the main looper, while the editor's tasks work, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 300 rounds of about 20 ms each, some 6 s, and the final assert then fails
        // the test instead of looping on.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The effect picked (a ding) comes back to the editor as the sound picker's result. */
    private static void pickDing(Activity editor) {
        editor.findViewById(R.id.ic_sound).performClick();
        Intent picker = shadowOf(editor).getNextStartedActivity();
        assertEquals(SelectSoundActivity.class.getName(), picker.getComponent().getClassName());
        // Answers the picker as a successful pick would, so the editor adds the ding through its
        // result handling.
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("res_id", R.raw.sound_ding));
    }

    /** Saving leaves a new video in the app's folder and opens the share screen for it. */
    private static void saveAndCheck(Activity editor) throws Exception {
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        waitFor(editor::isFinishing);
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        String saved = share.getStringExtra("path");
        // The saved file must sit under the video folder and must not be empty.
        assertTrue(saved.startsWith(ScreenshotApp.getVideoDir()) && new File(saved).length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    /** Whether the sound holds anything but silence in the 50 ms from ms on. */
    private static boolean soundsAt(short[] sound, long ms) {
        // The window [ms, ms + 50) is turned into sample indexes through the same toSamples the
        // mix is laid out with.
        for (int i = AudioConverter.toSamples(ms); i < AudioConverter.toSamples(ms + 50); i++) {
            if (sound[i] != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void v1PutsAnEffectAndAVoiceOverOnTheTimelineAndMixesBoth() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Recording needs the permission and an AudioRecord source; the Microphone feeds samples
        // at the mix's sample rate.
        ShadowAudioRecord.setSource(new Microphone(AudioConverter.SAMPLE_RATE));
        Activity editor = Robolectric.buildActivity(SoundEffectActivity.class, editorIntent(SoundEffectActivity.class)).setup().get();
        RecyclerView timeline = editor.findViewById(R.id.rlv_video);
        waitFor(() -> timeline.getAdapter() != null);
        pickDing(editor);
        // Scrolls 60 dp, rounded to pixels; the voice-over is later expected at 1000 ms, the time
        // this scroll must bring the playhead to.
        timeline.scrollBy((int) (60 * editor.getResources().getDisplayMetrics().density + 0.5f), 0);
        shadowOf(Looper.getMainLooper()).idle();
        View record = editor.findViewById(R.id.ic_luyin);
        record.performClick();
        // Keeps recording for 400 ms of real time between the start and stop taps.
        Thread.sleep(400);
        record.performClick();
        SoundLibrary library = SoundLibrary.getInstance(false);
        waitFor(() -> library.findClip(1000) != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The item at adapter position 2 must show its marker once the clip exists.
        assertEquals(View.VISIBLE, timeline.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.marker).getVisibility());

        saveAndCheck(editor);
        short[] mix = AudioConverter.readWav(library.getCachePath("sound"));
        // The ding is heard from 0 ms, nothing at 500 ms, and the voice-over from 1000 ms.
        assertTrue(soundsAt(mix, 0) && !soundsAt(mix, 500) && soundsAt(mix, 1000));
    }

    @Test
    public void v2AddsAnEffectRecordsAVoiceOverChangesTheVoiceAndSaves() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new Microphone(AudioConverter.SAMPLE_RATE));
        Activity editor = Robolectric.buildActivity(SoundEffectV2Activity.class, editorIntent(SoundEffectV2Activity.class)).setup().get();
        pickDing(editor);
        VideoFramesView frames = editor.findViewById(R.id.video_frames_view);
        // The ding, picked at progress 0, becomes the first section at 0 ms.
        assertEquals(0, frames.getSectionTime(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        frames.updateProgress(500, false);
        // After 600 ms of looper time, moving progress to 500 ms must have played the ding; the
        // pool is read from the editor's private field soundPool.
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(editor, "soundPool")).wasResourcePlayed(R.raw.sound_ding));

        frames.updateProgress(3000, false);
        View record = editor.findViewById(R.id.ic_luyin);
        long now = SystemClock.uptimeMillis();
        // Holds record down: between the down and up events the loop lets about 400 ms of both
        // real and looper time pass, matching the up event's time.
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 400, MotionEvent.ACTION_UP, 1, 1, 0));
        final SoundLibrary library = SoundLibrary.getInstance(false);
        // The voice-over starts where the progress was put, 3000 ms, and becomes the frames view's
        // second section.
        waitFor(() -> library.findClip(3000) != null);
        assertEquals(3000, frames.getSectionTime(1));

        editor.findViewById(R.id.ic_change_voice).performClick();
        Intent voices = shadowOf(editor).getNextStartedActivity();
        assertEquals(SelectSoundTouchActivity.class.getName(), voices.getComponent().getClassName());
        // Picking voice 2 makes the editor write the changed voice to the library's touch file,
        // which must exist before saving.
        shadowOf(editor).receiveResult(voices, Activity.RESULT_OK, new Intent().putExtra("voice", 2));
        final File voice = new File(library.getCachePath(SoundLibrary.TOUCH_NAME));
        waitFor(voice::exists);

        saveAndCheck(editor);
    }
}
