/*
 * Runs NotifyActionActivity on intents made by its own createIntent factory from a path, an action
 * number and the isVideo flag. setUp posts both result notifications, so each test can check that
 * its action cancels the matching one. Action 1 is used to share a recording and action 2 to
 * delete a screenshot.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The buttons of a result notification (65540 a recording's, 65541 a screenshot's).
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyActionActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void setUp() throws Exception {
        Repositories.reset();
        // Plain Notification objects are enough, since only their ids are looked up.
        notifications.notify(65540, new Notification());
        notifications.notify(65541, new Notification());
    }

    @Test
    public void sharesARecordingAndClosesWithTheShareSheet() {
        Screen.installShareApp(Intent.ACTION_SEND, "video/*", "Chat");
        NotifyActionActivity activity = open("/sdcard/Record_1.mp4", 1, true);
        // A null lookup shows the recording's notification was cancelled as soon as the activity
        // was set up.
        assertNull(shadowOf(notifications).getNotification(65540));
        // Sharing keeps the activity alive behind the share dialog until a target is picked.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());

        Screen.act("Chat");
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesAScreenshot() throws Exception {
        File shot = Repositories.image("Shot_1.png", 0);
        ImageRepository.getInstance();
        Repositories.settle();
        NotifyActionActivity activity = open(shot.getAbsolutePath(), 2, false);
        // The delete starts during setup; a second settle runs before the file is checked, as the
        // other delete tests do after confirming.
        Repositories.settle();
        assertFalse(shot.exists());
        assertNull(shadowOf(notifications).getNotification(65541));
        assertTrue(activity.isFinishing());
    }

    private NotifyActionActivity open(String path, int action, boolean isVideo) {
        return Robolectric.buildActivity(NotifyActionActivity.class,
                NotifyActionActivity.createIntent(app, path, action, isVideo)).setup().get();
    }
}
