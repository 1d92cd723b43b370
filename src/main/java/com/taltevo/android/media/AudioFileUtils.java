/*
 * Builds MP4 files in three ways. muxAudioVideo uses mp4parser to wrap a raw H.264 stream, timed
 * to fill a given duration, and an optional raw AAC stream. extractAudio copies a video's audio
 * samples unchanged into a new MPEG-4 file. mergeAudio joins a video's own video samples with a
 * WAV sound that it first trims to the video's length and encodes to AAC. Both MediaExtractor
 * paths use copySamples to drain one track into a started MediaMuxer, and every track is added
 * before the muxer starts.
 */
package com.taltevo.android.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.AACTrackImpl;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;
import com.taltevo.android.audio.AudioConverter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Muxes a raw H.264 stream and an optional raw AAC stream into an MP4; takes the sound out of a
 * video, and gives a video a new sound.
 */
public class AudioFileUtils {
    /**
     * Wait in microseconds (10 ms) for each dequeue call in encodeAac; a timeout just sends the
     * loop round again.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * Returns the output path, or null when the streams could not be read. aacPath may be null
     * for a video without sound. The frames are spread evenly over durationSeconds.
     */
    public static String muxAudioVideo(String h264Path, double durationSeconds, String aacPath, String outputPath) {
        try {
            int frames;
            // The stream is parsed once only to count its frames, because the second track's
            // timing needs that count; this first source is closed right after.
            try (FileDataSourceImpl source = new FileDataSourceImpl(h264Path)) {
                frames = new H264TrackImpl(source).getSamples().size();
            }
            Movie movie = new Movie();
            // Each frame lasts frametick / timescale = (duration in ms) / (frames * 1000) seconds.
            movie.addTrack(new H264TrackImpl(new FileDataSourceImpl(h264Path), "eng",
                    frames * 1000L, (int) Math.round(durationSeconds * 1000)));
            // Without an AAC path the MP4 holds only the video track.
            if (aacPath != null) {
                movie.addTrack(new AACTrackImpl(new FileDataSourceImpl(aacPath)));
            }
            Container mp4 = new DefaultMp4Builder().build(movie);
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                mp4.writeContainer(out.getChannel());
            }
            return outputPath;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Copies the audio track of the video into an M4A file at audioPath.
     */
    public static void extractAudio(String videoPath, String audioPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            // A negative index is treated below as the video having no audio track.
            int track = AudioConverter.findTrack(extractor, "audio/");
            if (track < 0) {
                throw new IOException("no audio track: " + videoPath);
            }
            // The source track's format is passed through, so the samples keep their codec and
            // nothing is decoded or encoded.
            MediaMuxer muxer = new MediaMuxer(audioPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int outTrack = muxer.addTrack(extractor.getTrackFormat(track));
            muxer.start();
            // Samples can only be written between start and stop.
            copySamples(extractor, track, muxer, outTrack);
            muxer.stop();
            muxer.release();
        } catch (RuntimeException e) {
            // Media framework errors arrive as RuntimeException; wrapping them leaves IOException
            // as the only failure callers see.
            throw new IOException(e);
        } finally {
            // The extractor is released on every path, including the early throw for a missing
            // track.
            extractor.release();
        }
    }

    /**
     * Writes outputPath: the video track of videoPath, with the WAV sound (AudioConverter's form)
     * encoded to AAC as its only audio track, cut to the video's length.
     */
    public static void mergeAudio(String videoPath, String soundPath, String outputPath) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(videoPath);
            int track = AudioConverter.findTrack(extractor, "video/");
            if (track < 0) {
                throw new IOException("no video track: " + videoPath);
            }
            MediaFormat videoFormat = extractor.getTrackFormat(track);
            short[] sound = AudioConverter.readWav(soundPath);
            if (videoFormat.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds, so 5,000,000 becomes 5000 ms before toSamples
                // turns it into a sample count.
                int length = AudioConverter.toSamples(videoFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
                // Only a longer sound is cut; a shorter one is kept whole and ends before the
                // video does.
                if (length < sound.length) {
                    short[] cut = new short[length];
                    System.arraycopy(sound, 0, cut, 0, length);
                    sound = cut;
                }
            }
            // samples and infos are filled in step, so entry i of one belongs to entry i of the
            // other.
            List<byte[]> samples = new ArrayList<>();
            List<MediaCodec.BufferInfo> infos = new ArrayList<>();
            // Encoding finishes before the muxer exists, because addTrack needs the encoder's
            // output format, which is returned only at end of stream.
            MediaFormat audioFormat = encodeAac(sound, samples, infos);

            MediaMuxer muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The extractor's own video format is added, so the video samples are copied without
            // re-encoding.
            int videoTrack = muxer.addTrack(videoFormat);
            int audioTrack = muxer.addTrack(audioFormat);
            muxer.start();
            // All video is written first and then all audio; each sample carries its own
            // timestamp.
            copySamples(extractor, track, muxer, videoTrack);
            for (int i = 0; i < samples.size(); i++) {
                muxer.writeSampleData(audioTrack, ByteBuffer.wrap(samples.get(i)), infos.get(i));
            }
            muxer.stop();
            muxer.release();
        } catch (RuntimeException e) {
            throw new IOException(e);
        } finally {
            extractor.release();
        }
    }

    /**
     * Copies each sample of one extractor track, with its time and flags, into outTrack of a
     * started muxer. The track is selected only for the copy, so the same extractor can be used
     * again afterwards.
     */
    private static void copySamples(MediaExtractor extractor, int track, MediaMuxer muxer, int outTrack) {
        MediaFormat format = extractor.getTrackFormat(track);
        // Without KEY_MAX_INPUT_SIZE, one 1,048,576-byte buffer is used for every sample.
        int size = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : 1024 * 1024;
        ByteBuffer buffer = ByteBuffer.allocate(size);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        extractor.selectTrack(track);
        while (true) {
            int read = extractor.readSampleData(buffer, 0);
            // A negative size marks the end of the selected track.
            if (read < 0) {
                break;
            }
            // Offset 0, because readSampleData fills the buffer from its start; the buffer is then
            // reused for the next sample.
            info.set(0, read, extractor.getSampleTime(), extractor.getSampleFlags());
            muxer.writeSampleData(outTrack, buffer, info);
            extractor.advance();
        }
        extractor.unselectTrack(track);
    }

    /**
     * Encodes mono PCM at AudioConverter.SAMPLE_RATE to AAC; the encoded samples go to samples and
     * infos, and the encoder's output format is returned.
     */
    private static MediaFormat encodeAac(short[] pcm, List<byte[]> samples, List<MediaCodec.BufferInfo> infos)
            throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, AudioConverter.SAMPLE_RATE, 1);
        // Mono AAC-LC at 128 kbit/s and the shared sample rate.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int next = 0;
            boolean inputDone = false;
            // Feeding and draining alternate in one loop, which ends only when an output buffer
            // carries END_OF_STREAM.
            while (true) {
                if (!inputDone) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer input = encoder.getInputBuffer(index);
                        // Each short takes two bytes, so a 4096-byte buffer holds 2048 samples;
                        // the last buffer takes whatever is left.
                        int count = Math.min(input.remaining() / 2, pcm.length - next);
                        for (int i = 0; i < count; i++) {
                            // Low byte first, then high byte: 16-bit little-endian PCM.
                            input.put((byte) pcm[next + i]).put((byte) (pcm[next + i] >> 8));
                        }
                        // The time of this buffer's first sample; at a rate of 44100, next = 22050
                        // gives 500000 µs.
                        long timeUs = next * 1000000L / AudioConverter.SAMPLE_RATE;
                        next += count;
                        // The buffer holding the last sample carries END_OF_STREAM. For an empty
                        // pcm, count is 0 and the first buffer is an empty end-of-stream buffer.
                        inputDone = next >= pcm.length;
                        encoder.queueInputBuffer(index, 0, count * 2, timeUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Codec-config output is skipped because the muxer gets that data from the
                    // output format; empty buffers are skipped too.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        ByteBuffer output = encoder.getOutputBuffer(index);
                        // The bytes are copied out because the output buffer goes back to the
                        // encoder just below.
                        byte[] sample = new byte[info.size];
                        output.position(info.offset);
                        output.get(sample);
                        MediaCodec.BufferInfo copy = new MediaCodec.BufferInfo();
                        copy.set(0, info.size, info.presentationTimeUs, info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        samples.add(sample);
                        infos.add(copy);
                    }
                    // Every buffer is given back, including skipped ones, or the encoder would run
                    // out of output buffers.
                    encoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        return encoder.getOutputFormat();
                    }
                }
            }
        } finally {
            // The encoder is released whether encoding ends normally or throws.
            encoder.release();
        }
    }
}
