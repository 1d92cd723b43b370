/*
 * Tests EditImageActivity on a PNG that it opens from the imagePath extra. It covers cropping,
 * rotating and flipping, painting and erasing mosaic, saving, and the guards against saving
 * nothing or leaving with unsaved edits. setUp draws a 400x300 picture whose four quarters each
 * have one colour, so a test can tell where a region went by sampling a single pixel. Each edit is
 * made by clicking the editor's own controls and idling the main looper, then read back from the
 * bitmap in the original_image view. Native graphics mode gives the bitmaps real pixels for those
 * samples.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ThreadMessenger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image editor on a 400x300 picture: yellow, green / pink, blue quarters.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageActivityTest {
    /**
     * Pink is Color.MAGENTA, and the rotation and mosaic checks rely on each colour's quarter.
     */
    private static final int YELLOW = Color.YELLOW, GREEN = Color.GREEN, PINK = Color.MAGENTA, BLUE = Color.BLUE;
    /**
     * Absolute path of the PNG written in setUp, which is also the prefix of saved copies.
     */
    private String picture;
    private EditImageActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh image list and worker: a GIF still being listed by an earlier test's worker stays out.
        Repositories.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] colors = {YELLOW, GREEN, PINK, BLUE};
        Paint paint = new Paint();
        for (int i = 0; i < 4; i++) {
            paint.setColor(colors[i]);
            // For i = 0..3, i % 2 picks the column and i / 2 the row: yellow (0,0)-(200,150),
            // green (200,0)-(400,150), pink (0,150)-(200,300), blue (200,150)-(400,300).
            canvas.drawRect(i % 2 * 200, i / 2 * 150, i % 2 * 200 + 200, i / 2 * 150 + 150, paint);
        }
        // The picture sits in its own Pictures folder, which a later test deletes to make the save
        // fail.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Pictures/shot.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        picture = file.getAbsolutePath();
        // setup runs the activity through resume, so the picture is loaded before any test clicks.
        activity = Robolectric.buildActivity(EditImageActivity.class,
                new Intent().putExtra("imagePath", picture)).setup().get();
    }

    @Test
    public void opensThePictureAndLeavesWithoutOne() {
        Bitmap shown = shownBitmap();
        assertEquals(400, shown.getWidth());
        // (399, 299) is the bottom-right corner, inside the blue quarter, so the picture is shown
        // at full width and in its original orientation.
        assertEquals(BLUE, shown.getPixel(399, 299));

        // Without the imagePath extra the editor finishes at once.
        Activity empty = Robolectric.buildActivity(EditImageActivity.class).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void cropsToOneToOne() {
        click(R.id.ll_switch_crop);
        // The largest 1:1 box on a 400x300 picture is 300x300, the full height.
        click(R.id.ll_rate_1_1);
        click(R.id.btn_crop);
        Bitmap cropped = shownBitmap();
        assertEquals(cropped.getHeight(), cropped.getWidth());
        assertEquals(300, cropped.getHeight());
    }

    @Test
    public void rotatesFlipsAndResets() {
        click(R.id.ll_switch_rotate);
        click(R.id.ic_rotate);
        click(R.id.ic_reversal_level);
        // Reset drops the first turn and the horizontal flip, so only the second turn and the
        // vertical flip are applied.
        click(R.id.btn_rotate_reset);
        click(R.id.ic_rotate);
        click(R.id.ic_reversal_vertical);
        click(R.id.btn_rotate);
        // A quarter turn clockwise puts pink top left; flipping top to bottom brings blue there.
        Bitmap turned = shownBitmap();
        assertEquals(300, turned.getWidth());
        assertEquals(400, turned.getHeight());
        assertEquals(BLUE, turned.getPixel(10, 10));
        assertEquals(YELLOW, turned.getPixel(290, 390));
    }

    @Test
    public void paintsAndErasesTheMosaicOfTheChosenKind() {
        click(R.id.ll_switch_mosaic);
        RecyclerView kinds = activity.findViewById(R.id.mosaic_list);
        // This is the second kind in the list, and its tile is drawable mosaic_2, which is sampled
        // below.
        kinds.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The stroke runs from 10% to 90% of the width, and the eraser then covers 60% to 90%.
        swipe(0.1f, 0.9f);
        click(R.id.btn_mosaic_eraser);
        swipe(0.6f, 0.9f);
        click(R.id.btn_mosaic_save);
        // The stroke ran across the middle of the picture; the eraser took back its right end.
        Bitmap painted = shownBitmap();
        // The stroke should show the tile's top-left colour at (120, 140), just above the middle
        // row inside yellow. Fifty pixels higher, at (120, 100), the yellow is untouched, and at
        // (300, 140), three quarters across, the eraser has restored green.
        int tile = BitmapFactory.decodeResource(activity.getResources(), R.drawable.mosaic_2).getPixel(0, 0);
        assertEquals(tile, painted.getPixel(120, 140));
        assertEquals(YELLOW, painted.getPixel(120, 100));
        assertEquals(GREEN, painted.getPixel(300, 140));
    }

    @Test
    public void savesAJpegCopyListsItAndOpensTheShareScreen() throws Exception {
        click(R.id.ll_switch_rotate);
        click(R.id.ic_rotate);
        // A quarter turn makes the picture 300 wide, so the width check below shows that the
        // written file carries the edit.
        click(R.id.btn_rotate);
        shadowOf(activity).clickMenuItem(R.id.action_save);

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(32, share.getIntExtra("type", 0));
        String saved = share.getStringExtra("path");
        // The copy sits next to the picture: shot.png becomes a name starting with shot_ and
        // ending with _crop.png, and the same path returns to the caller as crop_path.
        assertTrue(saved.startsWith(picture.replace(".png", "_")) && saved.endsWith("_crop.png"));
        assertEquals(saved, shadowOf(activity).getResultIntent().getStringExtra("crop_path"));
        assertTrue(activity.isFinishing());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap written = BitmapFactory.decodeFile(saved, options);
        // The name ends in .png, but the content decodes as JPEG.
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(300, written.getWidth());
        // The new image is listed on the repository's worker thread and delivered to the main
        // thread, so both loopers are idled before the first entry is checked.
        shadowOf(ThreadMessenger.getWorkerHandler().getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(saved, ImageRepository.getInstance().getImage(0).getPath());
    }

    @Test
    public void asksBeforeLeavingWithEditsAndSavesNothingWithoutOrWhenWritingFails() {
        // With no edits, the save only shows a toast and the editor stays open.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.had_edit_never), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        click(R.id.ll_switch_crop);
        click(R.id.btn_crop);
        // The picture's folder is gone by the save: it says so and keeps the edits.
        new File(picture).delete();
        // The file goes first because File.delete removes a folder only when it is empty.
        new File(picture).getParentFile().delete();
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertEquals(activity.getString(R.string.retry_later), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // With unsaved edits, finish is held back by a confirmation dialog, and only its confirm
        // button lets the editor finish.
        activity.finish();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the bitmap on screen, which each applied edit replaces.
     */
    private Bitmap shownBitmap() {
        ImageView image = activity.findViewById(R.id.original_image);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /**
     * Idling after the click lets posted UI work settle before the next step reads the views.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drags a finger slowly (4 px a move) along the middle line of the mosaic view, between
     * fractions of its width.
     */
    private void swipe(float from, float to) {
        View view = activity.findViewById(R.id.mosaic_view);
        // Using the vertical middle of the view keeps the whole stroke on one row.
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        // Each move lands 4 px past the current x, so the last move can overshoot the end by up to
        // 4 px before the UP event at the end point.
        for (float x = view.getWidth() * from; x < view.getWidth() * to; x += 4) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
