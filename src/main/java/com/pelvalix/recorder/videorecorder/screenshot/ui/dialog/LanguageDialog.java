package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;

/**
 * The language picker; options as in {@link OptionDialog}.
 */
public class LanguageDialog extends OptionDialog {

    public LanguageDialog(Activity activity, String[] options) {
        super(activity, options);
    }
}
