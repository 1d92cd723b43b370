/*
 * Plays an edit playlist as one timeline: video items are cut from their files, and picture or
 * cover items are shown as a fading image timed by the wall clock. setPlaylistManager builds three
 * per-item arrays (start inside the file, duration, cumulative end) and must run before start,
 * pause and getCurrentPosition, which read the playlist at currentIndex. Once playback first
 * starts, a Timer posts every 100 ms to a Handler that runs updateProgress while playing.
 * updateProgress fades the image, reports the segment and total positions, and at a segment's end
 * sets segmentFinished and pauses, so onPlayStopped calls playNextSegment. setProgress maps a
 * global position to a segment and either seeks within it or prepares that segment.
 */
package com.welnedor.ss.ui.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.welnedor.ss.model.EditSettings;
import com.welnedor.ss.model.PlaylistManager;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SSExoPlayerView extends EasyExoPlayerView
{
    public interface ProgressListener
    {
        void onSegmentProgress(int segmentIndex, long timestamp);

        void onTotalProgress(long position, long duration);
    }

    public interface ErrorListener
    {
        void onError(String error);
    }

    public interface PlayStateListener
    {
        void onPlay();

        void onPause();
    }

    private PlaylistManager playlistManager;
    private long[] segmentDurations;
    /**
     * Cumulative end of each segment on the joined timeline; durations {3000, 5000} give {3000,
     * 8000}.
     */
    private long[] segmentOffsets;
    /**
     * Where each segment begins inside its source file, in ms; 0 for images.
     */
    private long[] segmentStarts;
    private long totalDuration;
    /**
     * Video file currently loaded in the player; a different path forces a source switch.
     */
    private String currentSourcePath;
    /**
     * Once playback first starts, it ticks every 100 ms on the timer's own thread.
     */
    private Timer progressTimer = new Timer();
    private TimerTask progressTask = new TimerTask()
    {
        @Override
        public void run()
        {
            progressHandler.sendEmptyMessage(0);
        }
    };
    /**
     * Created without a Looper argument, so it handles messages on the thread that built the view;
     * the progress work and view changes run there, not on the timer thread.
     */
    private Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (isPlaying())
            {
                updateProgress();
            }
        }
    };
    /**
     * Set when updateProgress passes a segment's end, so the stop that follows advances to the
     * next segment instead of reporting a pause.
     */
    private boolean segmentFinished;
    private boolean loop;
    private ProgressListener progressListener;
    private ErrorListener errorListener;
    private PlayStateListener playStateListener;
    private int currentIndex;
    private FrameLayout coverContainer;
    private ImageView coverImage;
    private long pendingSeekPosition;
    /**
     * Set by setProgress so that the pause it issues before a jump is not reported to the
     * PlayStateListener.
     */
    private boolean suppressCompletion;
    /**
     * Wall-clock time at which the image segment's position was 0.
     */
    private long segmentStartTime;
    private boolean timerStarted;

    public SSExoPlayerView(Context context)
    {
        super(context);
    }

    public SSExoPlayerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SSExoPlayerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Plays the playlist's items one after the other: a video item from its start to its end time,
     * a picture or cover item for the 3 s of its fade. The first item is shown, not played.
     */
    public void setPlaylistManager(PlaylistManager playlistManager)
    {
        this.playlistManager = playlistManager;
        int count = playlistManager.getItems().size();
        segmentStarts = new long[count];
        segmentDurations = new long[count];
        segmentOffsets = new long[count];
        totalDuration = 0;
        for (int i = 0; i < count; i++)
        {
            EditSettings settings = playlistManager.getItems().get(i);
            boolean video = settings.getType() == 0;
            segmentStarts[i] = video ? (long) (settings.getStartTime() * 1000) : 0;
            segmentDurations[i] = video ? (long) ((settings.getEndTime() - settings.getStartTime()) * 1000) : 3000;
            totalDuration += segmentDurations[i];
            segmentOffsets[i] = totalDuration;
        }
        // The cover layer is added once and reused for every later playlist.
        if (coverContainer == null)
        {
            coverContainer = new FrameLayout(getContext());
            coverImage = new ImageView(getContext());
            coverContainer.addView(coverImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(coverContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        currentIndex = 0;
        // Cleared so that the first video segment always loads its file.
        currentSourcePath = null;
        // Shows the first segment paused at its start; at least one item is needed, because index
        // 0 is read.
        prepareSegment(segmentStarts[0], false);
    }

    private void prepareSegment(long segmentPos, boolean play)
    {
        EditSettings settings = playlistManager.getItems().get(currentIndex);
        if (settings.getType() == 0)
        {
            // 视频片段
            coverContainer.setVisibility(GONE);
            seekInSegment(segmentPos, play);
        } else
        {
            // 图文片段
            player.stop();
            prepared = false;
            File coverFile;
            // Type 1 shows its image path; any other non-video type shows its cover path.
            if (settings.getType() == 1)
            {
                coverFile = new File(settings.getImagePath());
            } else
            {
                coverFile = new File(settings.getCoverPath());
            }
            coverImage.setImageURI(Uri.fromFile(coverFile));
            coverContainer.setVisibility(VISIBLE);
            // Starts transparent; updateProgress fades it in.
            coverImage.setAlpha(0f);
            // The image's clock starts segmentPos into the segment.
            segmentStartTime = System.currentTimeMillis() - segmentPos;

            // For an image only the flag is set; its clock is already running.
            playing = play;
        }
    }

    private void seekInSegment(long pos, boolean play)
    {
        String sourcePath = playlistManager.getItems().get(currentIndex).getVideoPath();
        // Same file: seek inside it without reloading.
        if (sourcePath.equals(currentSourcePath))
        {
            seek(pos, play);
            if (!play)
            {
                pendingSeekPosition = pos;
            }
        } else
        {
            currentSourcePath = sourcePath;
            playSource(currentSourcePath, pos, play);
        }
    }

    private void updateProgress()
    {
        // For an image this is the ms elapsed since segmentStartTime.
        long exactPosition = getCurrentPosition();

        EditSettings settings = playlistManager.getItems().get(currentIndex);
        if (settings.getType() != 0) // 图文
        {
            // 渐变效果, 动画时长是1秒, 显示区间是[1, 2]秒，左右毗邻的显示区间为0~1秒和2~3秒
            float alpha;
            // Example: 2500 ms gives (3000 - 2500) / 1000 = 0.5.
            if (exactPosition <= 1000)
            {
                alpha = exactPosition / 1000f;
            } else if (exactPosition < 2000)
            {
                alpha = 1f;
            } else if (exactPosition > 3000)
            {
                alpha = 0f;
            } else
            {
                alpha = (3000 - exactPosition) / 1000f;
            }
            coverImage.setAlpha(alpha);
        }

        if (progressListener != null)
        {
            progressListener.onSegmentProgress(currentIndex, exactPosition);

            long previousPosition = 0;
            // 和之前的时长相加，得到总的时长
            if (currentIndex >= 1)
            {
                previousPosition = segmentOffsets[currentIndex - 1];
            }
            // Example: durations {3000, 5000}, with the second segment starting 10000 ms into its
            // file and position 11500, give 3000 + 1500 = 4500 of 8000. A position before the
            // segment's start is clamped to 0.
            long relativePosition = exactPosition - segmentStarts[currentIndex];
            if (relativePosition < 0)
            {
                relativePosition = 0;
            }
            long realPosition = previousPosition + relativePosition;
            progressListener.onTotalProgress(realPosition, totalDuration);
        }

        // 进入下一片段
        if (exactPosition > segmentStarts[currentIndex] + segmentDurations[currentIndex])
        {
            segmentFinished = true;
            pause();
        }
    }

    private void playNextSegment()
    {
        segmentFinished = false;
        boolean autoPlay;
        // After the last segment, playback wraps to the first one, which plays only when loop is
        // set.
        if (currentIndex < segmentStarts.length - 1)
        {
            currentIndex++;
            autoPlay = true;
        } else
        {
            currentIndex = 0;
            autoPlay = loop;
        }

        prepareSegment(segmentStarts[currentIndex], autoPlay);
    }

    @Override
    public void start(long position, boolean play)
    {
        // For an image the clock was set in prepareSegment, so only the playing flag changes.
        EditSettings settings = playlistManager.getItems().get(currentIndex);
        if (settings.getType() == 0) // 原始视频
        {
            super.start(position, play);
        } else // 图片
        {
            playing = play;
        }

        if (!play)
        {
            pendingSeekPosition = position;
        }
    }

    public void playSource(String source, long fromPos, boolean autoStart)
    {
        setVideoSource(source);
        start(fromPos, autoStart);
    }

    @Override
    public void pause()
    {
        // An image segment has nothing in the player to pause, so the stop is reported here by
        // hand.
        EditSettings settings = playlistManager.getItems().get(currentIndex);
        if (settings.getType() == 0) // 原始视频
        {
            super.pause();
        } else // 图片
        {
            playing = false;
            onPlayStopped();
        }
    }

    @Override
    void onPlayStarted()
    {
        // The task is scheduled only once, since the same TimerTask cannot be scheduled twice.
        if (!timerStarted)
        {
            progressTimer.schedule(progressTask, 0, 100);
            timerStarted = true;
        }

        if (isPlaying())
        {
            if (playStateListener != null)
            {
                playStateListener.onPlay();
            }
        }
    }

    @Override
    void onPlayStopped()
    {
        // A finished segment takes priority over suppressCompletion.
        if (segmentFinished)
        {
            playNextSegment();
        } else
        {
            if (suppressCompletion)
            {
                suppressCompletion = false;
            } else
            {
                if (playStateListener != null)
                {
                    playStateListener.onPause();
                }
            }
        }
    }

    @Override
    void onPlayEnded()
    {
        // Reaching the end of the file also advances to the next segment.
        playNextSegment();
    }

    /**
     * The timer's thread would post for this view forever; it ends with the view.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        progressTimer.cancel();
    }

    @Override
    public long getCurrentPosition()
    {
        EditSettings settings = playlistManager.getItems().get(currentIndex);
        if (settings.getType() == 0) // 原始视频
        {
            return super.getCurrentPosition();
        } else // 图片
        {
            return System.currentTimeMillis() - segmentStartTime;
        }
    }

    public long getTotalDuration()
    {
        return totalDuration;
    }

    @Override
    public void onPlayerError(ExoPlaybackException e)
    {
        super.onPlayerError(e);

        if (errorListener != null)
        {
            // A null error is reported as an empty string.
            errorListener.onError(e == null ? "" : e.getMessage());
        }
    }

    public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    public void setOnPlayErrorListener(ErrorListener listener)
    {
        this.errorListener = listener;
    }

    public void setOnPlayStateChangeListener(PlayStateListener listener)
    {
        playStateListener = listener;
    }

    public void setOnProgressChangeListener(ProgressListener listener)
    {
        this.progressListener = listener;
    }

    /**
     * Maps a global position to a segment and an offset. Durations {3000, 5000} with progress 4000
     * give index 1 and offset 1000, played from the segment's start in its file plus 1000. Progress
     * at or past the total gives -1 and nothing happens.
     */
    public void setProgress(long progress, boolean play)
    {
        int index = -1;
        long relativeProgress = progress;
        for (int i = 0; i < segmentDurations.length; i++)
        {
            if (relativeProgress < segmentDurations[i])
            {
                index = i;
                break;
            }
            relativeProgress -= segmentDurations[i];
        }
        // Only a video jump within the current segment is a plain seek; an image segment is
        // prepared again so its clock restarts at the new offset.
        if (index == currentIndex && playlistManager.getItems().get(currentIndex).getType() == 0)
        {
            // 在当前片段内移动
            seek(segmentStarts[index] + relativeProgress, play);
        } else
        {
            // 选择播放哪个片段
            if (index >= 0)
            {
                // Pausing first ends the old segment; suppressCompletion keeps this stop from
                // being reported as a user pause.
                suppressCompletion = true;
                pause();
                currentIndex = index;
                prepareSegment(segmentStarts[index] + relativeProgress, play);
            }
        }
    }
}
