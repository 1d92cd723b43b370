/*
 * Stand-in for the outside short-video SDK (com.qiniu.pili.droid.shortvideo), which no registry
 * serves: only the members the app calls.
 * Previews a video on a GLSurfaceView with overlays and saves the edited result. The stand-in
 * plays the source with Android's MediaPlayer on the view's surface (where the device can open it;
 * otherwise a clock runs in its place), puts the overlay views over the preview in the view's
 * parent and shows each only within its timeline. All times it takes and gives are in the video as
 * trimmed so far by setVideoRange, so a later range lies inside the earlier one. save() copies that
 * range to the destination (see RemuxJob); drawing the overlays into the file would need a
 * renderer, so the file has the video alone.
 */
package com.qiniu.pili.droid.shortvideo;

import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class PLShortVideoEditor {
    private static final long TICK_MS = 100;

    private final GLSurfaceView surfaceView;
    private final PLVideoEditSetting setting;
    private PLVideoPlayerListener playerListener;
    private PLVideoSaveListener saveListener;
    private PLVideoEncodeSetting encodeSetting;

    private final Handler handler = new Handler(Looper.getMainLooper());
    // Each overlay's {begin, duration} in ms.
    private final Map<View, long[]> timelines = new HashMap<>();
    private MediaPlayer player;
    private long rangeBeginMs;
    private long rangeEndMs;
    private boolean playing;
    // The clock used without a player: the position at clockStart (uptime) and, while playing, since.
    private long clockPosition;
    private long clockStart;
    private RemuxJob saveJob;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (playing && getCurrentPosition() >= getDurationMs()) {
                // The range plays in a loop.
                seekTo(0);
                if (playerListener != null) {
                    playerListener.onCompletion();
                }
            }
            showOverlays(getCurrentPosition());
            if (playing) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public PLShortVideoEditor(GLSurfaceView surfaceView, PLVideoEditSetting setting) {
        this.surfaceView = surfaceView;
        this.setting = setting;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(setting.sourceFilepath);
            rangeEndMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            rangeEndMs = 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(setting.sourceFilepath);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            player.release();
            player = null;
        }
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    public void setVideoPlayerListener(PLVideoPlayerListener listener) {
        playerListener = listener;
    }

    public void setVideoSaveListener(PLVideoSaveListener listener) {
        saveListener = listener;
    }

    public void setVideoEncodeSetting(PLVideoEncodeSetting setting) {
        encodeSetting = setting;
    }

    /** Only null (no filter, effect or music) is asked for, which is what the stand-in plays. */
    public void setBuiltinFilter(String filter) {
    }

    public void setMVEffect(String mvPath, String maskPath) {
    }

    public void setAudioMixFile(String path) {
    }

    public long getDurationMs() {
        return rangeEndMs - rangeBeginMs;
    }

    public long getCurrentPosition() {
        long position = player != null ? player.getCurrentPosition() - rangeBeginMs
                : clockPosition + (playing ? SystemClock.uptimeMillis() - clockStart : 0);
        return Math.max(0, Math.min(position, getDurationMs()));
    }

    public void seekTo(int positionMs) {
        clockPosition = positionMs;
        clockStart = SystemClock.uptimeMillis();
        if (player != null) {
            player.seekTo((int) (rangeBeginMs + positionMs));
        }
        showOverlays(positionMs);
    }

    public void setVideoRange(long beginMs, long endMs) {
        rangeEndMs = Math.min(rangeEndMs, rangeBeginMs + endMs);
        rangeBeginMs = Math.min(rangeEndMs, rangeBeginMs + beginMs);
        seekTo(0);
    }

    public void addImageView(PLImageView view) {
        ((ViewGroup) surfaceView.getParent()).addView(view);
        timelines.put(view, new long[]{0, Long.MAX_VALUE});
    }

    public void removeImageView(PLImageView view) {
        removeView(view);
    }

    public void removeTextView(PLTextView view) {
        removeView(view);
    }

    public void removePaintView(PLPaintView view) {
        removeView(view);
    }

    private void removeView(View view) {
        timelines.remove(view);
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** A null view has no timeline to set. */
    public void setViewTimeline(View view, long beginMs, long durationMs) {
        if (view != null && timelines.containsKey(view)) {
            timelines.put(view, new long[]{beginMs, durationMs});
            showOverlays(getCurrentPosition());
        }
    }

    private void showOverlays(long position) {
        for (Map.Entry<View, long[]> entry : timelines.entrySet()) {
            long[] timeline = entry.getValue();
            boolean shown = position >= timeline[0] && position - timeline[0] < timeline[1];
            entry.getKey().setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Plays the range from its start. */
    public void startPlayback() {
        seekTo(0);
        resumePlayback();
    }

    public void resumePlayback() {
        clockStart = SystemClock.uptimeMillis();
        if (player != null) {
            player.start();
        }
        playing = true;
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void pausePlayback() {
        clockPosition = getCurrentPosition();
        playing = false;
        if (player != null) {
            player.pause();
        }
    }

    public void stopPlayback() {
        pausePlayback();
        seekTo(0);
    }

    public void save() {
        saveJob = new RemuxJob(Collections.singletonList(setting.sourceFilepath), rangeBeginMs, rangeEndMs, 0,
                setting.destFilepath, saveListener);
        saveJob.start();
    }

    public void cancelSave() {
        if (saveJob != null) {
            saveJob.cancel();
        }
    }
}
