/*
 * Fills the collapsed and expanded RemoteViews of the app's notifications, using one of five
 * layouts picked by viewType. Callers set viewType, recordState and recordPath, and then
 * updateViews, the override of the base ViewUpdater, applies them. The core layout needs a
 * non-null recordState, and the file layouts read recordPath. Buttons are wired to PendingIntents
 * for the preview, share, delete and edit activities, or for CoreService actions. Each intent gets
 * its own request code, so FLAG_UPDATE_CURRENT refreshes only the matching intent. Thumbnails come
 * from decoding the image file or grabbing a video frame.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.RemoteViews;

import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;
import com.pelvalix.recorder.videorecorder.screenshot.service.CoreService;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.EditImageActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.NotifyActionActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ScreenshotPreviewActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoPreviewActivity;
import com.welnedor.ss.ui.activity.EditVideoActivity;

/**
 * 通知视图更新器
 */
public class NotificationViewUpdater extends NotificationHelper.ViewUpdater {

    private Context context;
    /**
     * Chooses the layout in updateViews: 0 is the recording controls, 1 a recording with actions,
     * 2 a screenshot with actions, 3 a recording thumbnail without actions, and 4 a screenshot
     * thumbnail without actions. Any other value leaves the views untouched.
     */
    private int viewType = 0;
    /**
     * Read only by the core layout. It must be set before updateViews runs with viewType 0,
     * because its toString is logged there.
     */
    private MediaMuxerWrapper.RecordState recordState;
    /**
     * File whose thumbnail is shown and which the preview, share, delete and edit intents carry.
     */
    private String recordPath;

    public NotificationViewUpdater(Context context) {
        this.context = context;
    }

    /**
     * Every activity PendingIntent uses FLAG_UPDATE_CURRENT. Reusing a request code with an equal
     * intent therefore refreshes its extras, such as a new recordPath, instead of keeping the old
     * ones.
     */
    private PendingIntent createActivityIntent(int requestCode, Intent intent) {
        return PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Writes the same three strings into both layouts. bigViews may be null here, which the icon
     * and action helpers below do not check.
     */
    private void setTexts(RemoteViews views, RemoteViews bigViews,
                          @StringRes int title, @StringRes int summary, @StringRes int action) {
        views.setTextViewText(R.id.notify_top_title, ViewUtils.getString(title));
        views.setTextViewText(R.id.notify_top_summary, ViewUtils.getString(summary));
        views.setTextViewText(R.id.notify_top_action, ViewUtils.getString(action));
        if (bigViews != null) {
            bigViews.setTextViewText(R.id.notify_top_title, ViewUtils.getString(title));
            bigViews.setTextViewText(R.id.notify_top_summary, ViewUtils.getString(summary));
            bigViews.setTextViewText(R.id.notify_top_action, ViewUtils.getString(action));
        }
    }

    /**
     * A zero or negative id or resId skips the icon change, but the click intent is always set.
     * Passing a null intent removes the button's click action, which the mode 2 branch relies on.
     */
    private void setIconAndClick(RemoteViews views, RemoteViews bigViews,
                                 int id, int resId, PendingIntent intent) {
        if (id > 0 && resId > 0) {
            views.setImageViewResource(id, resId);
            bigViews.setImageViewResource(id, resId);
        }
        views.setOnClickPendingIntent(id, intent);
        bigViews.setOnClickPendingIntent(id, intent);
    }

    /**
     * Wires the four file actions. The preview intent is shared by the top action and, for videos,
     * by the play button. Share and delete both open NotifyActionActivity, with action codes 1 and
     * 2. Edit opens the video or image editor. Request codes 0 to 3 keep the four PendingIntents
     * apart.
     */
    private void bindActionButtons(RemoteViews views, RemoteViews bigViews, boolean isVideo) {
        // 查看
        Intent previewIntent = isVideo ?
                VideoPreviewActivity.createIntent(ViewUtils.getContext(), recordPath) :
                ScreenshotPreviewActivity.createIntent(ViewUtils.getContext(), recordPath);
        // An activity launched from a notification has no calling task, so the preview intent asks
        // for a new one.
        previewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = createActivityIntent(0, previewIntent);
        views.setOnClickPendingIntent(R.id.notify_top_action, pendingIntent);
        bigViews.setOnClickPendingIntent(R.id.notify_top_action, pendingIntent);
        if (isVideo) {   // 播放
            views.setOnClickPendingIntent(R.id.notify_bottom_play, pendingIntent);
            bigViews.setOnClickPendingIntent(R.id.notify_bottom_play, pendingIntent);
        }
        // 分享
        pendingIntent = createActivityIntent(1, NotifyActionActivity.createIntent(ViewUtils.getContext(), recordPath, 1, isVideo));
        views.setOnClickPendingIntent(R.id.notify_bottom_share, pendingIntent);
        bigViews.setOnClickPendingIntent(R.id.notify_bottom_share, pendingIntent);
        // 删除
        pendingIntent = createActivityIntent(2, NotifyActionActivity.createIntent(ViewUtils.getContext(), recordPath, 2, isVideo));
        views.setOnClickPendingIntent(R.id.notify_bottom_del, pendingIntent);
        bigViews.setOnClickPendingIntent(R.id.notify_bottom_del, pendingIntent);
        // 编辑
        pendingIntent = createActivityIntent(3, isVideo ?
                EditVideoActivity.createIntent(ViewUtils.getContext(), recordPath,
                        1, AnalyticsEvents.Source.NOTIFICATION) :
                EditImageActivity.createIntent(ViewUtils.getContext(), recordPath, AnalyticsEvents.Source.NOTIFICATION));
        views.setOnClickPendingIntent(R.id.notify_bottom_edit, pendingIntent);
        bigViews.setOnClickPendingIntent(R.id.notify_bottom_edit, pendingIntent);
    }

    private PendingIntent createServiceIntent(int requestCode, Intent intent) {
        return PendingIntent.getService(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Screenshot title and thumbnail, with the play overlay, play button and edit button hidden in
     * the collapsed view only. No action buttons are bound.
     */
    private void updateBasicView(final RemoteViews views, final RemoteViews bigViews) {
        setScreenshotTitle(views, bigViews);
        views.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        views.setViewVisibility(R.id.notify_bottom_play, View.GONE);   // 播放
        views.setViewVisibility(R.id.notify_bottom_edit, View.GONE);   // 编辑
        loadThumbnail(views, bigViews, false);
    }

    /**
     * For videos the retriever's default frame is used, and images are decoded whole. If the video
     * cannot be read, the expanded overlay thumbnail is hidden. A null bitmap leaves both icons as
     * they were.
     */
    private void loadThumbnail(RemoteViews views, RemoteViews bigViews, boolean isVideo) {
        Bitmap bitmap = null;
        if (isVideo) {
            try {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(recordPath);
                bitmap = mmr.getFrameAtTime();
                mmr.release();
            } catch (Exception e) {
                bigViews.setViewVisibility(R.id.action_over_thumb, View.GONE);
            }
        } else {
            bitmap = BitmapFactory.decodeFile(recordPath);
        }
        if (bitmap != null) {
            views.setImageViewBitmap(R.id.notify_top_icon, bitmap);
            bigViews.setImageViewBitmap(R.id.notify_top_icon, bitmap);
            bigViews.setImageViewBitmap(R.id.action_over_thumb, bitmap);
        }
    }

    /**
     * Recording title and video frame without bound actions. The play overlay is hidden in both
     * views and edit in the collapsed one.
     */
    private void updateRecordThumbView(final RemoteViews views, final RemoteViews bigViews) {
        setRecordTitle(views, bigViews);
        views.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        bigViews.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        views.setViewVisibility(R.id.notify_bottom_edit, View.GONE);   // 编辑

        loadThumbnail(views, bigViews, true);
    }

    /**
     * Screenshot layout with actions. The play overlay is hidden in both views and the play button
     * in the expanded one, then the image-mode actions are bound.
     */
    private void updateScreenshotTypeView(final RemoteViews views, final RemoteViews bigViews) {
        Logger.debug(" => updateScreenshotTypeView: ");
        setScreenshotTitle(views, bigViews);
        views.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        bigViews.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        bigViews.setViewVisibility(R.id.notify_bottom_play, View.GONE);   // 播放

        loadThumbnail(views, bigViews, false);

        bindActionButtons(views, bigViews, false);
    }

    /**
     * Hides nothing and binds the video-mode actions, so play and the video editor are reachable.
     */
    private void updateRecordTypeView(final RemoteViews views, final RemoteViews bigViews) {
        Logger.debug(" => updateRecordTypeView: ");
        setRecordTitle(views, bigViews);

        loadThumbnail(views, bigViews, true);

        bindActionButtons(views, bigViews, true);
    }

    /**
     * Both title helpers use R.string.watch for the action label. Only the title and summary
     * differ.
     */
    private void setScreenshotTitle(final RemoteViews views, final RemoteViews bigViews) {
        setTexts(views, bigViews,
                R.string.notify_top_screenshot_title,
                R.string.notify_top_screenshot_summary,
                R.string.watch);
    }

    private void setRecordTitle(final RemoteViews views, final RemoteViews bigViews) {
        setTexts(views, bigViews,
                R.string.notify_top_record_title,
                R.string.notify_top_record_summary,
                R.string.watch);
    }

    /**
     * Builds the control notification from recordState and the record_mode pref, which defaults to
     * 1. Idle states (INIT, STOP) show record and home. INIT also wires screenshot, close and
     * paint, and sets the expanded title. While recording, the home slot becomes stop. In mode 1
     * the start slot switches between pause and continue, and in mode 2 it loses its click on
     * START. The camera toggle is set in every state.
     */
    private void updateCoreTypeView(final RemoteViews views, final RemoteViews bigViews) {
        views.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        bigViews.setViewVisibility(R.id.notify_top_play_overlay, View.GONE);
        Logger.debug(" => updateCoreTypeView: %s", recordState.toString());
        final int recordMode = PrefUtils.get("record_mode", 1);
        // 未开始录屏状态
        if (recordState == MediaMuxerWrapper.RecordState.INIT || recordState == MediaMuxerWrapper.RecordState.STOP) {
            // 开始录屏
            Intent startIntent = new Intent(context, PermissionRequestActivity.class)
                    .setAction(CoreService.ACTION_START_RECORD)
                    .putExtra(CoreService.EXTRA_SOURCE, 1);
            // Record, screenshot and camera go through PermissionRequestActivity carrying the
            // CoreService action. Home, close, paint, pause, resume and stop go straight to
            // CoreService.
            PendingIntent startPendingIntent = createActivityIntent(5, startIntent);
            bigViews.setTextViewText(R.id.notify_top_action, ViewUtils.getString(R.string.record));
            bigViews.setOnClickPendingIntent(R.id.notify_top_action, startPendingIntent);
            setIconAndClick(views, bigViews, R.id.core_notify_record_start,
                    R.drawable.ic_notify_record_start, startPendingIntent);
            // 打开首页
            setIconAndClick(views, bigViews, R.id.core_notify_home,
                    R.drawable.ic_notify_home, createServiceIntent(4,
                            new Intent(context, CoreService.class)
                                    .setAction(CoreService.ACTION_HOME)
                                    .putExtra(CoreService.EXTRA_SOURCE, 1)));
            // STOP skips the screenshot, close and paint wiring and the expanded title text that
            // INIT sets.
            if (recordState == MediaMuxerWrapper.RecordState.INIT) {
                // 截图
                setIconAndClick(views, bigViews, R.id.core_notify_screenshot,
                        R.drawable.ic_notify_screenshot, createActivityIntent(9,
                                new Intent(context, PermissionRequestActivity.class)
                                        .setAction(CoreService.ACTION_SCREENSHOT)
                                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
                // 关闭通知
                setIconAndClick(views, bigViews, R.id.core_notify_close,
                        R.drawable.ic_notify_close, createServiceIntent(10,
                                new Intent(context, CoreService.class)
                                        .setAction(CoreService.ACTION_CLOSE)
                                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
                // 打开涂鸦
                setIconAndClick(views, bigViews, R.id.core_notify_paint,
                        R.drawable.ic_notify_paint, createServiceIntent(12,
                                new Intent(context, CoreService.class)
                                        .setAction(CoreService.ACTION_PAINT)
                                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
                bigViews.setTextViewText(R.id.notify_top_title, ViewUtils.getString(R.string.core_notify_title));
                bigViews.setTextViewText(R.id.notify_top_summary, ViewUtils.getString(R.string.core_notify_summary));
            }
        } else {    // 开始录屏
            // In mode 2 the start slot keeps its start icon, but it has no click action once
            // recording has started.
            if (recordMode == 2 && recordState == MediaMuxerWrapper.RecordState.START) {
                bigViews.setOnClickPendingIntent(R.id.notify_top_action, null);
                setIconAndClick(views, bigViews, R.id.core_notify_record_start,
                        R.drawable.ic_notify_record_start, null);
            }
            // 暂停
            if (recordMode == 1 &&
                    (recordState == MediaMuxerWrapper.RecordState.START || recordState == MediaMuxerWrapper.RecordState.RESUME)) {
                // In mode 1, START or RESUME turns the slot into pause, and PAUSE below turns it
                // into continue. Request codes 6 and 7 keep the two service intents distinct.
                setIconAndClick(views, bigViews, R.id.core_notify_record_start,
                        R.drawable.ic_notify_record_pause, createServiceIntent(6,
                                new Intent(context, CoreService.class)
                                        .setAction(CoreService.ACTION_PAUSE)
                                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
            }

            // 继续
            if (recordMode == 1 && recordState == MediaMuxerWrapper.RecordState.PAUSE) {
                setIconAndClick(views, bigViews, R.id.core_notify_record_start,
                        R.drawable.ic_notify_record_continue, createServiceIntent(7,
                                new Intent(context, CoreService.class)
                                        .setAction(CoreService.ACTION_RESUME)
                                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
            }
            // In every recording state, the expanded top action and the home slot share a single
            // ACTION_STOP PendingIntent with request code 8.
            bigViews.setTextViewText(R.id.notify_top_action, ViewUtils.getString(R.string.stop));
            // 停止
            PendingIntent stop = createServiceIntent(8, new Intent(context, CoreService.class)
                    .setAction(CoreService.ACTION_STOP)
                    .putExtra(CoreService.EXTRA_SOURCE, 1));
            bigViews.setOnClickPendingIntent(R.id.notify_top_action, stop);
            setIconAndClick(views, bigViews, R.id.core_notify_home,
                    R.drawable.ic_notify_record_stop, stop);
        }
        // 相机
        Logger.info(" => updateCoreTypeView: update notification camera");
        // camera_open, which defaults to false, only picks the enabled or disabled icon. The click
        // always sends ACTION_CAMERA to PermissionRequestActivity.
        boolean open = PrefUtils.get("camera_open", false);
        setIconAndClick(views, bigViews, R.id.core_notify_camera,
                open ? R.drawable.ic_notify_camera_enable : R.drawable.ic_notify_camera_disable,
                createActivityIntent(11, new Intent(context, PermissionRequestActivity.class)
                        .setAction(CoreService.ACTION_CAMERA)
                        .putExtra(CoreService.EXTRA_SOURCE, 1)));
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public void setRecordState(MediaMuxerWrapper.RecordState recordState) {
        this.recordState = recordState;
    }

    public void setRecordPath(String recordPath) {
        this.recordPath = recordPath;
    }

    @Override
    public void updateViews(RemoteViews views, RemoteViews bigViews) {
        switch (viewType) {
            case 0:
                updateCoreTypeView(views, bigViews);
                break;
            case 1:
                updateRecordTypeView(views, bigViews);
                break;
            case 2:
                updateScreenshotTypeView(views, bigViews);
                break;
            case 3:
                updateRecordThumbView(views, bigViews);
                break;
            case 4:
                updateBasicView(views, bigViews);
                break;
            default:
                break;
        }
    }
}
