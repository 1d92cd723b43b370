/*
 * Tests the drawing overlay opened from the floating menu: strokes in the picked colour and size,
 * the eraser, undo, close and the screenshot button. Before each test, overlays are allowed,
 * DaemonService is created and "paint" is touched. After each test the service is destroyed and
 * the float window manager is released, so the next test starts with no windows. Touches go
 * through OverlayWindows and are followed by idling the main looper. NATIVE graphics mode makes
 * drawing produce real pixels, which pixel() reads back.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.OverlayWindows;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraffitiGroupViewTest {

    /**
     * Opaque ARGB values that the drawn pixels are compared with.
     */
    private static final int RED = 0xFFF44336;
    private static final int BLUE = 0xFF2196F3;

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DaemonService> daemon;

    @Before
    public void paintFromTheMenu() {
        ShadowSettings.setCanDrawOverlays(true);
        daemon = Robolectric.buildService(DaemonService.class).create();
        touch("paint");
    }

    @After
    public void stopDaemon() {
        daemon.destroy();
        FloatWindowManager.getInstance().release();
    }

    /**
     * Sends a touch command to the overlay windows, then runs the queued main-thread work so its
     * result can be seen.
     */
    private static void touch(String touch) {
        OverlayWindows.touch(touch);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The drawing's colour at the middle of the screen, and that much below it.
     */
    private static int pixel(int below) {
        View drawing = OverlayWindows.find("graffitiView");
        Bitmap bitmap = Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888);
        drawing.draw(new Canvas(bitmap));
        // Renders the graffiti view into a bitmap of its own size and reads the pixel at its
        // centre, moved down by below; 0 means nothing was drawn there.
        return bitmap.getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2 + below);
    }

    @Test
    public void strokesShowInThePickedColourAndSizeUndoEraseAndClose() {
        touch("swipe:graffitiView");
        // The first swipe only hides the guide, so nothing is drawn yet.
        assertEquals("the first touch only hides the guide", 0, pixel(0));
        touch("swipe:graffitiView");
        assertEquals(RED, pixel(0));

        touch("cbx_paint");
        touch("pickerColorView");
        View sizes = OverlayWindows.find("clickSeekView");
        int[] place = new int[2];
        sizes.getLocationInWindow(place);
        // Drags to 3 pixels inside the right end of the size bar, at its vertical middle, which
        // picks the last size; together with the colour picker this gives index 4 for both.
        touch("drag:clickSeekView>" + (place[0] + sizes.getWidth() - 3) + ":" + (place[1] + sizes.getHeight() / 2));
        assertEquals(4, (int) PrefUtils.get("paint_color_index", 0));
        assertEquals(4, (int) PrefUtils.get("paint_size_index", 0));
        touch("swipe:graffitiView");
        assertEquals(BLUE, pixel(0));
        // The stroke still covers 12 pixels below the centre line.
        assertEquals("30 px wide", BLUE, pixel(12));

        touch("cbx_earser");
        touch("swipe:graffitiView");
        // An eraser stroke over the same place clears the pixel to 0.
        assertEquals(0, pixel(0));
        touch("ic_undo");
        // Each undo removes the latest stroke: first the erase, which brings back blue, then the
        // blue stroke, which brings back red.
        assertEquals(BLUE, pixel(0));
        touch("ic_undo");
        assertEquals(RED, pixel(0));

        View group = OverlayWindows.find("GraffitiGroupView");
        touch("ic_close");
        // Closing removes the whole group from its window.
        assertFalse(group.isAttachedToWindow());

        touch("paint");
        touch("swipe:graffitiView");
        // After reopening, the colour index chosen before is still in use.
        assertEquals("the picked colour is kept", BLUE, pixel(0));
    }

    @Test
    public void screenshotButtonHidesTheBarAndTakesAShot() {
        touch("ic_short");

        assertEquals(View.GONE, OverlayWindows.find("ll_bottom").getVisibility());
        // The screenshot starts through the permission screen with the screenshot action and
        // records that it came from the drawing overlay.
        assertTrue(PrefUtils.get("screenshot_from_graffiti", false));
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(CoreService.ACTION_SCREENSHOT, request.getAction());
    }
}
