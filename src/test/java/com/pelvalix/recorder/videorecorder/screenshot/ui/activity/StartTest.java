/*
 * Tests the app's start paths and home screen. MainActivity without overlay permission shows the
 * float_window dialog and starts nothing, even after 3 s. With overlay permission and no
 * DaemonService running, it starts the service and finishes without opening a screen. Once a
 * DaemonService exists, a second launch opens HomeActivity after the 2 s wait. Home is checked for
 * its four tab titles, the toolbar title following the selected tab, and the drawer opening from
 * the navigation button. One more test checks that a worker thread's uncaught exception is logged
 * under AndroidRuntime.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.service.DaemonService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutOverlayPermissionAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        Robolectric.buildActivity(MainActivity.class).setup();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.tv_title);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.float_window), title.getText().toString());
        // Three seconds covers the delayed start seen in the other launch test, so no screen
        // opening here means none is pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void launcherWithOverlayPermissionStartsTheBallThenOpensHome() {
        ShadowSettings.setCanDrawOverlays(true);
        // isRunning is static and shared between tests, so it is cleared before the first launch.
        DaemonService.isRunning = false;
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launch works on a delay; two seconds of looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(shadowOf(first).getAllStartedServices().stream()
                .anyMatch(service -> service.getComponent().getClassName().equals(DaemonService.class.getName())));
        // The first launch starts only the service, not Home.
        assertNull(shadowOf(first).getNextStartedActivity());
        assertTrue(first.isFinishing());

        // Creating the service before the second launch is what makes MainActivity open Home; it
        // is destroyed at the end of the test.
        ServiceController<DaemonService> ball = Robolectric.buildService(DaemonService.class).create();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
        ball.destroy();
    }

    @Test
    public void homeShowsFourTabsAndOpensTheDrawer() {
        // Storage permission is granted before Home is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ViewGroup tabs = home.findViewById(R.id.homeTab);
        int[] titles = {R.string.home_tab_records, R.string.home_tab_screenshots,
                R.string.home_tab_edit_tool, R.string.home_tab_settings};
        assertEquals(titles.length, tabs.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = tabs.getChildAt(i).findViewById(R.id.home_tab_title);
            assertEquals(home.getString(titles[i]), title.getText().toString());
        }
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The first tab, Records, starts selected and gives the toolbar its title.
        assertEquals(home.getString(R.string.home_tab_records), toolbar.getTitle().toString());

        // Index 3 is the Settings tab.
        tabs.getChildAt(3).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home.getString(R.string.home_tab_settings), toolbar.getTitle().toString());

        DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        View navigationButton = null;
        // The navigation button is the toolbar's ImageButton child; if there were several, the
        // last one found would be used.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                navigationButton = toolbar.getChildAt(i);
            }
        }
        navigationButton.performClick();
        // The drawer slides in as it is drawn; each computeScroll is one step of that.
        for (int i = 0; i < 50 && !drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** An uncaught exception of a worker thread reaches the platform's handler (which ends the app on a device). */
    @Test
    public void anUncaughtExceptionGoesOnToThePlatformsHandler() throws Exception {
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("broken");
        });
        worker.start();
        worker.join();
        // The throwable's message identifies this test's exception among other AndroidRuntime
        // logs.
        assertTrue(ShadowLog.getLogsForTag("AndroidRuntime").stream()
                .anyMatch(log -> log.throwable != null && "broken".equals(log.throwable.getMessage())));
    }
}
