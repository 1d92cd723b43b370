/*
 * Tests the screenshots tab of the home screen: the grid order, the GIF badge, opening the
 * preview, and the multi-select delete and share. setUp creates three image files, starts
 * HomeActivity and settles the repositories. cells() returns the grid's image cells in order.
 * Selection state is read from the ImageRepository singleton, the same state the grid uses.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ScreenshotPreviewActivity;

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
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotsFragmentTest {
    private Application app;
    private File png;
    private File gif;
    private File jpg;
    private HomeActivity home;
    /**
     * Kept so the closed-screen test can drive the activity lifecycle to destroy.
     */
    private ActivityController<HomeActivity> controller;

    @Before
    public void setUp() throws Exception {
        Repositories.reset();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Three images of different sizes. The asserted order puts Shot_2.png first and Clip.gif
        // second, since those two are the ones the delete removes.
        png = Repositories.image("Shot_2.png", 3_000_000L);
        gif = Repositories.image("Clip.gif", 2_000_000L);
        jpg = Repositories.image("Shot_1.jpg", 1_000_000L);
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
        Repositories.settle();
    }

    /**
     * Finds the ScreenshotsFragment's grid, lays it out in 1000 by 2000 so children exist, and
     * keeps only the children that contain the screenshot image view.
     */
    private List<View> cells() {
        RecyclerView grid = null;
        for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScreenshotsFragment) {
                grid = fragment.getView().findViewById(R.id.home_content);
            }
        }
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i).findViewById(R.id.home_screenshot_item_image) != null) {
                cells.add(grid.getChildAt(i));
            }
        }
        return cells;
    }

    /**
     * A long click on the first cell starts select mode and selects that cell; a tap on the second
     * cell's state view adds it, giving a count of two.
     */
    private void selectFirstTwo() {
        cells().get(0).performLongClick();
        Repositories.settle();
        cells().get(1).findViewById(R.id.home_screenshot_item_state_p).performClick();
        Repositories.settle();
        assertEquals(2, ImageRepository.getInstance().getSelectedCount());
    }

    @Test
    public void listsTheScreenshotFolderNewestFirstWithGifsMarkedAndATapOpensThePreview() {
        List<View> cells = cells();
        assertEquals(3, cells.size());
        // Only the second cell, the .gif, shows its GIF badge. The others keep it INVISIBLE rather
        // than GONE.
        int[] badges = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < badges.length; i++) {
            assertEquals(badges[i], cells.get(i).findViewById(R.id.ic_gif).getVisibility());
        }

        cells.get(1).performClick();
        Intent preview = shadowOf(home).getNextStartedActivity();
        assertEquals(ScreenshotPreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview is opened with the tapped cell's position, not its path.
        assertEquals(1, preview.getIntExtra("image_index", -1));
    }

    @Test
    public void selectModeDeletesThePickedScreenshotsThenEnds() {
        selectFirstTwo();
        Screen.act("Delete");
        Screen.act("dialog_confirm");
        Repositories.settle();

        assertFalse(png.exists());
        assertFalse(gif.exists());
        // Only the unselected third image survives.
        assertTrue(jpg.exists());
        assertEquals(1, cells().size());
        // Select mode ends once the delete has finished.
        assertFalse(ImageRepository.getInstance().isSelectMode());
        assertEquals(app.getString(R.string.delete_screenshot_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectModeSharesThePickedScreenshotsThenEnds() {
        // Registers a handler for multi-item image sends, so the chooser has a "Mail" entry to
        // pick.
        Screen.installShareApp(Intent.ACTION_SEND_MULTIPLE, "image/*", "Mail");
        selectFirstTwo();
        Screen.act("Share");
        Screen.act("Mail");

        Intent share = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Both selected images go into one ACTION_SEND_MULTIPLE intent as a list of streams.
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertFalse(ImageRepository.getInstance().isSelectMode());
    }

    /** A closed Home's tab is let go: screenshots removed later no longer reach its views. */
    @Test
    public void aClosedHomeIsNoLongerUpdated() {
        // The cell's parent is the grid and the grid's parent holds home_empty, which is looked up
        // before the activity is destroyed.
        View empty = ((View) cells().get(0).getParent().getParent()).findViewById(R.id.home_empty);
        controller.pause().stop().destroy();
        // Three removals at index 0 empty the repository; the detached tab must still not show its
        // empty view.
        for (int i = 0; i < 3; i++) {
            ImageRepository.getInstance().removeAt(0);
        }
        assertEquals(View.GONE, empty.getVisibility());
    }
}
