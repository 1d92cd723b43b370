/*
 * Robolectric tests cover the edit-tools tab and the picture picker it leads to. The first test
 * hosts the fragment in a bare FragmentActivity, clicks two tools and reads the started intents
 * from the host's shadow. The second builds SelectPictureActivity, picks a path through
 * onImageClick and hands back a result from the image editor.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.ImageListAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.EditImageActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectPictureActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditToolFragmentTest {

    @Test
    public void eachToolOpensItsPicker() {
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EditToolFragment tab = new EditToolFragment();
        // commitNow attaches the fragment at once, so getView is not null on the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();

        tab.getView().findViewById(R.id.edit_tool_rotate).performClick();
        Intent picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectVideoActivity.class.getName(), picker.getComponent().getClassName());
        // Rotate opens the video picker and passes its own tool constant under select_type.
        assertEquals(EditToolFragment.TOOL_ROTATE, picker.getIntExtra("select_type", -1));

        tab.getView().findViewById(R.id.edit_tool_edit_image).performClick();
        picker = shadowOf(home).getNextStartedActivity();
        assertEquals(SelectPictureActivity.class.getName(), picker.getComponent().getClassName());
    }

    @Test
    public void thePicturePickedOpensTheImageEditor() {
        SelectPictureActivity picker = Robolectric.buildActivity(SelectPictureActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.picture_list);
        assertEquals(ImageListAdapter.class, list.getAdapter().getClass());
        // onImageClick is called directly with the list and a path, so no list row has to exist.
        picker.onImageClick(list, "/sdcard/shot.png");

        Intent editor = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditImageActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/shot.png", editor.getStringExtra("imagePath"));
        // The editor returning RESULT_OK with no data is enough for the picker to finish.
        shadowOf(picker).receiveResult(editor, SelectPictureActivity.RESULT_OK, null);
        assertEquals(true, picker.isFinishing());
    }
}
