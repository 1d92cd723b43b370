/*
 * Robolectric tests cover the video preview screen: playback with play, pause, seek and time text,
 * the edit, share and more actions, deletion, the fallback when a video will not open, and the
 * player's timer thread. setUp resets Repositories and makes a 5000 ms clip and a 1000 ms clip
 * through it. The static start builds the screen and then fires the VideoView's prepared listener
 * itself, because the shadowed view never prepares on its own. Tests then act on views through
 * Screen.act, by id name or by text, and read the intents started from the activity shadow.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoPlayer;
import com.screenshot.entity.Video;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
    private Application app;
    private File clip;
    private File shortClip;

    @Before
    public void setUp() throws Exception {
        // Clears Repositories before the clips are made, so checks such as the Video row count see
        // only this test's data.
        Repositories.reset();
        app = RuntimeEnvironment.getApplication();
        clip = Repositories.video("Clip.mp4", 5000, 2_000_000L);
        shortClip = Repositories.video("Short.mp4", 1000, 1_000_000L);
    }

    /** Opens the screen; the device's player then reports the video ready. */
    private static VideoPreviewActivity start(Intent intent) {
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup().get();
        // A new MediaPlayer is enough here, because the screen then takes its duration from the
        // 5000 ms clip and shows 00:05.
        shadowOf((VideoView) activity.findViewById(R.id.video_view)).getOnPreparedListener().onPrepared(new MediaPlayer());
        return activity;
    }

    private VideoPreviewActivity start(File file) {
        return start(VideoPreviewActivity.createIntent(app, file.getAbsolutePath()));
    }

    @Test
    public void playsTheVideoWithPlayPauseSeekAndTime() throws Exception {
        VideoPreviewActivity activity = start(clip);
        VideoView video = activity.findViewById(R.id.video_view);
        TextView time = activity.findViewById(R.id.progress_text);
        // The screen loads the video by its absolute path and starts playing as soon as it is
        // prepared; the time reads mm:ss / mm:ss.
        assertEquals(clip.getAbsolutePath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());
        assertEquals("00:00 / 00:05", time.getText().toString());

        // The same control toggles between pause and play.
        Screen.act("video_controller");
        assertFalse(video.isPlaying());
        Screen.act("video_controller");
        assertTrue(video.isPlaying());

        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        // Setting the progress alone does not seek; calling onStopTrackingTouch, as the end of a
        // drag would, moves the video to 2000 ms and the text to 00:02.
        seekBar.setProgress(2000);
        ((VideoPlayer) activity.findViewById(R.id.video_player)).onStopTrackingTouch(seekBar);
        assertEquals(2000, video.getCurrentPosition());
        assertEquals("00:02 / 00:05", time.getText().toString());

        // Another video by its URI: the time is its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shortClip.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(shortClip.getPath());
        player.prepare();
        ((VideoPlayer) activity.findViewById(R.id.video_player)).setVideoUri(Uri.fromFile(shortClip));
        // Firing prepared with that player makes the time text use its own 1000 ms, shown as
        // 00:01.
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        assertEquals("00:00 / 00:01", time.getText().toString());

        // The duration is registered under the URI string before the screen below is opened by a
        // data URI rather than by createIntent.
        ShadowMediaMetadataRetriever.addMetadata(Uri.fromFile(clip).toString(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        activity = start(new Intent(app, VideoPreviewActivity.class).setData(Uri.fromFile(clip)));
        assertEquals(Uri.fromFile(clip).toString(), shadowOf((VideoView) activity.findViewById(R.id.video_view)).getVideoPath());
    }

    @Test
    public void editNeedsTwoSecondsAndShareAndTheMenuHandOnThePath() {
        // The 1000 ms clip is too short to edit: nothing starts, and the shot_duration_for_edit
        // toast shows instead.
        VideoPreviewActivity activity = start(shortClip);
        Screen.act("preview_edit");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.shot_duration_for_edit), ShadowToast.getTextOfLatestToast());

        activity = start(clip);
        String path = clip.getAbsolutePath();
        Screen.act("preview_edit");
        // With the 5000 ms clip, edit opens EditVideoActivity with the path under video_path.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("video_path"));

        Screen.installShareApp(Intent.ACTION_SEND, "video/*", "Mail");
        Screen.act("preview_share");
        Screen.act("Mail");
        // The shared stream URI must end with the clip's file name.
        assertEquals("Clip.mp4", ((Uri) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // Each item in the more menu hands on the path: compress puts it under path, and to_gif
        // opens VideoEditActivity with action 0.
        Screen.act("preview_more");
        Screen.act(app.getString(R.string.compress_video));
        Intent compress = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoCompressActivity.class.getName(), compress.getComponent().getClassName());
        assertEquals(path, compress.getStringExtra("path"));
        Screen.act("preview_more");
        Screen.act(app.getString(R.string.to_gif));
        Intent gif = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), gif.getComponent().getClassName());
        assertEquals(0, gif.getIntExtra("video_action", -1));
    }

    @Test
    public void deleteRemovesTheRecordingAndReturnsOk() {
        // The manager is created and Repositories settled before the screen opens, and settled
        // again after the confirm, so the delete's effects are done before they are checked.
        LocalVideoManager.getInstance();
        Repositories.settle();
        VideoPreviewActivity activity = start(clip);
        Screen.act("preview_delete");
        Screen.act("dialog_confirm");
        Repositories.settle();

        assertFalse(clip.exists());
        // Two clips were made, so one Video row is left once the first is deleted.
        assertEquals(1, Repositories.session().loadAll(Video.class).size());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVideoThatCannotBeOpenedIsTriedAsAUriThenClosedWithAMessage() {
        // Built without start, so no prepared event fires and the error listener can be driven
        // instead.
        VideoPreviewActivity activity = Robolectric.buildActivity(VideoPreviewActivity.class,
                VideoPreviewActivity.createIntent(app, clip.getAbsolutePath())).setup().get();
        VideoView video = activity.findViewById(R.id.video_view);
        // The first error makes the screen try the same file as a file URI and stay open; a second
        // error closes it with the open_video_failed toast.
        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(video).getVideoURIString());
        assertFalse(activity.isFinishing());

        shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.open_video_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlayersTimerEndsWithTheScreen() throws Exception {
        // Threads alive before the screen opens, so the new timer thread can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<VideoPreviewActivity> screen = Robolectric.buildActivity(VideoPreviewActivity.class,
                VideoPreviewActivity.createIntent(app, clip.getAbsolutePath())).setup();
        // java.util.Timer names its thread with a Timer- prefix; get fails the test if no such new
        // thread exists.
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).findFirst().get();
        // A full teardown must stop the timer: the join waits up to 2000 ms, then the thread must
        // be dead.
        screen.pause().stop().destroy();
        timer.join(2000);
        assertFalse(timer.isAlive());
    }
}
