package com.welnedor.ss.ui.activity;

import android.app.Activity;

import com.fenmeza.jbase.base.BaseActivity;
import com.welnedor.ss.data.EditDataManager;

/**
 * Writes or edits the text of a subtitle on the edited video.
 */
public class EditWaterTextActivity extends BaseActivity {

    public static void start(Activity activity, EditDataManager.SubtitleItem item) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    protected int getLayoutResId() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    protected void initViews() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
