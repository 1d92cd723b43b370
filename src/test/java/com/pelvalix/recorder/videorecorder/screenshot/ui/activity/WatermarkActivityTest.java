/*
 * Robolectric tests drive the watermark settings screen through its type list, switches, dialogs,
 * seek bars and drag touches, then leave with back and check what WatermarkHelper holds. tap and
 * chooseType run pending main-looper work with idle, so the dialog each click opens exists before
 * it is read. slide calls the seek bar's listener directly with fromUser true. The advanced type,
 * at list position 3, is only taken after PaidBilling.buyPro; unpaid, the screen falls back to
 * empty.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.WatermarkHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.PictureWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.TextWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.Watermark;
import com.welnedor.paylib.PaidBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatermarkActivityTest {
    /**
     * A new screen is built before every test.
     */
    private WatermarkActivity screen;

    @Before
    public void open() {
        screen = Robolectric.buildActivity(WatermarkActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog tap(int id) {
        screen.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private void chooseType(int position) {
        // The row's own view, position and id are all passed to performItemClick; position 2 is
        // the text type and 3 the advanced one.
        ListView list = ((AlertDialog) tap(R.id.watermark_type_group)).getListView();
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    private void slide(int seekBarId, int progress) {
        AppCompatSeekBar seekBar = screen.findViewById(seekBarId);
        // Only onProgressChanged is called; no start or stop of tracking happens.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, progress, true);
    }

    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void textTypedOnTheScreenIsWhatTheRecorderGets() {
        chooseType(2);
        ((EditText) screen.findViewById(R.id.et_watermark_value)).setText("My channel");
        // The preview text follows the edit field as it is typed.
        assertEquals("My channel", ((TextView) screen.findViewById(R.id.tv_watermark_value)).getText().toString());
        // The values are only checked after back, when WatermarkHelper holds them.
        screen.onBackPressed();

        // List position 2 is stored as type 3, with one enabled text watermark.
        assertEquals(3, WatermarkHelper.getWatermarkType());
        List<Watermark> marks = WatermarkHelper.getWatermarks();
        assertEquals(1, marks.size());
        assertEquals("My channel", ((TextWatermark) marks.get(0)).getText());
        assertTrue(marks.get(0).isEnabled());
    }

    @Test
    public void advancedTypeIsRefusedUnpaid() {
        // Unpaid, the choice is refused: the label shows watermark_empty and the advanced group
        // stays hidden.
        chooseType(3);
        assertEquals(screen.getString(R.string.watermark_empty), ((TextView) screen.findViewById(R.id.tv_watermark_type)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.watermark_advance_group).getVisibility());
    }

    @Test
    public void aTextWatermarkSwitchedOffShowsNoPreview() {
        PaidBilling.buyPro();
        ((SwitchCompat) screen.findViewById(R.id.watermark_switch_text)).setChecked(false);
        chooseType(2);
        ((EditText) screen.findViewById(R.id.et_watermark_value)).setText("My channel");
        chooseType(3);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_waterview).getVisibility());
        assertEquals(View.GONE, ((ViewGroup) screen.findViewById(R.id.text_waterview)).getChildAt(0).getVisibility());
    }

    @Test
    public void advancedTextAndPictureAreSetUpOnTheScreen() throws Exception {
        PaidBilling.buyPro();
        chooseType(3);

        ((SwitchCompat) screen.findViewById(R.id.watermark_switch_text)).setChecked(true);
        // The text dialog uses a dialog_rename_edit field for its input.
        AlertDialog textDialog = (AlertDialog) tap(R.id.watermark_ll_text);
        ((EditText) textDialog.findViewById(R.id.dialog_rename_edit)).setText("Hi");
        textDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The background tab, then the plate's top-left corner: white, keeping the alpha.
        AlertDialog colours = (AlertDialog) tap(R.id.watermark_ll_color);
        colours.findViewById(R.id.rl_bg).performClick();
        touch(colours.findViewById(R.id.color_plate), MotionEvent.ACTION_DOWN, 0, 0);
        colours.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The text's seek bar is set to 50, which is stored as its progress.
        slide(R.id.seek_bar_text, 50);
        View text = ((ViewGroup) screen.findViewById(R.id.text_waterview)).getChildAt(0);
        // The drag runs from (100, 100) to (70, 80), 30 px left and 20 px up; the right and bottom
        // margins then read dp2px(16) plus 30 and plus 20.
        touch(text, MotionEvent.ACTION_DOWN, 100, 100);
        touch(text, MotionEvent.ACTION_MOVE, 70, 80);

        ((SwitchCompat) screen.findViewById(R.id.watermark_switch_picture)).setChecked(true);
        // Registers an app for the open-document intent for images, so the picker option has
        // something to start.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.documentsui";
        picker.activityInfo.name = "Picker";
        shadowOf(screen.getPackageManager()).addResolveInfoForIntent(pick, picker);
        ListView pictureOptions = tap(R.id.watermark_ll_select_picture).findViewById(R.id.options_list);
        // Option 1 of the picture dialog starts the picker with request code 261.
        pictureOptions.performItemClick(pictureOptions.getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(261, request.requestCode);
        File file = File.createTempFile("logo", ".png");
        // Copies the launcher icon from the source tree to a temp file; the path is relative to
        // the test's working directory.
        Files.copy(new File("../src/main/res/drawable/ic_launcher.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Sliding to 0 leaves the picture at its minimum progress, not at 0.
        slide(R.id.seek_bar_picture, 0);
        screen.onBackPressed();

        // Type 6 is the advanced type, which stores both the text and the picture watermark.
        assertEquals(6, WatermarkHelper.getWatermarkType());
        TextWatermark textMark = WatermarkHelper.getTextWatermark();
        assertTrue(textMark.isEnabled());
        assertEquals("Hi", textMark.getText());
        assertEquals(0x80ffffff, textMark.getBackgroundColor());
        assertEquals(50, textMark.getProgress());
        assertEquals(ViewUtils.dp2px(16) + 30, textMark.getRightMargin());
        assertEquals(ViewUtils.dp2px(16) + 20, textMark.getBottomMargin());
        PictureWatermark pictureMark = WatermarkHelper.getPictureWatermark();
        assertTrue(pictureMark.isEnabled());
        // A picture taken from the picker is stored with type 1.
        assertEquals(1, pictureMark.getType());
        assertEquals(pictureMark.getMinProgress(), pictureMark.getProgress());
        assertEquals(2, WatermarkHelper.getWatermarks().size());
    }
}
