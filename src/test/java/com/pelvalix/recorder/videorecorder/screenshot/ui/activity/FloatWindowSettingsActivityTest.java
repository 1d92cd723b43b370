/*
 * Tests the opacity bar and custom picture of FloatWindowSettingsActivity, and how both reach the
 * floating ball once the settings screen is destroyed. With overlay drawing allowed, DaemonService
 * is created so the ball exists. The picture flow runs through a pick result, then a crop request
 * whose output file the test writes itself, then a saved copy in the files folder. The second test
 * checks that opacity is still stored when overlays are not allowed and no ball is shown.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.OverlayWindows;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowSettingsActivityTest {

    /**
     * Only the test that needs the ball creates this, which is why stopDaemon checks for null.
     */
    private ServiceController<DaemonService> daemon;

    @After
    public void stopDaemon() {
        if (daemon != null) {
            daemon.destroy();
        }
        // Releasing the shared FloatWindowManager instance keeps one test's ball out of the next
        // test.
        FloatWindowManager.getInstance().release();
    }

    @Test
    public void opacityAndCustomImageReachTheBallWhenItReturns() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        daemon = Robolectric.buildService(DaemonService.class).create();
        ActivityController<FloatWindowSettingsActivity> controller = Robolectric.buildActivity(FloatWindowSettingsActivity.class).setup();
        FloatWindowSettingsActivity activity = controller.get();
        SeekBar seekBar = activity.findViewById(R.id.seek_bar_picture);
        // The bar starts full, at 100.
        assertEquals(100, seekBar.getProgress());
        activity.findViewById(R.id.progress_down).performClick();
        // One step down leaves 99, giving (0.99 × 200 + 55) / 255 = 253 / 255 ≈ 0.992, so the bar
        // spans alpha 55/255 to 1.
        float alpha = (0.99f * 200 + 55) / 255;
        assertEquals(alpha, PrefUtils.get("float_window_alpha", 1f), 0.001f);

        // Pick a picture, crop it (the crop screen writes the square it was asked for), save it.
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.float_window_customize).performClick();
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a picked image's content URI makes the screen ask for a crop next.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Bitmap square = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.GREEN);
        // Writing a 48x48 green JPEG to the path of the crop request's output URI plays the crop
        // screen's part.
        try (FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath())) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());
        String saved = PrefUtils.get("float_window_bg", "");
        // The cropped picture is copied to float_window.png in the files folder, and its path is
        // stored under float_window_bg.
        assertEquals(new File(activity.getFilesDir(), "float_window.png").getPath(), saved);
        assertTrue(new File(saved).length() > 0);

        // Destroying the screen is what pushes the settings to the ball.
        controller.pause().stop().destroy();
        ViewGroup ball = (ViewGroup) OverlayWindows.find("FloatActionCenterView");
        assertEquals(alpha, ball.getAlpha(), 0.001f);
        assertTrue(ball.getBackground() instanceof BitmapDrawable);
        // With a custom picture as the background, the ball's first child is hidden.
        assertEquals(View.INVISIBLE, ball.getChildAt(0).getVisibility());

        controller = Robolectric.buildActivity(FloatWindowSettingsActivity.class).setup();
        // The default choice clears the stored path, and the first child shows again once this
        // screen is destroyed.
        controller.get().findViewById(R.id.float_window_default).performClick();
        controller.pause().stop().destroy();
        assertEquals("", PrefUtils.get("float_window_bg", ""));
        assertEquals(View.VISIBLE, ball.getChildAt(0).getVisibility());
    }

    @Test
    public void leavingWhileTheBallIsNotShownKeepsTheSettings() {
        // There is no overlay permission and no daemon, so there is no ball to update.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<FloatWindowSettingsActivity> controller = Robolectric.buildActivity(FloatWindowSettingsActivity.class).setup();
        controller.get().findViewById(R.id.progress_down).performClick();
        controller.pause().stop().destroy();
        assertTrue(PrefUtils.get("float_window_alpha", 1f) < 1f);
    }
}
