/*
 * Edits one local video on a single screen, either cutting a selected span out of it or exporting
 * a selected span as a GIF, chosen by an intent extra. Seek bar drags move the player's clip
 * window and update the time labels, and the action button starts the work for the current mode. A
 * cut keeps the parts before and after the span, using one trim or two trims merged by a composer,
 * and writes a new file that becomes savedPath, so the next cut starts from the last result.
 * trimVersion is captured by the trim listeners so that results from an older or cancelled trim
 * are dropped. A GIF export runs the composer off the main thread, then finishes the screen and
 * opens the share screen with the file.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer;
import com.qiniu.pili.droid.shortvideo.PLShortVideoTrimmer;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.state.VideoInfoReader;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.GifSettingsDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoEditSeekBar;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 处理视频的界面，包括裁剪和制作GIF
 */
public class VideoEditActivity extends BaseActivity implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Values of the "video_action" extra; any other value falls to the default branch in initData,
     * which drops the minimum span to 0.
     */
    private final static int TYPE_CLIP = 1;
    private final static int TYPE_TO_GIF = 0;

    /**
     * Set once in initData, from the "video_path" extra or a file-scheme EXTRA_STREAM Uri; GIF
     * export and the first cut always read from it.
     */
    private String sourcePath;//原视频
    /**
     * Gets a fresh path for each cut in applyAction; the trim listeners load it into the player
     * once the cut succeeds.
     */
    private String editedPath;//编辑后的视频
    /**
     * Null until the first cut succeeds; after that each later cut reads from it and replaces it,
     * deleting the previous file.
     */
    private String savedPath;//保存后的视频（编辑一次后的视频）

    /**
     * Counts interval callbacks from the seek bar; read only to derive hasChanges.
     */
    private int changeCount;//编辑次数
    private int actionType;//从外部传入的是转GIF还是裁剪视频
    /**
     * Decides whether leaving asks for confirmation and whether the save menu does anything.
     */
    private boolean hasChanges;//是否有修改

    private VideoPlayer videoPlayer;
    private VideoEditSeekBar seekBar;
    private TextView startTimeView, cutDurationView, endTimeView, promptView, actionButton;
    private ActionBar actionBar;
    private ProgressDialog progressDialog;
    /**
     * Recorded in onStop and read in onStart, so playback resumes only if it was running when the
     * screen was left.
     */
    private boolean wasPlaying;//返回activity时播放器是否在播放中

    /**
     * Stays null if the power service is unavailable; every use checks for null first.
     */
    private PowerManager.WakeLock wakeLock = null;

    //记录是否已用编码后的Uri重新打开过播放器
    private boolean playerLoaded;

    /**
     * The from argument is accepted but not written into the intent.
     */
    public static Intent createIntent(Context context, String videoPath, int action, String from) {
        Intent intent = new Intent(context, VideoEditActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_action", action);
        // Starting an activity from a non-activity context such as a service requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * A request code of -1 means no result is wanted, so this always uses plain startActivity.
     */
    public static void launch(Context context, String videoPath, int action, String from) {
        launchForResult(context, videoPath, action, -1, from);
    }

    public static void launchForResult(Context context, String videoPath, int action,
                                       int requestCode, String from) {
        Intent intent = createIntent(context, videoPath, action, from);
        // A result is only possible from an Activity; with any other context, or code -1, the
        // request code is dropped.
        if (requestCode != -1 && context instanceof Activity) {
            ((Activity) context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_video_edit;
    }

    @Override
    protected void initViews() {
        startTimeView = findViewById(R.id.start_time);
        endTimeView = findViewById(R.id.end_time);
        cutDurationView = findViewById(R.id.cut_duration);

        // The player shows the current clip window and is reloaded with each cut result.
        videoPlayer = findView(R.id.video_player);
        videoPlayer.setControllerAutoHide(false);
        videoPlayer.setUseLongTimeFormat(true);
        videoPlayer.setVideoPlayerListener(new VideoPlayer.VideoPlayerListener() {
            @Override
            public void onVideoPrepared() {
                // Spans shorter than 2000 ms leave the action button disabled, so a 1500 ms video
                // cannot be cut or exported.
                actionButton.setEnabled(videoPlayer.getDuration() >= 2000);
                // Before any drag the labels show the whole video: start 0, span and end both
                // equal to the duration.
                startTimeView.setText(VideoPlayer.formatTime(true, 0));
                cutDurationView.setText(VideoPlayer.formatTime(true, videoPlayer.getDuration()));
                endTimeView.setText(VideoPlayer.formatTime(true, videoPlayer.getDuration()));
            }

            @Override
            public void onVideoError(int what, int extra) {
                // Retries only once, only for error code 1, with the path's file Uri.
                // playerLoaded prevents another retry if the Uri fails too.
                if (what == 1 && !playerLoaded) {
                    playerLoaded = true;
                    //出错时用编码后的Uri重新打开一次播放器
                    Uri encodePath = Uri.fromFile(new File(sourcePath));
                    videoPlayer.setVideoUri(encodePath);
                }
            }
        });

        seekBar = findView(R.id.video_edit_seek_bar);
        // The listener may be called off the main thread, so all view and field updates are posted
        // to the UI thread.
        seekBar.setOnIntervalChangeListener(new VideoEditSeekBar.OnIntervalChangeListener() {
            @Override
            public void onIntervalChanged(final int mode, final long start, final long duration, final long videoDuration) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Playback is limited to the selected window; mode 1 also moves the
                        // playhead to its start.
                        videoPlayer.setClipWindow(start, duration);
                        if (mode == 1) {
                            //播放器跳到起始位置
                            videoPlayer.seekTo((int) start);
                        }
                        // A negative start shows as 0, while the end label still uses start +
                        // duration unchanged.
                        startTimeView.setText(VideoPlayer.formatTime(true, start >= 0 ? start : 0));
                        cutDurationView.setText(VideoPlayer.formatTime(true, duration));
                        endTimeView.setText(VideoPlayer.formatTime(true, start + duration));

                        changeCount++;
                        // In GIF mode every interval callback sets the flag; in clip mode the
                        // first one leaves it false and the second sets it, so changeCount 1 gives
                        // false and 2 gives true.
                        hasChanges = !(actionType != TYPE_TO_GIF && changeCount <= 1);
                    }
                });
            }
        });

        //edit control
        promptView = findView(R.id.edit_prompt);
        // One button serves both modes; initData sets its label and onClick routes it to
        // applyAction.
        actionButton = findView(R.id.edit_action);
        actionButton.setOnClickListener(this);

        setupToolbar();

        // The cut progress dialog's cancel goes to clipCallback, which stops both trimmers and
        // drops their late results.
        progressDialog = new ProgressDialog(this, R.string.dialog_clip_prompt);
        progressDialog.setCancelCallback(clipCallback);

        gifProgressDialog = new ProgressDialog(this, R.string.dialog_to_gif_prompt);
        // Cancelling the GIF dialog deletes the partial GIF and cancels the shared composer if
        // GifExportTask has created it.
        gifProgressDialog.setCancelCallback(new ActionCallback<Void>() {
            @Override
            public void onCancel() {
                FileUtils.deleteFile(outputPath);
                if (composer != null) {
                    composer.cancelComposeVideos();
                }
                ScreenshotApp.getInstance().getAnalytics().logGifCanceled();
            }
        });
    }

    /**
     * Relies on initViews having run, since it writes to actionBar, promptView, actionButton and
     * seekBar.
     */
    @Override
    protected void initData() {
        Intent intent = getIntent();
        sourcePath = intent.getStringExtra("video_path");
        // Without a path extra, only a Uri with the "file" scheme (any case) is accepted; other
        // schemes leave the path empty and the screen closes.
        if (TextUtils.isEmpty(sourcePath)) {
            Uri path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (path != null) {
                String scheme = path.getScheme();
                if (scheme != null && "file".equals(scheme.toLowerCase())) {
                    sourcePath = path.getPath();
                }
            }
        }
        // A missing path, or one whose file is gone, closes the screen before any view gets a
        // video.
        if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            finish();
            return;
        }

        // min is the shortest span the seek bar allows in ms; offset is passed with it, -1000 in
        // clip mode and 0 otherwise.
        int min = 1000;//最短1秒
        int offset = 0;
        actionType = intent.getIntExtra("video_action", TYPE_TO_GIF);

        // A stored "ffmpeg_failed" flag shows an unsupported-edit toast and finishes the screen.
        if (PrefUtils.get("ffmpeg_failed", false)) {
            //插件安装失败的提示
            ViewUtils.showToast(R.string.unsupport_video_edit);
            finish();
        }

        // Registered here so onGlobalLayout keeps the player square once it has been measured.
        videoPlayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
        switch (actionType) {
            case TYPE_TO_GIF:
                ScreenshotApp.getInstance().getAnalytics().logGifEditOpened(intent);

                actionBar.setTitle(R.string.to_gif_title);
                promptView.setText(R.string.to_gif_prompt);
                actionButton.setText(R.string.to_gif);
                // Shadow side 0 for GIF and 1 for clip selects which part of the bar is shaded.
                seekBar.setShadowWhere(0);
                break;

            case TYPE_CLIP:
                ScreenshotApp.getInstance().getAnalytics().logClipEditOpened(intent);

                actionBar.setTitle(R.string.cut_video);
                promptView.setText(R.string.clip_prompt);
                actionButton.setText(R.string.delete);
                offset = -1000;
                seekBar.setShadowWhere(1);
                break;

            default:
                min = 0;
                break;
        }

        // Player and seek bar load the same file, so their times line up.
        videoPlayer.setVideoPath(sourcePath);
        //设置最小间隔
        seekBar.setIntervalInTime(min, offset);
        seekBar.setVideoPath(sourcePath);

        // The wake lock is only created here; applyAction acquires it and the GIF listeners and
        // onDestroy release it.
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "screenshot:My Lock");
        }
    }

    @Override
    protected void afterInit() {

    }

    /**
     * Back goes through the same discard check as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    /**
     * The title set here is replaced by the mode title in initData, which runs afterwards.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.add_audio);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmDiscard();
                }
            });
        }
    }

    /**
     * With no changes the screen closes at once; otherwise a dialog asks first, and confirming
     * deletes the latest cut output before finishing.
     */
    private void confirmDiscard() {
        if (!hasChanges) {
            finish();
            return;
        }

        final ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_discard_video_edit);
        dialog.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(editedPath)) {
                    FileUtils.deleteFile(editedPath);
                }
                dialog.dismiss();
                finish();
            }
        });

        dialog.setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Only the action button is routed here; other view ids are ignored.
        switch (view.getId()) {
            case R.id.edit_action:
                applyAction();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only clip mode gets the save menu; GIF mode exports straight from the action button.
        if (actionType == TYPE_CLIP) {
            getMenuInflater().inflate(R.menu.only_save, menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Makes the player square: its height is set to its measured width, e.g. width 1080 gives
     * height 1080.
     */
    @Override
    public void onGlobalLayout() {
        ViewGroup.LayoutParams layoutParams = videoPlayer.getLayoutParams();
        //高度与宽度相同
        // Only a change is set: setting the params lays out again, which calls this again.
        if (layoutParams.height != videoPlayer.getMeasuredWidth()) {
            layoutParams.height = videoPlayer.getMeasuredWidth();
            videoPlayer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Every menu item is treated as save, since the only menu inflated here holds only the save
     * item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        shareEditedVideo();
        return true;
    }

    @Override
    protected void onDestroy() {
        // Releases a wake lock still held from an export, and frees a left trimmer that has not
        // yet been handed to the compose step.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (leftTrimmer != null) {
            leftTrimmer.destroy();
            leftTrimmer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the screen on only while the activity is visible; onStop clears the flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (videoPlayer != null && wasPlaying) {
            videoPlayer.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The state is read before pausing so that onStart can resume only playback that was
        // running.
        wasPlaying = videoPlayer.isPlaying();
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * Hands the latest cut file to the share screen, adds it to the local video list, scans it
     * into the media store and closes with RESULT_OK.
     */
    private void shareEditedVideo() {
        ScreenshotApp.getInstance().getAnalytics().logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, AnalyticsEvents.ActionLabel.EDIT, AnalyticsEvents.ActionLabel.SAVE_CLIP);

        // Saving needs both a change and a finished cut, so moving the handles without cutting
        // only shows a toast.
        if (!hasChanges || TextUtils.isEmpty(savedPath)) {
            ViewUtils.showToast(R.string.video_has_edited_never);
            return;
        }

        ShareActivity.start(this, savedPath, 4);

        setResult(RESULT_OK);
        LocalVideoManager.getInstance().addVideo(savedPath, true);
        FileUtils.scanFile(savedPath);
        finish();
    }

    /**
     * 按当前类型执行转GIF或删除选中片段
     */
    private void applyAction() {
        // The lock is taken before either mode's dialog is shown, so it is held even while the
        // user is still choosing options.
        if (wakeLock != null && !wakeLock.isHeld()) {
            // The wake lock is taken with a 10 minute timeout, long enough for an export, and
            // releases itself after that. The listeners release it only if it is still held.
            wakeLock.acquire(10 * 60 * 1000L);
        }

        //统一从SeekBar获取裁剪的参数
        final long startMs = seekBar.getCurrentStartTime();
        // The span is read once at click time and captured as final, so the dialog callbacks use
        // these values even if the bar moves later.
        final long durationMs = seekBar.getCurrentDuration();
        final long totalMs = seekBar.getVideoDuration();

        switch (actionType) {
            case TYPE_TO_GIF:
                GifSettingsDialog frameRateSettingsDialog = new GifSettingsDialog(VideoEditActivity.this, sourcePath);
                frameRateSettingsDialog.setPositiveButton(R.string.save, new GifSettingsDialog.GifSettingsCallback() {
                    @Override
                    public boolean onSettingsSelected(final int width, final int height, final int quality, float frameRate) {
                        // The value given to the export as its frame rate is quality times seconds
                        // over the dialog's rate, e.g. quality 10, 5000 ms, rate 2.0 gives 10 *
                        // 5000 / 2 / 1000 = 25.
                        final int gifFrameRate = (int) (quality * durationMs / frameRate / 1000.0f);
                        // Too large an output only warns: 640 * 640 * 120 = 49,152,000 is over
                        // 46,080,000 and shows the dialog whose OK still exports, while 480 * 480
                        // * 25 = 5,760,000 exports at once.
                        if (width * height * gifFrameRate > 46080000) {
                            new AlertDialog.Builder(VideoEditActivity.this).setMessage(R.string.gif_file_too_large).
                                    setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            startGifExport(width, height, quality, gifFrameRate, startMs, durationMs);
                                        }
                                    }).show();
                            return true;
                        }

                        startGifExport(width, height, quality, gifFrameRate, startMs, durationMs);
                        return true;
                    }
                }).show();
                break;
            case TYPE_CLIP:
                final ConfirmDialog deleteDialog = new ConfirmDialog(VideoEditActivity.this, R.string.dialog_delete_video_part);
                deleteDialog.setCallback(new ActionCallback<Void>() {
                    @Override
                    public void onResult(Void aVoid) {
                        // The progress dialog is shown before trimming starts, and the trim
                        // listeners dismiss it when they finish.
                        if (!progressDialog.isShowing()) {
                            progressDialog.show();
                        }
                        deleteDialog.dismiss();

                        //将结果保存到新文件中
                        editedPath = ScreenshotApp.newVideoPath();
                        // Cuts build on one another: after the first success the input is the last
                        // saved result, not the original.
                        String copyFrom = savedPath == null ? sourcePath : savedPath;
                        trimVideo(copyFrom, editedPath, startMs, durationMs, totalMs);
                    }
                });
                deleteDialog.show();
                break;
        }
    }

    /**
     * leftTrimmer does every single trim and the head of a middle cut; rightTrimmer does only the
     * tail of a middle cut.
     */
    private PLShortVideoTrimmer leftTrimmer, rightTrimmer;
    /**
     * Key 0 holds the head segment and key 1 the tail; the failure and cancel listeners store an
     * empty string for a part that produced nothing.
     */
    private SparseArray<String> trimPaths;
    /**
     * Raised by each cut and each cancel; listeners keep the value from when they were made and
     * ignore results once it has moved on.
     */
    private int trimVersion;

    /**
     * 拖拽后分段裁剪后合并
     */
    private void composeTrimmedVideos() {
        // Called by both halves of a middle cut, so it waits until both keys are filled and the
        // second caller does the merge.
        String pre = trimPaths.get(0);
        String post = trimPaths.get(1);
        if (pre == null || post == null) {
            return;
        }

        // If either half failed or was cancelled, both segment files are deleted and the map
        // cleared, so nothing is merged.
        if ("".equals(pre) || "".equals(post)) {
            FileUtils.deleteFile(pre);
            FileUtils.deleteFile(post);
            trimPaths.clear();
            return;
        }

        //都拿到了，释放
        leftTrimmer = null;
        rightTrimmer = null;

        final List<String> paths = new ArrayList<>();
        paths.add(pre);
        paths.add(post);

        // Size and bitrate come from the head segment and are used as the encode settings for the
        // merged file.
        VideoInfoReader videoInfoReader = new VideoInfoReader(pre);

        int width = videoInfoReader.getWidth();
        int height = videoInfoReader.getHeight();
        int bitrate = videoInfoReader.getBitrate();
        videoInfoReader.release();

        //需要合并的
        PLShortVideoComposer composer = new PLShortVideoComposer(getApplicationContext());
        PLVideoEncodeSetting encodeSetting = new PLVideoEncodeSetting(getApplicationContext());
        encodeSetting.setPreferredEncodingSize(width, height);
        encodeSetting.setEncodingBitrate(bitrate);
        composer.composeVideos(paths, editedPath, encodeSetting, new PLVideoSaveListener() {
            int version = trimVersion;

            @Override
            public void onSaveVideoSuccess(String s) {
                //删除被合并的片段
                for (String path : paths) {
                    FileUtils.deleteFile(path);
                }

                // A newer cut or a cancel has raised trimVersion since this merge began, so its
                // result is not loaded.
                if (version != trimVersion) {
                    return;
                }

                //刷新播放器
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        videoPlayer.setVideoPath(editedPath);
                        seekBar.setVideoPath(editedPath);

                        //删除上次编辑的文件
                        if (savedPath != null) {
                            FileUtils.deleteFile(savedPath);
                        }
                        savedPath = editedPath;
                        hasChanges = true;
                    }
                });
            }

            @Override
            public void onSaveVideoFailed(int i) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ViewUtils.showToast(R.string.retry_later);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSaveVideoCanceled() {
                runOnUiThread(new Runnable() {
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
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            // Merging fills the second half of the bar: 0.5 + progress / 2, so
                            // compose progress 0.4 shows 0.7.
                            progressDialog.setProgress(0.5f + progress / 2);
                        }
                    }
                });
            }
        });
    }

    /**
     * 裁剪视频
     *
     * @param startMs  起始时间，ms
     * @param duration 裁剪时长
     * @param total    视频总时长
     */
    private void trimVideo(String from, String to, long startMs, long duration, long total) {
        // Raising the version first makes any callback still pending from an earlier cut ignore
        // its result.
        trimVersion++;
        if (leftTrimmer != null) {
            leftTrimmer.destroy();
            leftTrimmer = null;
        }

        if (rightTrimmer != null) {
            rightTrimmer.destroy();
            rightTrimmer = null;
        }

        PLShortVideoTrimmer trimmer;
        PLVideoSaveListener listener;
        // Start at or before 0 means the span touches the head, so only the tail from startMs +
        // duration to total is kept.
        if (startMs <= 0) {
            //左边框贴边
            if (startMs + duration >= total) {
                //右边框也贴边，无需扣除
                return;
            }

            trimmer = leftTrimmer = new PLShortVideoTrimmer(getApplicationContext(), from, to);
            listener = trimListener;
        } else if (startMs + duration + 5 * 100 >= total) {
            //右边框贴边
            trimmer = leftTrimmer = new PLShortVideoTrimmer(getApplicationContext(), from, to);
            trimmer.trim(0, startMs, trimListener);
            return;
        } else {
            //双边都不贴边，需要扣除的中间部分
            if (trimPaths == null) {
                trimPaths = new SparseArray<>();
            } else {
                trimPaths.clear();
            }

            // left is the head length and right the tail length; only the longer part's progress
            // is shown, so with total 10000, start 3000, span 2000, right is 5000 and the tail
            // drives the bar.
            long left = startMs, right = total - startMs - duration;
            final boolean headTrim = left > right;

            String tmpPre = ScreenshotApp.createTempFilePath("tmp_1_", ".mp4");
            leftTrimmer = new PLShortVideoTrimmer(getApplicationContext(), from, tmpPre);
            leftTrimmer.trim(0, startMs, new PLVideoSaveListener() {
                int version = trimVersion;

                @Override
                public void onSaveVideoSuccess(String trimmedPath) {
                    // Only a result from the current cut is stored; composeTrimmedVideos merges
                    // once the tail entry has arrived too.
                    if (version == trimVersion) {
                        trimPaths.put(0, trimmedPath);
                        composeTrimmedVideos();
                    }
                }

                @Override
                public void onSaveVideoFailed(int i) {
                    // The empty marker lets composeTrimmedVideos see that this half will never
                    // deliver, so it cleans up instead of waiting.
                    trimPaths.put(0, "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    composeTrimmedVideos();
                }

                @Override
                public void onSaveVideoCanceled() {
                    trimPaths.put(0, "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    composeTrimmedVideos();
                }

                @Override
                public void onProgressUpdate(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && headTrim) {
                                // Trimming fills the first half of the bar, so 0.6 shows as 0.3;
                                // the compose step reports the rest.
                                progressDialog.setProgress(progress / 2);
                            }
                        }
                    });
                }
            });

            String tmpPost = ScreenshotApp.createTempFilePath("tmp_2_", ".mp4");
            trimmer = rightTrimmer = new PLShortVideoTrimmer(getApplicationContext(), from, tmpPost);
            listener = new PLVideoSaveListener() {
                int version = trimVersion;

                @Override
                public void onSaveVideoSuccess(String trimmedPath) {
                    // Mirrors the head listener for key 1, with the same version guard.
                    if (version == trimVersion) {
                        trimPaths.put(1, trimmedPath);
                        composeTrimmedVideos();
                    }
                }

                @Override
                public void onSaveVideoFailed(int i) {
                    trimPaths.put(1, "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    composeTrimmedVideos();
                }

                @Override
                public void onSaveVideoCanceled() {
                    trimPaths.put(1, "");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    composeTrimmedVideos();
                }

                @Override
                public void onProgressUpdate(final float progress) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Shown only when the tail is at least as long as the head, the
                            // opposite case to the head listener.
                            if (progressDialog != null && !headTrim) {
                                progressDialog.setProgress(progress / 2);
                            }
                        }
                    });
                }
            };
        }

        // For the head-edge and middle cases the kept tail runs from the span's end to the total,
        // e.g. start 3000 and span 2000 trim 5000 to total.
        startMs += duration;
        trimmer.trim(startMs, total, listener);
    }

    /**
     * Shared by both single-trim cases: on success it loads editedPath into the player and seek
     * bar and makes it the new savedPath.
     */
    private PLVideoSaveListener trimListener = new PLVideoSaveListener() {
        @Override
        public void onSaveVideoSuccess(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    videoPlayer.setVideoPath(editedPath);
                    seekBar.setVideoPath(editedPath);

                    //删除上次编辑的文件
                    if (savedPath != null) {
                        // The previous result is replaced by the newer cut, which already contains
                        // its edits.
                        FileUtils.deleteFile(savedPath);
                    }
                    savedPath = editedPath;
                    hasChanges = true;
                }
            });
        }

        @Override
        public void onSaveVideoFailed(int i) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ViewUtils.showToast(R.string.retry_later);
                }
            });
        }

        @Override
        public void onSaveVideoCanceled() {
            runOnUiThread(new Runnable() {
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
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        // A single trim is the whole job, so its progress goes to the dialog as it
                        // is, without halving.
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }
    };

    /**
     * Cancel raises trimVersion so late trim results are dropped, deletes the unfinished output
     * and stops both trimmers if present.
     */
    private ActionCallback<Void> clipCallback = new ActionCallback<Void>() {
        @Override
        public void onCancel() {
            trimVersion++;
            FileUtils.deleteFile(editedPath);
            if (leftTrimmer != null) {
                leftTrimmer.cancelTrim();
            }
            if (rightTrimmer != null) {
                rightTrimmer.cancelTrim();
            }
            ScreenshotApp.getInstance().getAnalytics().logClipCanceled();
        }
    };

    //----------------------------- 制作GIF ---------------------------

    private PLShortVideoComposer composer;
    /**
     * Shown while the GIF export runs; cancelling it goes to the callback set in initViews.
     */
    private ProgressDialog gifProgressDialog;
    /**
     * Set by startGifExport for each export and read by the cancel callback and the success path.
     */
    private String outputPath;
    /**
     * With gifProgress this drives the slow creep shown when the composer reports no progress.
     */
    private long gifProgressTime;//上次更新GIF进度的时间
    private float gifProgress;//当前显示的GIF进度

    /**
     * Handles the one GIF export: releases the wake lock, dismisses the dialog and, on success,
     * publishes the file and moves to the share screen.
     */
    private PLVideoSaveListener gifListener = new PLVideoSaveListener() {
        @Override
        public void onSaveVideoSuccess(String s) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gifProgressDialog != null) {
                        gifProgressDialog.dismiss();
                    }
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    // The new GIF is scanned, added to the image list and shared; finish() only
                    // marks this screen to close after the current task.
                    FileUtils.scanFile(outputPath);

                    setResult(RESULT_OK);
                    finish();

                    ImageRepository.getInstance().addImage(outputPath, true);
                    ShareActivity.start(VideoEditActivity.this, outputPath, 32);
                }
            });
        }

        @Override
        public void onSaveVideoFailed(int i) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (gifProgressDialog != null) {
                        gifProgressDialog.dismiss();
                    }
                    ViewUtils.showToast(R.string.retry_later);
                }
            });
        }

        @Override
        public void onSaveVideoCanceled() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                    if (gifProgressDialog != null) {
                        gifProgressDialog.dismiss();
                    }
                }
            });
        }

        @Override
        public void onProgressUpdate(final float progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (gifProgressDialog != null) {
                        long now = System.currentTimeMillis();
                        // A reported 0 makes the bar creep 0.01 at most once a second up to 0.99,
                        // so 0.50 becomes 0.51 only after more than 1000 ms.
                        if (progress == 0) {
                            //没有进度回调时，每秒缓慢推进一点
                            if (now - gifProgressTime <= 1000 || gifProgress >= 0.99f) {
                                return;
                            }
                            gifProgress = gifProgress + 0.01f;
                            gifProgressTime = now;
                        } else {
                            gifProgressTime = now;
                            // Real progress only moves the bar forward: with 0.30 shown, 0.25 is
                            // ignored and 0.40 is shown and resets the creep timer.
                            if (progress <= gifProgress) {
                                return;
                            }
                            gifProgress = progress;
                        }
                        gifProgressDialog.setProgress(gifProgress);
                    }
                }
            });
        }
    };

    /**
     * Starts the composer's GIF extraction from a pool thread; the returned list is always null
     * and results arrive through gifListener.
     */
    private class GifExportTask extends AsyncTask<Void, Integer, List<Bitmap>> {

        private String inputPath, outputPath;
        private int width, height;
        private long startMs, durationMs;
        private int frameRate, quality;

        GifExportTask(String inputPath, String outputPath, int width, int height, long startMs, long durationMs, int frameRate, int quality) {
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.width = width;
            this.height = height;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.frameRate = frameRate;
            this.quality = quality;
        }

        @Override
        protected List<Bitmap> doInBackground(Void... voids) {
            // The shown progress starts again at 0 for each export, so an earlier value cannot
            // hold the bar back.
            gifProgress = 0;
            // The composer is made once and kept in the field, where the GIF cancel callback finds
            // it.
            if (composer == null) {
                composer = new PLShortVideoComposer(getApplicationContext());
            }
            // The end time is start + duration, the span read from the seek bar when the button
            // was pressed.
            composer.extractVideoToGIF(inputPath, startMs, startMs + durationMs,
                    frameRate, width, height, quality, true, outputPath, gifListener);
            return null;
        }
    }

    /**
     * Each export gets a fresh output path and always reads sourcePath, not any saved cut result.
     */
    private void startGifExport(final int width, final int height, final int quality, final int frameRate, final long startMs, final long durationMs) {
        ScreenshotApp.getInstance().getAnalytics().logEvent(AnalyticsEvents.ActionCategory.VIDEO_EDIT, AnalyticsEvents.ActionLabel.EDIT, AnalyticsEvents.ActionLabel.SAVE_GIF);

        outputPath = ScreenshotApp.newGifPath();
        if (!gifProgressDialog.isShowing()) {
            gifProgressDialog.show();
        }
        // THREAD_POOL_EXECUTOR lets this task start without waiting behind other AsyncTasks on the
        // default serial executor.
        new GifExportTask(sourcePath, outputPath, width, height, startMs, durationMs, frameRate, quality).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
