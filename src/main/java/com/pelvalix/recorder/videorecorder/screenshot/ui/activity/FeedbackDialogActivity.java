/*
 * Dialog-style screen with two buttons sharing one click handler: the help button opens a web page
 * in WebActivity, and the feedback button opens the feedback library's own screen.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.view.View;

import com.alibaba.sdk.android.feedback.impl.FeedbackAPI;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class FeedbackDialogActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_feedback_dialog;
    }

    @Override
    protected void initViews() {

        findView(R.id.see_help).setOnClickListener(this);
        findView(R.id.feedback).setOnClickListener(this);

    }

    @Override
    protected void releaseData() {

    }

    /**
     * Dispatches by view id; no other view registers this handler.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.see_help:
                WebActivity.openUrl(this,String.format("https://www.google.com", RecorderUtils.getCurrentLocale().getLanguage()));
                break;
            case R.id.feedback:
                FeedbackAPI.openFeedbackActivity();

                break;
        }
    }
}
