package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;

import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Warns before recordings are saved to storage other than the primary one.
 */
public class LocationDialog extends ConfirmDialog {

    public LocationDialog(Activity activity, Void unused) {
        super(activity, R.string.location_dialog_message);
    }
}
