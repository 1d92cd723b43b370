/*
 * Robolectric tests for the floating ball and its menu, which DaemonService puts on screen as
 * overlay windows. Each test grants overlay permission and creates the daemon. It then finds and
 * touches those windows by name through OverlayWindows, and idles the main looper so timed posts
 * and animations can run. The tests cover docking after idle time, drag snapping with the saved
 * position, dropping on the close target, the timer and its pause blink, menu items routed to
 * CoreService actions, and the record item's icons. Teardown destroys the daemon, releases the
 * FloatWindowManager singleton and clears its static guide flag, so the next test starts fresh.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.OverlayWindows;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;
import com.pelvalix.recorder.videorecorder.screenshot.recorder.view.FloatActionMenuView;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SplashActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.TimeSettingsActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.TimerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DaemonService> daemon;

    @Before
    public void startDaemon() {
        // Overlay permission is set before the daemon is created, because the tests expect the
        // ball and menu windows to exist as soon as creation returns.
        ShadowSettings.setCanDrawOverlays(true);
        daemon = Robolectric.buildService(DaemonService.class).create();
    }

    @After
    public void stopDaemon() {
        daemon.destroy();
        // The singleton and the static isGuideShown flag outlive a test, so both are reset here.
        FloatWindowManager.getInstance().release();
        FloatWindowManager.isGuideShown = false;
    }

    /**
     * Advances the main looper's clock by millis, which runs every delayed post due within that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Overlay windows carry WindowManager.LayoutParams, and their x is the window's left edge on
     * screen.
     */
    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    @Test
    public void ballShowsDocksAtItsEdgeAndComesBackWhenTouched() {
        View ball = OverlayWindows.find("FloatActionCenterView");
        assertTrue(ball.isAttachedToWindow());
        assertEquals(0, params(ball).x);

        // After 4 seconds without a touch, the ball docks: it moves partly off screen (negative x)
        // and shrinks to 0.8 scale.
        idle(4000);
        assertTrue(params(ball).x < 0);
        assertEquals(0.8f, ball.getScaleX(), 0.01f);
        // The folded menu's window lets touches and keys through to the apps below.
        int through = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The docked ball's folded menu keeps both pass-through flags, so touches and keys still
        // reach the apps below.
        assertEquals(through, params(OverlayWindows.find("FloatActionMenuView")).flags & through);

        // One touch brings the ball back to x 0 at full scale straight away, and the idle
        // afterwards lets the remaining animation finish.
        OverlayWindows.touch("FloatActionCenterView");
        assertEquals(0, params(ball).x);
        assertEquals(1f, ball.getScaleX(), 0.01f);
        idle(500);
    }

    @Test
    public void droppedBallSnapsToTheNearestEdgeAndKeepsThePlace() {
        int width = app.getResources().getDisplayMetrics().widthPixels;
        View ball = OverlayWindows.find("FloatActionCenterView");
        // The "drag:name>x:y" form drops the ball 60 pixels short of the right edge, at y 100.
        OverlayWindows.touch("drag:FloatActionCenterView>" + (width - 60) + ":100");
        idle(500);

        // The nearest edge here is the right one, so x is the screen width minus the ball width;
        // for example, a 320-pixel screen and a 50-pixel ball give 270.
        assertEquals(width - ball.getWidth(), params(ball).x);
        // The snapped x is saved as portrait_x, and portrait_position reads 1 after this
        // right-edge drop.
        assertEquals(params(ball).x, (int) PrefUtils.get("portrait_x", -1));
        assertEquals(1, (int) PrefUtils.get("portrait_position", 0));
    }

    @Test
    public void ballDroppedOnTheCloseTargetQuits() {
        View ball = OverlayWindows.find("FloatActionCenterView");
        View menu = OverlayWindows.find("FloatActionMenuView");
        // Dropping the ball on the close view removes both windows after only 10 ms of idle time.
        OverlayWindows.touch("drag:FloatActionCenterView>FloatActionCloseView");
        idle(10);

        assertFalse(ball.isAttachedToWindow());
        assertFalse(menu.isAttachedToWindow());
        Intent close = shadowOf(app).getNextStartedService();
        assertEquals(CoreService.class.getName(), close.getComponent().getClassName());
        assertEquals(CoreService.ACTION_CLOSE, close.getAction());
        // Delivering the ACTION_CLOSE intent to a fresh CoreService is what stops DaemonService.
        Robolectric.buildService(CoreService.class, close).create().startCommand(0, 1);
        assertEquals(DaemonService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void ballShowsTheRecordingTimeAndBlinksWhilePaused() {
        FloatWindowManager floatWindow = FloatWindowManager.getInstance();
        // In the ball's layout, child 1 is the timer text and child 0 is the icon.
        TextView timer = (TextView) ((ViewGroup) OverlayWindows.find("FloatActionCenterView")).getChildAt(1);
        View icon = ((ViewGroup) OverlayWindows.find("FloatActionCenterView")).getChildAt(0);

        floatWindow.setRecordState(MediaMuxerWrapper.RecordState.START);
        floatWindow.updateTimerState();
        // Each state change takes effect only after updateTimerState(); the 2.1 seconds of idle
        // let the timer replace the icon.
        idle(2100);
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertEquals(View.GONE, icon.getVisibility());

        floatWindow.setRecordState(MediaMuxerWrapper.RecordState.PAUSE);
        floatWindow.updateTimerState();
        idle(10);
        int blink = timer.getVisibility();
        idle(500);
        // While paused, the timer toggles its visibility, so two readings 500 ms apart must
        // differ.
        assertTrue(blink != timer.getVisibility());

        floatWindow.setRecordState(MediaMuxerWrapper.RecordState.STOP);
        floatWindow.updateTimerState();
        // STOP hides the timer and brings back the icon immediately, without any idling.
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void aMenuItemKeepsItsOwnHeight() {
        FloatActionMenuView menu = new FloatActionMenuView(app);
        View item = new View(app);
        menu.addView(item, new ViewGroup.LayoutParams(40, 20));
        // measure(0, 0) passes UNSPECIFIED specs, so the sizes come only from the 40x20 item.
        menu.measure(0, 0);
        menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
        assertEquals(20, item.getHeight());
        // The menu stays shorter than 40, so the item's 40-pixel width does not decide its height.
        assertTrue(menu.getMeasuredHeight() < 40);
    }

    @Test
    public void aCountdownMadeInCodeCounts() {
        TimerView timer = new TimerView(app);
        boolean[] over = {false};
        timer.setOnTimeOverListener(() -> over[0] = true);
        ((WindowManager) app.getSystemService(Application.WINDOW_SERVICE)).addView(timer, new WindowManager.LayoutParams());
        timer.start();
        // The countdown must reach its listener within 4 seconds of looper time.
        idle(4000);
        assertTrue(over[0]);
    }

    @Test
    public void menuItemsReachTheirActions() {
        // The ball docks first, so the touch below opens the menu, which then shows with
        // FLAG_DIM_BEHIND.
        idle(4000);
        OverlayWindows.touch("FloatActionCenterView");
        View menu = OverlayWindows.find("FloatActionMenuView");
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue((params(menu).flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0);

        // Each row pairs a menu item with the CoreService action it must send through
        // PermissionRequestActivity.
        String[][] items = {{"record", CoreService.ACTION_START_RECORD}, {"shot", CoreService.ACTION_SCREENSHOT},
                {"camera", CoreService.ACTION_CAMERA}};
        for (String[] item : items) {
            OverlayWindows.touch(item[0]);
            Intent request = shadowOf(app).getNextStartedActivity();
            assertEquals(PermissionRequestActivity.class.getName(), request.getComponent().getClassName());
            assertEquals(item[1], request.getAction());
            // restoreMenu() is called between items so the next one can be touched.
            FloatWindowManager.getInstance().restoreMenu();
        }

        // Home opens SplashActivity only after a delay, hence the idle before checking.
        OverlayWindows.touch("home");
        idle(500);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Paint adds the graffitiView window in place: no activity starts, and the menu is hidden.
        OverlayWindows.touch("paint");
        idle(1000);
        assertTrue(OverlayWindows.find("graffitiView").isAttachedToWindow());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void homeOpensTheAppAfterTheCameraItem() {
        // With camera permission granted, the request activity opens the preview bubble without
        // asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        OverlayWindows.touch("camera");
        idle(500);
        // The request activity is built from the intent the camera item started, given time to
        // open the bubble, and then destroyed; the bubble must outlive it.
        ActivityController<PermissionRequestActivity> request = Robolectric.buildActivity(PermissionRequestActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        idle(1000);
        request.pause().stop().destroy();
        assertTrue(OverlayWindows.find("FloatWindowPreview").isAttachedToWindow());
        // Home must still open SplashActivity while the camera bubble is up.
        OverlayWindows.touch("FloatActionCenterView");
        idle(500);
        OverlayWindows.touch("home");
        idle(500);
        assertEquals(SplashActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void whileRecordingTheRecordItemPausesAndResumesAndHomeStops() {
        FloatWindowManager floatWindow = FloatWindowManager.getInstance();
        ImageView record = (ImageView) OverlayWindows.find("record");
        // Each row gives a record state, the item to touch, and the service action expected. START
        // and RESUME show the pause icon, while PAUSE shows the continue icon.
        String[][] steps = {{"START", "record", CoreService.ACTION_PAUSE}, {"PAUSE", "record", CoreService.ACTION_RESUME},
                {"RESUME", "home", CoreService.ACTION_STOP}};
        int[] icons = {R.drawable.ic_float_window_record_pause, R.drawable.ic_float_window_record_continue,
                R.drawable.ic_float_window_record_pause};
        for (int i = 0; i < steps.length; i++) {
            floatWindow.setRecordState(MediaMuxerWrapper.RecordState.valueOf(steps[i][0]));
            // updateMenuIcons(false) applies the state just set to the record item's icon.
            floatWindow.updateMenuIcons(false);
            assertEquals(icons[i], shadowOf(record.getDrawable()).getCreatedFromResId());
            OverlayWindows.touch(steps[i][1]);
            assertEquals(steps[i][2], shadowOf(app).getNextStartedService().getAction());
        }

        // The "~" touch on record opens TimeSettingsActivity carrying ACTION_START_RECORD instead
        // of sending a service action.
        OverlayWindows.touch("~record");
        Intent timer = shadowOf(app).getNextStartedActivity();
        assertEquals(TimeSettingsActivity.class.getName(), timer.getComponent().getClassName());
        assertEquals(CoreService.ACTION_START_RECORD, timer.getAction());
    }
}
