/*
 * Lets the user place sound clips, voice recordings and a voice-change effect at whole-second
 * positions of a video, then mixes them into a new video file. initData reads the video from the
 * intent, loads library sounds into a SoundPool and starts ThumbnailTask, whose
 * one-thumbnail-per-second list fills a horizontal RecyclerView. While the video plays,
 * progressUpdater scrolls that list every 100 ms. Each scroll computes the current second and
 * posts it to seekHandler, which updates the time label and the clip panels and plays the clip at
 * that second. The action buttons add or remove clips at currentSecond, and saving runs ExportTask
 * before handing the result to the share screen.
 */
package com.taltevo.android.ui.pager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.taltevo.android.effect.SoundTouchController;
import com.taltevo.android.effect.model.Thumbnail;
import com.taltevo.android.effect.sound.SoundItem;
import com.taltevo.android.effect.sound.SoundLibrary;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.audio.AudioRecorder;
import com.taltevo.android.media.AudioFileUtils;
import com.taltevo.android.ui.adapter.SoundEffectAdapter;
import com.taltevo.android.ui.widget.HoSimpleLocalVideoView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class SoundEffectActivity extends AppCompatActivity implements View.OnClickListener,
        SoundTouchController.SoundTouchListener, AudioRecorder.RecordListener {
    /**
     * Pixel offset of the leading list item (half the screen width minus 46dp); onScrolled adds it
     * once when the first visible item is past position 0.
     */
    private int leftPadding;
    /**
     * Pixel width of one thumbnail (60dp), which stands for exactly one second of video in every
     * scroll and seek calculation.
     */
    private int itemWidth;

    private RecyclerView videoList;
    private ImageView voiceButton;
    private CheckBox playCheckBox;
    private TextView timeView;
    private ImageView deleteButton;
    private ImageView changeVoiceButton;
    private ImageView soundButton;
    private HoSimpleLocalVideoView videoView;
    private LinearLayout unselectedLayout;
    private LinearLayout selectedLayout;
    private SeekBar audioVolumeSeekBar;
    private SeekBar originalVolumeSeekBar;

    private LinearLayoutManager layoutManager;
    private SoundEffectAdapter adapter;
    private SoundLibrary soundProject;
    private SoundTouchController soundTouch;
    private AudioRecorder recorder;
    private SoundPool soundPool;
    private HashMap<Integer, Integer> soundIds;
    private ProgressDialog loadingDialog;

    /**
     * The first check of playCheckBox comes from showThumbnails and must not call
     * videoView.play(); only later checks start playback.
     */
    private boolean firstPlay = true;
    private VideoInfo videoInfo;
    private String videoPath;
    private float density;
    private int screenWidth;
    /**
     * Written only by seekHandler from the list's scroll position; used as a clip key in
     * milliseconds (times 1000) and, plus one, as the adapter position of that second's thumbnail.
     */
    private int currentSecond; // Current position: each second
    private boolean recording;
    /**
     * Ids for recorded clips start at 16 and grow by one per recording; they share the soundIds
     * map with library resource ids.
     */
    private int nextSoundId = 16;
    /**
     * Range 0–100 from originalVolumeSeekBar; export turns it into a 0–2 gain, so 50 gives 1.0.
     */
    private int originalVolume = 50;
    /**
     * The second captured when recording starts or the sound picker opens, so the result lands
     * there even if currentSecond has moved since.
     */
    private int insertPosition;
    /**
     * Set when saving is requested mid-recording; the recorded clip's load callback then calls
     * exportVideo so the new clip is included.
     */
    private boolean pendingSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // density and screenWidth must be known before showThumbnails runs dpToPx, and views are
        // bound before listeners, which are bound before initData starts the thumbnail task that
        // uses both.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound_effect);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        screenWidth = dm.widthPixels;
        bindViews();
        bindListeners();
        initData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.only_save, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops playback, frees the SoundPool and the scroll updater, and releases the recorder
        // only when a recording is still running.
        videoView.stop();
        soundPool.release();
        videoInfo.videoPath = videoPath;
        handler.removeCallbacks(progressUpdater);

        if (recording && recorder != null) {
            recorder.release();
        }
        super.onDestroy();
    }

    // Convert dp to px
    private int dpToPx(float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel: 46dp at density 1.5 is 69.0 +
        // 0.5, giving 69; at density 2 it gives 92.
        return (int) (dp * density + 0.5f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handled as save. While recording, stopping comes first and the export
        // is deferred to onRecordComplete's load callback via pendingSave.
        if (recording) {
            pendingSave = true;
            onClick(voiceButton); // Stop recording, then continue to save
        } else {
            exportVideo();
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Pauses the clip stream only if the video was playing, so onStart resumes the stream
        // exactly when videoView.resume() reports it resumed playback.
        if (videoView.isPlaying()) {
            soundPool.pause(streamId);
        }
        videoView.pauseKeepingState();
        super.onPause();
    }

    @Override
    protected void onStart() {
        // Resumes the last clip stream only when the video view actually resumed, keeping the two
        // in step with onPause.
        if (videoView.resume()) {
            soundPool.resume(streamId);
        }
        super.onStart();
    }

    /**
     * Metadata for the input video; parseVideoInfo fills the path, cover, width and height, and
     * showThumbnails passes them to the video view.
     */
    public static class VideoInfo {
        String videoPath;
        String coverPath;
        int duration;
        int width;
        int height;
    }

    // Format second as time string. e.g. 65 -> 1:05
    private String formatTime(int second) {
        // Below 10 seconds the prefix is "0:0" (7 gives "0:07"), from 10 to 59 it is "0:" (42
        // gives "0:42"), and from 60 on minutes and two-digit seconds are built (600 gives
        // "10:00").
        String time = "0:";
        if (second < 10) {
            time = "0:0";
        } else if (second >= 60) {
            int remainder = second % 60;
            time = second / 60 + ":";
            if (remainder < 10) {
                time += "0" + remainder;
            } else {
                time += remainder + "";
            }
            return time;
        }
        return time + second;
    }

    /**
     * Builds one thumbnail per second off the main thread: a list of time-only placeholders is
     * published at once, then frames are extracted and saved and the same list is republished as
     * paths fill in.
     */
    private class ThumbnailTask extends AsyncTask<String, ArrayList<Thumbnail>, ArrayList<Thumbnail>> {
        @Override
        protected ArrayList<Thumbnail> doInBackground(String... params) {
            ArrayList<Thumbnail> thumbnails = new ArrayList<Thumbnail>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(params[0]);
            int videoDuration = Integer.parseInt(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            // One entry per full 1000 ms: a 5300 ms video gives times 0 to 5000, six entries, and
            // dropping the last leaves 0 to 4000.
            for (int i = 0; i < videoDuration; i += 1000) {
                thumbnails.add(new Thumbnail(i));
            }
            // Drop the last entry
            thumbnails.remove(thumbnails.size() - 1);

            // Make the first thumbnails appear quickly
            publishProgress(thumbnails);

            int thumbCount = 0;
            for (Thumbnail thumb : thumbnails) {
                long time = thumb.getTime();
                // Thumbnail times are in milliseconds while getFrameAtTime takes microseconds,
                // hence the factor of 1000.
                Bitmap frame = retriever.getFrameAtTime(time * 1000);
                String path = saveThumbnail(frame, (int) time);
                thumb.setPath(path);
                thumbCount++;
                // The counter resets once it passes 10, so the list is republished after every
                // 11th saved frame; the final state arrives through onPostExecute.
                if (thumbCount > 10) {
                    publishProgress(thumbnails);
                    thumbCount = 0;
                }
            }
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
            return thumbnails;
        }

        /**
         * Writes the frame as a JPEG at quality 80 into the project work dir, named after the
         * video file plus "_" and the time in ms. Returns null when there is no frame, the dir
         * cannot be created or the file cannot be opened; the stream is always closed.
         */
        private String saveThumbnail(Bitmap frame, int time) {
            if (frame == null) {
                return null;
            }

            FileOutputStream fileOutputStream = null;
            File thumbDir = soundProject.getWorkDir();
            if (!thumbDir.exists() && !thumbDir.mkdirs()) {
                return null;
            }
            File thumbnailFile = new File(thumbDir, new File(videoPath).getName() + "_" + time + ".jpg");

            try {
                fileOutputStream = new FileOutputStream(thumbnailFile);
                frame.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                return thumbnailFile.getAbsolutePath();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Thumbnail> thumbnails) {
            // Progress updates and the final result pass the same list object, so refreshing the
            // adapter shows whatever paths have been filled in since.
            showThumbnails(thumbnails);
        }

        @Override
        protected void onProgressUpdate(ArrayList<Thumbnail>... values) {
            showThumbnails(values[0]);
        }
    }

    private void showThumbnails(ArrayList<Thumbnail> thumbnails) {
        // Task callbacks can arrive after the activity starts finishing, when views should no
        // longer be touched.
        if (isFinishing()) {
            return;
        }
        if (adapter == null) {
            // First delivery: for a 1080 px screen at density 3 this gives 540 − 138 = 402 px of
            // leading padding and 180 px per second.
            leftPadding = (screenWidth / 2 - dpToPx(46));
            itemWidth = dpToPx(60);

            adapter = new SoundEffectAdapter(this, thumbnails, soundProject);
            videoList.setAdapter(adapter);
            videoView.setData("file://" + videoInfo.videoPath, "file://" + videoInfo.coverPath, videoInfo.duration,
                    videoInfo.width, videoInfo.height);
            videoView.hidePlayButton();
            // Checking the box runs its listener, which on this first call only starts
            // progressUpdater because firstPlay is still true.
            playCheckBox.setChecked(true);
        } else {
            // Later deliveries reuse the same list, so a full refresh is enough.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Scroll offset in px last applied to the list; progressUpdater scrolls by the difference to
     * its new target, and a drag resets it to where the user stopped.
     */
    private int lastScrollX;

    /**
     * True from ACTION_DOWN until the list settles idle after the finger lifts, so a fling after
     * release still counts as dragging.
     */
    private boolean userDragging;
    private boolean touchReleased;
    private boolean forceSeek = true; // Lets second 0 be handled again
    /**
     * Receives what == 2 messages whose arg1 is the second under the playhead. A message is
     * handled only when the second changes, or for second 0 while forceSeek is true, so the
     * initial 0 and a 0 whose clip did not yet play are evaluated again.
     */
    private Handler seekHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2 && (currentSecond != msg.arg1 || (msg.arg1 == 0 && forceSeek))) {
                currentSecond = msg.arg1;
                timeView.setText(formatTime(currentSecond));

                // Clips are looked up by millisecond position; a clip with a non-positive soundId
                // is treated as no clip.
                SoundLibrary.SoundClip clip = soundProject.findClip(currentSecond * 1000);
                float volume = 1;
                int soundId;
                if (clip == null) {
                    soundId = -1;
                } else {
                    soundId = clip.soundId;
                    volume = clip.volume;
                }
                showSelectedState(soundId > 0, volume);
                // Clips sound only during real playback, never while the user scrubs the list.
                if (!userDragging && soundId > 0 && videoView.isPlaying()) {
                    playSound(soundId, 0, volume);
                    // Once the clip at second 0 has played, repeated 0 messages are ignored until
                    // a later second sets forceSeek again.
                    if (msg.arg1 == 0) {
                        forceSeek = false;
                    }
                }
                if (currentSecond > 0) {
                    forceSeek = true;
                }
            }
        }
    };

    /**
     * Shows the volume panel when a clip sits at the current second; its 0–2 volume maps to
     * progress as volume × 50, so 1.0 gives 50 of the default 100.
     */
    private void showSelectedState(boolean selected, float volume) {
        if (selected) {
            unselectedLayout.setVisibility(View.GONE);
            selectedLayout.setVisibility(View.VISIBLE);
            audioVolumeSeekBar.setProgress((int) (volume * 50));
        } else {
            unselectedLayout.setVisibility(View.VISIBLE);
            selectedLayout.setVisibility(View.GONE);
        }
    }

    private Handler handler = new Handler();

    /**
     * Makes the list follow playback: at 2500 ms with 180 px per second the target is 450 px,
     * reached by scrolling the difference from lastScrollX. Skipped while dragging, it reposts
     * itself every 100 ms until removed when playback is unchecked or the activity is destroyed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            if (!userDragging) {
                int totalScrollX = (int) (videoView.getCurrentPosition() / 1000.0f * itemWidth);
                videoList.scrollBy(totalScrollX - lastScrollX, 0);
                lastScrollX = totalScrollX;
            }
            handler.postDelayed(progressUpdater, 100);
        }
    };

    /**
     * Reads the video and cover paths from the "video_path" and "cr_path" extras and the frame
     * size from the file's metadata.
     */
    private VideoInfo parseVideoInfo() {
        Intent intent = getIntent();
        VideoInfo info = new VideoInfo();
        info.videoPath = intent.getStringExtra("video_path");
        info.coverPath = intent.getStringExtra("cr_path");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(info.videoPath);
        info.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        info.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        return info;
    }

    private void bindViews() {
       // The toolbar is set up first so its navigation click is wired before other views.
       setupToolbar();


        audioVolumeSeekBar = findViewById(R.id.audio_volume_in_video_seek_bar);
        originalVolumeSeekBar = findViewById(R.id.sound_effect_original_volume);

        unselectedLayout = findViewById(R.id.ll_unselected);
        selectedLayout = findViewById(R.id.ll_selected);

        playCheckBox = findViewById(R.id.cbx_play);
        timeView = findViewById(R.id.tv_time);
        deleteButton = findViewById(R.id.ic_delete);
        voiceButton = findViewById(R.id.ic_luyin);
        changeVoiceButton = findViewById(R.id.ic_change_voice);
        soundButton = findViewById(R.id.ic_sound);
        videoList = findViewById(R.id.rlv_video);
        videoView = findViewById(R.id.local_video_view);

        // Init recyclerview for thumbnails. Horizontal linear layout
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        videoList.setLayoutManager(layoutManager);
    }

    /**
     * The up arrow asks for confirmation before leaving, the same as the back key.
     */
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar == null){
            return;
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.voice_setting);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });
    }

    private void bindListeners() {
        // At the end of the video the box is unchecked, which pauses and stops progressUpdater;
        // the clip stream is stopped and an active recording is ended through the same onClick
        // path as the button.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playCheckBox.setChecked(false);
                soundPool.stop(streamId);
                if (recording) { // Stop recording
                    onClick(voiceButton);
                }
            }
        });

        // Pauses and resumes the most recent clip stream together with the video.
        videoView.setOnPlayStateChangedListener(new HoSimpleLocalVideoView.OnPlayStateChangedListener() {
            @Override
            public void onPlayStateChanged(boolean playing) {
                if (playing) {
                    soundPool.resume(streamId);
                } else {
                    soundPool.pause(streamId);
                }
            }
        });

        videoView.setOnSeekBarChangeListener(new HoSimpleLocalVideoView.OnSeekBarChangedListener() {
            @Override
            public void onSeekTo(int progress) {
            }
        });

        // Play/pause is controlled by playCheckBox
        playCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking pauses the video and stops the list from following it; checking
                // resumes both, except for the first check.
                if (isChecked) {
                    if (!firstPlay) {
                        videoView.play();
                    }
                    firstPlay = false;
                    handler.postDelayed(progressUpdater, 100);
                } else {
                    videoView.pause();
                    handler.removeCallbacks(progressUpdater);
                }
            }
        });

        // Scrolling = Seeking
        videoList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The drag ends only when the list goes idle after a recorded ACTION_UP, so fling
                // scrolling keeps seeking the video.
                if (newState == RecyclerView.SCROLL_STATE_IDLE && touchReleased) {
                    userDragging = false;
                    touchReleased = false;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Item 0 is the leading padding item and items from 1 on are one-second
                // thumbnails. With 180 px items, 402 px padding and item 3 first visible at x =
                // −100, scrollX is 2 × 180 + 402 + 100 = 862, giving second 4 with a remainder of
                // 142 px.
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                int firstX = (int) layoutManager.findViewByPosition(firstVisibleItemPosition).getX();

                // Calculate current time prosition
                int scrollX;
                if (firstVisibleItemPosition == 0) {
                    scrollX = -firstX;
                } else {
                    scrollX = (firstVisibleItemPosition - 1) * itemWidth + leftPadding - firstX;
                }
                int currentSecond = scrollX / itemWidth;
                int remainder = scrollX % itemWidth;
                Message message = Message.obtain();
                message.what = 2;
                message.arg1 = currentSecond;
                // Posted rather than handled inline, so seekHandler runs after the scroll callback
                // returns; scrolls made by progressUpdater report their second the same way.
                seekHandler.sendMessage(message);

                if (userDragging) {
                    // With the example above this seeks to 4000 + 1000/180 × 142, which is 4788
                    // ms.
                    int millisecond = currentSecond * 1000 + (int) (1000f / itemWidth * remainder);
                    videoView.seekAndRefresh(millisecond);
                    // Syncs the updater's baseline so it continues from the dragged position
                    // instead of scrolling back.
                    lastScrollX = scrollX;
                }
            }
        });

        videoList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    userDragging = true;
                } else if (e.getAction() == MotionEvent.ACTION_UP) {
                    touchReleased = true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });


        voiceButton.setOnClickListener(this);
        changeVoiceButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        audioVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touching the clip volume bar pauses playback by toggling the box off.
                if (videoView.isPlaying()) {
                    playCheckBox.setChecked(!playCheckBox.isChecked());
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The new volume goes to the clip at the current second, mapping progress 0–100 to
                // 0–2 (50 gives 1.0).
                SoundLibrary.SoundClip clip = soundProject.findClip(currentSecond * 1000);
                clip.volume = seekBar.getProgress() / 100f * 2;
            }
        });

        // Original audio volume
        originalVolumeSeekBar.setMax(100);
        // Starts at 50, which export turns into a gain of 1.0 for the original audio.
        originalVolumeSeekBar.setProgress(originalVolume);
        originalVolumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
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

    private void initData() {
        // The video info must exist before the thumbnail task starts, and the sound library before
        // the SoundTouchController and loadSounds that use it.
        videoInfo = parseVideoInfo();
        soundProject = SoundLibrary.getInstance(true);
        soundTouch = new SoundTouchController(soundProject.getWorkDir());
        loadSounds();
        videoPath = videoInfo.videoPath;
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath);
        soundTouch.setListener(this);
    }

    private void loadSounds() {
        // Up to five clips can sound at once; before Lollipop the legacy constructor plays on the
        // music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().setMaxStreams(5).build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        // Maps each library resource id, and later each recorded clip id, to its SoundPool sample
        // id for playSound.
        soundIds = new HashMap<>();
        // Loads Sounds from sound library
        ArrayList<SoundItem> items = soundProject.getSounds();
        for (int i = 0; i < items.size(); i++) {
            int resId = items.get(i).getResId();
            soundIds.put(resId, soundPool.load(this, resId, 1));
        }
    }

    /**
     * Runs the mix and merge off the main thread behind a progress dialog; dismissing that dialog
     * cancels the task.
     */
    private class ExportTask extends AsyncTask<String, Integer, String> {
        /**
         * Working file locations for one export: extracted audio, converted audio and mixed sound
         * in the project cache/temp, plus a new output video path.
         */
        class ExportPaths {
            String inputPath;
            String audioPath;
            String convertedPath;
            String soundPath;
            String outputPath;

            ExportPaths(String inputPath) {
                this.inputPath = inputPath;
                audioPath = soundProject.getCachePath("olda");
                convertedPath = soundProject.getTempPath("oldp");
                soundPath = soundProject.getCachePath("sound");
                outputPath = ScreenshotApp.newVideoPath();
            }

            String getAudioPath() {
                return audioPath;
            }

            String getConvertedPath() {
                return convertedPath;
            }

            String getSoundPath() {
                return soundPath;
            }

            String getOutputPath() {
                return outputPath;
            }
        }

        protected String exportInBackground(String... params) {
            // Without changes the input path is returned as is.
            if (soundProject.hasChanges()) {
                ExportPaths exportPaths = new ExportPaths(params[0]);
                try {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(exportPaths.inputPath);

                    // Extract and convert the original audio track if the video has one
                    String replaceOldAudio = null;
                    int videoDuration = 0;
                    // An empty has-audio value means no audio track: the duration is read for the
                    // mix and there is no original audio. Otherwise the original audio is
                    // extracted and converted, each step skipped when its output already exists.
                    if (TextUtils.isEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO))) {
                        videoDuration = Integer.parseInt(
                                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    } else {
                        replaceOldAudio = exportPaths.getAudioPath();
                        if (!new File(exportPaths.getAudioPath()).exists()) {
                            AudioFileUtils.extractAudio(exportPaths.inputPath, exportPaths.getAudioPath());
                        }
                        if (!new File(exportPaths.getConvertedPath()).exists()) {
                            new AudioConverter().convert(exportPaths.getAudioPath(), exportPaths.getConvertedPath());
                        }
                    }

                    // Gain for the original audio is originalVolume / 100 × 2, so 50 gives 1.0.
                    soundProject.mixSounds(SoundEffectActivity.this, replaceOldAudio, originalVolume / 100f * 2,
                            exportPaths.getConvertedPath(), exportPaths.getSoundPath(), videoDuration);

                    AudioFileUtils.mergeAudio(exportPaths.inputPath, exportPaths.getSoundPath(), exportPaths.getOutputPath());
                    return exportPaths.getOutputPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }
            return params[0];
        }

        protected void onExported(String resultPath) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            // Results of a cancelled task are ignored after the dialog is closed.
            if (isCancelled()) {
                return;
            }
            if (resultPath == null) {
                ViewUtils.showToast(R.string.retry_later);
            } else {
                // A finished export is registered with the local video list and the media scanner,
                // reported as RESULT_OK and passed to the share screen before this screen closes.
                videoInfo.videoPath = resultPath;
                LocalVideoManager.getInstance().addVideo(resultPath, true);
                FileUtils.scanFile(resultPath);
                setResult(RESULT_OK);
                ShareActivity.start(SoundEffectActivity.this, resultPath, 2);
                finish();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            return exportInBackground(params);
        }

        @Override
        protected void onCancelled() {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String resultPath) {
            onExported(resultPath);
        }

        @Override
        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(SoundEffectActivity.this, R.string.voice_setting);
            loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // cancel(true) also interrupts the background thread that is running the
                    // export.
                    ExportTask.this.cancel(true);
                }
            });
            loadingDialog.setHideProgress(true);
            loadingDialog.show();
        }
    }

    private void exportVideo() {
        // Nothing to export without changes, so the screen just closes.
        if (soundProject.hasChanges()) {
            new ExportTask().execute(videoPath);
        } else {
            finish();
        }
    }

    private void confirmDiscard() {
        // Leaving discards all edits, so both the up arrow and the back key ask first.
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
    public void onSoundTouchUpdate(double progress, long total) {

    }

    private int streamId;

    /**
     * Scales clip volume by the music stream's current level: at 6 of 15 and a clip volume of 1.5
     * the pool plays at 0.4 × 1.5 = 0.6. streamId keeps only the latest stream, which the pause,
     * resume and stop calls act on.
     */
    public void playSound(int sound, int loop, float volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float realVolume = streamVolumeCurrent / streamVolumeMax * volume;

        streamId = soundPool.play(soundIds.get(sound), realVolume, realVolume, 1, loop, 1.0f);
    }

    @Override
    public void onSoundSelected(String path) {
        if (isFinishing()) {
            return;
        }
        // Unchecking the box pauses playback before the voice effect processes the selected file
        // into the cache "touch" path.
        if (videoView.isPlaying()) {
            playCheckBox.setChecked(!playCheckBox.isChecked());
        }
        soundTouch.process(path, soundProject.getCachePath("touch"));
    }

    @Override
    public void onRecordComplete(boolean result, final String path) {
        if (isFinishing()) {
            return;
        }
        // Closes the dialog shown by onRecordStarted.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (result && new File(path).exists()) {
            // The load listener is set before load is called so it catches this sample; it clears
            // itself, adds the clip at the second where recording began, refreshes that thumbnail
            // (adapter position second + 1) and runs a deferred save.
            final int soundId = nextSoundId++;
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    soundPool.setOnLoadCompleteListener(null);
                    soundProject.addRecordClip(soundId, 1000L * insertPosition, new File(path),
                            new File(soundProject.getTempPath("rec")));

                    adapter.notifyItemChanged(insertPosition + 1);
                    if (pendingSave) {
                        pendingSave = false;
                        exportVideo();
                    }
                }
            });
            soundIds.put(soundId, soundPool.load(path, 1));
        }
    }

    @Override
    public void onRecordStarted() {
        // Shows the progress dialog for as long as the recording runs; onRecordComplete dismisses
        // it.
        loadingDialog = new ProgressDialog(this, R.string.voice_setting);
        loadingDialog.setHideProgress(true);
        loadingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both helpers inspect the same result; −1 means no library sound was picked. A picked
        // sound is placed at the second saved when the picker opened and the video jumps there.
        int selectedSoundResId = SelectSoundActivity.getSelectedSoundResId(requestCode, resultCode, data);
        if (selectedSoundResId != -1) {
            soundProject.addClip(selectedSoundResId, insertPosition * 1000L);
            adapter.notifyItemChanged(insertPosition + 1);
            videoView.seekAndRefresh(insertPosition * 1000);
        }
        // A non-null voice-change result is handed to the controller.
        SoundTouchController.SoundTouchResult result = SelectSoundTouchActivity.getTouchResult(requestCode, resultCode, data);
        if(result != null) {
            soundTouch.applyResult(result);
        }
    }

    @Override
    public void onBackPressed() {
        confirmDiscard();
    }

    // Actions
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ic_luyin:
                // Stopping restores the hidden buttons; the recorded file comes back through
                // onRecordComplete.
                if (recording) {
                    changeVoiceButton.setVisibility(View.VISIBLE);
                    soundButton.setVisibility(View.VISIBLE);
                    voiceButton.setImageResource(R.drawable.ic_btn_luyin);
                    recording = false;
                    recorder.stop();
                } else {
                    if (recorder == null) {
                        recorder = new AudioRecorder();
                        recorder.setListener(this);
                    }
                    // A started recording hides the other actions, makes sure the video plays, and
                    // fixes insertPosition to the current second. A failed start only shows a
                    // toast.
                    if (recorder.start(soundProject.getRecordPath())) {
                        changeVoiceButton.setVisibility(View.GONE);
                        soundButton.setVisibility(View.GONE);
                        if (!playCheckBox.isChecked()) {
                            playCheckBox.setChecked(true);
                        }
                        insertPosition = currentSecond;
                        voiceButton.setImageResource(R.drawable.ic_preview_pause);
                        recording = true;
                    } else {
                        ViewUtils.showToast(R.string.audio_unavailable_dialog_title);
                    }
                }
                break;
            case R.id.ic_sound:
                insertPosition = currentSecond;
                SelectSoundActivity.start(this);
                break;
            case R.id.ic_delete:
                // Removes the clip at the current second and refreshes its thumbnail, which sits
                // one position after the padding item.
                soundProject.removeClip(currentSecond * 1000L);
                adapter.notifyItemChanged(currentSecond + 1);
                break;
            case R.id.ic_change_voice:
                // Opens the voice-change picker with the current settings preselected.
                SelectSoundTouchActivity.start(this, soundTouch.getResult());
                break;
        }
    }
}
