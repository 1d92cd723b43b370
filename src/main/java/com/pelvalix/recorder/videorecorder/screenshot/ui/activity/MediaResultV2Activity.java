/*
 * Shows the result of a finished capture: it is launched with a file path and a video flag, loads
 * a thumbnail, and sets the titles and play overlay to match the kind of media. Each bottom or top
 * button leads to delete, share, edit or preview. Most buttons start the next screen and then
 * finish this one right away. Delete and share keep it open until their dialog acts. Its onResume
 * also reads the "rate_timestamp" and "rate_clicked" prefs that RateDialogActivity writes, and
 * turns "rate_show" off once both conditions hold.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmeza.jbase.ui.JBaseActivity;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.welnedor.ss.ui.activity.EditVideoActivity;

public class MediaResultV2Activity extends BaseActivity implements View.OnClickListener {

    private ImageView iconView;

    private String mediaPath;
    private boolean isVideo;
    private FrameLayout adContainer;

    /**
     * Starting from a non-activity context needs FLAG_ACTIVITY_NEW_TASK. CLEAR_TASK is added only
     * when the top activity is a JBaseActivity whose shouldKeepTask() is false. With
     * requireNewTask the intent goes through a PendingIntent (request code 0,
     * FLAG_UPDATE_CURRENT), and a canceled send is swallowed, so nothing opens.
     */
    public static void start(Context context, String path, boolean isVideo, boolean requireNewTask) {
        Intent intent = new Intent(context, MediaResultV2Activity.class);
        intent.putExtra("path", path);
        intent.putExtra("isVideo", isVideo);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Activity activity = ScreenshotApp.getInstance().getTopActivity();
            if (activity != null && activity instanceof JBaseActivity
                    && !((JBaseActivity) activity).shouldKeepTask()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        }
        if (requireNewTask) {
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ignored) {}
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_media_result_v2;
    }

    @Override
    protected void initViews() {
        Action.setNativeAds(this);
        iconView = findViewById(R.id.notify_top_icon);

        findViewById(R.id.notify_top_left).setOnClickListener(this);
        findViewById(R.id.notify_bottom_play).setOnClickListener(this);

        findViewById(R.id.notify_bottom_share).setOnClickListener(this);
        findViewById(R.id.notify_bottom_edit).setOnClickListener(this);

        findViewById(R.id.notify_top_action).setOnClickListener(this);
        findViewById(R.id.notify_bottom_del).setOnClickListener(this);

        // The keys match those written by start() and by RateDialogActivity's copied extras. A
        // missing flag means screenshot, and a missing path leaves mediaPath null.
        isVideo = getIntent().getBooleanExtra("isVideo", false);
        mediaPath = getIntent().getStringExtra("path");

        TextView notifyTitle = findViewById(R.id.notify_top_title);
        TextView notifySummary = findViewById(R.id.notify_top_summary);

        View playView = findViewById(R.id.notify_top_play_overlay);
        if (isVideo) {
            playView.setVisibility(View.VISIBLE);
            notifyTitle.setText(R.string.notify_top_record_title);
            notifySummary.setText(R.string.notify_top_record_summary);
        } else {
            playView.setVisibility(View.GONE);
            notifyTitle.setText(R.string.notify_top_screenshot_title);
            notifySummary.setText(R.string.notify_top_screenshot_summary);
        }

        adContainer = findView(R.id.ad_container);
    }

    @Override
    protected void afterInit() {
        // Ad loading is disabled, so this branch never runs.
        if (false && PrefUtils.get("show_ad", true)) {
            adContainer.setVisibility(View.VISIBLE);
            ViewUtils.getContext();
        }
        // The thumbnail is loaded from the file path for both videos and screenshots, after
        // initViews has bound iconView.
        Glide.with(this).load(mediaPath).into(iconView);
    }


    @Override
    public void onClick(View v) {
        // Defaults to closing after the action. Dialog-based cases and unknown view ids clear it,
        // so the screen stays open.
        boolean autoFinish = true;
        switch (v.getId()) {
            case R.id.notify_bottom_del:
                final ConfirmDialog dialog = new ConfirmDialog(this, isVideo ? R.string.dialog_delete_record_text
                        : R.string.dialog_delete_screenshot_text);

                // Runs only when the user confirms. Videos are removed through LocalVideoManager
                // and screenshots through ImageRepository, each by path, and then the screen
                // closes and a kind-specific toast is shown.
                dialog.setCallback(new ActionCallback<Void>() {
                    @Override
                    public void onResult(Void data) {
                        if (isVideo) {
                            LocalVideoManager.getInstance().deleteVideo(mediaPath);
                        } else {
                            ImageRepository.getInstance().removeByPath(mediaPath);
                        }
                        finish();
                        ViewUtils.showToast(isVideo ? R.string.delete_record_success : R.string.delete_screenshot_success);
                    }
                });

                dialog.show();
                autoFinish = false;
                break;

            case R.id.notify_bottom_share: {
                ShareDialog shareDialog = new ShareDialog(this, mediaPath, isVideo ? "video/*" : "image/*");
                // Picking any share target closes this screen. Dismissing the sheet without a pick
                // leaves it open.
                shareDialog.setOnItemClickListener(new ShareDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        finish();
                    }
                });
                shareDialog.show();
                autoFinish = false;
                break;
            }

            case R.id.notify_bottom_edit:
                // Home is started first so that the editor opens on top of it.
                HomeActivity.start(this);
                if (isVideo) {
                    EditVideoActivity.startEditor(this, mediaPath, 1, AnalyticsEvents.EditConstants.FROM_RESULT);
                } else {
                    EditImageActivity.startForResult(this, mediaPath, AnalyticsEvents.EditConstants.FROM_RESULT);
                }
                break;

            // These three ids share one path: home first, then the video player or the screenshot
            // preview on top.
            case R.id.notify_bottom_play:
            case R.id.notify_top_action:
            case R.id.notify_top_left:
                HomeActivity.start(this);
                if (isVideo) {
                    VideoPreviewActivity.start(this, mediaPath);
                } else {
                    startActivity(ScreenshotPreviewActivity.createIntent(this, mediaPath));
                }
                break;

            default:
                autoFinish = false;
                break;
        }

        if (autoFinish) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (PrefUtils.get("show_ad", true)) {
            // No ad is loaded, so there is nothing to release.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RateDialogActivity stores the time of its click plus 10000 ms. For example, a click at
        // 50,000 stores 60,000: a resume at 55,000 changes nothing, while a resume at 61,000 after
        // "rate_clicked" was set turns "rate_show" off. A value of 0 means no timestamp was ever
        // written.
        Long timeStamp = PrefUtils.get("rate_timestamp", 0L);
        if (timeStamp != 0 && System.currentTimeMillis() >= timeStamp
                && PrefUtils.get("rate_clicked", false)) {
            PrefUtils.put("rate_show", false);
        }
    }
}
