/*
 * Lets the user play an audio file and pick a start and end time on it. setPath loads the file
 * into a MediaPlayer asynchronously, and onPrepared sets the TimePicker's total length and resets
 * the range to the whole track. The play button toggles playback, and a handler polls every 500 ms
 * to move the picker's progress mark and loop back to the start once playback passes the end.
 * Dragging the range seeks the player. release must come last, since it frees the player and
 * leaves the field null.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.io.File;
import java.io.IOException;

public class EditMusicView extends LinearLayout implements TimePicker.OnTimeRangeChangeListener {
    private float startTime;
    private float endTime;
    private TimePicker timePicker;
    private MediaPlayer player;
    private ImageView playButton;
    private int duration;
    private String path;
    private Handler handler = new Handler();
    /**
     * Reposts itself first, so polling continues until stopProgressUpdates removes it. Once the
     * position reaches endTime it seeks back to startTime: with endTime 30 and position 30200 ms,
     * 30.2 >= 30, so playback restarts at startTime. With 500 ms between checks, playback can run
     * up to about that long past endTime.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            startProgressUpdates();
            int currentPosition = player.getCurrentPosition();
            float seconds = currentPosition / 1000f;
            if(seconds >= endTime) {
                player.seekTo((int) (startTime * 1000));
            }
        }
    };

    /**
     * Progress is the fraction of the whole track from 0 to 1: 45000 ms of a 90000 ms track gives
     * 0.5.
     */
    private void updateProgress() {
        int currentPosition = player.getCurrentPosition();
        timePicker.setProgress(currentPosition * 1f / duration);
    }

    public EditMusicView(Context context) {
        super(context);
        initViews();
    }

    public EditMusicView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public EditMusicView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        player = new MediaPlayer();
        inflate(getContext(), R.layout.layout_edit_music,this);
        playButton = findViewById(R.id.ic_play);
        timePicker = findViewById(R.id.timePicker);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a path naming an existing file has been set.
                if (TextUtils.isEmpty(path) || !new File(path).exists()) return;
                if (player.isPlaying()) {
                    playButton.setImageResource(R.drawable.ic_video_start);
                    player.pause();
                    stopProgressUpdates();
                } else {
                    playButton.setImageResource(R.drawable.ic_video_pause);
                    player.start();
                    startProgressUpdates();
                }
            }
        });

        // At the natural end of the track the button returns to the play icon and polling stops.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                playButton.setImageResource(R.drawable.ic_video_start);
                stopProgressUpdates();
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                duration = mp.getDuration();
                timePicker.setTotalDuration(duration / 1000f);
                startTime = 0;
                endTime = duration / 1000f;
                timePicker.reset();
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // Keeps the progress mark in step after seeks, including seeks made while paused.
                updateProgress();
            }
        });
        timePicker.setPickerTimeListener(this);
    }

    private void startProgressUpdates() {
        handler.postDelayed(progressRunnable, 500);
    }

    private void stopProgressUpdates() {
        handler.removeCallbacks(progressRunnable);
    }

    public void pause() {
        if(player != null && player.isPlaying()) {
            player.pause();
            stopProgressUpdates();
        }
    }

    /**
     * Frees the player when its screen closes; the view plays nothing after this.
     */
    public void release() {
        // Polling stops first so the runnable cannot call into the released player.
        stopProgressUpdates();
        player.release();
        player = null;
    }

    @Override
    public void onRangeChanged(float start, float end, boolean isLeft) {
        startTime = start;
        endTime = end;
        boolean playing = player.isPlaying();
        if(!playing) {
            player.start();
        }
        if(isLeft){
            player.seekTo((int) (start * 1000));
        } else {
            int seekMs = (int) (end * 1000) - 5000;
            if(seekMs < start * 1000) {
                seekMs = (int) (start * 1000);
            }
            player.seekTo(seekMs);
        }
        if(!playing) {
            player.pause();
        }
    }

    public float getEndTime() {
        return endTime;
    }

    public float getStartTime() {
        return startTime;
    }

    /**
     * Empty or missing paths are ignored and leave the current file loaded. reset returns the
     * player to the idle state that setDataSource requires. An IOException is only printed, and
     * path keeps the new value either way.
     */
    public void setPath(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).exists()) return;
        this.path = path;
        try {
            player.reset();
            player.setDataSource(this.path);
            player.prepareAsync();
            playButton.setImageResource(R.drawable.ic_video_start);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
