package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.widget.ScrollView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Home's third tab: the editing tools.
 */
public class EditToolFragment extends BaseListFragment {

    private ScrollView scrollView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_tool;
    }

    @Override
    protected void initViews() {
        scrollView = findView(R.id.edit_tool_scroll);
    }

    @Override
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }
}
