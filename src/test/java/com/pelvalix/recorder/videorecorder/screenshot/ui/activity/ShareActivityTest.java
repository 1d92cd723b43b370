/*
 * Tests the screen shown after a save, which reads "path", "type" and, after compressing,
 * "oldPath" from its intent. setUp clears Repositories, adds Record_1.mp4 and Small.mp4 of 3000 ms
 * each, and primes LocalVideoManager so both are listed. The tests cover type 32 for a saved
 * image, type 3 for a compressed video and type 4 for a plain video. Together they check the
 * preview, share, rename, delete and follow-up actions, and which of them close the screen. Share
 * apps are registered before open(), since the share grid is built when the screen opens. open()
 * builds the activity into the shared field, and text() reads a TextView's string by id.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    private ShareActivity activity;
    private File source;
    private File compressed;

    @Before
    public void setUp() throws Exception {
        Repositories.reset();
        source = Repositories.video("Record_1.mp4", 3000, 0);
        compressed = Repositories.video("Small.mp4", 3000, 0);
        // Loads the video list before settling; a type 4 path missing from this list makes the
        // screen close (see the last test).
        LocalVideoManager.getInstance();
        Repositories.settle();
    }

    @Test
    public void showsASavedImageOpensItsPreviewAndSharesItToAnApp() throws Exception {
        Screen.installShareApp(Intent.ACTION_SEND, "image/*", "Chat");
        File shot = Repositories.image("Shot_1.png", 0);
        // Type 32 shows the image card (ic_p) and hides the video block.
        open(new Intent().putExtra("path", shot.getAbsolutePath()).putExtra("type", 32));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_p).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_video).getVisibility());
        assertEquals(activity.getString(R.string.edit_image_has_been_saved), text(R.id.tv_saved));
        Screen.act("ic_p");
        // Tapping the preview starts a screen with the image's path under "image_path".
        assertEquals(shot.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("image_path"));

        Screen.act("Chat");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/*", sent.getType());
        assertNotNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
        // Sharing to an app also closes this screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsACompressedVideoWithItsSavingAndDeletesTheSourceOnceConfirmed() {
        // Type 3 with "oldPath" marks the shown file as the compressed copy of that source.
        open(new Intent().putExtra("oldPath", source.getAbsolutePath())
                .putExtra("path", compressed.getAbsolutePath()).putExtra("type", 3));
        // The title is the file name without its extension.
        assertEquals("Small", text(R.id.tv_title));
        assertEquals(activity.getString(R.string.compress_video_size, "3 B"), text(R.id.tv_saved));
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.pbar)).getProgress());
        // Compress is the one follow-up left out after compressing.
        assertNull(Screen.find(activity.getString(R.string.compress_video)));
        assertNotNull(Screen.find(activity.getString(R.string.add_audio)));

        // ic0 deletes the source, but only after the dialog is confirmed.
        Screen.act("ic0");
        Screen.act("dialog_confirm");
        Repositories.settle();
        assertFalse(source.exists());
        // INVISIBLE rather than GONE: the delete icon is hidden but keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ic0).getVisibility());

        // Opening a follow-up editor also closes this screen.
        Screen.act(activity.getString(R.string.edit_video));
        assertEquals(EditVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playsSharesRenamesAndOpensMoreForAVideo() {
        Screen.installShareApp(Intent.ACTION_SEND, "video/*", "Chat");
        // Type 4 is a plain saved video, with no source to delete.
        open(new Intent().putExtra("path", source.getAbsolutePath()).putExtra("type", 4));
        Screen.act("ic_play");
        assertEquals(source.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("video_path"));

        // The card's share opens the share dialog.
        Screen.act("ic_share");
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.share_list);
        assertEquals(1, sheet.getAdapter().getItemCount());
        ShadowDialog.getLatestDialog().dismiss();

        Screen.act("ic_rename");
        Screen.act("dialog_rename_edit=Holiday");
        Screen.act("dialog_confirm");
        // Renaming keeps the file in the video folder and adds the .mp4 extension back.
        File renamed = new File(ScreenshotApp.getVideoDir(), "Holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(source.exists());
        assertEquals(activity.getString(R.string.dialog_rename_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Holiday", text(R.id.tv_title));
        Screen.act("ic_play");
        // Play now passes the new path, so the screen follows the rename for later actions.
        assertEquals(renamed.getAbsolutePath(), shadowOf(activity).getNextStartedActivity().getStringExtra("video_path"));

        Screen.act("ic_more");
        // The more menu's to-gif entry opens VideoEditActivity and closes this screen.
        Screen.act("home_item_to_gif");
        Intent gif = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), gif.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    /** Three apps are shown inline; "more" opens the share dialog with all of them. */
    @Test
    public void moreListsAllTheAppsInTheShareDialog() {
        for (String label : new String[]{"A", "B", "C", "D", "E"}) {
            Screen.installShareApp(Intent.ACTION_SEND, "video/*", label);
        }
        open(new Intent().putExtra("path", source.getAbsolutePath()).putExtra("type", 4));
        // Of five apps, only the first three (A to C) are shown inline.
        assertNotNull(Screen.find("C"));
        assertNull(Screen.find("D"));

        // The fourth cell of the inline grid (the card's own "more" has the same word).
        ViewGroup grid = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.shareView)).getChildAt(0);
        // Index 3 is the cell right after the three app cells.
        grid.getChildAt(3).performClick();
        // Lets the dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.share_list);
        // The dialog lists all five apps, not only the two left out inline.
        assertEquals(5, sheet.getAdapter().getItemCount());
        Screen.act("E");
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    /** A video that the list does not know after three more tries closes the screen. */
    @Test
    public void closesWhenTheVideoIsNotListed() {
        // This path was never added to the repositories, so the list cannot find it.
        open(new Intent().putExtra("path", "/sdcard/Gone.mp4").putExtra("type", 4));
        // The screen is still open at 600 ms and has finished by 900 ms in total, which bounds the
        // time the three retries take.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
