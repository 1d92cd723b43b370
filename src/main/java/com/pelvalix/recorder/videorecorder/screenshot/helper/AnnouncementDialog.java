/*
 * Fetches announcement settings through ApiRequests.requestConfig and, when the response carries
 * content, shows that content as an AlertDialog on the given activity. The caller's Callback gets
 * every successful response before the dialog decision, so it also sees responses with no content.
 * Each of the two optional buttons takes its label from the response or falls back to a string
 * resource. When the button has a URL, it opens that URL with an ACTION_VIEW intent. On errors and
 * failures only the base callback runs, so neither the Callback nor a dialog is triggered.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.fenmeza.jbase.exception.AppException;
import com.fenmeza.jbase.network.EmptyCallback;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.api.model.AnnouncementResponse;

/**
 * 公告弹出框
 */
public class AnnouncementDialog {

    /**
     * Receives the whole response, not just its announcement content. It runs on success only,
     * never from the error or failure paths below.
     */
    public interface Callback {
        void onResult(AnnouncementResponse response);
    }

    /**
     * Returns as soon as the request is issued, and all further work happens in the anonymous
     * callback. The activity serves as the context for both the dialog and the URL intents, which
     * is why its state is checked again on success.
     */
    public void showAnnouncement(final Activity activity, final Callback callback) {
        /**
         * 请求配置信息
         */
        ApiRequests.requestConfig(new EmptyCallback<AnnouncementResponse>() {
            @Override
            public void onAppError(AppException ae) {
                // Only the base callback sees the error, so the caller's Callback is not invoked
                // and no dialog appears.
                super.onAppError(ae);
            }

            @Override
            public void onSuccess(AnnouncementResponse response) {
                // With no content, or once the screen is gone, the callback has already run, so only
                // the dialog is skipped.
                final AnnouncementResponse.AnnouncementContent announcement = response.getContent();
                // A null callback is allowed, and the dialog is still shown.
                if (callback != null) {
                    callback.onResult(response);
                }
                // 无公告内容, or the screen has gone meanwhile (a dialog on it has no window to show in)
                if (announcement == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle(announcement.getTitle())
                        .setMessage(announcement.getMessage());
                // 左侧-取消
                AnnouncementResponse.AnnouncementButton leftButton = announcement.getLeftButton();
                // A missing left button leaves the dialog with no negative button. An empty title
                // falls back to dialog_cancel. An empty URL gives a null listener, so clicking the
                // button only dismisses the dialog.
                if (leftButton != null) {
                    final String url = leftButton.getUrl();
                    String title = leftButton.getTitle();
                    builder.setNegativeButton(
                            // 左按钮标题
                            TextUtils.isEmpty(title) ?
                                    ScreenshotApp.getInstance().getString(R.string.dialog_cancel) :
                                    title,
                            // 左按钮URL
                            TextUtils.isEmpty(url) ?
                                    null :
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Any exception from parsing or launching the view
                                            // intent is swallowed, for example when no app handles
                                            // the URL. The click then just closes the dialog.
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                intent.setData(Uri.parse(url));
                                                activity.startActivity(intent);
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    });
                }
                // 右侧按钮
                AnnouncementResponse.AnnouncementButton rightButton = announcement.getRightButton();
                // Mirrors the left button as the positive button, with the same fallback label and
                // the same rule that an empty URL leaves a plain dismiss button.
                if (rightButton != null) {
                    final String url = rightButton.getUrl();
                    String title = rightButton.getTitle();
                    builder.setPositiveButton(
                            // 右按钮标题
                            TextUtils.isEmpty(title) ?
                                    ScreenshotApp.getInstance().getString(R.string.dialog_cancel) :
                                    title,
                            // 右按钮URL
                            TextUtils.isEmpty(url) ?
                                    null :
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                activity.startActivity(intent);
                                            } catch (Exception ignore) {
                                            }
                                        }
                                    });
                }
                // 显示公告
                builder.show();
            }

            @Override
            public void onFailure(Throwable t) {
                // Handled like errors: only the base callback sees the failure.
                super.onFailure(t);
            }
        });
    }
}
