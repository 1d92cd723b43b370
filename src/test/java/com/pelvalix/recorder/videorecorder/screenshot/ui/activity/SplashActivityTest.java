/*
 * Checks the splash start path: SplashActivity.launch starts the splash from the application
 * context. With overlay drawing allowed, the built splash is what getInstance() returns. Once
 * HomeActivity is created with storage permission granted, the splash is finishing.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void launchOpensTheSplashAndHomeFinishesIt() {
        Application app = RuntimeEnvironment.getApplication();
        // The next activity started on the application is checked, then built, as the splash.
        SplashActivity.launch(app, true, true);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());

        // Overlay drawing is allowed before the splash is built.
        ShadowSettings.setCanDrawOverlays(true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        assertSame(splash, SplashActivity.getInstance());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Only creating Home is done between these checks, so Home's start is what ends the
        // splash.
        assertTrue(splash.isFinishing());
    }
}
