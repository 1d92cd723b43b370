/*
 * Tests the screenshot preview pager under Robolectric. setUp clears Repositories and writes three
 * images with descending second arguments: Shot_3.png at 3,000,000, Clip.gif at 2,000,000 and
 * Shot_1.jpg at 1,000,000. The pager lists them in that order, newest first, so the oldest sits at
 * page 2. start() builds the activity and settles the repositories so the list is filled before
 * any check. page() takes the first visible item of the list as the page shown. The tests open a
 * page by path or by index, toggle the top bar, and run edit, share and delete on the page shown
 * until none are left.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.screenshot.entity.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotPreviewActivityTest {
    private Application app;
    private File newest;
    private File oldest;

    @Before
    public void setUp() throws Exception {
        Repositories.reset();
        app = RuntimeEnvironment.getApplication();
        newest = Repositories.image("Shot_3.png", 3_000_000L);
        Repositories.image("Clip.gif", 2_000_000L);
        oldest = Repositories.image("Shot_1.jpg", 1_000_000L);
        // Touches the ImageRepository singleton before settling so that it loads the three images
        // before any activity is built.
        ImageRepository.getInstance();
        Repositories.settle();
    }

    private static ScreenshotPreviewActivity start(Intent intent) {
        ScreenshotPreviewActivity activity = Robolectric.buildActivity(ScreenshotPreviewActivity.class, intent).setup().get();
        Repositories.settle();
        return activity;
    }

    private static RecyclerView pages(ScreenshotPreviewActivity activity) {
        return activity.findViewById(R.id.screenshot_list);
    }

    private static int page(ScreenshotPreviewActivity activity) {
        return ((LinearLayoutManager) pages(activity).getLayoutManager()).findFirstVisibleItemPosition();
    }

    @Test
    public void opensAtThePathOrTheIndexAndMovesBetweenScreenshots() {
        ScreenshotPreviewActivity activity = start(ScreenshotPreviewActivity.createIntent(app, oldest.getAbsolutePath()));
        // Shot_1.jpg has the smallest second argument and comes last, at index 2 of 0..2.
        assertEquals(2, page(activity));
        pages(activity).scrollToPosition(1);
        Repositories.settle();
        assertEquals(1, page(activity));

        // The "image_index" extra opens the pager at that position, here Clip.gif.
        activity = start(new Intent(app, ScreenshotPreviewActivity.class).putExtra("image_index", 1));
        assertEquals(1, page(activity));
        View top = activity.findViewById(R.id.preview_top);
        // The first tap on a page hides the top bar and the second shows it again.
        pages(activity).getChildAt(0).performClick();
        assertEquals(View.GONE, top.getVisibility());
        pages(activity).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, top.getVisibility());
    }

    @Test
    public void editShareAndDeleteActOnTheScreenshotShown() {
        ScreenshotPreviewActivity activity = start(ScreenshotPreviewActivity.createIntent(app, newest.getAbsolutePath()));
        Screen.act("preview_edit");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is given the shown screenshot's path under "imagePath".
        assertEquals(newest.getAbsolutePath(), edit.getStringExtra("imagePath"));

        Screen.installShareApp(Intent.ACTION_SEND, "image/*", "Mail");
        Screen.act("preview_share");
        Screen.act("Mail");
        Intent share = shadowOf(activity).getNextStartedActivity();
        // The shared stream's last path segment is the file name of the page shown.
        assertEquals("Shot_3.png", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        Screen.act("preview_delete");
        Screen.act("dialog_confirm");
        Repositories.settle();
        assertFalse(newest.exists());
        // After the delete, the repository and the stored Image rows both drop from three to two.
        assertEquals(2, ImageRepository.getInstance().getImageCount());
        assertEquals(2, Repositories.session().loadAll(Image.class).size());
        // The screen stays open while any screenshot is left.
        assertFalse(activity.isFinishing());

        // Two more deletes remove the two remaining images, Clip.gif and Shot_1.jpg.
        for (int i = 0; i < 2; i++) {
            Screen.act("preview_delete");
            Screen.act("dialog_confirm");
        }
        Repositories.settle();
        assertFalse(oldest.exists());
        // With no screenshot left, the activity finishes itself.
        assertTrue(activity.isFinishing());
    }
}
