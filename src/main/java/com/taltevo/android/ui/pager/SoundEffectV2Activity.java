/*
 * Lets the user place library sound clips and press-and-hold voice recordings at points on a
 * video's timeline, hear them in step with playback, and export a new video with the mixed audio.
 * The frames view reports indicator and section changes; each change looks up a clip in the
 * SoundLibrary by its section's start time and plays it through a SoundPool (library sounds) or a
 * MediaPlayer (recordings). Shared fields carry state between steps: currentTime is set before the
 * sound picker opens or a recording starts, and is read when the result comes back. Saving runs
 * SoundProcessTask on a background thread, which extracts, converts, mixes and merges the audio
 * and then opens the share screen.
 */
package com.taltevo.android.ui.pager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.BaseActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.taltevo.android.effect.SoundTouchController;
import com.taltevo.android.effect.sound.SoundItem;
import com.taltevo.android.effect.sound.SoundLibrary;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.audio.AudioRecorder;
import com.taltevo.android.media.AudioFileUtils;
import com.taltevo.android.ui.widget.HoSimpleLocalVideoView;
import com.taltevo.android.ui.widget.VideoFramesView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registers itself as the record button's touch handler, the click handler for the tool icons, and
 * the listener for the sound-touch controller, the recorder and the frames view.
 */
public class SoundEffectV2Activity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
                                                                   SoundTouchController.SoundTouchListener, AudioRecorder.RecordListener,
                                                                   VideoFramesView.OnIndicatorChangeListener, VideoFramesView.OnSectionChangeListener {
    private String videoPath;
    /**
     * Range 0..100 from originalVolumeSeekBar. It is scaled to 0..2 only at export time, so the
     * default 50 mixes the original track at 1.0.
     */
    private int originalVolume = 50;
    private SeekBar videoVolumeSeekBar, originalVolumeSeekBar;
    private LinearLayout unselectedLayout, selectedLayout;
    private CheckBox playCheckBox;
    private TextView timeText;
    private ImageView deleteIcon, recordIcon, changeVoiceIcon, soundIcon;
    private HoSimpleLocalVideoView videoView;
    private VideoFramesView framesView;
    private AudioRecorder recorder;
    /**
     * True from a successful recorder start until the record button is released. While it is true,
     * video progress no longer moves the frames view.
     */
    private boolean recording;
    private boolean permissionGranted;
    private SoundLibrary soundManager;
    private SoundTouchController touchController;
    private SoundPool soundPool;
    /**
     * Maps a library sound's raw resource id to the SoundPool sample id that initSoundPool loaded
     * for it.
     */
    private HashMap<Integer, Integer> soundIds;
    /**
     * Maps each recording id taken from nextRecordId to its file path. playPreview checks this map
     * to send recordings to the MediaPlayer instead of the SoundPool.
     */
    private HashMap<Integer, String> soundPaths;
    private MediaPlayer mediaPlayer;
    /**
     * Holds the stream from the most recent SoundPool.play. Every pause, resume and stop in this
     * class acts on this one stream, and it stays 0 until the first play.
     */
    private int streamId;
    /**
     * Index of the section whose sound was last started, or -1 for none. It stops repeated section
     * callbacks from restarting the same sound.
     */
    private int playingSection = -1;
    private ProgressDialog loadingDialog;
    /**
     * currentTime is the position in ms where the next clip or recording is anchored. sectionTime
     * is the selected section's start time, which is the key for findClip and removeClip.
     */
    private long currentTime, sectionTime;
    private int selectedIndex;
    /**
     * Starts at 16 and increases by one per finished recording, so the first three recordings get
     * ids 16, 17 and 18. Each id becomes a clip's soundId, and playSound sends it to playPreview.
     */
    private int nextRecordId = 16;

    /**
     * The extra keys must match the ones read in initData.
     */
    public static void start(Activity context, LocalVideoManager.VideoItem item, int requestCode) {
        // The result comes back to the caller's onActivityResult under requestCode. This activity
        // sets RESULT_OK only after a successful export.
        Intent intent = new Intent(context, SoundEffectV2Activity.class);
        intent.putExtra("video_path", item.getPath());
        intent.putExtra("cr_path", item.getFramPath());
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sound_effect_v2;
    }

    @Override
    protected void initViews() {
        setupToolbar();
        videoVolumeSeekBar = findViewById(R.id.audio_volume_in_video_seek_bar);
        originalVolumeSeekBar = findViewById(R.id.sound_effect_original_volume);
        unselectedLayout = findViewById(R.id.ll_unselected);
        selectedLayout = findViewById(R.id.ll_selected);
        playCheckBox = findViewById(R.id.cbx_play);
        timeText = findViewById(R.id.tv_time);
        deleteIcon = findViewById(R.id.ic_delete);
        recordIcon = findViewById(R.id.ic_luyin);
        changeVoiceIcon = findViewById(R.id.ic_change_voice);
        soundIcon = findViewById(R.id.ic_sound);
        videoView = findViewById(R.id.local_video_view);
        framesView = findViewById(R.id.video_frames_view);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        if (intent == null) finish();
        soundManager = SoundLibrary.getInstance(true);
        // The controller works in the library's work directory. Its callbacks arrive in
        // onSoundSelected once the listener is set below.
        touchController = new SoundTouchController(soundManager.getWorkDir());
        // Needs soundManager from the line above for its sound list. It creates soundPool and
        // mediaPlayer, which the playback listeners below use.
        initSoundPool();
        videoPath = intent.getStringExtra("video_path");
        String coverPath = intent.getStringExtra("cr_path");
        framesView.setPath(videoPath);
        touchController.setListener(this);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoPath);
        // parseIntSafe turns missing or non-numeric metadata into 0, so the view can receive a
        // width or height of 0.
        int width = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int height = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        videoView.setData("file://" + videoPath, "file://" + coverPath, 0, width, height);
        videoView.prepare();
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Clearing playingSection lets the first section's sound play again on the next
                // run. Unchecking the box runs the check box listener, which pauses the video
                // view.
                playingSection = -1;
                playCheckBox.setChecked(false);
                mediaPlayer.seekTo(0);
                mediaPlayer.stop();
                soundPool.stop(streamId);
            }
        });
        videoView.setOnPlayStateChangedListener(new HoSimpleLocalVideoView.OnPlayStateChangedListener() {
            @Override
            public void onPlayStateChanged(boolean playing) {
                // Mirrors the video's play state onto both effect players so clip audio stays in
                // step with the picture.
                if (playing) {
                    mediaPlayer.start();
                    soundPool.resume(streamId);
                } else {
                    mediaPlayer.pause();
                    soundPool.pause(streamId);
                }
            }
        });
        videoView.setOnProgressChangedListener(new HoSimpleLocalVideoView.OnProgressChangedListener() {
            @Override
            public void onProgress(int progress) {
                if (!recording) {
                    framesView.updateProgress(progress, false);
                }
                // progress is in ms. For example, 75300 becomes 75 seconds and is shown as "1:15".
                timeText.setText(formatTime(progress / 1000));
            }
        });
        // The box is checked before its listener is attached, so this line does not call
        // videoView.play.
        playCheckBox.setChecked(true);
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    videoView.play();
                } else {
                    videoView.pause();
                }
            }
        });
        recordIcon.setOnTouchListener(this);
        changeVoiceIcon.setOnClickListener(this);
        soundIcon.setOnClickListener(this);
        deleteIcon.setOnClickListener(this);
        framesView.setOnIndicatorChangeListener(this);
        framesView.setOnSectionChangeListener(this);
        videoVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Unchecking the box through its listener pauses the video while the user drags
                // the slider.
                if (videoView.isPlaying())  playCheckBox.setChecked(!playCheckBox.isChecked());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Finds the clip by the selected section's start time. With the SeekBar's default
                // max of 100, progress 50 gives volume 1.0 and 100 gives 2.0.
                SoundLibrary.SoundClip clip = soundManager.findClip(framesView.getSectionTime(selectedIndex));
                if (clip != null) {
                    clip.volume = (float) seekBar.getProgress() / 100 * 2;
                }
            }
        });
        // Initial progress 50 matches the default originalVolume.
        originalVolumeSeekBar.setMax(100);
        originalVolumeSeekBar.setProgress(originalVolume);
        originalVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only stored here; processSound reads it when the export runs.
                originalVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Swaps between the no-selection and selected-clip panels. When showing, the slider is set
     * with the inverse of the mapping in onStopTrackingTouch: volume 1.0 becomes 50 and 2.0
     * becomes 100. volume is ignored when hiding.
     */
    private void switchPanel(boolean show, float volume) {
        if (show) {
            unselectedLayout.setVisibility(View.GONE);
            selectedLayout.setVisibility(View.VISIBLE);
            videoVolumeSeekBar.setProgress((int) (volume * 50));
        } else {
            unselectedLayout.setVisibility(View.VISIBLE);
            selectedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Returns 0 for null or unparsable text, because every exception from parseInt is swallowed.
     */
    private int parseIntSafe(String num) {
        int value = 0;
        try {
            value = Integer.parseInt(num);
        } catch (Exception e) {}
        return value;
    }

    /**
     * Formats seconds as m:ss with unpadded minutes and no hour field. For example, 7 gives
     * "0:07", 42 gives "0:42", 125 gives "2:05" and 3700 gives "61:40".
     */
    private String formatTime(int seconds) {
        String time = "";
        if (seconds < 10) {
            time = "0:0" + seconds;
        } else if (seconds < 60) {
            time = "0:" + seconds;
        } else {
            int s = seconds % 60;
            time = (seconds / 60) + ":" + (s < 10 ? "0"+s : s+"");
        }
        return time;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.voice_setting);
            // The toolbar's up arrow goes through the same discard prompt as the back key.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDiscard();
                }
            });
        }
    }

    /**
     * At most 5 streams play at once. Below Lollipop the pool uses STREAM_MUSIC.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(5)
                    .build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }

        soundIds = new HashMap<>();
        ArrayList<SoundItem> sounds = soundManager.getSounds();
        // SoundPool.load returns a sample id at once and decodes in the background. Every library
        // sound is preloaded here, keyed by its raw resource id.
        for (int i = 0; i < sounds.size(); i++) {
            int rawResId = sounds.get(i).getResId();
            soundIds.put(rawResId, soundPool.load(this, rawResId, 1));
        }

        // One MediaPlayer is shared by all recording previews and is released in onDestroy.
        mediaPlayer = new MediaPlayer();
        soundPaths = new HashMap<>();
    }

    @Override
    protected void afterInit() { }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A resId of -1 is treated as no sound chosen, and a null touch result as no voice change.
        // Both checks run on every result.
        int resId = SelectSoundActivity.getSelectedSoundResId(requestCode, resultCode, data);
        if (resId != -1) {
            // currentTime was captured when the sound icon was clicked. It is passed through
            // fitTime with 2000, the clip is stored at that time, and the video seeks there to
            // refresh the view.
            currentTime = framesView.fitTime(currentTime, 2000);
            soundManager.addClip(resId, currentTime);
            videoView.seekAndRefresh((int) currentTime);
        }
        SoundTouchController.SoundTouchResult result = SelectSoundTouchActivity.getTouchResult(requestCode, resultCode, data);
        if (result != null) {
            touchController.applyResult(result);
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_change_voice:
                SelectSoundTouchActivity.start(this, touchController.getResult());
                break;
            case R.id.ic_delete:
                // Removes the clip and its section using sectionTime and selectedIndex, which
                // onSectionChanged last set, then hides the selected-clip panel.
                soundManager.removeClip(sectionTime);
                framesView.removeSection(selectedIndex);
                switchPanel(false, 1f);
                break;
            case R.id.ic_sound:
                // Remembers the indicator position so onActivityResult can anchor the chosen sound
                // there.
                currentTime = framesView.getCurTime();
                SelectSoundActivity.start(this);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Permission is checked on every press. When a request is shown, the method
                // returns false without consuming the gesture, so the user must press again after
                // granting.
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = false;
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 10001);
                } else {
                    permissionGranted = true;
                }
                if (!permissionGranted) {
                    return false;
                }

                // Created once on the first press and reused for later recordings.
                if (recorder == null) {
                    recorder = new AudioRecorder();
                    recorder.setListener(this);
                }
                // On success the other tools are hidden and playback is forced on through the
                // check box, so the recording follows the moving video.
                if (recorder.start(soundManager.getRecordPath())) {
                    changeVoiceIcon.setVisibility(View.GONE);
                    soundIcon.setVisibility(View.GONE);
                    if (!playCheckBox.isChecked())  playCheckBox.setChecked(true);

                    recordIcon.setImageResource(R.drawable.ic_preview_pause);
                    recording = true;
                } else {
                    ViewUtils.showToast(R.string.audio_unavailable_dialog_title);
                }
                // The section is started even when the recorder fails. Its start time becomes
                // currentTime, which onRecordComplete uses to place the recording.
                framesView.startSection();
                currentTime = framesView.getLastSectionStartTime();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release and cancel both end the section, restore the tool icons and stop the
                // recorder.
                recording = false;
                framesView.stopSection();

                changeVoiceIcon.setVisibility(View.VISIBLE);
                soundIcon.setVisibility(View.VISIBLE);
                recordIcon.setImageResource(R.drawable.ic_btn_luyin);
                recorder.stop();
                break;
        }
        // Consuming every event keeps the UP or CANCEL for this gesture coming to this view.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any options item triggers saving, since the only_save menu is the one inflated.
        saveSound();
        return true;
    }

    @Override
    protected void onPause() {
        // The effect players are paused only if the video was playing. onStart resumes them only
        // when videoView.resume() returns true.
        if (videoView.isPlaying()) {
            soundPool.pause(streamId);
            mediaPlayer.pause();
        }
        videoView.pauseKeepingState();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 10001 matches the request sent from onTouch.
        if (requestCode == 10001 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            permissionGranted = true;
        }
    }

    @Override
    protected void onStart() {
        if (videoView.resume()) {
            soundPool.resume(streamId);
            mediaPlayer.start();
        }
        super.onStart();
    }

    private void saveSound() {
        // With no changes, the user sees a toast and no export task starts.
        if (!soundManager.hasChanges()) {
            ViewUtils.showToast(R.string.video_has_edited_never);
            return;
        }
        new SoundProcessTask().execute(videoPath);
    }

    private void confirmDiscard() {
        // Confirming finishes without setting a result. Cancelling only closes the dialog.
        final ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_discard_video_edit);
        dialog.setPositiveButton(R.string.dialog_confirm, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setNegativeButton(R.string.dialog_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onProgressUpdate(double time, long section) {

    }

    @Override
    public void onIdle() {

    }

    /**
     * Recording ids go to playPreview. Library sounds are scaled by the system music volume ratio:
     * at stream volume 6 of 15 with clip volume 2.0, both channels get 0.8. loop 0 plays once, at
     * priority 1 and normal rate.
     */
    public void playSound(int resId, int loop, float volume) {
        if (playPreview(resId, volume)) return;
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float finalVolume = (currentVolume / maxVolume) * volume;
        streamId = soundPool.play(soundIds.get(resId), finalVolume, finalVolume, 1, loop, 1.0f);
    }

    @Override
    public void onRecordStop(long duration) {
        if (recorder != null && recording) {
            recordIcon.setImageResource(R.drawable.ic_btn_luyin);
            recorder.stop();
        }
    }

    @Override
    public void onSoundSelected(String url) {
        // Unchecking the box pauses the video, then the controller processes the url into the
        // "touch" cache path.
        if (isFinishing() == true) return;
        if (videoView.isPlaying())  playCheckBox.setChecked(!playCheckBox.isChecked());
        touchController.process(url, soundManager.getCachePath("touch"));
    }

    @Override
    public void onSectionChanged(boolean forceUpdate, long time, int index) {
        if (forceUpdate) {
            playingSection = -1;
            videoView.seekAndRefresh((int) time);
        }
        int soundId = 0;
        float volume = 1f;
        selectedIndex = index;
        if (index != -1) {
            sectionTime = framesView.getSectionTime(index);
            SoundLibrary.SoundClip clip = soundManager.findClip(sectionTime);
            if (clip != null) {
                soundId = clip.soundId;
                volume = clip.volume;
            }
        }
        switchPanel(index != -1, volume);
        // Plays only when a clip exists, the video is playing and the section differs from the
        // last one played. For example, repeated callbacks with index 2 start section 2's sound
        // just once.
        if (soundId > 0 && videoView.isPlaying() && playingSection != index) {
            playingSection = index;
            playSound(soundId, 0, volume);
        }
    }

    @Override
    public void onRecordComplete(boolean success, String filePath) {
        if (isFinishing()) return;
        if (loadingDialog != null && loadingDialog.isShowing())  loadingDialog.dismiss();
        if (!success) return;
        if (new File(filePath).exists()) {
            int recordId = nextRecordId++;
            soundPaths.put(recordId, filePath);
            // The clip is anchored at currentTime, which was set on ACTION_DOWN, and gets the next
            // id, such as 16 for the first recording.
            soundManager.addRecordClip(recordId, currentTime, new File(filePath), new File(soundManager.getTempPath("rec")));
        }
    }

    /**
     * Returns true for any recording id, even when setDataSource throws, so playSound never sends
     * a recording id to the SoundPool. Other ids return false.
     */
    public boolean playPreview(int resId, float volume) {
        if (soundPaths.containsKey(resId)) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float finalVolume = (currentVolume / maxVolume) * volume;
            try {
                // reset puts the player back to idle so a new data source can be set after any
                // earlier preview or stop. Playback starts only once the asynchronous prepare
                // finishes.
                mediaPlayer.reset();
                mediaPlayer.setVolume(finalVolume, finalVolume);
                mediaPlayer.setDataSource(soundPaths.get(resId));
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                    }
                });
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }


    /**
     * Runs the export off the UI thread behind a progress dialog whose dismissal calls
     * cancel(true). The result is handled back on the UI thread.
     */
    private class SoundProcessTask extends AsyncTask<String, Long, String> {

        /**
         * Collects the file paths for one export. The output path is a new video path for each
         * task.
         */
        class SoundPaths {
            public String sourcePath;
            private String cachePath;
            private String tempPath;
            private String soundPath;
            private String outputPath;

            SoundPaths(String path) {
                sourcePath = path;
                // The "olda", "oldp" and "sound" keys are passed to the library as they stand.
                cachePath = soundManager.getCachePath("olda");
                tempPath = soundManager.getTempPath("oldp");
                soundPath = soundManager.getCachePath("sound");
                outputPath = ScreenshotApp.newVideoPath();
            }

            String getCachePath() {
                return cachePath;
            }

            String getTempPath() {
                return tempPath;
            }

            String getSoundPath() {
                return soundPath;
            }

            String getOutputPath() {
                return outputPath;
            }

        }

        @Override
        protected void onPreExecute() {
            // The dialog's progress display is hidden.
            loadingDialog = new ProgressDialog(SoundEffectV2Activity.this,
                    R.string.voice_setting);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    SoundProcessTask.this.cancel(true);
                }
            });
            loadingDialog.setHideProgress(true);
            loadingDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            return processSound(params);
        }

        @Override
        protected void onPostExecute(String s) {
            showResult(s);
        }

        protected void showResult(String result) {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            if (isCancelled()) return;
            if (result == null) {
                ViewUtils.showToast(R.string.retry_later);
                return;
            } else {
                // The exported file becomes videoPath, is added to LocalVideoManager and
                // media-scanned, then the share screen opens with request code 2 and this activity
                // finishes with RESULT_OK.
                videoPath = result;
                LocalVideoManager.getInstance().addVideo(result, true);
                FileUtils.scanFile(result);

                setResult(RESULT_OK);
                ShareActivity.start(SoundEffectV2Activity.this, result, 2);
                finish();
            }
        }

        @Override
        protected void onCancelled() {
            if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
            super.onCancelled();
        }

        protected String processSound(String... params) {
            String source = params[0];
            // With no changes, the source path is returned unchanged.
            if (!soundManager.hasChanges()) return source;

            SoundPaths paths = new SoundPaths(source);

            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(paths.sourcePath);
                int duration = 0;
                String cachePath = null;
                // Without an audio track only the video's duration is passed on
                if (TextUtils.isEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                    // Duration is in ms. cachePath stays null, so mixSounds receives no original
                    // track.
                    duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } else {
                    cachePath = paths.getCachePath();
                    // Extraction and conversion are each skipped when their output file already
                    // exists.
                    if (!new File(paths.getCachePath()).exists()) {
                        AudioFileUtils.extractAudio(paths.sourcePath, paths.getCachePath());
                    }
                    if (!new File(paths.getTempPath()).exists()) {
                        new AudioConverter().convert(paths.getCachePath(), paths.getTempPath());
                    }
                }
                // originalVolume 0..100 is scaled to 0..2, so 50 mixes at 1.0. duration stays 0
                // when the video has audio.
                soundManager.mixSounds(SoundEffectV2Activity.this, cachePath, originalVolume / 100f * 2, paths.getTempPath(), paths.getSoundPath(), duration);

                // Combines the source video with the mixed sound into a new output file.
                AudioFileUtils.mergeAudio(paths.sourcePath, paths.getSoundPath(), paths.getOutputPath());

                return paths.getOutputPath();
            } catch (IOException e) {
                // An IOException leads to the null return below, which showResult reports with a
                // retry toast.
                e.printStackTrace();
            }

            return null;
        }
    }

}
