package com.welnedor.ss.ui.view;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.File;

/**
 * A video view on ExoPlayer: plays one file at a time on a TextureView, and tells its subclass when
 * playback starts, stops (a pause or an error) and reaches the end.
 */
public class EasyExoPlayerView extends FrameLayout implements Player.Listener {

    ExoPlayer player;
    boolean prepared;
    boolean playing;

    public EasyExoPlayerView(Context context) {
        this(context, null);
    }

    public EasyExoPlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyExoPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TextureView textureView = new TextureView(context);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new ExoPlayer.Builder(context).build();
        player.setVideoTextureView(textureView);
        player.addListener(this);
    }

    void setVideoSource(String path) {
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(new File(path))));
        prepared = false;
    }

    /** Plays, or with play false only shows, the source from the position in ms. */
    public void start(long position, boolean play) {
        if (!prepared) {
            player.prepare();
            prepared = true;
        }
        seek(position, play);
    }

    void seek(long position, boolean play) {
        player.seekTo(position);
        player.setPlayWhenReady(play);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        playing = isPlaying;
        if (isPlaying) {
            onPlayStarted();
        } else if (player.getPlaybackState() != Player.STATE_ENDED) {
            onPlayStopped();
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            playing = false;
            onPlayEnded();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        onPlayerError(error instanceof ExoPlaybackException ? (ExoPlaybackException) error : null);
    }

    /** The source could not be played; it is prepared again on the next start. */
    public void onPlayerError(ExoPlaybackException e) {
        playing = false;
        prepared = false;
    }

    void onPlayStarted() {
    }

    void onPlayStopped() {
    }

    void onPlayEnded() {
    }
}
