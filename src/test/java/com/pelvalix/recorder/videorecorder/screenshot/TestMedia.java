package com.pelvalix.recorder.videorecorder.screenshot;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import device.ShadowMp4Metadata;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's media framework for the tests and StartApp, which Robolectric's own media shadows
 * don't give: short videos made here (a video and an audio track of timed samples, 10 a second,
 * a key frame each second) that MediaExtractor reads sample by sample with their times,
 * MediaMetadataRetriever reads as metadata and frames (a colour that changes with the time) and
 * MediaPlayer knows the length of; what MediaMuxer writes becomes such a video too, its file the
 * bytes of the samples it was given, one after another. Use with
 * {@code @Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})}.
 */
public class TestMedia {
    private static final long FRAME_US = 100_000;
    private static final Map<String, Video> VIDEOS = new ConcurrentHashMap<>();
    /** A pause after each sample read, so that a test can cancel a job while it runs. */
    public static volatile long readDelayMs;

    public static class Video {
        final List<MediaFormat> formats = new ArrayList<>();
        final List<List<long[]>> samples = new ArrayList<>(); // {timeUs, flags}
        final List<List<byte[]>> data = new ArrayList<>(); // each sample's bytes
        int width;
        int height;
        int rotation;

        public long durationMs() {
            long last = -FRAME_US;
            for (List<long[]> track : samples) {
                for (long[] sample : track) {
                    last = Math.max(last, sample[0]);
                }
            }
            return (last + FRAME_US) / 1000;
        }

        public int getRotation() {
            return rotation;
        }

        void register(String path) throws IOException {
            try (FileOutputStream out = new FileOutputStream(path)) {
                for (List<byte[]> track : data) {
                    for (byte[] sample : track) {
                        out.write(sample);
                    }
                }
            }
            know(path);
        }

        /**
         * Adds a track of format: count timed samples, 10 a second, a key frame each second (each
         * one if allKeys), the i-th holding sample.apply(i).
         */
        void addTrack(MediaFormat format, int count, boolean allKeys, IntFunction<byte[]> sample) {
            List<long[]> times = new ArrayList<>();
            List<byte[]> bytes = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                times.add(new long[]{i * FRAME_US, allKeys || i % 10 == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0});
                bytes.add(sample.apply(i));
            }
            formats.add(format);
            samples.add(times);
            data.add(bytes);
        }

        /** The media shadows learn this video under path. */
        void know(String path) {
            for (MediaFormat format : formats) {
                format.setLong(MediaFormat.KEY_DURATION, durationMs() * 1000);
            }
            VIDEOS.put(path, this);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo((int) durationMs(), 0));
        }
    }

    /** Writes a video of durationMs at width x height to path, and returns the path. */
    public static String makeVideo(String path, long durationMs, int width, int height) throws IOException {
        Video video = new Video();
        video.width = width;
        video.height = height;
        int count = (int) ((durationMs * 1000 + FRAME_US - 1) / FRAME_US);
        video.addTrack(MediaFormat.createVideoFormat("video/avc", width, height), count, false, i -> new byte[500]);
        video.addTrack(MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), count, true, i -> new byte[100]);
        video.register(path);
        return path;
    }

    /**
     * Reads the file at path, a video of one's own, as a video of durationMs at width x height: one
     * video track of timed samples, 10 a second, a key frame each second, that hold the file's bytes
     * in turn.
     */
    public static void readVideo(String path, long durationMs, int width, int height) throws IOException {
        byte[] bytes = Files.readAllBytes(Paths.get(path));
        Video video = new Video();
        video.width = width;
        video.height = height;
        int count = (int) Math.max(1, durationMs * 1000 / FRAME_US);
        video.addTrack(MediaFormat.createVideoFormat("video/avc", width, height), count, false,
                i -> Arrays.copyOfRange(bytes, (int) ((long) bytes.length * i / count), (int) ((long) bytes.length * (i + 1) / count)));
        video.know(path);
    }

    public static Video get(String path) {
        return VIDEOS.get(path);
    }

    /**
     * Runs the main looper (its clock too, so that layout passes come) until the condition holds,
     * while the media jobs work on their threads.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Other files are read from what Robolectric's own shadow was told of them. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private Video video;
        private int track = -1;
        private int index;

        @Implementation
        protected void setDataSource(String path) {
            video = VIDEOS.get(path);
            if (video == null) {
                super.setDataSource(path);
            }
            if (video == null && super.getTrackCount() == 0) {
                Extractor.<RuntimeException>fail(new IOException("not a video: " + path));
            }
        }

        /** Throws the IOException that MediaExtractor.setDataSource declares (the shadow it extends does not). */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void fail(Throwable error) throws T {
            throw (T) error;
        }

        @Implementation
        protected int getTrackCount() {
            if (video == null) {
                return super.getTrackCount();
            }
            return video.formats.size();
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            if (video == null) {
                return super.getTrackFormat(index);
            }
            return new MediaFormat(video.formats.get(index));
        }

        @Implementation
        protected void selectTrack(int index) {
            if (video == null) {
                super.selectTrack(index);
            }
            track = index;
            this.index = 0;
        }

        @Implementation
        protected void unselectTrack(int index) {
            if (video == null) {
                super.unselectTrack(index);
            }
            track = -1;
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            if (video == null) {
                return;
            }
            List<long[]> samples = video.samples.get(track);
            index = 0;
            for (int i = 0; i < samples.size() && samples.get(i)[0] <= timeUs; i++) {
                if ((samples.get(i)[1] & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                    index = i;
                }
            }
        }

        private long[] sample() {
            List<long[]> samples = track < 0 || video == null ? null : video.samples.get(track);
            return samples == null || index >= samples.size() ? null : samples.get(index);
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (video == null) {
                return super.readSampleData(buffer, offset);
            }
            long[] sample = sample();
            if (sample == null) {
                return -1;
            }
            byte[] bytes = video.data.get(track).get(index);
            buffer.position(offset);
            buffer.put(bytes);
            try {
                Thread.sleep(readDelayMs);
            } catch (InterruptedException ignored) {
            }
            return bytes.length;
        }

        @Implementation
        protected long getSampleTime() {
            long[] sample = sample();
            return sample == null ? (video == null ? 0 : -1) : sample[0];
        }

        @Implementation
        protected int getSampleFlags() {
            long[] sample = sample();
            return sample == null ? 0 : (int) sample[1];
        }

        @Implementation
        protected int getSampleTrackIndex() {
            if (video == null) {
                return super.getSampleTrackIndex();
            }
            return sample() == null ? -1 : track;
        }

        @Implementation
        protected boolean advance() {
            if (video == null) {
                return super.advance();
            }
            index++;
            return sample() != null;
        }

        @Implementation
        protected void release() {
        }
    }

    @Implements(MediaMuxer.class)
    public static class Muxer {
        private String path;
        private final Video video = new Video();

        @Implementation
        protected void __constructor__(String path, int format) throws IOException {
            this.path = path;
            new FileOutputStream(path).close();
        }

        @Implementation
        protected int addTrack(MediaFormat format) {
            video.addTrack(new MediaFormat(format), 0, false, null);
            if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                video.width = format.getInteger(MediaFormat.KEY_WIDTH);
                video.height = format.getInteger(MediaFormat.KEY_HEIGHT);
            }
            return video.formats.size() - 1;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
            video.rotation = degrees;
        }

        @Implementation
        protected void start() {
        }

        @Implementation
        protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
            video.samples.get(track).add(new long[]{info.presentationTimeUs, info.flags});
            byte[] bytes = new byte[info.size];
            ByteBuffer sample = buffer.duplicate();
            sample.position(info.offset);
            sample.get(bytes);
            video.data.get(track).add(bytes);
        }

        /** As a device's MP4 writer, the file's timeline starts at its first sample. */
        @Implementation
        protected void stop() throws IOException {
            long first = Long.MAX_VALUE;
            for (List<long[]> track : video.samples) {
                for (long[] sample : track) {
                    first = Math.min(first, sample[0]);
                }
            }
            for (List<long[]> track : video.samples) {
                for (long[] sample : track) {
                    sample[0] -= first;
                }
            }
            video.register(path);
        }

        @Implementation
        protected void release() {
        }
    }

    /** Other files keep what Robolectric's own shadow was told of them, or what their MP4 headers give. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMp4Metadata {
        private Video video;

        @Implementation
        protected void setDataSource(String path) {
            video = VIDEOS.get(path);
            if (video == null) {
                super.setDataSource(path);
            }
        }

        @Implementation
        protected String extractMetadata(int key) {
            if (video == null) {
                return super.extractMetadata(key);
            }
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return String.valueOf(video.durationMs());
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return String.valueOf(video.width);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return String.valueOf(video.height);
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return String.valueOf(video.rotation);
                case MediaMetadataRetriever.METADATA_KEY_BITRATE:
                    return "2000000";
                default:
                    return null;
            }
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (video == null) {
                return super.getFrameAtTime(timeUs, option);
            }
            if (timeUs < 0 || timeUs > video.durationMs() * 1000) {
                return null;
            }
            boolean turned = video.rotation % 180 != 0;
            Bitmap frame = Bitmap.createBitmap(turned ? video.height : video.width, turned ? video.width : video.height,
                    Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.HSVToColor(new float[]{timeUs / 1000f / video.durationMs() * 360, 1, 1}));
            return frame;
        }

        @Implementation
        protected Bitmap getFrameAtTime(long timeUs) {
            return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        }

        @Implementation
        protected Bitmap getFrameAtTime() {
            return getFrameAtTime(0);
        }

        @Implementation
        protected void release() {
        }
    }
}
