/*
 * Plays a single video and offers share, delete, edit and more actions for it. The video comes
 * from a path extra or the intent's data URI. initData resolves that path and sets a player
 * listener, which mirrors controller visibility onto the top bar and, on a first error with code
 * 1, retries the video as a URI before giving up. The more menu is built once on first use and
 * passes the path to the add-audio, compress, GIF and rotate screens. onStop saves the playback
 * state in wasPlaying, onStart restores it, and the completion callback clears it.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoPlayer;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import java.io.File;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener {
    private String videoPath;
    private VideoPlayer player;

    private PopupMenu moreMenu;
    private View moreButton, topBar;
    private boolean videoPrepared;
    private boolean wasPlaying;

    /**
     * Puts the path under video_path, the extra initData reads first.
     */
    public static Intent createIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoPreviewActivity.class);
        intent.putExtra("video_path", path);
        return intent;
    }

    /**
     * Starts without a result; the request code 0 is not used in that case.
     */
    public static void start(Activity context, String path) {
        startWithResult(context, path, false, 0);
    }

    public static void startWithResult(Activity context, String path, boolean forResult, int req) {
        Intent intent = createIntent(context, path);
        if (forResult) {
            context.startActivityForResult(intent, req);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_preview;
    }

    @Override
    protected void initViews() {
        player = findView(R.id.video_player);
        findView(R.id.preview_back).setOnClickListener(this);
        findView(R.id.preview_share).setOnClickListener(this);
        findView(R.id.preview_delete).setOnClickListener(this);
        findView(R.id.preview_edit).setOnClickListener(this);
        moreButton = findView(R.id.preview_more);
        topBar = findView(R.id.preview_top);
        moreButton.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video_path");
        // Falls back to the intent's data string, so the activity also opens when it is launched
        // with a data URI instead of the extra.
        if (TextUtils.isEmpty(videoPath)) {
            videoPath = intent.getDataString();
        }
        if (TextUtils.isEmpty(videoPath)) {
            finish();
        }
        player.setVideoPath(videoPath);
        player.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void setControllerVisibility(int visibility) {
                topBar.setVisibility(visibility);
            }

            @Override
            public void onVideoError(int what, int extra) {
                // videoPrepared acts as a one-time retry flag: only the first error with what == 1
                // reopens the video as a URI. A second such error, or any other code, shows a
                // toast and closes the screen.
                if (what == 1 && !videoPrepared) {
                    videoPrepared = true;
                    // A path is opened again as a file URI; a URI (the intent's data) as itself.
                    player.setVideoUri(videoPath.startsWith("/") ? Uri.fromFile(new File(videoPath)) : Uri.parse(videoPath));
                    // Starts playback only if setting the new URI did not already start it.
                    if (!player.isPlaying()) {
                        player.play();
                    }
                } else {
                    ViewUtils.showToast(R.string.open_video_failed);
                    finish();
                }
            }

            @Override
            public void onVideoCompletion() {
                if (PrefUtils.get("show_ad", true)) {
                    if (0 != 0) {

                    }
                }
                // Cleared so that onStart does not resume a video that already played to the end.
                wasPlaying = false;
            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_edit:
                // Videos shorter than 2,000 ms by the player's duration are refused for editing.
                if (player.getDuration() < 2 * 1000) {
                    ViewUtils.showToast(R.string.shot_duration_for_edit);
                    return;
                }
                // Passes request code 1 and FROM_VIDEO_PREVIEW on to the editor.
                EditVideoActivity.startEditor(this, videoPath, 1, AnalyticsEvents.EditConstants.FROM_VIDEO_PREVIEW);
                break;
            case R.id.preview_more:
                // Built on the first tap, anchored to the more button, and reused on later taps.
                if (moreMenu == null) {
                    moreMenu = new PopupMenu(this, moreButton);
                    moreMenu.getMenuInflater().inflate(R.menu.video_detail_more, moreMenu.getMenu());
                    moreMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int id = item.getItemId();
                            if (id == R.id.action_add_audio) {
                                AddAudioActivity.start(VideoPreviewActivity.this, videoPath, AnalyticsEvents.EditConstants.FROM_VIDEO_PREVIEW);
                            } else if (id == R.id.action_compress) {
                                VideoCompressActivity.start(VideoPreviewActivity.this, videoPath, 0, AnalyticsEvents.EditConstants.FROM_VIDEO_PREVIEW);
                            } else if (id == R.id.action_to_gif) {
                                VideoEditActivity.launch(VideoPreviewActivity.this, videoPath, 0, AnalyticsEvents.EditConstants.FROM_VIDEO_PREVIEW);
                            }else if (id == R.id.action_rotate) {
                                RotateVideoActivity.launch(VideoPreviewActivity.this, videoPath, 0, AnalyticsEvents.EditConstants.FROM_VIDEO_PREVIEW);
                            }
                            // Returns true for every item, including ids that none of the branches
                            // handle.
                            return true;
                        }
                    });
                }
                moreMenu.show();
                break;
            case R.id.preview_back:
                // Back reports RESULT_CANCELED; only a confirmed delete reports RESULT_OK, so a
                // caller can tell a deletion apart.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.preview_delete:
                ConfirmDialog confirmDialog = new ConfirmDialog(this, R.string.dialog_delete_record_text);
                confirmDialog.setCallback(new ActionCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // Deletes through LocalVideoManager only after the user confirms in the
                        // dialog.
                        LocalVideoManager.getInstance().deleteVideo(videoPath);
                        setResult(RESULT_OK);
                        finish();
                        ViewUtils.showToast(R.string.delete_record_success);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.preview_share:
                new ShareDialog(this, videoPath, "video/*").show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (PrefUtils.get("show_ad", true)) {
            if (0 == 0) {

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Resumes only when onStop recorded that the video was playing, so a paused or finished
        // video stays paused.
        if (player != null && wasPlaying) {
            player.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Captured before the pause, because after pausing isPlaying would report false.
        wasPlaying = player.isPlaying();
        if (player != null) {
            player.pause();
        }
        if (player != null) {
            player.pause();
        }
    }
}
