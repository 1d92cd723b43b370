package com.taltevo.android.effect;

import android.os.Handler;
import android.os.Looper;

import com.pelvalix.recorder.videorecorder.screenshot.helper.PitchShifter;
import com.smp.soundtouchandroid.SoundTouch;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.effect.sound.SoundLibrary;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * The voice changer of the sound-effect editors. It holds the chosen voice (one of PitchShifter's);
 * applying a voice asks the listener to process the last voice-over recording of the work folder,
 * and process writes that recording with the voice's pitch (SoundTouch) into the sound library's
 * voice file.
 */
public class SoundTouchController {

    public interface SoundTouchListener {
        void onSoundSelected(String path);

        /** progress 0..1 of total samples; the last call (progress 1) comes when out is written. */
        default void onSoundTouchUpdate(double progress, long total) {
        }
    }

    /**
     * A voice: its index in PitchShifter's voices, 0 leaving the sound as it is.
     */
    public static class SoundTouchResult implements Serializable {
        public final int voice;

        public SoundTouchResult(int voice) {
            this.voice = voice;
        }
    }

    private static final int CHUNK = 8192;

    private final File workDir;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SoundTouchListener listener;
    private SoundTouchResult result = new SoundTouchResult(0);

    public SoundTouchController(File workDir) {
        this.workDir = workDir;
    }

    public void setListener(SoundTouchListener listener) {
        this.listener = listener;
    }

    public SoundTouchResult getResult() {
        return result;
    }

    public void applyResult(SoundTouchResult result) {
        this.result = result;
        File record = new File(workDir, SoundLibrary.RECORD_NAME);
        if (listener != null && record.exists()) {
            listener.onSoundSelected(record.getPath());
        }
    }

    /**
     * Writes in (a WAV in AudioConverter's form) with the chosen voice into out, on a worker thread.
     */
    public void process(final String in, final String out) {
        final float pitch = new PitchShifter().getPitchTable()[result.voice];
        final boolean plain = result.voice == 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    short[] samples = AudioConverter.readWav(in);
                    if (!plain) {
                        SoundTouch soundTouch = new SoundTouch(AudioConverter.SAMPLE_RATE, 1, 0, 0, 1.0f, pitch);
                        for (int start = 0; start < samples.length; start += CHUNK) {
                            int count = Math.min(CHUNK, samples.length - start);
                            byte[] input = new byte[count * 2];
                            for (int i = 0; i < count; i++) {
                                input[2 * i] = (byte) samples[start + i];
                                input[2 * i + 1] = (byte) (samples[start + i] >> 8);
                            }
                            soundTouch.putBytes(input);
                            int size = soundTouch.getBytes(input);
                            for (int i = 0; i < size / 2; i++) {
                                samples[start + i] = (short) ((input[2 * i] & 0xff) | (input[2 * i + 1] << 8));
                            }
                            report((double) (start + count) / samples.length, samples.length);
                        }
                        soundTouch.clearBuffer();
                    }
                    AudioConverter.writeWav(out, samples);
                    report(1, samples.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "SoundTouch").start();
    }

    private void report(final double progress, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSoundTouchUpdate(progress, total);
                }
            }
        });
    }
}
