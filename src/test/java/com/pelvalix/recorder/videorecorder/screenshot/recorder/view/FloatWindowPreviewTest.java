/*
 * A single scenario test of the floating camera bubble. With overlay permission and two registered
 * cameras (facing back and front), the daemon shows the menu, and the camera action's request
 * activity opens the bubble. Touches then drag the bubble, show its controls, scale it, switch
 * camera and close it. A LocalBroadcastManager receiver records each event code the app broadcasts
 * through EventHelper. Teardown destroys the daemon and releases the FloatWindowManager singleton.
 */
package com.pelvalix.recorder.videorecorder.screenshot.recorder.view;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.OverlayWindows;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.EventHelper;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowPreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DaemonService> daemon;

    @After
    public void stopDaemon() {
        daemon.destroy();
        FloatWindowManager.getInstance().release();
    }

    @Test
    public void cameraBubbleOpensMovesResizesSwitchesAndCloses() {
        ShadowSettings.setCanDrawOverlays(true);
        daemon = Robolectric.buildService(DaemonService.class).create();
        // Cameras 0 and 1 get facing 0 (back) and 1 (front), so the switch has a second camera to
        // open.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
        final List<Integer> events = new ArrayList<>();
        // Records each broadcast's EXTRA_EVENT value, with 0 used when the extra is absent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getIntExtra(EventHelper.EXTRA_EVENT, 0));
            }
        }, new IntentFilter(EventHelper.ACTION_EVENT));

        // The menu's camera item asks for the camera permission, then opens the bubble.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The same path the menu's camera item takes: the request activity runs with
        // ACTION_CAMERA.
        Robolectric.buildActivity(PermissionRequestActivity.class,
                new Intent(app, PermissionRequestActivity.class).setAction(CoreService.ACTION_CAMERA)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View bubble = OverlayWindows.find("FloatWindowPreview");
        assertTrue(bubble.isAttachedToWindow());
        // While the bubble is open, camera_open is true and the camera item shows its enabled
        // icon.
        assertTrue(PrefUtils.get("camera_open", false));
        ImageView cameraItem = (ImageView) OverlayWindows.find("camera");
        assertEquals(R.drawable.ic_float_window_camera_enable, shadowOf(cameraItem.getDrawable()).getCreatedFromResId());

        // The device gives the view its surface; the camera shows in it.
        CameraView camera = (CameraView) OverlayWindows.find("float_window_preview");
        // Under Robolectric no surface arrives by itself, so the test calls the listener with a
        // new SurfaceTexture.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), camera.getWidth(), camera.getHeight());
        shadowOf(Looper.getMainLooper()).idle();
        // Camera 0 opens first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The view keeps the ratio of the camera's picture (the first preview size, 320x240).
        assertEquals(camera.getWidth() * 240 / 320, camera.getHeight());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        // Dragging the bubble window to 150:200 must move both x and y past 50.
        OverlayWindows.touch("drag:FloatWindowPreview>150:200");
        assertTrue(params.x > 50 && params.y > 50);

        // A tap on the preview reveals the close control.
        OverlayWindows.touch("float_window_preview");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, OverlayWindows.find("float_window_preview_close").getVisibility());
        int width = camera.getLayoutParams().width;
        // Dragging the scale handle outward widens the camera view.
        OverlayWindows.touch("drag:float_window_preview_scale>300:400");
        assertTrue(camera.getLayoutParams().width > width);

        // Switching camera opens id 1.
        OverlayWindows.touch("float_window_preview_switch_camera");
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // Closing removes the window, sets camera_open back to false, and broadcasts the first
        // recorded event.
        OverlayWindows.touch("float_window_preview_close");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bubble.isAttachedToWindow());
        assertFalse(PrefUtils.get("camera_open", true));
        assertEquals(65538, (int) events.get(0));
    }
}
