/*
 * A screen without a layout that carries out a notification button. Action 1 opens the share sheet
 * and closes the screen when the sheet is dismissed. Action 2 deletes the video or screenshot by
 * path. For every action the matching notification is cancelled.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.NotificationHelper;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;

public class NotifyActionActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-activity context. The three extras
     * are read back under the same keys in initData.
     */
    public static Intent createIntent(Context context, String path, int action, boolean isVideo) {
        Intent intent = new Intent(context, NotifyActionActivity.class);
        intent.putExtra("extra_file", path);
        intent.putExtra("extra_action", action);
        intent.putExtra("extra_is_video", isVideo);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected int getLayoutResId() {
        return 0;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void afterInit() {

    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("extra_file");
        // A missing action gives -1, which matches no case, so the only effects are the
        // notification cancel and the finish below.
        int action = intent.getIntExtra("extra_action", -1);
        boolean isVideo = intent.getBooleanExtra("extra_is_video", false);

        switch (action) {
            case 1:
                final ShareDialog shareDialog = new ShareDialog(this, path, isVideo ? "video/*" : "image/*");
                shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                shareDialog.show();
                break;

            case 2:
                // Deletion goes by path through LocalVideoManager for videos or ImageRepository
                // for screenshots, the same calls the result screen uses.
                if (isVideo) {
                    LocalVideoManager.getInstance().deleteVideo(path);
                } else {
                    ImageRepository.getInstance().removeByPath(path);
                }
                finish();
                break;
        }
        // Cancels the video notification id or the image id according to the flag, whatever the
        // action was.
        NotificationHelper.getInstance().cancelNotification(isVideo ? NotificationHelper.VIDEO_ID : NotificationHelper.IMAGE_ID);

        // While the share sheet is up the screen stays: the sheet's dismiss listener finishes it.
        if (action != 1) {
            finish();
        }
    }
}
