/*
 * Records the microphone at AudioConverter.SAMPLE_RATE as 16-bit mono PCM on a worker thread,
 * collects it in memory, and writes it with AudioConverter.writeWav once recording stops. start
 * opens the device and launches the thread. stop and release only clear the running flag, which
 * the thread checks after each read, so the file is written shortly after they return. start
 * refuses a second recording while the read loop of the current one is still running.
 */
package com.taltevo.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Records the microphone into a WAV file in AudioConverter's form. The listener hears on the main
 * thread: onRecordStarted once the microphone runs, onRecordStop with the length when it stops, and
 * onRecordComplete when the file is written (or could not be).
 */
public class AudioRecorder {

    public interface RecordListener {
        void onRecordComplete(boolean success, String path);

        default void onRecordStarted() {
        }

        default void onRecordStop(long duration) {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecordListener listener;
    private AudioRecord audioRecord;
    /**
     * volatile so the worker thread sees stop() called from another thread without further
     * locking.
     */
    private volatile boolean running;

    public void setListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * False when the microphone can't be opened (no permission, or in use); nothing is called back
     * then.
     */
    public boolean start(final String path) {
        if (running) {
            return false;
        }
        // Never below 4096 bytes, which also covers getMinBufferSize returning a negative error
        // code.
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(AudioConverter.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioConverter.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A device that could not be opened still yields an object, only in a non-initialized
            // state, so it is released here instead of started.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                audioRecord.release();
                return false;
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            return false;
        }
        running = true;
        // Captured so the thread keeps its own AudioRecord even if a later start replaces the
        // field.
        final AudioRecord record = audioRecord;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream pcm = new ByteArrayOutputStream();
                byte[] buffer = new byte[bufferSize];
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRecordStarted();
                    }
                });
                while (running) {
                    int read = record.read(buffer, 0, buffer.length);
                    // A negative read is an error code from AudioRecord; it ends the recording the
                    // same way stop does.
                    if (read < 0) {
                        break;
                    }
                    pcm.write(buffer, 0, read);
                }
                running = false;
                record.stop();
                record.release();
                // Bytes are taken little-endian in pairs, and an odd trailing byte is dropped. The
                // duration in ms is samples * 1000 / 44100; for example, 88200 samples give 2000.
                final short[] samples = new short[pcm.size() / 2];
                ByteBuffer.wrap(pcm.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRecordStop(samples.length * 1000L / AudioConverter.SAMPLE_RATE);
                    }
                });
                // An empty recording is still written to the file, but it is reported as failed.
                boolean written = samples.length > 0;
                try {
                    AudioConverter.writeWav(path, samples);
                } catch (IOException e) {
                    written = false;
                }
                final boolean success = written;
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRecordComplete(success, path);
                    }
                });
            }
        }, "AudioRecorder").start();
        return true;
    }

    /**
     * Skips the post when no listener is set at the moment of posting.
     */
    private void post(Runnable callback) {
        if (listener != null) {
            mainHandler.post(callback);
        }
    }

    public void stop() {
        running = false;
    }

    /**
     * Stops a recording that still runs; its file is still written.
     */
    public void release() {
        stop();
    }
}
