/*
 * Wraps a VideoView with a cover thumbnail, a play/pause button, a seek bar, a thin bottom
 * progress bar and time labels, and keeps them in step with playback. setData records the path,
 * shows the cover and starts playback 500 ms later; the path is handed to the video view on the
 * first start or on prepare. Once the video is prepared, a self-reposting runnable polls the
 * player every 500 ms and pushes position, buffer and duration into the bars, the time label and
 * the progress listener. Taps toggle the controls, and a 3 s delayed hide runs after each start or
 * touch release.
 */
package com.taltevo.android.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HoSimpleLocalVideoView extends RelativeLayout {
    private HoVideoVew videoView;
    private ImageView thumbView;
    private ImageView playButton;
    private SeekBar seekBar;
    private ProgressBar bottomProgressBar;
    private View loadingView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View bottomLayout;
    private SimpleDateFormat timeFormat;
    private String videoPath;
    private boolean controlsVisible;
    private boolean playButtonHidden;
    private boolean wasPlayingBeforePause;
    private boolean userSeeking;
    private boolean pathLoaded;
    private OnPlayStateChangedListener playStateListener;
    private OnProgressChangedListener progressListener;
    private OnSeekBarChangedListener seekBarChangedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private Handler handler = new Handler();
    /**
     * Reads the player state, updates the UI and posts itself again after 500 ms. It runs until
     * removeCallbacks is called in togglePlayback or stop. Calling run() directly also schedules a
     * further run.
     */
    private Runnable progressUpdater = new Runnable() {
        int position;
        int duration;
        int bufferPercent;

        @Override
        public void run() {
            position = videoView.getCurrentPosition();
            duration = videoView.getDuration();
            bufferPercent = videoView.getBufferPercentage();
            updateProgress(bufferPercent, position, duration);
            handler.postDelayed(progressUpdater, 500);
        }
    };

    public HoSimpleLocalVideoView(Context context) {
        super(context);
        initialize();
    }

    public HoSimpleLocalVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public HoSimpleLocalVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * The seek bar and bottom bar both use milliseconds as their unit, so max is the duration and
     * progress is the position.
     */
    private void updateProgress(int bufferPercent, int position, int duration) {
        seekBar.setMax(duration);
        seekBar.setProgress(position);
        // Converts the buffer percentage to milliseconds. The long cast keeps the product from
        // overflowing int on long videos. Example: 50% of 120000 ms gives 60000.
        seekBar.setSecondaryProgress((int) ((long) bufferPercent * duration / 100));

        bottomProgressBar.setMax(duration);
        bottomProgressBar.setProgress(position);

        currentTimeView.setText(formatTime(position));

        if (progressListener != null) {
            progressListener.onProgress(position);
        }
    }

    private String formatTime(int time) {
        if (timeFormat == null) {
            timeFormat = new SimpleDateFormat("mm:ss");
        }
        // offset by whole hours; only minutes and seconds are shown
        return timeFormat.format(new Date(time + 16 * 60 * 60 * 1000));
    }

    /**
     * Runs from onPrepared, so the loading indicator stays up until the player knows the duration.
     */
    private void setTotalTime(int duration) {
        hideLoading();
        totalTimeView.setText(formatTime(duration));
    }

    /**
     * Both seek-bar drags and the public seek helpers pass through here, so the seek listener sees
     * every seek.
     */
    private void seekTo(int position) {
        videoView.seekTo(position);
        if (seekBarChangedListener != null) {
            seekBarChangedListener.onSeekTo(position);
        }
    }

    private void initialize() {
        setBackgroundColor(Color.BLACK);
        // The inflated layout must provide every id looked up below, or the later listener setup
        // fails with null views.
        inflate(getContext(), R.layout.ho_layout_local_video, this);
        videoView = findViewById(R.id.vv);
        thumbView = findViewById(R.id.thumb);
        playButton = findViewById(R.id.start);
        seekBar = findViewById(R.id.progress);
        bottomProgressBar = findViewById(R.id.bottom_progressbar);
        loadingView = findViewById(R.id.loading);
        currentTimeView = findViewById(R.id.current);
        totalTimeView = findViewById(R.id.total);
        bottomLayout = findViewById(R.id.layout_bottom);

        setListeners();
    }

    private void setListeners() {
        // A clickable view consumes its touch events in super.onTouchEvent, so onTouchEvent also
        // receives the UP and CANCEL that schedule the auto-hide.
        setClickable(true);
        requestFocus();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                showControls();
                if (playStateListener != null) {
                    playStateListener.onPlayStateChanged(false);
                }
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        // The progress loop starts only here, once the duration is known, and not when playback is
        // first requested.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                int duration = mp.getDuration();
                setTotalTime(duration);
                handler.post(progressUpdater);
                if (playStateListener != null && isPlaying()) {
                    playStateListener.onPlayStateChanged(true);
                }
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek. The progress loop's own setProgress calls arrive with
                // fromUser false and would otherwise seek back to the current position every tick.
                if (fromUser) {
                    seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this flag is set, hideControls keeps postponing itself so the controls
                // stay up during a drag.
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                userSeeking = false;
            }
        });
    }

    private void hideLoading() {
        if (loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    private void showControls() {
        controlsVisible = true;
        // The icon is picked from the live player state, so showing the controls after completion
        // or a pause shows the play icon.
        playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_preview_pause : R.drawable.ic_preview_play);
        // Once hidePlayButton was called, the button is never shown again.
        if (!playButtonHidden) {
            playButton.setVisibility(VISIBLE);
        }
        bottomLayout.setVisibility(VISIBLE);
        // The thin bottom bar and the full control row are shown alternately.
        bottomProgressBar.setVisibility(GONE);
    }

    private void hideControls() {
        if (userSeeking) {
            scheduleHideControls();
            return;
        }
        controlsVisible = false;
        // A paused video keeps its play button on screen so it can be restarted.
        if (videoView.isPlaying()) {
            playButton.setVisibility(GONE);
        }
        bottomLayout.setVisibility(GONE);
        bottomProgressBar.setVisibility(VISIBLE);
    }

    private void scheduleHideControls() {
        // Uses a fresh Handler rather than the shared one, so removeCallbacks on the progress loop
        // does not cancel pending hides. Each call adds another hide 3000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                hideControls();
            }
        }, 3000);
    }

    /**
     * The path is loaded only on the first start after it is set. Later starts restart the
     * progress loop that pausing removed.
     */
    private void togglePlayback() {
        int icon;
        if (videoView.isPlaying()) {
            icon = R.drawable.ic_preview_play;
            videoView.pause();
            // Stops the polling loop while paused. The start branch posts it again.
            handler.removeCallbacks(progressUpdater);
            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(false);
            }
        } else {
            thumbView.setVisibility(GONE);
            if (pathLoaded) {
                handler.post(progressUpdater);
            } else {
                setVideoPath(videoPath);
                pathLoaded = true;
            }

            // The listener is told "playing" before start() is actually called.
            if (playStateListener != null) {
                playStateListener.onPlayStateChanged(true);
            }
            icon = R.drawable.ic_preview_pause;
            videoView.start();
            scheduleHideControls();
        }
        playButton.setImageResource(icon);
    }

    public void seekAndRefresh(int position) {
        seekTo(position);
        // Refreshes the bars and label at once instead of waiting for the next tick.
        progressUpdater.run();
    }

    /**
     * Loads the video now, so that it is prepared before the first play.
     */
    public void prepare() {
        setVideoPath(videoPath);
        pathLoaded = true;
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    /**
     * play and pause only call togglePlayback when the state needs to change, so repeated calls
     * are harmless.
     */
    public void play() {
        if (!videoView.isPlaying()) {
            togglePlayback();
        }
    }

    public void hidePlayButton() {
        playButtonHidden = true;
        playButton.setVisibility(GONE);
    }

    public void pause() {
        if (videoView.isPlaying()) {
            togglePlayback();
        }
    }

    /**
     * Pauses without touching the progress loop, the icon or the listeners, and remembers whether
     * the video was playing so resume can restore it.
     */
    public void pauseKeepingState() {
        wasPlayingBeforePause = videoView.isPlaying();
        if (wasPlayingBeforePause) {
            videoView.pause();
        }
    }

    /**
     * Returns true only when playback was restarted. Otherwise the cover is shown again over the
     * still frame.
     */
    public boolean resume() {
        if (wasPlayingBeforePause) {
            videoView.start();
            return true;
        } else {
            thumbView.setVisibility(VISIBLE);
            return false;
        }
    }

    /**
     * Ends playback and the polling loop. The pending auto-hide and auto-start posts are not
     * removed.
     */
    public void stop() {
        videoView.stopPlayback();
        handler.removeCallbacks(progressUpdater);
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (controlsVisible) {
                hideControls();
            } else {
                showControls();
            }
        } else if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action) {
            if (controlsVisible) {
                scheduleHideControls();
            }
        }
        return super.onTouchEvent(event);
    }

    public void setData(final String url, String coverUrl) {
        setData(url, coverUrl, 0, 0, 0);
    }

    /**
     * Resets pathLoaded, so the scheduled toggle loads this url into the player. The cover is read
     * as a local file path. A duration above zero fills the total label before the player is
     * prepared. Zero sizes make the video view fill its bounds.
     */
    public void setData(final String url, String coverUrl, int duration, int videoWidth, int videoHeight) {
        videoPath = url;
        pathLoaded = false;
        Glide.with(getContext())
                .load(new File(coverUrl))
                .into(thumbView);
        if (duration > 0) {
            if (timeFormat == null) {
                timeFormat = new SimpleDateFormat("mm:ss");
            }
            totalTimeView.setText(formatTime(duration));
        }
        videoView.setVideoSize(videoWidth, videoHeight);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                togglePlayback();
            }
        }, 500);
    }

    public void setOnCompletionListener(
            MediaPlayer.OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setOnPlayStateChangedListener(OnPlayStateChangedListener playStateChangedListener) {
        playStateListener = playStateChangedListener;
    }

    public void setOnProgressChangedListener(OnProgressChangedListener progressChangedListener) {
        progressListener = progressChangedListener;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangedListener seekBarChangedListener) {
        this.seekBarChangedListener = seekBarChangedListener;
    }

    public void setVideoPath(String path) {
        // A null path is ignored and keeps the previous one. pathLoaded is not changed here.
        if (path != null) {
            videoPath = path;
            videoView.setVideoPath(path);
        }
    }

    /**
     * Clearing pathLoaded makes the next start load the new path into the player. Until then, the
     * seek and refresh act on whatever the player currently holds.
     */
    public void setVideoPathAndPause(String path) {
        videoPath = path;
        pathLoaded = false;
        pause();
        seekTo(0);
        progressUpdater.run();
    }

    public void setVideoPathAndPlay(String path) {
        videoPath = path;
        // Pausing first means togglePlayback always takes its start branch.
        videoView.pause();
        setVideoPath(videoPath);
        togglePlayback();
    }

    /**
     * Receives the playback position in milliseconds on every progress tick.
     */
    public interface OnProgressChangedListener {
        void onProgress(int position);
    }

    /**
     * Receives true when playback is started through togglePlayback or the prepared callback, and
     * false on pause or completion.
     */
    public interface OnPlayStateChangedListener {
        void onPlayStateChanged(boolean isPlaying);
    }

    /**
     * Receives every seek position in milliseconds, from drags and from the public seek helpers.
     */
    public interface OnSeekBarChangedListener {
        void onSeekTo(int position);
    }
}
