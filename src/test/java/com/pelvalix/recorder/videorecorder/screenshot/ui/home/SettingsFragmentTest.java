/*
 * Tests the settings tab of the home screen: option pickers and their stored values, a second
 * storage location, switches, language restart, the lock-app guide, rows that open other screens,
 * and the version check against a test server. openSettings() launches HomeActivity, opens the
 * fourth tab and clears the queue of started activities. After that, started() shows only what a
 * tap launched. Dialog work is finished by idling the main looper, while the version check polls
 * with await because its reply arrives from the server supplied by the ServerRule.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.WatermarkActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.WebActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.SettingsItemView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import apiserver.ServerRule;

import static apiserver.ServerRule.await;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule
    public ServerRule api = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private HomeActivity home;

    @Before
    public void openSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ViewGroup) home.findViewById(R.id.homeTab)).getChildAt(3).performClick();
        idle();
        while (shadowOf(app).getNextStartedActivity() != null) ;
    }

    /**
     * Runs the queued main-thread work so that click results and dialogs exist before they are
     * read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SettingsItemView row(int id) {
        return home.findViewById(id);
    }

    /**
     * Clicks a settings view and returns the latest dialog. That may be an older one if the click
     * opened none, which rowsOpenTheirScreens relies on.
     */
    private Dialog tap(int id) {
        home.findViewById(id).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Simulates choosing the row at index from a picker's options_list; the index is also passed
     * as the position and the id.
     */
    private static void choose(Dialog picker, int index) {
        ListView list = picker.findViewById(R.id.options_list);
        list.performItemClick(list.getChildAt(index), index, index);
        idle();
    }

    /**
     * Returns the next started activity as its action when it has one, otherwise as its component
     * class name, or null when nothing was started.
     */
    private String started() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getAction() != null ? next.getAction() : next.getComponent().getClassName();
    }

    @Test
    public void optionRowOpensItsPickerAndStoresTheChoiceUnderTheCodesKey() {
        Dialog picker = tap(R.id.settings_video_resolution);
        assertEquals(home.getString(R.string.video_resolution), ((TextView) picker.findViewById(R.id.tv_title)).getText().toString());
        ListView list = picker.findViewById(R.id.options_list);
        // The resolution picker offers five options with the second one (index 1) preselected;
        // choosing index 0 shows "1080p".
        assertEquals(5, list.getCount());
        assertEquals(1, list.getCheckedItemPosition());
        choose(picker, 0);

        assertFalse(picker.isShowing());
        assertEquals("1080p", row(R.id.settings_video_resolution).getValue());
        // The code leaves the option keys blank; the choice is stored there.
        assertEquals(Integer.valueOf(0), PrefUtils.get("", -1));

        choose(tap(R.id.settings_audio_record), 1);
        // Choosing the second audio option dims the changed-record row to 30% alpha.
        assertEquals(0.3f, row(R.id.settings_changed_record).getAlpha(), 0.001f);
    }

    /** A phone with an SD card beside its own storage. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowTwoStorages extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow instance itself; the test sets it before
         * any storage is listed.
         */
        static File sdCard;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            return new File[]{getExternalFilesDir(type), new File(sdCard, "Android/data/files")};
        }
    }

    @Test
    @Config(shadows = ShadowTwoStorages.class)
    public void anotherStorageIsConfirmedFirstThenUsed() {
        File sdCard = ShadowTwoStorages.sdCard = ShadowEnvironment.addExternalDir("sdcard1");
        // Choosing the second location does not switch at once: a warning dialog has to be
        // confirmed first.
        choose(tap(R.id.settings_location), 1);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.location_dialog_message), ((TextView) warning.findViewById(R.id.dialog_prompt)).getText().toString());
        warning.findViewById(R.id.dialog_confirm).performClick();

        // Index 1 of the storage list is the SD card added above. The save folder must lie under
        // it, must exist, and the primary-storage flag must be off.
        String saveDir = new File(FileUtils.getStorageDirs()[1], FileUtils.SAVE_DIR_NAME).getAbsolutePath();
        assertTrue(saveDir.startsWith(sdCard.getAbsolutePath()));
        assertTrue(new File(saveDir).isDirectory());
        assertFalse(FileUtils.usePrimaryStorage);
    }

    @Test
    public void switchesAndRecordModeAreShownAgainOnReturn() {
        tap(R.id.settings_shake_end);
        tap(R.id.settings_screenshot_sound);
        // Picking the basic mode closes the record-mode dialog by itself.
        Dialog mode = tap(R.id.settings_record_mode);
        mode.findViewById(R.id.record_mode_basic).performClick();
        assertFalse(mode.isShowing());

        // Opening settings again rebuilds the rows, so the checks below read the stored
        // preferences rather than the earlier views.
        openSettings();
        assertTrue(row(R.id.settings_shake_end).isChecked());
        assertTrue(row(R.id.settings_screenshot_sound).isChecked());
        assertTrue(PrefUtils.get("screenshot_mute", false));
        assertEquals(home.getString(R.string.record_mode_basic), row(R.id.settings_record_mode).getValue());
        // The basic mode is stored as 2 in "record_mode".
        assertEquals(Integer.valueOf(2), PrefUtils.get("record_mode", 1));
    }

    @Test
    public void languageChoiceRestartsHome() {
        // Choosing the third language restarts HomeActivity with a cleared task and finishes the
        // current one.
        choose(tap(R.id.settings_language), 2);
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
    }

    @Test
    public void lockAppGuideFollowsThePhonesMaker() {
        // The guide row is hidden under the default build manufacturer; once the manufacturer is
        // set and settings are reopened, the row is shown.
        assertEquals(View.GONE, home.findViewById(R.id.rl_lock_app).getVisibility());
        ShadowBuild.setManufacturer("Xiaomi");
        openSettings();
        Dialog guide = tap(R.id.rl_lock_app);
        // The second step of the guide uses that manufacturer's own text. Opening the guide sets
        // "watch_lock_app" and hides the row's unread marker.
        assertEquals(home.getString(R.string.lock_app_step2_xiaomi), ((TextView) guide.findViewById(R.id.lock_app_step2)).getText().toString());
        assertTrue(PrefUtils.get("watch_lock_app", false));
        assertEquals(View.GONE, home.findViewById(R.id.lock_app_unred).getVisibility());
    }

    @Test
    public void rowsOpenTheirScreensAndProRowsStayClosedUnpaid() {
        tap(R.id.settings_notification_permission);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started());
        tap(R.id.settings_float_permission);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started());
        tap(R.id.settings_watermark);
        assertEquals(WatermarkActivity.class.getName(), started());
        tap(R.id.settings_show_touches);
        assertEquals(WebActivity.class.getName(), started());

        // The floating-window, no-ad and changed-record rows must start nothing and open no new
        // dialog while the app is unpaid, which is checked by comparing the latest dialog before
        // and after the taps.
        Dialog before = ShadowDialog.getLatestDialog();
        tap(R.id.settings_float_window);
        tap(R.id.settings_no_ad);
        tap(R.id.settings_changed_record);
        assertNull(started());
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertFalse(row(R.id.settings_no_ad).isChecked());
    }

    /**
     * Taps the version row and waits until a toast appears or a new dialog containing
     * upgrade_content is shown, then returns the latest dialog.
     */
    private Dialog checkVersion() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.settings_version).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null || (ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_content) != null));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionOpensTheUpgradeDialogForcedBelowTheMinimum() throws Exception {
        // Reply version 2 is newer than the app, and minimum 1 does not force an update, so the
        // "not now" button stays visible.
        api.data("version_code=2", "min_version_code=1", "description=Faster");
        Dialog dialog = checkVersion();
        assertEquals("Faster", ((TextView) dialog.findViewById(R.id.upgrade_content)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.upgrade_not_now).getVisibility());
        dialog.findViewById(R.id.upgrade_now).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=" + home.getPackageName(), store.getDataString());
        // An optional update opens the store page and closes the dialog, and the app keeps
        // running.
        assertTrue(!dialog.isShowing() && !home.isFinishing());

        // A minimum of 2 is above the app's version, so the update is forced: "not now" is hidden
        // and choosing the update finishes the home screen.
        api.data("version_code=3", "min_version_code=2");
        dialog = checkVersion();
        assertEquals(View.GONE, dialog.findViewById(R.id.upgrade_not_now).getVisibility());
        dialog.findViewById(R.id.upgrade_now).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void sameVersionIsTheLatestAndAServerErrorIsTold() throws Exception {
        api.data("version_code=1");
        checkVersion();
        assertEquals(home.getString(R.string.is_latest_version), ShadowToast.getTextOfLatestToast());

        // checkVersion stops as soon as any toast exists, so the previous toast must be cleared
        // first.
        ShadowToast.reset();
        // A reply without a version code is reported as a version error.
        api.data("description=no version");
        checkVersion();
        assertEquals(home.getString(R.string.get_version_error), ShadowToast.getTextOfLatestToast());
    }
}
