/*
 * Stand-in for the outside SoundTouch library (a native pitch and tempo changer), which no
 * registry serves: only the members the app calls. It shifts the pitch of 16-bit PCM by the given
 * semitones with a plain delay-line shifter (two read taps cross-faded), keeping the length; the
 * tempo is left as it is.
 */
package com.smp.soundtouchandroid;

public class SoundTouch {
    private static final int WINDOW = 2048;

    private final int channels;
    private final float ratio;
    private final short[][] delay;
    private final float[] readPos;
    private int writePos;
    private byte[] output = new byte[0];

    public SoundTouch(int sampleRate, int channels, int flags, int minBytes, float tempo, float pitch) {
        this.channels = Math.max(1, channels);
        ratio = (float) Math.pow(2, pitch / 12.0);
        delay = new short[this.channels][WINDOW];
        readPos = new float[this.channels];
    }

    /** Puts PCM bytes in. */
    public void putBytes(byte[] input) {
        byte[] out = new byte[input.length - input.length % 2];
        for (int i = 0; i + 1 < input.length; i += 2) {
            int channel = (i / 2) % channels;
            short sample = (short) ((input[i] & 0xff) | (input[i + 1] << 8));
            short shifted = shift(channel, sample);
            out[i] = (byte) shifted;
            out[i + 1] = (byte) (shifted >> 8);
            if (channel == channels - 1) {
                writePos = (writePos + 1) % WINDOW;
            }
        }
        output = out;
    }

    private short shift(int channel, short sample) {
        short[] line = delay[channel];
        line[writePos] = sample;
        float read = readPos[channel];
        // The tap far from the write head is heard most; the other one takes over as it nears.
        float phase = ((writePos - read + WINDOW) % WINDOW) / WINDOW;
        float gain = 1 - Math.abs(2 * phase - 1);
        float value = tap(line, read) * gain + tap(line, read + WINDOW / 2f) * (1 - gain);
        readPos[channel] = (read + ratio) % WINDOW;
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
    }

    private static float tap(short[] line, float position) {
        int i = (int) position % WINDOW;
        float fraction = position - (int) position;
        return line[i] * (1 - fraction) + line[(i + 1) % WINDOW] * fraction;
    }

    /** Takes the processed bytes out into the array; returns how many were written. */
    public int getBytes(byte[] output) {
        int size = Math.min(output.length, this.output.length);
        System.arraycopy(this.output, 0, output, 0, size);
        this.output = new byte[0];
        return size;
    }

    /** Drops the processed bytes not yet taken out. */
    public void clearBuffer() {
        output = new byte[0];
    }
}
