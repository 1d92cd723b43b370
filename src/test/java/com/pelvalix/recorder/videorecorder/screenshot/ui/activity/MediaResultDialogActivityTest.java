/*
 * Opens the result dialog for one recording four times in a row, each time through open, which
 * builds a new activity from an intent with the path and isVideo=true and keeps it in the activity
 * field. Each round presses one control by name through Screen.act and checks what it started and
 * whether the dialog finished.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Intent;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.Screen;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older result dialog does what the result screen does, and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaResultDialogActivityTest {
    private MediaResultDialogActivity activity;

    @Test
    public void previewsEditsDeletesAndClosesARecording() throws Exception {
        Repositories.reset();
        // The recording is created before LocalVideoManager is first obtained, and
        // Repositories.settle runs before the dialog opens, the same order the other result-screen
        // tests follow before a delete.
        File video = Repositories.video("Record_1.mp4", 3000, 0);
        LocalVideoManager.getInstance();
        Repositories.settle();
        open(video.getAbsolutePath());
        // A video result shows the play icon.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ic_play).getVisibility());

        Screen.act("cardView");
        assertEquals(VideoPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        open(video.getAbsolutePath());
        Screen.act("ic_edit");
        assertEquals(EditVideoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        open(video.getAbsolutePath());
        // Delete asks first: the dialog stays open until dialog_confirm, and the file is checked
        // only after settle has run.
        Screen.act("ic_del");
        assertFalse(activity.isFinishing());
        Screen.act("dialog_confirm");
        Repositories.settle();
        assertFalse(video.exists());
        assertTrue(activity.isFinishing());

        // The file is already deleted here, yet the close control still finishes the dialog.
        open(video.getAbsolutePath());
        Screen.act("ic_close");
        assertTrue(activity.isFinishing());
    }

    private void open(String path) {
        activity = Robolectric.buildActivity(MediaResultDialogActivity.class, new Intent()
                .putExtra("path", path).putExtra("isVideo", true)).setup().get();
    }
}
