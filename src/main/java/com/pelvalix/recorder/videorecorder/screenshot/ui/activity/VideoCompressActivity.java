/*
 * Shrinks a video to a resolution and bitrate picked on two seek bars, then transcodes it with
 * PLShortVideoTranscoder. The seek bars call format, which builds their labels and also writes
 * outputWidth, outputHeight and outputBitrate, so confirm transcodes with whatever values format
 * computed last. Each transcoding callback is posted to the UI thread to drive the progress
 * dialog. On success the new file is registered, scanned and handed to ShareActivity. The source
 * video's metadata reader lives from initViews to onDestroy, and the screen is kept on between
 * onStart and onStop.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTranscoder;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.state.VideoInfoReader;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.TextSeekBar;

import java.util.Locale;

public class VideoCompressActivity extends BaseActivity implements View.OnClickListener, TextSeekBar.TextFormatter {

    private TextSeekBar resolutionSeekBar;
    private TextSeekBar bitrateSeekBar;

    private String path;
    private VideoInfoReader videoInfo;
    private PLShortVideoTranscoder transcoder;
    private ProgressDialog progressDialog;

    private int outputWidth;
    private int outputHeight;
    private int outputBitrate;
    private String outputPath;

    /**
     * Lower ends of the two sliders: progress 0 maps to a 240-pixel width and 200,000 bps.
     */
    private int minResolution = 240;
    private int minBitrate = 200 * 1000;

    /**
     * Stores the caller's source on the intent for the tracker; a negative requestCode starts the
     * screen without expecting a result.
     */
    public static void start(Activity activity, String path, int requestCode, String source) {
        Intent intent = new Intent(activity, VideoCompressActivity.class);
        intent.putExtra("path", path);
        ScreenshotApp.getInstance().getTracker().putSource(intent, source);
        if (requestCode >= 0){
            activity.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivity(intent);
        }
    }

    @Override
    public String format(TextSeekBar textSeekBar, int progress, boolean seeking) {
        String text = "";
        switch (textSeekBar.getId()) {
            case R.id.resolution_progress:
                int width = videoInfo.getWidth();
                int height = videoInfo.getHeight();
                // Linear map from progress to width between minResolution and the source width.
                // Example: a 1280x720 source at progress 50 of 100 gives 0.5 * (1280 - 240) + 240
                // = 760.
                float newWidth = (((float) progress / resolutionSeekBar.getMax()) * (width - minResolution) + minResolution);
                outputWidth = (int) newWidth;
                // Height keeps the source aspect ratio: 720 / 1280 * 760 = 427.5, truncated to
                // 427, so the label reads 760x427.
                outputHeight = (int) ((float) height / (float) width * newWidth);
                text = outputWidth + "x" + outputHeight;
                break;
            case R.id.bitrate_progress:
                int maxBitrate = videoInfo.getBitrate();
                // Same linear map between minBitrate and the source bitrate. Example: a 4,000,000
                // bps source at progress 50 gives 0.5 * 3,800,000 + 200,000 = 2,100,000 bps.
                outputBitrate = (int) ((((float) progress / bitrateSeekBar.getMax()) * (maxBitrate - minBitrate)) + minBitrate);
                // Dividing by 1000 twice gives megabits per second, so 2,100,000 bps shows as
                // 2.10Mbps in the device locale.
                text = String.format(Locale.getDefault(), "%.2fMbps", (float) outputBitrate / 1000 / 1000);
                break;
        }
        return text;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_compress_video1;
    }

    @Override
    protected void initViews() {
        resolutionSeekBar = findView(R.id.resolution_progress);
        resolutionSeekBar.setTextFormatter(this);
        bitrateSeekBar = findView(R.id.bitrate_progress);
        bitrateSeekBar.setTextFormatter(this);

        findView(R.id.dialog_cancel).setOnClickListener(this);
        findView(R.id.dialog_confirm).setOnClickListener(this);

        // Reads back the source that start put on the intent.
        ScreenshotApp.getInstance().getTracker().readSource(getIntent());

        path = getIntent().getStringExtra("path");
        if (TextUtils.isEmpty(path)) {
            ViewUtils.showToast(R.string.invalid_path);
            finish();
            return;
        }

        // Opened only after the path check, so format has a source width, height and bitrate to
        // scale against; released in onDestroy.
        videoInfo = new VideoInfoReader(path);

        // Both bars run from 0 to 100 and start at 50, so the initial output sits at the midpoint
        // of each range.
        resolutionSeekBar.setMax(100);
        resolutionSeekBar.setProgress(50);
        bitrateSeekBar.setMax(100);
        bitrateSeekBar.setProgress(50);

        progressDialog = new ProgressDialog(VideoCompressActivity.this, R.string.compressing);
        // Cancelling the progress dialog records the cancel and asks the transcoder held in the
        // field to stop.
        progressDialog.setCancelCallback(new ActionCallback<Void>() {
            @Override
            public void onCancel() {
                ScreenshotApp.getInstance().getTracker().trackCancel();
                transcoder.cancelTranscode();
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initListener() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_cancel:
                onBackPressed();
                break;
            case R.id.dialog_confirm:
                // Created on the first confirm and reused by later confirms in the same activity,
                // so a retry after a failure targets the same output path.
                if (outputPath == null) {
                    outputPath = ScreenshotApp.newVideoPath();
                }

                progressDialog.show();
                // A new transcoder is created for each confirm and kept in the field, where the
                // cancel callback reaches the current one.
                transcoder = new PLShortVideoTranscoder(getApplicationContext(), path, outputPath);
                transcoder.transcode(outputWidth, outputHeight, outputBitrate, new PLVideoSaveListener() {

                    @Override
                    public void onSaveVideoSuccess(final String savedPath) {
                        // Each listener callback switches to the UI thread before it touches the
                        // dialog or starts another activity.
                        VideoCompressActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // Adds the new file to the local video list and to the media scan
                                // before opening ShareActivity with both the source and result
                                // paths.
                                LocalVideoManager.getInstance().addVideo(savedPath, true);
                                FileUtils.scanFile(savedPath);
                                ShareActivity.start(VideoCompressActivity.this, path, savedPath,3);
                                // Tells a caller that used startActivityForResult that a
                                // compressed copy now exists.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSaveVideoFailed(final int errorCode) {
                        VideoCompressActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // On failure the activity stays open, so the user can confirm
                                // again.
                                ViewUtils.showToast(R.string.retry_later);
                            }
                        });
                    }

                    @Override
                    public void onSaveVideoCanceled() {
                        VideoCompressActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                    }

                    @Override
                    public void onProgressUpdate(final float progress) {
                        VideoCompressActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.setProgress(progress);
                                }
                            }
                        });
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // videoInfo is null when initViews returned early on an empty path.
        if (videoInfo != null) videoInfo.release();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Keeps the display awake while the activity is visible, so it does not sleep during a
        // long transcode; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
