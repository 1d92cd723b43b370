package com.taltevo.android.audio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes the sound of a media file into the form the editors mix: a WAV file of 16-bit mono PCM
 * at SAMPLE_RATE. Also reads, writes and mixes that form.
 */
public class AudioConverter {
    public static final int SAMPLE_RATE = 44100;
    private static final long TIMEOUT_US = 10000;

    /**
     * Decodes the first audio track of in (downmixed to mono, resampled to SAMPLE_RATE) into the
     * WAV file out. Throws when in has no audio track the device decodes.
     */
    public void convert(String in, String out) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        try {
            extractor.setDataSource(in);
            int track = findTrack(extractor, "audio/");
            if (track < 0) {
                throw new IOException("no audio track: " + in);
            }
            MediaFormat format = extractor.getTrackFormat(track);
            extractor.selectTrack(track);
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            decoder.configure(format, null, null, 0);
            decoder.start();
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(index), 0);
                        if (size < 0) {
                            decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat output = decoder.getOutputFormat();
                    rate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE, rate);
                    channels = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
                } else if (index >= 0) {
                    ByteBuffer buffer = decoder.getOutputBuffer(index);
                    byte[] chunk = new byte[info.size];
                    buffer.position(info.offset);
                    buffer.get(chunk);
                    pcm.write(chunk);
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            writeWav(out, resample(toShorts(pcm.toByteArray()), channels, rate));
        } finally {
            if (decoder != null) {
                decoder.release();
            }
            extractor.release();
        }
    }

    /**
     * The index of the first track whose mime type starts with prefix, or -1.
     */
    public static int findTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            if (extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME).startsWith(prefix)) {
                return i;
            }
        }
        return -1;
    }

    private static short[] toShorts(byte[] bytes) {
        short[] samples = new short[bytes.length / 2];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    /**
     * Interleaved PCM of the given channels and rate to mono at SAMPLE_RATE, by averaging the
     * channels and linear interpolation.
     */
    private static short[] resample(short[] samples, int channels, int rate) {
        int frames = samples.length / channels;
        float[] mono = new float[frames];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < channels; c++) {
                mono[i] += samples[i * channels + c] / (float) channels;
            }
        }
        int count = (int) ((long) frames * SAMPLE_RATE / rate);
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            float position = (float) i * rate / SAMPLE_RATE;
            int at = (int) position;
            float next = at + 1 < frames ? mono[at + 1] : mono[at];
            out[i] = (short) Math.round(mono[at] + (next - mono[at]) * (position - at));
        }
        return out;
    }

    /**
     * The samples of a WAV file of 16-bit PCM, in the form convert writes (other rates and channel
     * counts are brought to it).
     */
    public static short[] readWav(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return readWav(in);
        }
    }

    public static short[] readWav(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] header = new byte[12];
        in.readFully(header);
        if (!"RIFF".equals(new String(header, 0, 4, "US-ASCII")) || !"WAVE".equals(new String(header, 8, 4, "US-ASCII"))) {
            throw new IOException("not a WAV file");
        }
        int channels = 1;
        int rate = SAMPLE_RATE;
        while (true) {
            byte[] chunk = new byte[8];
            in.readFully(chunk);
            ByteBuffer head = ByteBuffer.wrap(chunk).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunk, 0, 4, "US-ASCII");
            byte[] body = new byte[head.getInt(4)];
            in.readFully(body);
            if ("fmt ".equals(id)) {
                ByteBuffer fmt = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
                channels = fmt.getShort(2);
                rate = fmt.getInt(4);
            } else if ("data".equals(id)) {
                return resample(toShorts(body), channels, rate);
            }
        }
    }

    public static void writeWav(String path, short[] samples) throws IOException {
        ByteBuffer wav = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples.length * 2).put("WAVE".getBytes("US-ASCII"));
        wav.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        wav.put("data".getBytes("US-ASCII")).putInt(samples.length * 2);
        wav.asShortBuffer().put(samples);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(wav.array());
        }
    }

    /**
     * Adds sound at volume into target from the sample at offset on; what falls past the end of
     * target is dropped, and sums are clipped to the 16-bit range.
     */
    public static void mix(short[] target, short[] sound, int offset, float volume) {
        for (int i = Math.max(0, -offset); i < sound.length && offset + i < target.length; i++) {
            int sum = target[offset + i] + Math.round(sound[i] * volume);
            target[offset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sum));
        }
    }

    /**
     * The sample index of a time in milliseconds.
     */
    public static int toSamples(long ms) {
        return (int) (ms * SAMPLE_RATE / 1000);
    }
}
