/*
 * Tests the recordings tab of the home screen: listing order, sizes, database sync, rename,
 * delete, the item actions and what happens once the screen is closed. Each test starts from
 * Repositories.reset(), which creates two video files, then opens HomeActivity through
 * startHome(). Results are checked in two places: names() reads the labels of the laid-out list,
 * and rows() reads the Video rows in the database. Repositories.settle() is called after every
 * step that can finish later, so the list and the rows are up to date before an assertion reads
 * them.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoCompressActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoEditActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoPreviewActivity;
import com.screenshot.entity.Video;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsFragmentTest {
    private Application app;
    /**
     * Created in setUp with 1000 as its second argument, so the list expects it below newer, which
     * has 5000.
     */
    private File older;
    private File newer;

    @Before
    public void setUp() throws Exception {
        // Clears what the previous test left behind before new files are created, so each test
        // sees only the two videos made here.
        Repositories.reset();
        app = RuntimeEnvironment.getApplication();
        // Grants storage permission up front; the home screen should then list the folder without
        // stopping to request it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        older = Repositories.video("Older.mp4", 1000, 1_000_000L);
        newer = Repositories.video("Newer.mp4", 5000, 2_000_000L);
    }

    /**
     * Builds and fully starts HomeActivity, then settles the repositories so the scan and the list
     * binding have finished before the caller looks at the tab.
     */
    private HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Repositories.settle();
        return home;
    }

    /**
     * Finds the RecordsFragment among the activity's fragments and returns its home_content list,
     * failing the test if the tab is not there.
     */
    private static RecyclerView list(HomeActivity home) {
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RecordsFragment) {
                return fragment.getView().findViewById(R.id.home_content);
            }
        }
        throw new AssertionError("no records tab");
    }

    private static List<String> names(HomeActivity home) {
        RecyclerView list = list(home);
        // A RecyclerView creates no children until it is measured and laid out; the 1000 by 2000
        // area is large enough to hold every row these tests create.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.home_record_item_name)).getText().toString());
        }
        return names;
    }

    /**
     * Returns each database row as "name file-name". The list is sorted so the comparison does not
     * depend on the order the rows were stored in.
     */
    private static List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Video video : Repositories.session().loadAll(Video.class)) {
            rows.add(video.getName() + " " + new File(video.getPath()).getName());
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    public void listsTheVideoFolderNewestFirstAndNewRecordingsOnTop() throws Exception {
        HomeActivity home = startHome();
        // The folder is listed by descending second argument: "Newer" (5000) comes before "Older"
        // (1000).
        assertEquals(Arrays.asList("Newer", "Older"), names(home));
        TextView size = list(home).getChildAt(0).findViewById(R.id.home_record_item_size);
        // The size label must match the platform's own formatting of the file length, so it
        // changes with the device locale.
        assertEquals(Formatter.formatFileSize(app, newer.length()), size.getText().toString());
        // The first launch has written one row for each file, named after the file without its
        // extension.
        assertEquals(Arrays.asList("Newer Newer.mp4", "Older Older.mp4"), rows());

        PrefUtils.put("complete_doalg", false);
        // Its value 3000 falls between the two existing files, yet the list below expects it
        // first, which shows that a new recording goes on top rather than into date order.
        File recorded = Repositories.video("Record_1.mp4", 3000, 500_000L);
        LocalVideoManager.getInstance().addVideo(recorded.getAbsolutePath(), false);
        Repositories.settle();
        assertEquals(Arrays.asList("Record_1", "Newer", "Older"), names(home));
        // Adding the recording also adds its row, so there are now three.
        assertEquals(3, rows().size());
    }

    @Test
    public void folderIsScannedOnceThenTheDatabaseKeepsOnlyRowsWhoseFileIsLeft() throws Exception {
        startHome();
        // Changes the folder while the first launch's rows stay in place: one file is removed and
        // a new one is added.
        assertTrue(older.delete());
        Repositories.video("Later.mp4", 2000, 3_000_000L);

        Repositories.reset();
        HomeActivity home = startHome();
        // After a restart, Later.mp4 is not listed because the folder is not scanned a second
        // time, and Older is gone because its file no longer exists. Only Newer is left.
        assertEquals(Arrays.asList("Newer"), names(home));
        assertEquals(Arrays.asList("Newer Newer.mp4"), rows());
    }

    @Test
    public void renameAndDeleteChangeTheFileTheRowAndTheList() {
        HomeActivity home = startHome();
        // Screen.act drives the first matching view, so this renames the top row, which is Newer.
        Screen.act("home_record_item_rename");
        Screen.act("dialog_rename_edit=Holiday");
        Screen.act("dialog_confirm");
        Repositories.settle();
        File renamed = new File(ScreenshotApp.getVideoDir(), "Holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(newer.exists());
        // The renamed entry keeps its place at the top, and the old file name has disappeared from
        // disk.
        assertEquals(Arrays.asList("Holiday", "Older"), names(home));
        assertTrue(rows().contains("Holiday Holiday.mp4"));
        assertEquals(app.getString(R.string.dialog_rename_success), ShadowToast.getTextOfLatestToast());

        // The top row is now Holiday, so this delete removes the renamed file, its row and its
        // list entry.
        Screen.act("home_record_item_delete");
        Screen.act("dialog_confirm");
        Repositories.settle();
        assertFalse(renamed.exists());
        assertEquals(Arrays.asList("Older"), names(home));
        assertEquals(Arrays.asList("Older Older.mp4"), rows());
        assertEquals(app.getString(R.string.delete_record_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void itemActionsOpenTheirScreensWithThePath() {
        HomeActivity home = startHome();
        String path = newer.getAbsolutePath();

        // Tapping the name plays the video, with its absolute path passed as "video_path".
        Screen.act("home_record_item_name");
        Intent play = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPreviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("video_path"));

        Screen.act("home_record_item_edit");
        Intent edit = shadowOf(home).getNextStartedActivity();
        assertEquals(EditVideoActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(path, edit.getStringExtra("video_path"));
        // The second row (Older) refuses to open the editor: no activity is started and a toast
        // explains the duration.
        list(home).getChildAt(1).findViewById(R.id.home_record_item_edit).performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(app.getString(R.string.shot_duration_for_edit), ShadowToast.getTextOfLatestToast());

        // Registers a fake app that handles video sends, so the chooser has an entry named "Mail"
        // to pick.
        Screen.installShareApp(Intent.ACTION_SEND, "video/*", "Mail");
        Screen.act("home_record_item_share");
        Screen.act("Mail");
        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals("video/*", share.getType());
        // The shared stream is a Uri that ends in the file name.
        assertEquals("Newer.mp4", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        Screen.act("home_record_item_more");
        // The overflow menu has to be opened again before each of its items.
        Screen.act("home_item_compress_video");
        Intent compress = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoCompressActivity.class.getName(), compress.getComponent().getClassName());
        // The compress screen takes the path under "path", not "video_path".
        assertEquals(path, compress.getStringExtra("path"));
        Screen.act("home_record_item_more");
        Screen.act("home_item_to_gif");
        Intent gif = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoEditActivity.class.getName(), gif.getComponent().getClassName());
        // The GIF action opens the same editor class with video_action set to 0.
        assertEquals(0, gif.getIntExtra("video_action", -1));
        assertEquals(path, gif.getStringExtra("video_path"));
    }

    /** A closed Home's tab is let go: recordings deleted later no longer reach its views. */
    @Test
    public void aClosedHomeIsNoLongerUpdated() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        Repositories.settle();
        // The empty-state view is taken from the list's parent before the activity is destroyed,
        // so its visibility can still be checked afterwards.
        View empty = ((View) list(controller.get()).getParent()).findViewById(R.id.home_empty);
        controller.pause().stop().destroy();
        // Removing both videos would normally make the tab show its empty view; here it has to
        // stay GONE.
        LocalVideoManager.getInstance().removeVideoAt(0);
        LocalVideoManager.getInstance().removeVideoAt(0);
        assertEquals(View.GONE, empty.getVisibility());
    }
}
