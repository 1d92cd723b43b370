/*
 * Runs a video editing screen: it loads a local video from a path extra or a file Uri, previews it
 * through a PLShortVideoEditor drawn on a GLSurfaceView, and lets the user crop a range, place
 * subtitle or watermark overlays, paint mosaic, and then save the result to a new file. The
 * integer editMode drives the bottom panel: onClick switches modes, updateActionPanel shows the
 * matching controls, and the action Done button commits the step and returns to mode 0. A
 * self-rescheduling progressHandler refreshes the seek bar and time labels about once per second,
 * and it pauses while the user drags the seek bar. Saving starts from the title Done button, and
 * each save callback moves to the UI thread with runOnUiThread before it touches any views.
 */
package com.welnedor.ss.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmeza.jbase.base.BaseActivity;
import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.qiniu.pili.droid.shortvideo.PLImageView;
import com.qiniu.pili.droid.shortvideo.PLPaintView;
import com.qiniu.pili.droid.shortvideo.PLShortVideoEditor;
import com.qiniu.pili.droid.shortvideo.PLTextView;
import com.qiniu.pili.droid.shortvideo.PLVideoEditSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoPlayerListener;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.pelvalix.recorder.Action;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.state.VideoInfoReader;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.MosaicView;
import com.welnedor.ss.adapter.EditActionListener;
import com.welnedor.ss.adapter.MosaicResAdapter;
import com.welnedor.ss.adapter.SubtitleAdapter;
import com.welnedor.ss.adapter.WatermarkAdapter;
import com.welnedor.ss.model.EditSettings;
import com.welnedor.ss.data.EditDataManager;
import com.welnedor.ss.data.EditDataManager.WatermarkItem;
import com.welnedor.ss.ui.view.PLTransformableImageView;
import com.welnedor.ss.ui.view.jumpcut.VideoJumpCutView;

import java.io.File;
import java.util.Locale;

/**
 * 视频编辑主页
 */
public class EditVideoActivity extends BaseActivity implements View.OnClickListener, PLVideoPlayerListener,
        PLVideoSaveListener, EditActionListener, PLTransformableImageView.TransformListener, VideoJumpCutView.SectionChangedListener {

    private View titleBackButton;
    private View titleDoneButton;
    private GLSurfaceView surfaceView;
    private ImageView previewControl;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar previewSeekBar;
    private TextView actionTitleView;
    private View cancelButton;
    private View actionDoneButton;
    private RecyclerView subtitleList;
    private RecyclerView watermarkList;
    private TextView selectedTimeView;
    private TextView playerControlView;
    private VideoJumpCutView jumpCutView;

    /**
     * Created in loadVideoSource; updateProgressUi returns 0 while this is still null.
     */
    private PLShortVideoEditor editor;
    /**
     * Only onSectionChanged moves this overlay's timeline, and it does so only in crop mode.
     */
    private PLImageView blankImageView;
    /**
     * Holds the last debounced seek posted by the seek bar listener; each new drag step removes it
     * before posting a fresh one.
     */
    private Runnable pendingSeek;

    private Drawable pauseIcon;
    private Drawable playIcon;

    /**
     * Source file path; onSaveVideoSuccess compares the saved path against it so a cancelled save
     * never deletes the source.
     */
    private String videoPath;
    /**
     * True between the seek bar's start and stop touch events; while it is set, updateProgressUi
     * skips its work and the tick loop stops rescheduling itself.
     */
    private boolean seeking;
    /**
     * Set by onStop when playback was running, so that onStart restarts it.
     */
    private boolean resumeOnStart;
    /**
     * Save is refused with a toast until a step is confirmed with Done or a crop section is
     * changed.
     */
    private boolean hasEdits;
    /**
     * sectionStart and sectionDuration hold the last section reported by the jump-cut view;
     * confirming a crop turns them into the editor's video range.
     */
    private long sectionStart;
    private long sectionDuration;
    /**
     * Where the cropped video starts in the source; the editor's times count from there.
     */
    private long cropStart;

    /**
     * IDLE means playback has not been started yet, so a tap calls startPlayback rather than
     * resumePlayback.
     */
    enum PlaybackState {
        IDLE,
        PLAYING,
        PAUSE
    }

    private PlaybackState playState = PlaybackState.IDLE;

    //动作提供者
    private EditDataManager dataManager;

    /**
     * The overlay currently being placed or adjusted; placing a new one first removes this one
     * through onClosed, and Done clears the reference.
     */
    private PLTransformableImageView selectedView;

    /**
     * 0. edit video
     * 1. edit crop
     * 2. add subtitle
     * 3. add watermark
     * 4. add mosaic
     * 512 selected subtitle
     * 768 selected watermark
     */
    private int editMode = 0;
    /**
     * Set when the progress dialog is cancelled and reset before each save; onSaveVideoSuccess
     * reads it to decide whether to keep or discard the output.
     */
    private boolean saveCanceled;
    private ProgressDialog progressDialog;
    private View cropContainer;
    private View actionContainer;
    private View mosaicDetailContainer;
    private View mosaicEraserButton;
    private MosaicView mosaicView;
    private MosaicResAdapter mosaicAdapter;

    /**
     * Puts the path and action extras on the intent; a context that is not an Activity needs
     * FLAG_ACTIVITY_NEW_TASK to start an activity.
     */
    public static Intent createIntent(Context context, String videoPath, int action, String referAction) {
        Intent intent = new Intent(context, EditVideoActivity.class);
        intent.putExtra("video_path", videoPath);
        intent.putExtra("video_action", action);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Only an Activity can receive a result, so a requestCode of -1 or a non-Activity context
     * falls back to a plain startActivity.
     */
    public static void startEditorForResult(Context context, String videoPath, int action, int requestCode, String referAction) {
        Intent intent = createIntent(context, videoPath, action, referAction);
        if (requestCode == -1 || !(context instanceof Activity)) {
            context.startActivity(intent);
        } else {
            ((Activity) context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Passing -1 as the request code makes this start the editor without expecting a result.
     */
    public static void startEditor(Context context, String videoPath, int action, String referAction) {
        startEditorForResult(context, videoPath, action, -1, referAction);
    }

    /**
     * Both title buttons share onClick, which tells them apart by view id.
     */
    private void initTitleBar() {
        TextView titleView = findView(R.id.title_bar_title);
        titleView.setText(R.string.edit_video);

        titleBackButton = findViewById(R.id.title_bar_back);
        titleDoneButton = findViewById(R.id.title_bar_right);
        titleBackButton.setOnClickListener(this);
        titleDoneButton.setOnClickListener(this);
    }

    /**
     * Resolves the source path, wires the seek bar, and builds the editor so that its output
     * matches the source's size and bitrate. It then starts the tick loop and adds the placeholder
     * overlay. When no existing file is found, it finishes the activity and returns false.
     */
    private boolean loadVideoSource() {
        Intent intent = getIntent();
        videoPath = intent.getStringExtra("video_path");
        // The stream Uri is used only when the path extra is empty, and only with a file scheme;
        // any other scheme leaves the path empty, which finishes the screen.
        if (TextUtils.isEmpty(videoPath)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {
                String scheme = uri.getScheme();
                if (scheme != null && "file".equals(scheme.toLowerCase())) {
                    videoPath = uri.getPath();
                }
            }
        }
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            //数据源错误
            finish();
            return false;
        }

        surfaceView = findViewById(R.id.preview_surface_view);
        previewControl = findViewById(R.id.preview_ctrl);
        previewControl.setOnClickListener(this);

        currentTimeView = findViewById(R.id.preview_current_time);
        totalTimeView = findViewById(R.id.preview_total_duration);
        previewSeekBar = findViewById(R.id.preview_seekbar);
        previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgressUi calls setProgress on every tick; the fromUser check keeps those
                // programmatic updates from turning into seeks.
                if (!fromUser) {
                    return;
                }
                // The bar runs from 0 to 1000, so progress is in thousandths of the duration; for
                // example, 250 on a 90,000 ms video gives 22,500 ms, shown as 00:22.
                final long position = editor.getDurationMs() * progress / 1000;
                String text = formatDuration(position);
                // The seek is debounced: each change cancels the pending seek and posts a new one
                // 200 ms later, so the editor only seeks once the thumb rests, while the label
                // updates at once.
                progressHandler.removeCallbacks(pendingSeek);
                pendingSeek = new Runnable() {
                    @Override
                    public void run() {
                        editor.seekTo((int) position);
                    }
                };
                progressHandler.postDelayed(pendingSeek, 200);
                currentTimeView.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Removing queued ticks stops a pending update from moving the thumb under the
                // user's finger.
                seeking = true;
                progressHandler.removeMessages(0);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // On release the editor seeks straight to the final position, using the same
                // thousandths mapping, and ticks resume one second later.
                editor.seekTo((int) (editor.getDurationMs() * seekBar.getProgress() / 1000));
                progressHandler.removeMessages(0);
                seeking = false;
                progressHandler.sendEmptyMessageDelayed(0, 1000);
            }
        });
        previewSeekBar.setMax(1000);

        PLVideoEditSetting setting = new PLVideoEditSetting();
        setting.setSourceFilepath(videoPath);
        // Output is written to a fresh path, so the source is never the save target.
        setting.setDestFilepath(ScreenshotApp.newVideoPath());
        setting.setKeepOriginFile(false);

        editor = new PLShortVideoEditor(surfaceView, setting);
        editor.setVideoPlayerListener(this);
        editor.setVideoSaveListener(this);

        // Starts the tick loop; handleMessage keeps rescheduling it from here on.
        progressHandler.sendEmptyMessage(0);

        editor.setBuiltinFilter(null);
        editor.setMVEffect(null, null);
        editor.setAudioMixFile(null);

        PLVideoEncodeSetting videoEncodeSetting = new PLVideoEncodeSetting(getApplicationContext());

        // The source's width, height and bitrate are read once and the reader is released, so the
        // encoder settings below copy the source's size and bitrate.
        VideoInfoReader infoReader = new VideoInfoReader(videoPath);
        int w = infoReader.getWidth();
        int h = infoReader.getHeight();
        int rate = infoReader.getBitrate();
        infoReader.release();

        videoEncodeSetting.setPreferredEncodingSize(w, h);
        videoEncodeSetting.setEncodingBitrate(rate);
        editor.setVideoEncodeSetting(videoEncodeSetting);

        EditSettings settings = new EditSettings();
        settings.setStartTime(0);
        settings.setEndTime(editor.getDurationMs() / 1000.0f);
        settings.setVideoPath(videoPath);
        settings.setVolume(0);

        // 1x1 placeholder overlay; its timeline follows the selected crop section
        blankImageView = new PLImageView(this);
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        blankImageView.setImageBitmap(bitmap);
        editor.addImageView(blankImageView);
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_edit_video;
    }

    @Override
    protected void initViews() {
        initTitleBar();
        if (!loadVideoSource()) {
            return;
        }
        dataManager = EditDataManager.getInstance();
        initEditActions();

        // setCompoundDrawables draws with each drawable's own bounds, so both icons need bounds
        // set here; without them they would draw at zero size.
        pauseIcon = getDrawable(R.drawable.ic_player_pause);
        if (pauseIcon != null) {
            pauseIcon.setBounds(0, 0, pauseIcon.getIntrinsicWidth(), pauseIcon.getIntrinsicHeight());
        }
        playIcon = getDrawable(R.drawable.ic_player_play);
        if (playIcon != null) {
            playIcon.setBounds(0, 0, playIcon.getIntrinsicWidth(), playIcon.getIntrinsicHeight());
        }
        startPlayback();

        // Cancelling the dialog sets saveCanceled before calling cancelSave, so a success callback
        // that still arrives throws its file away.
        progressDialog = new ProgressDialog(this, R.string.audio_adding);
        progressDialog.setCancelCallback(new ActionCallback<Void>() {
            @Override
            public void onCancel() {
                saveCanceled = true;
                editor.cancelSave();
            }
        });
    }

    private void initEditActions() {
        Action.setBanner(this);
        actionTitleView = findViewById(R.id.action_title);
        cancelButton = findViewById(R.id.action_cancel);
        cancelButton.setOnClickListener(this);
        actionDoneButton = findViewById(R.id.action_done);
        actionDoneButton.setOnClickListener(this);
        actionContainer = findViewById(R.id.action_container);
        findViewById(R.id.action_crop).setOnClickListener(this);
        findViewById(R.id.action_add_subtitle).setOnClickListener(this);
        findViewById(R.id.action_add_watermark).setOnClickListener(this);
        findViewById(R.id.action_add_mosaic).setOnClickListener(this);

        cropContainer = findViewById(R.id.action_select_section_container);
        selectedTimeView = findViewById(R.id.action_selected_time);
        playerControlView = findViewById(R.id.action_player_ctrl);
        jumpCutView = findViewById(R.id.action_select_section);
        subtitleList = findViewById(R.id.action_add_subtitle_detail);
        watermarkList = findViewById(R.id.action_add_watermark_detail);
        mosaicDetailContainer = findViewById(R.id.action_add_mosaic_detail_container);
        mosaicEraserButton = findViewById(R.id.action_add_mosaic_eraser);
        mosaicEraserButton.setOnClickListener(this);
        RecyclerView mosaicDetail = findViewById(R.id.action_add_mosaic_detail);
        mosaicView = findView(R.id.mosaic_view);

        // After a crop the ruler starts at the crop's start, and section times count from there.
        jumpCutView.setOffsetToStartTime(false);
        jumpCutView.setVideoPath(videoPath);
        // Starting with the full duration means a crop confirmed without moving the handles keeps
        // the whole video.
        sectionDuration = editor.getDurationMs();
        jumpCutView.setMaxDuration(sectionDuration);
        jumpCutView.setOnSectionChangedListener(this);

        subtitleList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        SubtitleAdapter subtitleAdapter = new SubtitleAdapter(this, dataManager);
        subtitleAdapter.setListener(this);
        subtitleList.setAdapter(subtitleAdapter);

        watermarkList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        WatermarkAdapter watermarkAdapter = new WatermarkAdapter(this, dataManager);
        watermarkAdapter.setListener(this);
        watermarkList.setAdapter(watermarkAdapter);

        mosaicDetail.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mosaicAdapter = new MosaicResAdapter(this);
        mosaicView.setUseMeasuredSize(true);
        // Item 0 is the default brush until an item is picked in onItemClick.
        mosaicView.setMosaicRes(mosaicAdapter.getItem(0));
        mosaicAdapter.setListener(this);
        mosaicDetail.setAdapter(mosaicAdapter);
    }

    @Override
    protected void releaseData() {
        // The tick loop reschedules itself; it ends with the screen.
        progressHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns the playback position in milliseconds, which the tick handler uses to line up the
     * next tick, or 0 when there is no editor or a drag is in progress. For example, 45,300 ms
     * into 120,000 ms gives progress 377 (integer division) and the labels 00:45 and 02:00.
     */
    public long updateProgressUi() {
        if (editor == null || seeking) {
            return 0;
        }
        long position = editor.getCurrentPosition();
        long duration = editor.getDurationMs();
        // The duration check avoids dividing by zero before the editor knows the length.
        if (previewSeekBar != null && duration > 0) {
            long progressValue = 1000 * position / duration;
            previewSeekBar.setProgress((int) progressValue);
        }
        totalTimeView.setText(formatDuration(duration));
        String text = formatDuration(position);
        currentTimeView.setText(text);
        playerControlView.setText(text);
        return position;
    }

    /**
     * Truncates to whole seconds and adds an hours field only from 3600 s up; for example,
     * 3,725,000 ms gives 01:02:05 and 59,999 ms gives 00:59. Locale.US keeps the digits ASCII.
     */
    private static String formatDuration(long position) {
        int second = (int) (position / 1000);
        int s = second % 60;
        int m = second / 60 % 60;
        int h = second / 3600;
        return h > 0 ? String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long position = updateProgressUi();
            if (!seeking) {
                sendMessageDelayed(obtainMessage(0), 1000 - position % 1000);
                updatePlayButton();
            }
        }
    };

    /**
     * Reaching the end of playback leaves playState and the buttons unchanged.
     */
    @Override
    public void onCompletion() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case EditWaterTextActivity.REQUEST_CODE:
                actionDoneButton.setEnabled(true);
                PLTransformableImageView imageView = (PLTransformableImageView) ViewUtils.inflate(R.layout.layout_watermark_image_view);
                imageView.setOnTransformClickListener(this);
                Bitmap bitmap = BitmapFactory.decodeFile(data.getStringExtra("path"));
                imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView.setImageBitmap(bitmap);
                editor.addImageView(imageView);
                if (selectedView != null) {
                    onClosed(selectedView);
                }
                selectedView = imageView;
                editor.setViewTimeline(imageView, 0, editor.getDurationMs());
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_back:
                // Inside any mode, back cancels that mode instead of leaving the screen.
                if (editMode > 0) {
                    cancelEdit();
                    return;
                }
                finish();
                return;
            case R.id.title_bar_right:
                if (!hasEdits) {
                    ViewUtils.showToast(R.string.video_has_edited_never);
                    return;
                }
                // Clearing the flag here keeps an earlier cancel from discarding this save's
                // output.
                saveCanceled = false;
                progressDialog.show();
                editor.save();
                return;
            case R.id.action_cancel:
                cancelEdit();
                return;
            case R.id.action_done:
                // In subtitle or watermark mode, Done does nothing until an overlay is placed;
                // once one is, the border is hidden and the break skips the reset below, so the
                // panel goes on to timing.
                if (editMode >= 2 && editMode <= 3) {
                    if (selectedView == null) {
                        return;
                    }
                    selectedView.hideBorder();
                    // 2 -> 512, 3 -> 768: go on to adjust the placed mark
                    editMode <<= 8;
                    break;
                } else if (editMode == 1) { //crop
                    // The chosen section becomes the playable range, and the ruler is rebuilt from
                    // the new start; for example, a first section at 10,000 ms lasting 20,000 ms
                    // sets the range to 10,000–30,000, sets cropStart to 10,000, and caps the
                    // ruler at 20,000.
                    editor.setVideoRange(sectionStart, sectionStart + sectionDuration);
                    cropStart += sectionStart;
                    jumpCutView.setStartTime(cropStart);
                    jumpCutView.setMaxDuration(sectionDuration);
                    jumpCutView.setVideoPath(videoPath);
                } else if (editMode == 4) {
                    // Strokes are flattened into one bitmap overlay that spans the whole video,
                    // then the canvas is cleared and hidden; with no strokes nothing is added, but
                    // the step still counts as an edit.
                    if (mosaicView.hasStrokes()) {
                        PLImageView imageView = new PLImageView(this);
                        Bitmap mosaic = mosaicView.renderBitmap(false);
                        imageView.setImageBitmap(mosaic);
                        editor.addImageView(imageView);
                        editor.setViewTimeline(imageView, 0, editor.getDurationMs());
                        mosaicView.clearStrokes();
                        mosaicView.setVisibility(View.GONE);
                    }
                } else if (editMode >= 512 && editMode <= 768) {
                    dataManager.setSelectedSubtitle(-1);
                    dataManager.setSelectedWatermark(-1);
                    subtitleList.getAdapter().notifyDataSetChanged();
                    watermarkList.getAdapter().notifyDataSetChanged();
                }
                editMode = 0;
                titleDoneButton.setVisibility(View.VISIBLE);
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    selectedView = null;
                }
                hasEdits = true;
                break;
            case R.id.action_crop:
                // Entering any mode hides the title Done button, so a save cannot start in the
                // middle of an unconfirmed step.
                editMode = 1;
                titleDoneButton.setVisibility(View.GONE);
                break;
            case R.id.action_add_subtitle:
                editMode = 2;
                titleDoneButton.setVisibility(View.GONE);
                break;
            case R.id.action_add_watermark:
                editMode = 3;
                titleDoneButton.setVisibility(View.GONE);
                break;
            case R.id.action_add_mosaic:
                editMode = 4;
                mosaicView.setVisibility(View.VISIBLE);
                titleDoneButton.setVisibility(View.GONE);
                break;
            case R.id.action_add_mosaic_eraser:
                // The eraser stays on until a mosaic item is picked, which switches back to paint
                // in onItemClick.
                mosaicView.setMode(MosaicView.Mode.ERASER);
                mosaicEraserButton.setSelected(true);
                return;
            case R.id.preview_ctrl:
            case R.id.action_player_ctrl:
                // Both play controls toggle through the same three states, and updatePlayButton
                // keeps their icons in step.
                switch (playState) {
                    case IDLE:
                        editor.startPlayback();
                        playState = PlaybackState.PLAYING;
                        break;
                    case PAUSE:
                        editor.resumePlayback();
                        playState = PlaybackState.PLAYING;
                        break;
                    case PLAYING:
                        editor.pausePlayback();
                        playState = PlaybackState.PAUSE;
                        break;
                }
                updatePlayButton();
                return;
            default:
                return;
        }
        updateActionPanel();
    }

    /**
     * Does nothing in mode 0. Otherwise it drops mosaic strokes, clears list selections, returns
     * the panel to mode 0 and passes the current overlay to onClosed. An unconfirmed crop section
     * is never applied to the video range.
     */
    private void cancelEdit() {
        if (editMode > 0) {
            if (editMode == 4) {
                mosaicView.clearStrokes();
                mosaicView.setVisibility(View.GONE);
            }
            editMode = 0;
            dataManager.setSelectedSubtitle(-1);
            dataManager.setSelectedWatermark(-1);
            subtitleList.getAdapter().notifyDataSetChanged();
            watermarkList.getAdapter().notifyDataSetChanged();
            titleDoneButton.setVisibility(View.VISIBLE);
            updateActionPanel();
            if (selectedView != null) {
                onClosed(selectedView);
            }
        }
    }

    /**
     * Always uses startPlayback, even when playback was paused before.
     */
    private void startPlayback() {
        editor.startPlayback();
        playState = PlaybackState.PLAYING;
        updatePlayButton();
    }

    /**
     * Mode 0 shows the main action row and hides every detail panel. Modes 1 to 4 show Cancel and
     * Done together with their own detail panel. Modes 512 and 768 reuse the jump-cut panel to
     * choose how long the placed mark shows, preset to 3.3 s.
     */
    private void updateActionPanel() {
        if (editMode == 0) {
            actionTitleView.setText(R.string.edit_video);
            cancelButton.setVisibility(View.GONE);
            actionDoneButton.setVisibility(View.GONE);
            actionContainer.setVisibility(View.VISIBLE);
            subtitleList.setVisibility(View.GONE);
            watermarkList.setVisibility(View.GONE);
            mosaicDetailContainer.setVisibility(View.GONE);
            cropContainer.setVisibility(View.GONE);
            return;
        }
        if (editMode <= 4) {
            // Done may still be disabled by a subtitle or watermark mode left without a placement.
            actionDoneButton.setEnabled(true);
            cancelButton.setVisibility(View.VISIBLE);
            actionDoneButton.setVisibility(View.VISIBLE);
            actionContainer.setVisibility(View.GONE);
            if (editMode == 1) {
                actionTitleView.setText(R.string.crop);
                cropContainer.setVisibility(View.VISIBLE);
            } else if (editMode == 2) {
                actionDoneButton.setEnabled(false);
                actionTitleView.setText(R.string.subtitles);
                subtitleList.setVisibility(View.VISIBLE);
            } else if (editMode == 3) {
                actionDoneButton.setEnabled(false);
                actionTitleView.setText(R.string.watermark);
                watermarkList.setVisibility(View.VISIBLE);
            } else if (editMode == 4) {
                actionTitleView.setText(R.string.mosaic);
                mosaicDetailContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (editMode == 512) {
                actionTitleView.setText(R.string.adjust_text_mark);
                subtitleList.setVisibility(View.GONE);
            } else if (editMode == 768) {
                actionTitleView.setText(R.string.adjust_text_mark);
                watermarkList.setVisibility(View.GONE);
            }
            actionContainer.setVisibility(View.GONE);
            // The crop container is reused so the jump-cut view can pick the overlay's time span;
            // through onSectionChanged, that span is applied to selectedView.
            cropContainer.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);
            actionDoneButton.setVisibility(View.VISIBLE);
            selectedTimeView.setText(Html.fromHtml(
                    String.format(Locale.getDefault(), getString(R.string.selected_time), 3.3f)));
            // 3300 ms matches the 3.3 s written into the label just above.
            jumpCutView.setDuration(3300);
        }
    }

    /**
     * IDLE and PAUSE both show the play icon; the preview button and the panel control are always
     * updated together.
     */
    private void updatePlayButton() {
        switch (playState) {
            case IDLE:
            case PAUSE:
                previewControl.setImageResource(R.drawable.ic_player_play);
                playerControlView.setCompoundDrawables(null, playIcon, null, null);
                break;
            case PLAYING:
                previewControl.setImageResource(R.drawable.ic_player_pause);
                playerControlView.setCompoundDrawables(null, pauseIcon, null, null);
                break;
        }
    }

    /**
     * Shows the section length in seconds (for example, 3300 ms becomes 3.3) and stores it. In
     * crop mode it enables Done, marks the video as edited and moves the placeholder overlay; in
     * every other mode the section is applied to selectedView's timeline.
     */
    @Override
    public void onSectionChanged(long duration, boolean fromUser) {
        selectedTimeView.setText(Html.fromHtml(
                String.format(Locale.getDefault(), getString(R.string.selected_time), duration / 1000.0f)));
        sectionStart = jumpCutView.getSectionStartTime();
        sectionDuration = duration;
        if (editMode == 1) {
            actionDoneButton.setEnabled(true);
            hasEdits = true;
            editor.setViewTimeline(blankImageView, sectionStart, duration);
        } else {
            editor.setViewTimeline(selectedView, sectionStart, duration);
        }
    }

    @Override
    public void onSelected(View v) {
        if (selectedView != null) {
            selectedView.hideBorder();
        }
    }

    @Override
    public void onClosed(View v) {
        if (v instanceof PLImageView) {
            editor.removeImageView((PLImageView) v);
            selectedView = null;
        } else if (v instanceof PLTextView) {
            editor.removeTextView((PLTextView) v);
        } else if (v instanceof PLPaintView) {
            editor.removePaintView((PLPaintView) v);
        }
    }

    @Override
    public boolean canMove(float x, float y, float dx, float dy) {
        return true;
    }

    @Override
    public boolean canScale(float x, float y) {
        return true;
    }

    @Override
    public void onScale(View v, float x, float y) {
    }

    @Override
    public void onRotate(View v, float x) {
    }

    @Override
    public void onMove(View v, float x, float y) {
    }

    /**
     * All three adapters share this callback, so editMode decides what index refers to. In
     * subtitle mode it opens EditWaterTextActivity, whose result comes back in onActivityResult.
     * In watermark mode it places a resource overlay over the whole video in place of the previous
     * one. In mosaic mode it picks the brush and turns the eraser off.
     */
    @Override
    public void onItemClick(View view, int index) {
        if (editMode == 2) {
            EditWaterTextActivity.start(this, dataManager.getSubtitle(index));
        } else if (editMode == 3) {
            actionDoneButton.setEnabled(true);
            PLTransformableImageView imageView = (PLTransformableImageView) ViewUtils.inflate(R.layout.layout_watermark_image_view);
            imageView.setOnTransformClickListener(this);
            WatermarkItem item = dataManager.getWatermark(index);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(item.getResId());
            editor.addImageView(imageView);
            if (selectedView != null) {
                onClosed(selectedView);
            }
            selectedView = imageView;
            editor.setViewTimeline(imageView, 0, editor.getDurationMs());
        } else if (editMode == 4) {
            mosaicView.setMode(MosaicView.Mode.PAINT);
            mosaicEraserButton.setSelected(false);
            mosaicView.setMosaicRes(mosaicAdapter.getItem(index));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (resumeOnStart) {
            startPlayback();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playState == PlaybackState.PLAYING) {
            editor.stopPlayback();
            updatePlayButton();
            resumeOnStart = true;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onProgressUpdate(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onSaveVideoSuccess(final String videoPath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (saveCanceled) {
                    if (!EditVideoActivity.this.videoPath.equals(videoPath)) {
                        FileUtils.deleteFile(videoPath);
                    }
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                LocalVideoManager.getInstance().addVideo(videoPath, true);
                FileUtils.scanFile(videoPath);
                ShareActivity.start(EditVideoActivity.this, videoPath, 4);
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public void onSaveVideoFailed(final int errorCode) {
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

}
