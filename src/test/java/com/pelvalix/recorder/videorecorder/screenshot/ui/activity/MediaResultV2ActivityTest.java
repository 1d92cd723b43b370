/*
 * Checks the V2 result screen for a recording and for a screenshot: the title and play overlay it
 * shows, where each bottom button leads, the confirmed delete, and how opening it updates the rate
 * prompt preferences. open builds a fresh activity from an intent with the path and isVideo into
 * the activity field; started takes the latest started intent and asserts its target class; text
 * reads a TextView by id. setUp resets the repositories before every test.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaResultV2ActivityTest {
    private MediaResultV2Activity activity;

    @Before
    public void setUp() throws Exception {
        Repositories.reset();
    }

    @Test
    public void showsARecordingAndOpensItsPreviewEditorAndShare() throws Exception {
        // Screen.act presses controls either by view name or by a shown label, such as the share
        // app's.
        String video = Repositories.video("Record_1.mp4", 3000, 0).getAbsolutePath();
        open(video, true);
        assertEquals(activity.getString(R.string.notify_top_record_title), text(R.id.notify_top_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.notify_top_play_overlay).getVisibility());

        Screen.act("notify_bottom_play");
        // Play leads to both the preview, with the path in video_path, and the home screen, and
        // then finishes.
        assertEquals(video, started(VideoPreviewActivity.class).getStringExtra("video_path"));
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        open(video, true);
        Screen.act("notify_bottom_edit");
        Intent editor = started(EditVideoActivity.class);
        assertEquals(video, editor.getStringExtra("video_path"));
        // The editor gets the same path plus video_action 1.
        assertEquals(1, editor.getIntExtra("video_action", 0));

        // Registers a share target labelled Chat for video ACTION_SEND intents before the screen
        // opens.
        Screen.installShareApp(Intent.ACTION_SEND, "video/*", "Chat");
        open(video, true);
        Screen.act("notify_bottom_share");
        // Share shows a chooser and keeps the screen open; picking Chat sends the file as an
        // EXTRA_STREAM uri whose path ends in the file name, and then finishes.
        assertFalse(activity.isFinishing());
        Screen.act("Chat");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.share", sent.getComponent().getPackageName());
        assertTrue(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("/Record_1.mp4"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesAScreenshotOnlyOnceConfirmedEditsAndPreviewsIt() throws Exception {
        // The screenshot exists before ImageRepository is first obtained, and settle runs before
        // the screen opens.
        File shot = Repositories.image("Shot_1.png", 0);
        ImageRepository.getInstance();
        Repositories.settle();
        open(shot.getAbsolutePath(), false);
        assertEquals(activity.getString(R.string.notify_top_screenshot_title), text(R.id.notify_top_title));
        assertEquals(View.GONE, activity.findViewById(R.id.notify_top_play_overlay).getVisibility());

        // Cancelling keeps both the file and the screen; only dialog_confirm deletes, then
        // finishes and shows the success toast.
        Screen.act("notify_bottom_del");
        Screen.act("dialog_cancel");
        Repositories.settle();
        assertTrue(shot.exists());
        assertFalse(activity.isFinishing());

        Screen.act("notify_bottom_del");
        Screen.act("dialog_confirm");
        Repositories.settle();
        assertFalse(shot.exists());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.delete_screenshot_success), ShadowToast.getTextOfLatestToast());

        // The file is gone, yet the screen still opens and routes by path: imagePath for the
        // editor and image_path for the preview behind the top-left area.
        open(shot.getAbsolutePath(), false);
        Screen.act("notify_bottom_edit");
        assertEquals(shot.getAbsolutePath(), started(EditImageActivity.class).getStringExtra("imagePath"));
        open(shot.getAbsolutePath(), false);
        Screen.act("notify_top_left");
        assertEquals(shot.getAbsolutePath(), started(ScreenshotPreviewActivity.class).getStringExtra("image_path"));
    }

    /** The rate prompt is turned off once rate was clicked and its ten seconds have passed. */
    @Test
    public void turnsTheRatePromptOffOnlyAfterARateClickAndItsDelay() {
        // Case one: rate was clicked but the timestamp is a minute ahead, so rate_show stays on;
        // get falls back to true, so only a stored false fails these checks.
        PrefUtils.put("rate_timestamp", System.currentTimeMillis() + 60000L);
        PrefUtils.put("rate_clicked", true);
        open("/sdcard/Shot_1.png", false);
        assertTrue(PrefUtils.get("rate_show", true));

        // Case two: the time has passed but there was no click, so the prompt stays on.
        PrefUtils.put("rate_timestamp", System.currentTimeMillis() - 1L);
        PrefUtils.put("rate_clicked", false);
        open("/sdcard/Shot_1.png", false);
        assertTrue(PrefUtils.get("rate_show", true));

        // Case three: the timestamp is still in the past and rate was clicked, so opening the
        // screen stores rate_show as false.
        PrefUtils.put("rate_clicked", true);
        open("/sdcard/Shot_1.png", false);
        assertFalse(PrefUtils.get("rate_show", true));
    }

    private void open(String path, boolean isVideo) {
        activity = Robolectric.buildActivity(MediaResultV2Activity.class, new Intent()
                .putExtra("path", path).putExtra("isVideo", isVideo)).setup().get();
    }

    private Intent started(Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
