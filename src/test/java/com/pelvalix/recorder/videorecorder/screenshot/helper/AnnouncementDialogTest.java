/*
 * Robolectric tests for the announcement flow. A ServerRule provides a test API whose data lines
 * set the announcement the app receives. Each test builds an activity, waits for the asynchronous
 * answer, and then reads every AlertDialog shown through ShadowDialog. The tests check three
 * cases: the dialog's message and buttons along with the link its positive button opens; an empty
 * answer that still reaches the callback with null content and shows no dialog; and an activity
 * finished before the answer, which shows no dialog while the callback still gets the content.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.AboutActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import apiserver.ServerRule;

import static apiserver.ServerRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementDialogTest {

    /**
     * Each test gets its own server, and data(...) lines set what that server answers.
     */
    @Rule
    public ServerRule api = new ServerRule();

    @Before
    public void allowStorage() {
        // Runs before every test, so each activity built below already holds the write-storage
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void homeShowsTheServersAnnouncementOnce() throws Exception {
        // The left title is empty on purpose: the assertion below expects the negative button to
        // show the app's dialog_cancel string instead.
        api.data("announcement.title=News", "announcement.message=Hello", "announcement.left.title=",
                "announcement.right.title=Read", "announcement.right.url=https://example.org/news");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Waits until the home screen has shown at least one AlertDialog, because the announcement
        // is only shown after the server's answer arrives.
        await(() -> !announcements().isEmpty());

        AlertDialog dialog = announcements().get(0);
        // Exactly one dialog is expected, so the home screen must not stack a second copy of the
        // same announcement.
        assertEquals(1, announcements().size());
        assertEquals("Hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(home.getString(R.string.dialog_cancel), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The click's work goes through the main looper, so the looper is idled before the started
        // activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent link = shadowOf(home).getNextStartedActivity();
        // The positive button must open the configured url as an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/news", link.getDataString());
    }

    @Test
    public void noAnnouncementReachesTheCallbackWithoutADialog() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // A one-element array, so the lambda can store the response it receives.
        AnnouncementResponse[] answer = new AnnouncementResponse[1];
        // Called directly with no announcement data on the server.
        new AnnouncementDialog().showAnnouncement(home, response -> answer[0] = response);
        await(() -> answer[0] != null);

        // With nothing configured, the callback still gets a response, but its content is null.
        assertNull(answer[0].getContent());
        assertTrue(announcements().isEmpty());
    }

    /** The answer comes after the user left the screen: no dialog on the finished screen. */
    @Test
    public void aScreenLeftBeforeTheAnswerShowsNoDialog() throws Exception {
        api.data("announcement.title=News", "announcement.message=Hello");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        AnnouncementResponse[] answer = new AnnouncementResponse[1];
        new AnnouncementDialog().showAnnouncement(about, response -> answer[0] = response);
        // The activity is finished before waiting, so the answer arrives on a screen that is
        // already gone.
        about.finish();
        await(() -> answer[0] != null);

        // The callback still receives the full content, even though no dialog may be shown.
        assertEquals("Hello", answer[0].getContent().getMessage());
        assertTrue(announcements().isEmpty());
    }

    /**
     * Filters the dialogs shown during the test down to AlertDialogs only, in the order they were
     * shown.
     */
    private static List<AlertDialog> announcements() {
        List<AlertDialog> dialogs = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                dialogs.add((AlertDialog) dialog);
            }
        }
        return dialogs;
    }
}
