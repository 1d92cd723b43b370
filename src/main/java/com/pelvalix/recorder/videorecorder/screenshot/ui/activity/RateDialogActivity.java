/*
 * A small rating window shown before the result screen. Both buttons open MediaResultV2Activity
 * with this screen's extras and record whether the user chose to rate. openResultPage writes the
 * "rate_timestamp" that the result screen's onResume compares against.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenmeza.jbase.ui.JBaseActivity;
import com.fenmeza.jbase.util.AppUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class RateDialogActivity extends BaseActivity implements View.OnClickListener {

    private View rootView;

    /**
     * Follows the same launch pattern as MediaResultV2Activity.start, but NEW_TASK is always set
     * and the PendingIntent is immutable.
     */
    public static void start(Context context, String path, boolean isVideo, boolean requireNewTask) {
        Intent intent = new Intent(context, RateDialogActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ignored) {}
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_rate;
    }

    @Override
    protected void initViews() {
        rootView = findView(R.id.root_view);
        findView(R.id.dialog_later).setOnClickListener(this);
        findView(R.id.dialog_rate).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        Window window  = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // Resizes the window to the rate-dialog height from the dimension resources and sets its
        // type to TYPE_TOAST.
        params.height = ViewUtils.getDimension(R.dimen.dialog_rate_height);
        window.setAttributes(params);
        window.setType(WindowManager.LayoutParams.TYPE_TOAST);
    }

    @Override
    protected void afterInit() {

    }

    @Override
    public void onClick(View v) {
        int currentId = v.getId();
        // Ids other than the two buttons return without finishing.
        if (currentId != R.id.dialog_later) {
            if (currentId != R.id.dialog_rate) {
                return;
            }
            openResultPage();
            // "rate_clicked" is set and the dialog postponed only on the first rate click.
            if (!PrefUtils.get("rate_clicked", false)) {
                PrefUtils.put("rate_clicked", true);
                RecorderUtils.postponeRateDialog();
            }
            String packageName = AppUtils.getPackageName();
            rootView.setVisibility(View.GONE);
            ScreenshotApp.getInstance().getRateManager().setRated(true);
            Intent intent;
            // When the store package is installed, the store page is opened by package name;
            // otherwise a browser page with the same id is opened.
            if (AppUtils.isAppInstalled("com.android.vending")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setPackage("com.android.vending");
                intent.setData(Uri.parse("market://details?id=" + packageName));
            } else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
            }
            startActivity(intent);
        } else {
            // "Later" marks the app as not rated and still shows the result page.
            ScreenshotApp.getInstance().getRateManager().setRated(false);
            openResultPage();
        }
        finish();
    }

    /**
     * Copying the extras carries "path" and "isVideo" to the result screen. The timestamp is now
     * plus 10000 ms, so a click at 1,000,000 stores 1,010,000.
     */
    private void openResultPage() {
        RecorderUtils.updateResultShowCount();
        Intent intent = new Intent(this, MediaResultV2Activity.class);
        intent.putExtras(getIntent());
        PrefUtils.put("rate_timestamp", System.currentTimeMillis() + 10000L);
        startActivity(intent);
    }
}
