/*
 * Shows the result of a just-finished screenshot or recording, given by the "path" and "isVideo"
 * extras, as a preview card with close, open, share, edit and delete actions. Opening and editing
 * first start HomeActivity and then the viewer or editor. Share and delete keep the activity open
 * while their dialog is shown and finish only from the dialog's callback. Every other handled
 * click ends with finish() after the switch.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.welnedor.ss.ui.activity.EditVideoActivity;

public class MediaResultDialogActivity extends BaseActivity implements View.OnClickListener {
    private ImageView contentImage;
    private TextView dividerText;
    private FrameLayout adContainer;
    private String mediaPath;
    private boolean isVideo;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_media_result;
    }

    @Override
    protected void initViews() {
        contentImage = findViewById(R.id.ic_content);

        findViewById(R.id.ic_close).setOnClickListener(this);
        findViewById(R.id.cardView).setOnClickListener(this);
        findViewById(R.id.ic_share).setOnClickListener(this);
        findViewById(R.id.ic_edit).setOnClickListener(this);
        findViewById(R.id.ic_del).setOnClickListener(this);

        // isVideo selects the play overlay, the viewer, the editor, the share MIME type and where
        // a delete is sent; without the extra, the path is treated as a screenshot.
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        mediaPath = getIntent().getStringExtra("path");
        if (isVideo) {
            findViewById(R.id.ic_play).setVisibility(View.VISIBLE);
        } else {
            TextView tvNotifyTitle = findViewById(R.id.tv);
            tvNotifyTitle.setText(R.string.notify_top_screenshot_title);
        }

        dividerText = findView(R.id.divider_text);
        adContainer = findView(R.id.ad_container);
    }

    @Override
    protected void loadContent() {
        final View adDivider = findView(R.id.ad_divider);
        boolean isAdOk = false;
        dividerText.setText(R.string.ad);
        if (isAdOk) {
            adContainer.setVisibility(View.VISIBLE);
            if (PrefUtils.get("show_ad", true)) {
                ViewUtils.init();
                FrameLayout adFrame = adContainer;
                adDivider.setVisibility(View.VISIBLE);
            }
        }
        // Glide loads the file at mediaPath into the card, which for a recording shows a frame of
        // the video.
        Glide.with(this)
                .load(mediaPath)
                .into(contentImage);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Close does nothing else and falls through to the finish() after the switch.
            case R.id.ic_close:
                break;
            case R.id.cardView:
                // Because launch finishes an Activity context, HomeActivity.start also finishes
                // this activity; the preview is then started on top of home.
                HomeActivity.start(this);
                if (isVideo) {
                    VideoPreviewActivity.start(this, mediaPath);
                } else {
                    startActivity(ScreenshotPreviewActivity.createIntent(this, mediaPath));
                }

                break;
            case R.id.ic_share:
                // Share returns without finishing, so the dialog stays open; the activity finishes
                // only when the user picks a share target.
                ShareDialog dialog = new ShareDialog(this, mediaPath, isVideo ? "video/*" : "image/*");
                dialog.setOnItemClickListener(new ShareDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        finish();
                    }
                });
                dialog.show();
                return;
            case R.id.ic_edit:
                // As with opening, home is started first and the editor is placed on top of it.
                HomeActivity.start(this);
                if (isVideo) {
                    EditVideoActivity.startEditor(this, mediaPath, 1, AnalyticsEvents.EditConstants.FROM_RESULT_DIALOG);
                } else {
                    EditImageActivity.startForResult(this, mediaPath, AnalyticsEvents.EditConstants.FROM_RESULT_DIALOG);
                }
                break;
            case R.id.ic_del:
                // Delete waits for confirmation. On confirm, the video is removed through
                // LocalVideoManager or the screenshot through ImageRepository, then the activity
                // finishes and a success toast is shown.
                ConfirmDialog deleteDialog = new ConfirmDialog(this, isVideo ? R.string.dialog_delete_record_text : R.string.dialog_delete_screenshot_text);
                deleteDialog.setCallback(new ActionCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        if (isVideo) {
                            LocalVideoManager.getInstance().deleteVideo(mediaPath);
                        } else {
                            ImageRepository.getInstance().removeByPath(mediaPath);
                        }

                        finish();
                        ViewUtils.showToast(isVideo ? R.string.delete_record_success : R.string.delete_screenshot_success);
                    }
                });
                deleteDialog.show();
                return;
            // Clicks from any other view are ignored and do not finish the activity.
            default:
                return;
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a rating time is stored (non-zero) and has been reached, and the rating was already
        // clicked, rate_show is turned off. For example, a stored time an hour ago with
        // rate_clicked true sets rate_show to false, while a stored 0 skips the check.
        long rateTimestamp = PrefUtils.get("rate_timestamp", 0L);
        if (rateTimestamp != 0 && System.currentTimeMillis() >= rateTimestamp) {
            if (PrefUtils.get("rate_clicked", false)) {
                PrefUtils.put("rate_show", false);
            }
        }
    }
}
