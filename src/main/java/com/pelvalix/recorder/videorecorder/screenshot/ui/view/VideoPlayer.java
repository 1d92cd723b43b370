/*
 * Builds one player widget from a video view, a seek bar with progress text and a play/pause
 * button inflated from a layout. setVideoPath or setVideoUri resets state and disables the
 * controls; the prepared callback then finds the duration, enables the controls, starts or pauses
 * playback and starts a one-second timer. The timer thread only posts a message; the handler, on
 * the thread that built the view, moves the seek bar and enforces an optional clip window. Button
 * clicks step through the integer playState, and the same handler hides the controls after
 * hideDelay until a touch on the video shows them again.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

import java.util.Timer;
import java.util.TimerTask;

public class VideoPlayer extends FrameLayout implements View.OnClickListener,
        View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener {

    private VideoView videoView;
    private SeekBar seekBar;
    private RelativeLayout progressContainer;
    private TextView progressText;
    private ImageView controllerView;
    private int videoWidth, videoHeight, duration;
    private String durationText;
    private String videoPath;
    private MediaPlayer mediaPlayer;
    private VideoPlayerCallback playerListener;
    /**
     * Set when a seek-bar drag starts, so releasing restarts playback only if it was running.
     */
    private boolean wasPlayingBeforeSeek;
    /**
     * Stops the same TimerTask being scheduled twice, which Timer rejects; reset clears it
     * together with the new task.
     */
    private boolean timerStarted;
    private boolean useLongTimeFormat;
    private long clipStartMs;
    private long clipDurationMs;
    private Timer progressTimer;
    private TimerTask progressTask;
    private final int progressMessageWhat = 1000;
    /**
     * 0 idle or after an error, 1 started by play, 2 paused, 3 resumed, 4 finished; onClick
     * branches on these values.
     */
    private int playState = 0;
    private boolean controlsVisible = true;
    private boolean autoPlay = true;
    /**
     * Milliseconds before the controls hide. Without XML attributes it stays 2000; with attributes
     * but no playerHideDelay it becomes 3 s, so 3000.
     */
    private int hideDelay = 2000;
    private boolean controllerAutoHide = true;

    public VideoPlayer(Context context) {
        this(context, null);
    }

    public VideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Reads the duration in ms from the file's metadata. A null path or any failure, such as an
     * unreadable file or a missing duration entry, gives 0, which the prepared callback takes as a
     * cue to ask the player instead.
     */
    private int parseDuration(String videoPath) {
        if (videoPath == null) {
            return 0;
        }
        long duration;
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(videoPath);
            duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
        return (int) duration;
    }

    /**
     * Whole seconds come from time / 1000. From one hour up the result is HH:MM:SS whatever milli
     * says; below that, milli adds tenths after a dot. Examples: 3725400 ms gives 01:02:05; 65400
     * ms gives 01:05.4 with milli and 01:05 without.
     */
    public static String formatTime(boolean milli, long time) {
        int total = (int) (time / 1000);
        if (total >= 60 * 60) {
            return (milli ? String.format("%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60, (int) (time % 1000 / 100))
                    : String.format("%02d:%02d:%02d", total / 3600, total % 3600 / 60, total % 60));
        } else {
            return (milli ? String.format("%02d:%02d.%d", total / 60, total % 60, (int) (time % 1000 / 100))
                    : String.format("%02d:%02d", total / 60, total % 60));
        }
    }

    /**
     * Events the player reports to its host; setControllerVisibility follows the show and hide
     * steps of the progress bar, so the host can show or hide its own controls with it.
     */
    public interface VideoPlayerCallback {

        public void onVideoPrepared();

        public void setControllerVisibility(int visibility);

        public void onVideoError(int what, int extra);

        public void onVideoCompletion();

        public void onVideoSeekComplete(int currentPos);

        public void onPlay();

        public void onPause();

        public void onResume();
    }

    /**
     * No-op adapter so a host overrides only the callbacks it needs.
     */
    public static class VideoPlayerListener implements VideoPlayerCallback {

        @Override
        public void onVideoPrepared() {
        }

        @Override
        public void setControllerVisibility(int visibility) {
        }

        @Override
        public void onVideoError(int what, int extra) {
        }

        @Override
        public void onVideoCompletion() {
        }

        @Override
        public void onVideoSeekComplete(int currentPos) {
        }

        @Override
        public void onPlay() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onResume() {
        }
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this FrameLayout, so
     * findViewById reaches them. controlsVisible must already hold its attribute value when the
     * last line runs, which is why readAttributes reads attributes first.
     */
    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.layout_video_player, this, true);
        videoView = findViewById(R.id.video_view);
        seekBar = findViewById(R.id.seek_bar);
        progressContainer = findViewById(R.id.progress_container);
        progressText = findViewById(R.id.progress_text);
        controllerView = findViewById(R.id.video_controller);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnInfoListener(infoListener);
        videoView.setOnErrorListener(errorListener);
        videoView.setOnCompletionListener(completionListener);
        videoView.setOnTouchListener(this);
        controllerView.setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        progressContainer.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VideoPlayer);
            autoPlay = typedArray.getBoolean(R.styleable.VideoPlayer_playerAutoPlay, true);
            controlsVisible = typedArray.getBoolean(R.styleable.VideoPlayer_playerShowControls, true);
            hideDelay = typedArray.getInt(R.styleable.VideoPlayer_playerHideDelay, 3) * 1000;
            typedArray.recycle();
        }

        initViews(context);

        videoWidth = 0;
        videoHeight = 0;
    }

    /**
     * The listener hears onPlay before playback starts; the pause icon is set without the
     * isPlaying check that pause and resume make.
     */
    public void play() {
        if (playerListener != null) {
            playerListener.onPlay();
        }
        videoView.start();
        playState = 1;
        controllerView.setImageResource(R.drawable.ic_preview_pause);
    }

    public void seekTo(int msec) {
        videoView.seekTo(msec);
    }

    public void pause() {
        if (playerListener != null) {
            playerListener.onPause();
        }
        videoView.pause();
        playState = 2;
        // The play icon appears only once VideoView reports it has stopped; playState is 2 either
        // way.
        if (!videoView.isPlaying()) {
            controllerView.setImageResource(R.drawable.ic_preview_play);
        }
    }

    public void resume() {
        if (playerListener != null) {
            playerListener.onResume();
        }
        videoView.start();
        // 3 rather than 1 marks a resume, but onClick treats both as playing.
        playState = 3;
        if (videoView.isPlaying()) {
            controllerView.setImageResource(R.drawable.ic_preview_pause);
        }
    }

    /**
     * Clears per-video state and builds a new timer and task, because a cancelled Timer or
     * TimerTask cannot be scheduled again. With timerStarted false, the next onPrepared schedules
     * the new task. durationText shows zero time until the new duration is known.
     */
    public void reset() {
        playState = 0;
        videoWidth = 0;
        videoHeight = 0;
        duration = 0;
        wasPlayingBeforeSeek = false;
        durationText = formatTime(useLongTimeFormat, duration);
        timerStarted = false;
        if (progressTask != null) {
            progressTask.cancel();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        progressTimer = new Timer();
        progressTask = new TimerTask() {
            @Override
            public void run() {
                progressHandler.sendEmptyMessage(progressMessageWhat);
            }
        };
        seekBar.setProgress(0);
    }

    public boolean isPlaying() {
        return this.videoView != null && videoView.isPlaying();
    }

    public int getCurrentPosition() {
        return videoView.getCurrentPosition();
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Created on the thread that constructs the view, so its messages run there; the timer thread
     * only sends an empty message with progressMessageWhat each second.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == progressMessageWhat) {
                // Nothing moves while paused; seeks update the bar through the seek-complete
                // listener instead.
                if (videoView.isPlaying()) {
                    int progress = videoView.getCurrentPosition();
                    seekBar.setProgress(progress);
                    // A clip window is active only when clipDurationMs > 0. With a 1 s tick it may
                    // overrun by up to a second. Example: setClipWindow(5000, 3000) pauses at the first tick
                    // at 8000 ms or later and returns to 5000.
                    if (clipDurationMs > 0 && progress >= clipStartMs + clipDurationMs) {
                        pause();
                        seekTo((int) clipStartMs);
                    }
                }
            }
        }
    };

    /**
     * Posted on progressHandler so removeCallbacks on the same handler can cancel it. The button
     * always hides; the progress bar and the host are changed only when controls are enabled.
     */
    private Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            controllerView.setVisibility(View.GONE);
            if (controlsVisible) {
                if (playerListener != null) {
                    playerListener.setControllerVisibility(View.GONE);
                }
                progressContainer.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // controllerView is disabled from loading until onPrepared, so clicks arrive only for a
        // prepared video.
        if (v.getId() == R.id.video_controller) {
            // Playing (1 or 3): cancel any pending hide, pause, and show all controls, returning
            // early so they stay up while paused.
            if (playState == 1 || playState == 3) {
                if (controllerAutoHide) {
                    progressHandler.removeCallbacks(hideControllerTask);
                }
                pause();
                controllerView.setVisibility(View.VISIBLE);
                if (controlsVisible) {
                    if (playerListener != null) {
                        playerListener.setControllerVisibility(View.VISIBLE);
                    }
                    progressContainer.setVisibility(View.VISIBLE);
                }
                return;
            } else if (playState == 2) {
                resume();
                if (!controllerAutoHide) {
                    return;
                }
            } else if (playState == 0 || playState == 4) {
                // Idle or finished; completion has already rewound to 0, so play starts from the
                // beginning.
                play();
                if (!controllerAutoHide) {
                    return;
                }
            } else {
                return;
            }
            // Reached only after resume or play with auto-hide on.
            progressHandler.postDelayed(hideControllerTask, hideDelay);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for timer updates and user drags alike, so the text follows the thumb while
        // dragging; progress is in ms.
        progressText.setText(String.format(getResources().getString(R.string.preview_progress_text),
                formatTime(useLongTimeFormat, progress),
                durationText));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses the VideoView directly rather than through pause, so playState, the icon and the
        // listener are left alone during the drag.
        wasPlayingBeforeSeek = videoView.isPlaying();
        videoView.pause();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to where the thumb was released; the seek-complete listener then syncs the bar and
        // tells the host.
        videoView.seekTo(this.seekBar.getProgress());
        if (wasPlayingBeforeSeek) {
            videoView.start();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only a hidden controller reacts: it reappears and the hide is rescheduled, with
        // removeCallbacks first so an older hide cannot fire early.
        if (controllerView.getVisibility() == View.GONE) {
            progressHandler.removeCallbacks(hideControllerTask);
            controllerView.setVisibility(View.VISIBLE);
            if (controlsVisible) {
                if (playerListener != null) {
                    playerListener.setControllerVisibility(View.VISIBLE);
                }
                progressContainer.setVisibility(View.VISIBLE);
            }
            if (controllerAutoHide) {
                progressHandler.postDelayed(hideControllerTask, hideDelay);
            }
        }
        // false leaves the event to VideoView's own touch handling.
        return false;
    }

    public void setClipWindow(long startMs, long durationMs) {
        this.clipStartMs = startMs;
        this.clipDurationMs = durationMs;
    }

    /**
     * Read by onClick and onTouch; the hide that onPrepared posts under autoPlay happens
     * regardless.
     */
    public void setControllerAutoHide(boolean controllerAutoHide) {
        this.controllerAutoHide = controllerAutoHide;
    }

    /**
     * Takes effect at the next formatTime call; durationText is formatted in reset and onPrepared,
     * so set this before loading a video for the total to match.
     */
    public void setUseLongTimeFormat(boolean useLongTimeFormat) {
        this.useLongTimeFormat = useLongTimeFormat;
    }

    /**
     * The path is kept so onPrepared can read the duration from metadata; the controls stay
     * disabled until then.
     */
    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
        reset();
        seekBar.setEnabled(false);
        controllerView.setEnabled(false);
        videoView.setVideoPath(videoPath);
    }

    /**
     * The progress tick's timer thread ends with the view: a new video (reset) makes a new one.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
    }

    public void setVideoPlayerListener(VideoPlayerCallback listener) {
        playerListener = listener;
    }

    public void setVideoUri(Uri uri) {
        // No file path: onPrepared takes the player's own duration.
        this.videoPath = null;
        reset();
        seekBar.setEnabled(false);
        controllerView.setEnabled(false);
        videoView.setVideoURI(uri);
    }

    /**
     * mediaPlayer is set only in onPrepared, so a volume set earlier is dropped rather than
     * stored.
     */
    public void setVolume(float volume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(final MediaPlayer mp) {

            mediaPlayer = mp;
            mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    // Syncs the bar after each completed seek, including drags and clip-window
                    // rewinds, since the tick skips paused playback.
                    seekBar.setProgress(videoView.getCurrentPosition());
                    if (playerListener != null) {
                        playerListener.onVideoSeekComplete(mp.getCurrentPosition());
                    }
                }
            });
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();

            // videoPath is set by setVideoPath and cleared by setVideoUri.
            duration = parseDuration(videoPath);
            // The metadata duration wins; a 0 from parseDuration, for a URI or a failed read,
            // falls back to the player's value.
            if (duration == 0) {
                duration = mp.getDuration();
            }
            durationText = formatTime(useLongTimeFormat, duration);
            progressText.setText(
                    String.format(getResources().getString(R.string.preview_progress_text),
                            formatTime(useLongTimeFormat,
                                    0),
                            durationText));
            // The bar works in milliseconds, matching getCurrentPosition and seekTo.
            seekBar.setMax(duration);
            controllerView.setEnabled(true);
            seekBar.setEnabled(true);
            if (playerListener != null) {
                playerListener.onVideoPrepared();
            }
            if (autoPlay) {
                // Hides the controls hideDelay ms after autoplay starts, even with auto-hide off.
                progressHandler.postDelayed(hideControllerTask, hideDelay);
                controllerView.setImageResource(R.drawable.ic_preview_pause);
                play();
            } else {
                controllerView.setImageResource(R.drawable.ic_preview_play);
                // start then pause leaves the player paused at the start with playState still 0,
                // so the first click calls play.
                mp.start();
                mp.pause();
            }
            if (!timerStarted) {
                // First tick at once, then every 1000 ms; the guard skips any later onPrepared
                // before the next reset.
                progressTimer.schedule(progressTask, 0, 1000);
                timerStarted = true;
            }
        }
    };

    private MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Each info code falls through to break, so nothing is done; returning true reports
            // the info as handled.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
                case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true tells VideoView the error is handled, so it shows no error dialog of
            // its own; playState 0 makes the next click call play.
            if (playerListener != null) {
                playerListener.onVideoError(what, extra);
            }
            playState = 0;
            return true;
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Rewinds video and bar to 0 so the next play starts over; state 4 routes the next
            // click to play.
            videoView.seekTo(0);
            seekBar.setProgress(0);
            controllerView.setImageResource(R.drawable.ic_preview_play);
            controllerView.setVisibility(View.VISIBLE);
            playState = 4;
            if (controlsVisible) {
                if (playerListener != null) {
                    playerListener.setControllerVisibility(View.VISIBLE);
                }
                progressContainer.setVisibility(View.VISIBLE);
            }
            if (playerListener != null) {
                playerListener.onVideoCompletion();
            }
        }
    };
}
