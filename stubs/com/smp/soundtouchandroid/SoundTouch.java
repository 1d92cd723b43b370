/*
 * Stand-in for the outside SoundTouch library (a native pitch and tempo changer), which no
 * registry serves: only the members the app calls.
 */
package com.smp.soundtouchandroid;

public class SoundTouch {

    public SoundTouch(int sampleRate, int channels, int flags, int minBytes, float tempo, float pitch) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    /** Puts PCM bytes in. */
    public void a(byte[] input) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    /** Takes the processed bytes out into the array; returns how many were written. */
    public int b(byte[] output) {
        throw new UnsupportedOperationException("not yet: recording");
    }

    /** Releases the processor. */
    public void a() {
        throw new UnsupportedOperationException("not yet: recording");
    }
}
