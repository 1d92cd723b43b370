/*
 * Drives EditVideoActivity through crop, mosaic, sticker and subtitle edits on a 10-second 320 by
 * 240 video made by TestMedia, whose shadows in @Config replace the media extractor, muxer and
 * retriever. setUp starts a fresh editor for each test. save presses the title bar's right button,
 * waits for the editor to finish and checks that the share screen was opened with type 4. Steps
 * that complete later are awaited through TestMedia.waitFor.
 */
package com.welnedor.ss.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.welnedor.ss.data.EditDataManager;
import com.welnedor.ss.ui.view.PLTransformableImageView;
import com.welnedor.ss.ui.view.jumpcut.VideoJumpCutView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
// Native graphics, as the editors' tests have: these runs share no Home screen left from other tests.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class EditVideoActivityTest {
    private ActivityController<EditVideoActivity> controller;
    private EditVideoActivity activity;

    @Before
    public void setUp() throws Exception {
        String video = TestMedia.makeVideo(new File(ScreenshotApp.getVideoDir(), "clip.mp4").getPath(), 10000, 320, 240);
        Intent intent = EditVideoActivity.createIntent(RuntimeEnvironment.getApplication(), video, 1, "test");
        controller = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent save() throws InterruptedException {
        click(R.id.title_bar_right);
        // Saving must show a dialog before the editor finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestMedia.waitFor(activity::isFinishing);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(4, share.getIntExtra("type", 0));
        return share;
    }

    @Test
    public void theCroppedSectionIsSavedAsANewVideo() throws Exception {
        click(R.id.action_crop);
        // The picker lays out once shown and tells its first section.
        final TextView selected = activity.findViewById(R.id.action_selected_time);
        TestMedia.waitFor(() -> selected.getText().length() > 0);
        // Confirms the crop with the picker's first section; the saved duration is checked to
        // within 100 ms.
        click(R.id.action_done);
        TestMedia.Video saved = TestMedia.get(save().getStringExtra("path"));
        // The section the picker shows first: 3.3 s from the start.
        assertEquals(3300, saved.durationMs(), 100);
    }

    @Test
    public void mosaicCanBeAppliedAfterACanceledSubtitle() {
        // The picker, not laid out yet, takes its mode.
        ((VideoJumpCutView) activity.findViewById(R.id.action_select_section)).setMode(VideoJumpCutView.Mode.NORMAL);
        // Canceling a subtitle must not leave the done button disabled for the mosaic that
        // follows.
        click(R.id.action_add_subtitle);
        click(R.id.action_cancel);
        click(R.id.action_add_mosaic);
        assertTrue(activity.findViewById(R.id.action_done).isEnabled());
    }

    @Test
    public void theProgressTicksEndWithTheScreen() {
        // Destroying the screen must stop its repeating progress updates: after 5 s of looper time
        // no task is left, which the looper shadow reports as Duration.ZERO.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aStickerShowsOnlyWithinItsTimeWindow() throws Exception {
        click(R.id.action_add_watermark);
        RecyclerView stickers = activity.findViewById(R.id.action_add_watermark_detail);
        // The list is measured and laid out by hand so that its first item exists to be clicked.
        stickers.measure(0, 0);
        stickers.layout(0, 0, 1000, 200);
        stickers.getChildAt(0).performClick();
        ViewGroup preview = (ViewGroup) activity.findViewById(R.id.preview_surface_view).getParent();
        // The new sticker is the last child added over the preview.
        View sticker = preview.getChildAt(preview.getChildCount() - 1);
        assertTrue(sticker instanceof PLTransformableImageView);
        click(R.id.action_done);
        // The section picker, now shown, gives the sticker its first 3.3 s.
        final VideoJumpCutView picker = activity.findViewById(R.id.action_select_section);
        TestMedia.waitFor(() -> picker.getSectionDuration() > 0);
        // Accepting the section picker's default gives the sticker its time window.
        click(R.id.action_done);

        // Seeking to 9 s of 10 leaves the sticker's first 3.3 s.
        SeekBar seekBar = activity.findViewById(R.id.preview_seekbar);
        seekBar.setProgress(900);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called directly
        // to make the seek take effect.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(View.INVISIBLE, sticker.getVisibility());
        seekBar.setProgress(100);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        // Progress 100 is 1 s, inside the 3.3 s window, so the sticker shows again.
        assertEquals(View.VISIBLE, sticker.getVisibility());
    }

    @Test
    public void aSubtitleIsWrittenPlacedOverThePreviewAndTimed() throws Exception {
        click(R.id.action_add_subtitle);
        RecyclerView subtitles = activity.findViewById(R.id.action_add_subtitle_detail);
        subtitles.measure(0, 0);
        // Laid out by hand like the sticker list, so that the second template can be clicked.
        subtitles.layout(0, 0, 1000, 200);
        subtitles.getChildAt(1).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Picking a template starts the text screen for a result with request code 4146 and
        // records template 1 as the selected one.
        assertEquals(4146, request.requestCode);
        assertEquals(1, EditDataManager.getInstance().getSelectedSubtitle());

        // The text screen draws the text in the template's colours.
        Activity text = Robolectric.buildActivity(EditWaterTextActivity.class, request.intent).setup().get();
        ((EditText) text.findViewById(R.id.water_text_input)).setText("Hello");
        text.findViewById(R.id.title_bar_right).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(text).getResultCode());
        // The text screen's result goes back to the editor, which adds the text as an overlay
        // above the preview.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(text).getResultIntent());

        ViewGroup preview = (ViewGroup) activity.findViewById(R.id.preview_surface_view).getParent();
        View overlay = preview.getChildAt(preview.getChildCount() - 1);
        assertTrue(overlay instanceof PLTransformableImageView);
        click(R.id.action_done);
        // The first done moves on to adjusting the text mark; the second ends the subtitle step
        // and shows the save button again.
        assertEquals(activity.getString(R.string.adjust_text_mark),
                ((TextView) activity.findViewById(R.id.action_title)).getText().toString());
        click(R.id.action_done);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_bar_right).getVisibility());
        // The saved file must exist.
        assertTrue(new File(save().getStringExtra("path")).exists());
    }
}
