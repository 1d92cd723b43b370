/*
 * Tests the video picker under Robolectric. setUp reports external storage as mounted, clears
 * Repositories and adds the app's own 3000 ms Clip.mp4. picker() opens SelectVideoActivity with
 * "select_type" and "has_local". It then settles the repositories and idles the main looper so the
 * lists are filled before any row is read. openToolOn() taps a row, checks that the sound-effect
 * tool starts on that row's path, and hands RESULT_OK back to the picker. One test picks from the
 * app's own list. The other switches to the device tab, opens a folder and picks from it.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Repositories;
import com.taltevo.android.ui.pager.SoundEffectV2Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectVideoActivityTest {
    private File clip;

    @Before
    public void setUp() throws Exception {
        // Makes storage state checks report external storage as mounted for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Repositories.reset();
        clip = Repositories.video("Clip.mp4", 3000, 1_000_000L);
    }

    private static Activity picker(int type, boolean hasLocal) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectVideoActivity.class)
                .putExtra("select_type", type).putExtra("has_local", hasLocal);
        Activity picker = Robolectric.buildActivity(SelectVideoActivity.class, intent).setup().get();
        Repositories.settle();
        // Runs the UI work still posted on the main looper so the rows exist once picker()
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    /** The sound-effect tool opened on the video tapped; its saved answer closes the picker. */
    private static void openToolOn(Activity picker, View item, String path) {
        item.performClick();
        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(SoundEffectV2Activity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("video_path"));
        // Delivers the tool's answer to the picker as if the tool had finished with RESULT_OK and
        // no data.
        shadowOf(picker).receiveResult(editor, Activity.RESULT_OK, null);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theAppsVideoTappedOpensTheToolAndItsAnswerGoesToTheCaller() {
        // With has_local false, only the app's own videos are listed, and Clip.mp4 is the first
        // row.
        Activity picker = picker(7, false);
        RecyclerView list = picker.findViewById(R.id.video_list);
        openToolOn(picker, list.getChildAt(0), clip.getPath());
        // The picker passes the tool's RESULT_OK on as its own result.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    @Test
    public void theDevicesTabListsItsVideoFolders() throws Exception {
        // An empty Trip.mp4 in a Movies folder on external storage gives the device tab one folder
        // with one video.
        File movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        File trip = new File(movies, "Trip.mp4");
        trip.createNewFile();
        Activity picker = picker(7, true);

        // Switches to the device tab, then lets its loading and posted work finish.
        picker.findViewById(R.id.local_audio).performClick();
        Repositories.settle();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView local = null;
        // The device list is taken from the visible fragment; if several were visible, the last
        // one found would win.
        for (Fragment fragment : ((SelectVideoActivity) picker).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                local = fragment.getView().findViewById(R.id.video_list);
            }
        }
        View folder = null;
        // The folder row is found by its title text, not by position.
        for (int i = 0; i < local.getChildCount(); i++) {
            if ("Movies".equals(((TextView) local.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                folder = local.getChildAt(i);
            }
        }
        // The summary counts the one file placed in Movies.
        assertEquals("Videos: 1", ((TextView) folder.findViewById(R.id.summary)).getText().toString());
        // Opening the folder swaps the list to its videos, so the first row is Trip.mp4.
        folder.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        openToolOn(picker, local.getChildAt(0), trip.getPath());
    }
}
