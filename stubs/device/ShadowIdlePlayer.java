/*
 * Stand-in for the platform's media player in one respect Robolectric's differs from a device: a
 * player that was just created (no data source yet) ignores start, pause, stop and seekTo, as the
 * platform's does, where Robolectric's runs them and fails on the missing media. Everything else is
 * Robolectric's MediaPlayer. Registered in src/test/resources/robolectric.properties.
 */
package device;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class ShadowIdlePlayer extends ShadowMediaPlayer {

    @Implementation
    @Override
    protected void start() {
        if (getState() != State.IDLE) {
            super.start();
        }
    }

    @Implementation
    @Override
    protected void _pause() {
        if (getState() != State.IDLE) {
            super._pause();
        }
    }

    @Implementation
    @Override
    protected void _stop() {
        if (getState() != State.IDLE) {
            super._stop();
        }
    }

    @Implementation
    @Override
    protected void seekTo(int position) {
        if (getState() != State.IDLE) {
            super.seekTo(position);
        }
    }
}
