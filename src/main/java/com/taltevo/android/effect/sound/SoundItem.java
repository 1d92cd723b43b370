package com.taltevo.android.effect.sound;

/**
 * A built-in sound effect: its raw resource (a WAV file) and its name.
 */
public class SoundItem {
    private final int resId;
    private final int nameRes;

    public SoundItem(int resId, int nameRes) {
        this.resId = resId;
        this.nameRes = nameRes;
    }

    public int getResId() {
        return resId;
    }

    public int getNameRes() {
        return nameRes;
    }
}
