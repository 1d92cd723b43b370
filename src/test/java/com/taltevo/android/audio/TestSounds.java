package com.taltevo.android.audio;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Media files for the audio tests, made known to Robolectric's media shadows as a device would
 * read them: a WAV's PCM is its raw audio track, a video has a video track of empty samples and,
 * if asked, a raw audio track.
 */
public class TestSounds {

    /** Writes mono 44.1 kHz samples as a WAV at path and registers it. */
    public static String wav(String path, short[] samples) throws IOException {
        AudioConverter.writeWav(path, samples);
        register(path, samples.length * 1000L / AudioConverter.SAMPLE_RATE);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/raw", AudioConverter.SAMPLE_RATE, 1), bytes(samples));
        return path;
    }

    /** A video of durationMs at path; sound (mono 44.1 kHz) becomes its audio track unless null. */
    public static String video(String path, long durationMs, short[] sound) throws IOException {
        new File(path).getParentFile().mkdirs();
        new File(path).createNewFile();
        register(path, durationMs);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 640, 360);
        video.setLong(MediaFormat.KEY_DURATION, durationMs * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[4096]);
        if (sound != null) {
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                    MediaFormat.createAudioFormat("audio/raw", AudioConverter.SAMPLE_RATE, 1), bytes(sound));
        }
        return path;
    }

    private static void register(String path, long durationMs) {
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
    }

    public static byte[] bytes(short[] samples) {
        ByteBuffer buffer = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asShortBuffer().put(samples);
        return buffer.array();
    }

    /** count samples of value. */
    public static short[] tone(int count, int value) {
        short[] samples = new short[count];
        java.util.Arrays.fill(samples, (short) value);
        return samples;
    }
}
