/*
 * Shows the recorder's settings screen and turns taps on its rows into stored preferences, dialogs
 * or system settings screens. onResume reads the current preferences into each row and rebuilds
 * the option arrays that the pickers use, so a picker can only open after the fragment has resumed
 * at least once. onClick sends each row tap either to a direct toggle or to showOptionPicker. The
 * picker's result is written back through PrefUtils, except that the storage location goes through
 * saveVideoLocation and the voice choice goes through PitchShifter. Device-ROM checks decide which
 * lock-app guide is shown and whether the overlay-permission row is visible.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.network.EmptyCallback;
import com.fenmeza.jbase.util.AppUtils;
import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PermissionUtils;
import com.fenmeza.jbase.util.RomUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.UpgradeInfo;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ApiRequests;
import com.pelvalix.recorder.videorecorder.screenshot.helper.PitchShifter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.WatermarkHelper;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionListener;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.LanguageDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.LocationDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.LockAppDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.OptionDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.RecordModeDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.UpgradeDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.FloatWindowSettingsActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.WatermarkActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.WebActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.SettingsItemView;

import java.io.File;
import java.util.Locale;

/**
 * Row views are bound once in initViews, and their values are refreshed on every onResume. Every
 * row tap arrives at this fragment's single onClick switch.
 */
public class SettingsFragment extends BaseListFragment implements View.OnClickListener {

    private SettingsItemView resolutionItem;

    private SettingsItemView locationItem;
    private SettingsItemView touchesItem;

    private SettingsItemView bpsItem;
    private SettingsItemView fpsItem;

    private SettingsItemView audioRecordItem;

    private SettingsItemView notificationItem;

    /**
     * Picker arrays have this layout: slot 0 holds the dialog title, the middle slots hold the
     * labels, and the last slot holds the current index as text. It is filled just before the
     * picker is shown. For example, three labels give the array [title, a, b, c, "1"].
     */
    private String[] bpsOptions;
    private String[] timerOptions;
    private String[] audioRecordOptions;
    private String[] locationOptions;
    private String[] orientationOptions;

    /**
     * These arrays hold the display strings, indexed by the stored preference integer. The chosen
     * string is shown as the row's value after a pick.
     */
    private String[] bpsValues;
    private String[] timerValues;
    private String[] audioRecordValues;
    private String[] locationValues;
    private String[] orientationValues;

    private SettingsItemView watermarkItem;
    private String[] fpsOptions;
    private String[] fpsValues;
    /**
     * voiceOptions comes from pitchShifter.getVoiceNames() and doubles as the value array.
     * voiceLabels is the matching picker array, built with the same title-plus-labels-plus-index
     * layout as the others.
     */
    private String[] voiceOptions;
    private String[] voiceLabels;
    private SettingsItemView voiceChangeItem;
    /**
     * A new PitchShifter is created on every onResume. The voice index it reports fills the
     * picker's last slot, and a pick is handed back to it through setVoiceIndex.
     */
    private PitchShifter pitchShifter;
    private SettingsItemView timerItem;
    private SettingsItemView orientationItem;
    private String[] resolutionOptions;
    private String[] resolutionValues;
    private SettingsItemView shakeEndItem;
    private SettingsItemView completeDialogItem;
    private SettingsItemView versionItem;
    private SettingsItemView floatPermissionItem;
    private SettingsItemView languageItem;
    private SettingsItemView screenshotSoundItem;
    private SettingsItemView floatWindowItem;
    private SettingsItemView recordModeItem;
    private String[] languageValues;
    private String[] languageOptions;
    /**
     * This is the index from RecorderUtils.getLanguageIndex(), captured in onResume. It is used
     * both to pick the row label and as the picker's current selection.
     */
    private int languageIndex;
    private SettingsItemView noAdItem;
    /**
     * This view is looked up only when "watch_lock_app" is still false. Otherwise it stays null,
     * and the lock-app click then skips the preference write and the listener call.
     */
    private View lockAppHint;

    /**
     * The host may set this listener. It is notified only on the first lock-app tap, while the
     * hint is still present.
     */
    private LockAppListener lockAppListener;

    private ScrollView scrollView;

    /**
     * Wires the lock-app row to a guide dialog made from the drawable and two step strings
     * returned by getLockAppSteps. onResume calls this again on each resume, replacing the
     * previous listener with one that holds the same resources.
     */
    private void setLockAppClickListener(final int imgRes, final int step1Res, final int step2Res) {
        findView(R.id.rl_lock_app).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentActivity activity = getActivity();
                // The dialog is shown only while the activity is attached and not finishing,
                // because showing a dialog on a finishing activity would fail.
                if (null != activity && !activity.isFinishing()) {
                    LockAppDialog lockAppDialog = new LockAppDialog(activity, imgRes, step1Res, step2Res);
                    lockAppDialog.show();
                }
                // The first tap records that the hint was seen, hides the hint badge and tells the
                // host. Later resumes then never look up the hint, so this block runs only once.
                if (null != lockAppHint) {
                    PrefUtils.put("watch_lock_app", Boolean.valueOf(true));
                    lockAppHint.setVisibility(View.GONE);
                    if (lockAppListener != null) {
                        lockAppListener.onLockAppClick();
                    }
                }
            }
        });
    }

    /**
     * which is an index into FileUtils.getStorageDirs(). If the index is in range, the save
     * directory is created under that root, the path is shown and the index is stored. If the
     * index is not in range, an unmounted-storage message is shown and nothing is stored.
     */
    private void saveVideoLocation(Integer which, SettingsItemView itemView, String key, String[] values) {
        String[] availableLocations = FileUtils.getStorageDirs();
        if (availableLocations.length > which) {
            File file = new File(availableLocations[which], FileUtils.SAVE_DIR_NAME);
            if (!file.exists()) {
                // If the directory cannot be created, the choice falls back to index 0 and the
                // summary is left unchanged. For example, with two roots, picking 1 when mkdirs
                // fails stores 0 instead of 1.
                if (!file.mkdirs()) {
                    ViewUtils.showToast(R.string.read_sdcard_failure);
                    which = 0;
                } else {
                    itemView.setSummary(file.getAbsolutePath());
                }
            } else {
                itemView.setSummary(file.getAbsolutePath());
            }
            PrefUtils.put(key, which);

            refreshRecordingDuration();
        } else {
            ViewUtils.showMessage(ViewUtils.getString(R.string.has_unmount, new Object[]{}));
        }
        // This runs on both branches, so the global primary-storage flag always follows whatever
        // index is stored now, even when nothing new was saved. A stored 0 means primary storage.
        FileUtils.usePrimaryStorage = PrefUtils.get(key, Integer.valueOf(0)).intValue() == 0;
    }

    /**
     * Builds the picker for one row and applies its result. The row's view id decides which dialog
     * class is used and which branch handles the result. key is the preference name that
     * non-location picks are written under.
     */
    private void showOptionPicker(final String key, final SettingsItemView itemView, final String[] options, final String[] values) {

        OptionDialog dialog;
        // The language row uses the LanguageDialog subclass. Every other row uses a plain
        // OptionDialog built from the same options array.
        if (itemView.getId() == R.id.settings_language) {
            dialog = new LanguageDialog(getActivity(), options);
        } else {
            dialog = new OptionDialog(getActivity(), options);
        }
        dialog.setActionListener(new ActionListener<Integer>() {
            @Override
            public void onResult(final Integer which) {
                if (itemView.getId() == R.id.settings_location) {
                    // Any location other than index 0 first needs confirmation through
                    // LocationDialog, and it is saved only if that dialog reports a result. If the
                    // user cancels, the stored location is left as it is. Index 0 is saved at
                    // once.
                    if (which != 0) {
                        LocationDialog dialog = new LocationDialog(getActivity(), null);
                        dialog.setCallback(new ActionListener<Void>() {
                            @Override
                            public void onResult(Void data) {
                                saveVideoLocation(which, itemView, key, values);
                            }

                            @Override
                            public void onCancel() {
                                // ignore
                            }
                        });
                        dialog.show();
                    } else {
                        saveVideoLocation(which, itemView, key, values);
                    }
                } else {
                    // which indexes values directly, so the picker must report positions that
                    // match the value array, not the options array with its extra title slot.
                    itemView.setValue(values[which]);
                    if (itemView.getId() == R.id.settings_changed_record) {
                        // The voice choice is handed to pitchShifter, and the method returns
                        // before the generic PrefUtils.put below.
                        pitchShifter.setVoiceIndex(which);
                        return;
                    } else if (itemView.getId() == R.id.settings_audio_record) {
                        // Picking any non-zero audio source dims the voice-change row to 30%
                        // opacity, and picking 0 restores it to full. onResume applies the same
                        // rule.
                        voiceChangeItem.setAlpha(which == 0 ? 1.0f : 0.3f);
                    }
                    PrefUtils.put(key, which);
                    // A language change takes effect by starting HomeActivity in a new, cleared
                    // task and then finishing every open activity. The index is stored before this
                    // happens, so the new screens read the new value.
                    if (itemView.getId() == R.id.settings_language) {
                        // restart from the home screen
                        Intent i = new Intent(ScreenshotApp.getInstance(), HomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        ScreenshotApp.getInstance().finishAllActivities();
                    }
                }
            }

            @Override
            public void onCancel() {
                // ignore
            }
        });
        dialog.show();
    }

    private void onViewsBound() {
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_settings;
    }

    @Override
    protected void initViews() {
        // All rows must be bound here before onResume runs, because onResume writes to them
        // without checking for null.
        scrollView = findView(R.id.scrollView);
        locationItem = findView(R.id.settings_location);
        resolutionItem = findView(R.id.settings_video_resolution);
        bpsItem = findView(R.id.settings_video_bps);
        fpsItem = findView(R.id.settings_video_fps);
        timerItem = findView(R.id.settings_timer_count);
        audioRecordItem = findView(R.id.settings_audio_record);
        voiceChangeItem = findView(R.id.settings_changed_record);
        watermarkItem = findView(R.id.settings_watermark);
        touchesItem = findView(R.id.settings_show_touches);
        shakeEndItem = findView(R.id.settings_shake_end);
        completeDialogItem = findView(R.id.settings_show_commplete_dialog);
        versionItem = findView(R.id.settings_version);
        notificationItem = findView(R.id.settings_notification_permission);
        floatPermissionItem = findView(R.id.settings_float_permission);
        orientationItem = findView(R.id.settings_auto_orientation);
        languageItem = findView(R.id.settings_language);
        screenshotSoundItem = findView(R.id.settings_screenshot_sound);
        floatWindowItem = findView(R.id.settings_float_window);
        recordModeItem = findView(R.id.settings_record_mode);

        // The hint badge is found and made visible only while the lock-app guide has not yet been
        // opened. The default for an unset flag is false, so a fresh install shows the badge.
        Boolean showLockApp = PrefUtils.get("watch_lock_app", false);
        if (!showLockApp) {
            lockAppHint = findView(R.id.lock_app_unred);
            lockAppHint.setVisibility(View.VISIBLE);
        }

        noAdItem = findView(R.id.settings_no_ad);

        findView(R.id.show_touch_tips).setOnClickListener(this);

        // onViewsBound is an empty hook. It is called after the views are bound and before the
        // click listeners are attached.
        onViewsBound();

        // Each row uses this fragment as its click listener, so every tap is routed through the
        // switch in onClick by view id.
        locationItem.setOnClickListener(this);
        resolutionItem.setOnClickListener(this);
        bpsItem.setOnClickListener(this);
        fpsItem.setOnClickListener(this);
        timerItem.setOnClickListener(this);
        audioRecordItem.setOnClickListener(this);
        voiceChangeItem.setOnClickListener(this);
        watermarkItem.setOnClickListener(this);
        touchesItem.setOnClickListener(this);
        shakeEndItem.setOnClickListener(this);
        completeDialogItem.setOnClickListener(this);
        versionItem.setOnClickListener(this);
        notificationItem.setOnClickListener(this);
        floatPermissionItem.setOnClickListener(this);
        orientationItem.setOnClickListener(this);
        noAdItem.setOnClickListener(this);
        languageItem.setOnClickListener(this);
        screenshotSoundItem.setOnClickListener(this);
        floatWindowItem.setOnClickListener(this);
        recordModeItem.setOnClickListener(this);
    }


    @Override
    public void scrollToTop() {
        // Smoothly scrolls the settings list back to its top-left corner.
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * Handles taps on every row. Picker rows first write the current stored index into the last
     * slot of their options array and then call showOptionPicker. Toggle rows flip their state and
     * persist it at once. The other rows open a dialog, an activity or a system settings screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the help page in WebActivity. The page is formatted with the current locale's
            // language and a question number.
            case R.id.show_touch_tips: {
                Locale currentLocale = RecorderUtils.getCurrentLocale();
                String lang = currentLocale.getLanguage();
                WebActivity.openUrl(getActivity(), String.format(currentLocale, "https://help.example/recorder_help/detail.html?lang=%s&q=q%d",
                        !"".equals(lang) ? "" : lang, "".equals(lang) ? 43 : 37));
                break;
            }
            case R.id.settings_location: {
                // With one storage root or fewer there is nothing to choose from, so the tap is
                // ignored. onResume also marks the row as not selectable in that case.
                if (FileUtils.getStorageDirs().length <= 1) {
                    return;
                }
                // If no location has been stored yet, the default current index is 0 when primary
                // storage is in use and 1 otherwise. This matches the default that onResume uses.
                locationOptions[locationOptions.length - 1] = String.valueOf(PrefUtils.get("video_location", Integer.valueOf(FileUtils.usePrimaryStorage ? 0 : 1)));
                showOptionPicker("", locationItem, locationOptions, locationValues);
                break;
            }
            case R.id.settings_video_resolution:
                // Each picker case reads the same preference key and default that onResume used to
                // label the row, so the preselected entry matches the value shown. For example, an
                // unset resolution shows index 1 in both places.
                resolutionOptions[resolutionOptions.length - 1] = String.valueOf(PrefUtils.get("video_resolution", Integer.valueOf(1)));
                showOptionPicker("", resolutionItem, resolutionOptions, resolutionValues);
                break;
            case R.id.settings_video_bps:
                bpsOptions[bpsOptions.length - 1] = String.valueOf(PrefUtils.get("video_bps", Integer.valueOf(0)));
                showOptionPicker("", bpsItem, bpsOptions, bpsValues);
                break;
            case R.id.settings_video_fps:
                fpsOptions[fpsOptions.length - 1] = String.valueOf(PrefUtils.get("video_fps", Integer.valueOf(0)));
                showOptionPicker("", fpsItem, fpsOptions, fpsValues);
                break;
            case R.id.settings_timer_count:
                timerOptions[timerOptions.length - 1] = String.valueOf(PrefUtils.get("timer_max_count", Integer.valueOf(1)));
                showOptionPicker("", timerItem, timerOptions, timerValues);
                break;
            case R.id.settings_audio_record:
                audioRecordOptions[audioRecordOptions.length - 1] = String.valueOf(PrefUtils.get("audio_record", Integer.valueOf(0)));
                showOptionPicker("", audioRecordItem, audioRecordOptions, audioRecordValues);
                break;
            case R.id.settings_changed_record:
                if (PrefUtils.get("", false)) {
                    // Voice changing is offered only while the audio source index is 0. Any other
                    // source gets a toast instead of a picker, which matches the dimmed row.
                    if (PrefUtils.get("audio_record", Integer.valueOf(0)).intValue() == 0) {
                        voiceLabels[voiceLabels.length - 1] = String.valueOf(pitchShifter.getVoiceIndex());
                        showOptionPicker("", voiceChangeItem, voiceLabels, voiceOptions);
                    } else {
                        ViewUtils.showToast(R.string.audio_unavailable_dialog_title);
                    }
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                }
                break;
            case R.id.settings_watermark:
                WatermarkActivity.start(getActivity());
                break;
            // The help page opens only when both developer options and show-touches are off. In
            // every other case the tap does nothing here.
            case R.id.settings_show_touches: {
                boolean developmentEnabled = PermissionUtils.isDevelopmentEnabled(ViewUtils.getContext());
                boolean showTouchesEnabled = PermissionUtils.isShowTouchesEnabled(ViewUtils.getContext());
                if (!showTouchesEnabled && !developmentEnabled) {
                    Locale currentLocale = RecorderUtils.getCurrentLocale();
                    String lang = currentLocale.getLanguage();
                    WebActivity.openUrl(getActivity(), String.format(currentLocale, "https://help.example/recorder_help/detail.html?lang=%s&q=q%d",
                            !"".equals(lang) ? "" : lang, "".equals(lang) ? 43 : 37));
                }
                break;
            }
            case R.id.settings_shake_end:
                // The check state is flipped first, and the new state is then stored. So the
                // preference always equals what the row shows.
                shakeEndItem.setChecked(!shakeEndItem.isChecked());
                PrefUtils.put("shake_end", Boolean.valueOf(shakeEndItem.isChecked()));
                break;
            case R.id.settings_show_commplete_dialog:
                completeDialogItem.setChecked(!completeDialogItem.isChecked());
                PrefUtils.put("complete_doalg", Boolean.valueOf(completeDialogItem.isChecked()));
                break;
            case R.id.settings_version: {
                // The request callback may arrive off the main thread, so success is posted to the
                // UI thread before any toast or dialog is shown. Failures go straight to a toast
                // after logging.
                ApiRequests.requestVersion(new EmptyCallback<UpgradeInfo>() {
                    @Override
                    public void onSuccess(final UpgradeInfo info) {
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (info == null || info.hasError()) {
                                    ViewUtils.showToast(R.string.get_version_error);
                                    return;
                                }
                                // An upgrade dialog appears only when the server's version code is
                                // strictly greater than the installed one. An equal or lower code
                                // gives the up-to-date toast.
                                if (info.getVersionCode() > AppUtils.getVersionCode()) {
                                    FragmentActivity activity = getActivity();
                                    if (null != activity && !activity.isFinishing()) {
                                        new UpgradeDialog(activity, info).show();
                                    }
                                    return;
                                }
                                ViewUtils.showToast(R.string.is_latest_version);
                            }
                        });
                    }

                    @Override
                    public void onAppError(AppException e) {
                        Logger.error(e, " => onFailure: ");
                        ViewUtils.showToast(R.string.get_version_error);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        Logger.error(error, " => onFailure: ");
                        ViewUtils.showToast(R.string.get_version_error);
                    }
                });
                break;
            }
            case R.id.settings_notification_permission:
                // Opening the system notification settings may throw. Any exception is swallowed,
                // so the tap then has no effect.
                try {
                    PermissionUtils.openNotificationSettings(ViewUtils.getContext());
                } catch (Exception e) {
                    // ignore
                }
                break;
            case R.id.settings_float_permission:
                // If the standard overlay-permission screen cannot be opened and the device
                // matches the ROM check, an explicit permission activity for that ROM is started
                // instead. On other ROMs the failure is silent.
                try {
                    PermissionUtils.openOverlaySettings(ViewUtils.getContext());
                } catch (Exception e) {
                    if (RomUtils.isOppo()) {
                        Intent intent = new Intent();
                        intent.setClassName("com.coloros.safecenter", "com.coloros.privacypermissionsentry.PermissionTopActivity");
                        startActivity(intent);
                    }
                }

                break;
            case R.id.settings_auto_orientation:
                // Orientation uses the "rotation" key with a default of 0, the same key and
                // default that onResume uses to label the row.
                orientationOptions[orientationOptions.length - 1] = String.valueOf(PrefUtils.get("rotation", Integer.valueOf(0)));
                showOptionPicker("", orientationItem, orientationOptions, orientationValues);
                break;

            case R.id.settings_no_ad: {
                if (PrefUtils.get("", false)) {
                    // The row is checked when ads are hidden, so the stored "show_ad" flag is the
                    // inverse of the new check state.
                    noAdItem.setChecked(!noAdItem.isChecked());
                    PrefUtils.put("show_ad", Boolean.valueOf(!noAdItem.isChecked()));
                } else {
                    FragmentActivity activity = getActivity();
                    if (activity == null) return;
                }
                break;
            }
            case R.id.settings_language:
                // The language picker's current index comes from the cached languageIndex rather
                // than a preference read. So it reflects the value at the last resume.
                languageOptions[languageOptions.length - 1] = String.valueOf(languageIndex);
                showOptionPicker("", languageItem, languageOptions, languageValues);
                break;
            case R.id.settings_screenshot_sound:
                // After the tap, the row's check state equals the new mute flag. For example, when
                // the stored value is false, the row becomes checked and true is stored. onResume
                // labels the row the same way.
                Boolean screenShootMute = PrefUtils.get("screenshot_mute", false);
                screenshotSoundItem.setChecked(!screenShootMute);
                PrefUtils.put("screenshot_mute", Boolean.valueOf(!screenShootMute));
                break;
            case R.id.settings_float_window:
                if (PrefUtils.get("", false)) {
                    Intent intent = new Intent(getActivity(), FloatWindowSettingsActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.settings_record_mode:
                // The dialog reports 1 for advanced and 2 for basic. Any other value is stored,
                // but it does not change the row label.
                RecordModeDialog recordModeDialog = new RecordModeDialog(getActivity(), null);
                recordModeDialog.setActionCallback(new ActionCallback<Integer>() {
                    @Override
                    public void onResult(Integer recordMode) {
                        if (recordMode == 1) {
                            recordModeItem.setValue(R.string.record_mode_advanced);
                        } else if (recordMode == 2) {
                            recordModeItem.setValue(R.string.record_mode_basic);
                        }
                        PrefUtils.put("record_mode", recordMode);
                    }
                });
                recordModeDialog.show();
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (PrefUtils.get("show_ad", true)) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Everything below runs on each resume, so the rows pick up changes made in other screens
        // or in system settings while this fragment was hidden.
        String[] availableLocations = FileUtils.getStorageDirs();

        if (availableLocations.length > 1) {
            // The stored location index selects one of the storage roots. An empty root falls back
            // to the default save directory, and any other root is shown with the save folder name
            // appended.
            int which = PrefUtils.get("video_location", FileUtils.usePrimaryStorage ? 0 : 1);
            String location = availableLocations[which];
            locationItem.setSummary(TextUtils.isEmpty(location) ? FileUtils.getDefaultSaveDir() : (location + "/" + FileUtils.SAVE_DIR_NAME));
        } else {
            locationItem.setSummary(FileUtils.getDefaultSaveDir());
        }

        refreshRecordingDuration();

        // The location row accepts taps only when more than one storage root exists, which matches
        // the early return in onClick.
        locationItem.setSelectable(availableLocations.length > 1);

        versionItem.setDecoration(null);
        versionItem.setValue(AppUtils.getVersionName());
        notificationItem.setValue(PermissionUtils.isNotificationEnabled(ViewUtils.getContext()) ? R.string.open : R.string.close);

        // The overlay row is hidden on ROMs that do not need the permission. Its open/closed value
        // is still set so that the row is correct if it is shown.
        if (!RomUtils.needsFloatPermission()) {
            floatPermissionItem.setVisibility(View.GONE);
        }
        floatPermissionItem.setValue(PermissionUtils.canDrawOverlays(ViewUtils.getContext()) ? R.string.open : R.string.close);
        int txtId;
        boolean developmentEnabled = PermissionUtils.isDevelopmentEnabled(ViewUtils.getContext());
        boolean showTouchesEnabled = PermissionUtils.isShowTouchesEnabled(ViewUtils.getContext());
        // The show-touches state is only meaningful when developer options are on. Otherwise the
        // row shows a help prompt instead of open or closed.
        if (developmentEnabled) {
            txtId = showTouchesEnabled ? R.string.open : R.string.close;
        } else {
            txtId = R.string.dev_setting_open_help;
        }
        touchesItem.setValue(txtId);

        // option lists: title first, then the values, the last slot carries the current selection
        locationValues = ViewUtils.getStringArray(R.array.location);
        // The extra two slots hold the title at index 0 and the current selection at the end. This
        // holds for every options array built below, so the labels always sit at indices 1 to n.
        locationOptions = new String[locationValues.length + 2];
        locationOptions[0] = ViewUtils.getString(R.string.video_location);
        System.arraycopy(locationValues, 0, locationOptions, 1, locationValues.length);

        shakeEndItem.setChecked(PrefUtils.get("shake_end", false));
        completeDialogItem.setChecked(PrefUtils.get("complete_doalg", true));

        audioRecordValues = ViewUtils.getStringArray(R.array.audio_record);
        int audioRecord = PrefUtils.get("audio_record", 0);
        // The stored audio index is used directly as an array index. It also sets the voice row's
        // opacity a few lines below, with the same rule as the picker callback.
        audioRecordItem.setValue(audioRecordValues[audioRecord]);
        audioRecordOptions = new String[audioRecordValues.length + 2];
        audioRecordOptions[0] = ViewUtils.getString(R.string.audio_record);
        System.arraycopy(audioRecordValues, 0, audioRecordOptions, 1, audioRecordValues.length);

        voiceChangeItem.setAlpha(audioRecord == 0 ? 1.0f : 0.3f);
        pitchShifter = new PitchShifter();
        int voiceIndex = pitchShifter.getVoiceIndex();
        voiceOptions = pitchShifter.getVoiceNames();
        voiceChangeItem.setValue(voiceOptions[voiceIndex]);
        // The voice picker array gets the same title-plus-names-plus-index layout as the others.
        // Its last slot is filled from pitchShifter on each tap.
        voiceLabels = new String[voiceOptions.length + 2];
        voiceLabels[0] = ViewUtils.getString(R.string.real_time_change_voice);
        System.arraycopy(voiceOptions, 0, voiceLabels, 1, voiceOptions.length);

        watermarkItem.setValue(WatermarkHelper.getWatermarkLabelRes());

        resolutionValues = ViewUtils.getStringArray(R.array.video_resolution);
        // Resolution and the timer count both default to index 1. FPS, bitrate and orientation
        // default to index 0, and onClick reuses the same defaults.
        resolutionItem.setValue(resolutionValues[PrefUtils.get("video_resolution", Integer.valueOf(1)).intValue()]);
        resolutionOptions = new String[resolutionValues.length + 2];
        resolutionOptions[0] = ViewUtils.getString(R.string.video_resolution);
        System.arraycopy(resolutionValues, 0, resolutionOptions, 1, resolutionValues.length);

        fpsValues = ViewUtils.getStringArray(R.array.video_fps);
        fpsItem.setValue(fpsValues[PrefUtils.get("video_fps", Integer.valueOf(0)).intValue()]);
        fpsOptions = new String[fpsValues.length + 2];
        fpsOptions[0] = ViewUtils.getString(R.string.video_fps);
        System.arraycopy(fpsValues, 0, fpsOptions, 1, fpsValues.length);

        bpsValues = ViewUtils.getStringArray(R.array.video_bps);
        bpsItem.setValue(bpsValues[PrefUtils.get("video_bps", Integer.valueOf(0)).intValue()]);
        bpsOptions = new String[bpsValues.length + 2];
        bpsOptions[0] = ViewUtils.getString(R.string.video_quality);
        System.arraycopy(bpsValues, 0, bpsOptions, 1, bpsValues.length);

        timerValues = ViewUtils.getStringArray(R.array.timer_count);
        timerItem.setValue(timerValues[PrefUtils.get("timer_max_count", Integer.valueOf(1)).intValue()]);
        timerOptions = new String[timerValues.length + 2];
        timerOptions[0] = ViewUtils.getString(R.string.timer_count);
        System.arraycopy(timerValues, 0, timerOptions, 1, timerValues.length);

        orientationValues = ViewUtils.getStringArray(R.array.orientation);
        orientationItem.setValue(orientationValues[PrefUtils.get("rotation", Integer.valueOf(0)).intValue()]);
        orientationOptions = new String[orientationValues.length + 2];
        orientationOptions[0] = ViewUtils.getString(R.string.orientation);
        System.arraycopy(orientationValues, 0, orientationOptions, 1, orientationValues.length);

        languageValues = ViewUtils.getStringArray(R.array.language);
        // The language index is cached here for the language picker in onClick, as well as used
        // for the row label.
        languageIndex = RecorderUtils.getLanguageIndex();
        languageItem.setValue(languageValues[languageIndex]);
        languageOptions = new String[languageValues.length + 2];
        languageOptions[0] = ViewUtils.getString(R.string.language);
        System.arraycopy(languageValues, 0, languageOptions, 1, languageValues.length);

        // On a ROM with no guide, the whole lock-app row is hidden. Otherwise the row's listener
        // is rebound with that ROM's image and step strings.
        int[] lockAppSteps = getLockAppSteps();
        if (lockAppSteps == null) {
            findView(R.id.rl_lock_app).setVisibility(View.GONE);
        } else {
            setLockAppClickListener(lockAppSteps[0], lockAppSteps[1], lockAppSteps[2]);
        }

        // The no-ad row shows as checked only when both preference checks agree, that is, the
        // first flag is set and "show_ad" is false.
        noAdItem.setChecked(PrefUtils.get("", false) && !PrefUtils.get("show_ad", true));

        screenshotSoundItem.setChecked(PrefUtils.get("screenshot_mute", false));

        // Record mode defaults to 1, which is advanced. Stored values other than 1 or 2 leave the
        // row's previous label in place.
        int recordModeValue = PrefUtils.get("record_mode", 1);
        if (recordModeValue == 1) {
            recordModeItem.setValue(R.string.record_mode_advanced);
        } else if (recordModeValue == 2) {
            recordModeItem.setValue(R.string.record_mode_basic);
        }
    }

    /**
     * Returns the lock-app guide resources as {image, step1 text, step2 text} for the first ROM
     * check that matches, or null when none does. Two of the ROMs share the same image. The checks
     * run in a fixed order, so a device that matches more than one gets the earliest entry.
     */
    public int[] getLockAppSteps() {
        int[] steps = null;
        if (RomUtils.isOppo()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_oppo_360,
                    R.string.lock_app_step1_oppo,
                    R.string.lock_app_step2_oppo
            };
        } else if (RomUtils.isHuawei()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_huawei,
                    R.string.lock_app_step1_huawei,
                    R.string.lock_app_step2_huawei
            };
        } else if (RomUtils.isSamsung()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_sanxing,
                    R.string.lock_app_step1_samsung,
                    R.string.lock_app_step2_samsung
            };
        } else if (RomUtils.isXiaomi()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_xiaomi,
                    R.string.lock_app_step1_xiaomi,
                    R.string.lock_app_step2_xiaomi
            };
        } else if (RomUtils.isMeizu()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_meizu,
                    R.string.lock_app_step1_meizu,
                    R.string.lock_app_step2_meizu
            };
        } else if (RomUtils.is360()) {
            steps = new int[]{
                    R.drawable.iv_lock_app_oppo_360,
                    R.string.lock_app_step1_360,
                    R.string.lock_app_step2_360
            };
        }

        return steps;
    }

    /**
     * Fills the location row's value slot with the recording-duration string. It runs after a
     * storage location is saved and on every resume.
     */
    private void refreshRecordingDuration() {
        String remainingTime = RecorderUtils.formatRemainingTime();
        String text = ViewUtils.getString(R.string.recording_duration, new Object[]{});
        locationItem.setValue(text);
    }

    /**
     * Lets the host react to the first lock-app tap, for example to clear its own badge. The
     * callback runs on the main thread inside the click handler.
     */
    public interface LockAppListener {
        void onLockAppClick();
    }

    public void setLockAppListener(LockAppListener lockAppListener) {
        this.lockAppListener = lockAppListener;
    }
}
