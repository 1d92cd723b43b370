/*
 * Walks AddAudioActivity from the folder list to the song list to saving the video with the picked
 * song, then checks that the song's preview player is released when the screen is destroyed. The
 * test builds its own Music folder on mounted external storage and a clip in the app's video
 * folder. It pumps the main looper after each click so that posted list updates and the save's
 * callbacks run.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.MusicListAdapter;
import com.taltevo.android.audio.TestSounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAudioActivityTest {

    /**
     * Runs the tasks due now on the main looper, which is where the lists fill and the results
     * arrive.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMusicPickedInItsFolderIsPutOnTheVideoAndSavedAndItsPlayerFreedWithTheScreen() throws Exception {
        // Storage is mounted first so the activity can find the Music folder under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        TestSounds.wav(new File(music, "Song.wav").getPath(), TestSounds.tone(44100, 1000));
        String video = TestSounds.video(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 3000, null);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAudioActivity.class).putExtra("video_path", video);
        ActivityController<AddAudioActivity> controller = Robolectric.buildActivity(AddAudioActivity.class, intent).setup();
        Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.music_list);
        idle();
        // The first list shows folders, each with a count of the songs found in it.
        assertEquals("Music", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Songs: 1", ((TextView) list.getChildAt(0).findViewById(R.id.summary)).getText().toString());

        list.getChildAt(0).performClick();
        idle();
        // Clicking a folder swaps the list's adapter for one that holds that folder's songs.
        assertTrue(list.getAdapter() instanceof MusicListAdapter);
        assertEquals("Song.wav", ((TextView) list.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
        list.getChildAt(0).performClick();
        idle();
        // Clicking the song adds a second row, and that row's preview player is read here by
        // reflection for the final check.
        assertEquals(2, list.getChildCount());
        MediaPlayer player = ReflectionHelpers.getField(list.getChildAt(1), "player");
        list.getChildAt(0).findViewById(R.id.tv_add).performClick();

        // The save completes asynchronously, so this polls for up to 300 × 20 ms = 6 s, idling the
        // looper on each pass, until the screen starts finishing.
        for (int i = 0; i < 300 && !screen.isFinishing(); i++) {
            Thread.sleep(20);
            idle();
        }
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen gets type 1 and the path of a non-empty file inside the video folder.
        assertEquals(1, share.getIntExtra("type", 0));
        String saved = share.getStringExtra("path");
        assertTrue(saved.startsWith(ScreenshotApp.getVideoDir()) && new File(saved).length() > 0);
        // ShadowMediaPlayer reports END only after release, so destroying the screen must have
        // released its player.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
