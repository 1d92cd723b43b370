package com.pelvalix.recorder.videorecorder.screenshot.media;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.pelvalix.recorder.videorecorder.screenshot.helper.PitchShifter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The sound track: the microphone, through the voice changer (PitchShifter), encoded to AAC.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String MIME = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    private static final int SAMPLES_PER_FRAME = 1024;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, EncoderListener listener) {
        super(muxer, listener, 0, 0);
    }

    @Override
    void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mediaCodec = MediaCodec.createEncoderByType(MIME);
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        super.startRecording();
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioThread").start();
    }

    /**
     * Reads the microphone while capturing and feeds the codec; ends the stream when done.
     */
    private void record() {
        int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int bufferBytes = Math.max(minBytes, SAMPLES_PER_FRAME * 2) * 4;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        PitchShifter pitchShifter = new PitchShifter();
        pitchShifter.init(SAMPLE_RATE, 1, AudioFormat.ENCODING_PCM_16BIT, minBytes);
        try {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.startRecording();
                ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
                while (capturing) {
                    buffer.clear();
                    int read = audioRecord.read(buffer, SAMPLES_PER_FRAME * 2);
                    if (read > 0) {
                        buffer.position(0).limit(read);
                        encode(pitchShifter.process(buffer, read), System.nanoTime() / 1000, 0);
                        frameAvailableSoon();
                    }
                }
                audioRecord.stop();
            }
            encode(null, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        } finally {
            audioRecord.release();
            pitchShifter.release();
        }
    }

    /**
     * The recording thread ends the stream itself when capturing stops.
     */
    @Override
    protected void signalEndOfInputStream() {
    }

    /**
     * Queues the PCM in as many input buffers as it takes; each part is timed by the samples before
     * it. Null data ends the stream.
     */
    private void encode(ByteBuffer data, long timeUs, int flags) {
        int consumed = 0;
        do {
            if (mediaCodec == null) {
                return;
            }
            int index = mediaCodec.dequeueInputBuffer(10000);
            if (index < 0) {
                return;
            }
            ByteBuffer input = mediaCodec.getInputBuffer(index);
            input.clear();
            int size = 0;
            if (data != null) {
                size = Math.min(data.remaining(), input.remaining());
                ByteBuffer part = data.duplicate();
                part.limit(part.position() + size);
                input.put(part);
                data.position(data.position() + size);
            }
            mediaCodec.queueInputBuffer(index, 0, size, timeUs + consumed / 2 * 1000000L / SAMPLE_RATE, flags);
            consumed += size;
        } while (data != null && data.hasRemaining());
    }
}
