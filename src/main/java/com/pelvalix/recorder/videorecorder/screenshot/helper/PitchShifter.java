/*
 * Shifts the pitch of raw audio bytes with SoundTouch, using a pitch stored in preferences. The
 * pitch is read when an instance is created. init must run before process, and it builds a
 * SoundTouch only when that pitch differs from 1.0; otherwise process returns buffers unchanged.
 * setVoiceIndex stores a new choice, which applies only to instances created afterwards, because
 * these fields are never reloaded.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.smp.soundtouchandroid.SoundTouch;

import java.nio.ByteBuffer;

public class PitchShifter {

    private float pitch = PrefUtils.get("sound_touch_pitch", 1.0f);
    private SoundTouch soundTouch;
    /**
     * Computed once from the initial pitch, so the default of 1.0 leaves it false.
     */
    private boolean pitchEnabled = pitch != 1.0f;

    public float[] getPitchTable() {
        // Parallel to getVoiceNames: both hold ten entries and share indices, and index 0 maps to
        // 1.0, the pitch that turns processing off.
        return new float[]{1.0f, 10f, -2f, 4f, 20f, -6f, 15f, -11f, 25f, -16f};
    }

    public ByteBuffer process(ByteBuffer buffer, int read) {
        if (buffer != null && soundTouch != null) {
            // Copies read bytes from the buffer's current position, feeds them in, then pulls the
            // processed bytes back into the same array, so at most read bytes come back. The
            // returned buffer wraps that array with its limit set to size.
            byte[] out = new byte[read];
            buffer.get(out);
            soundTouch.putBytes(out);
            int size = soundTouch.getBytes(out);
            buffer = ByteBuffer.wrap(out, 0, size);
        }
        return buffer;
    }

    public void release() {
        if (soundTouch != null) {
            soundTouch.clearBuffer();
        }
    }

    public void setVoiceIndex(int index) {
        // Negative indices are ignored; a valid index must be below the table length of ten.
        if (index < 0) {
            return;
        }
        float[] pitches = getPitchTable();
        PrefUtils.put("sound_touch_index", index);
        PrefUtils.put("sound_touch_pitch", pitches[index]);
    }

    public void init(int sampleRate, int channelCount, int flags, int minBytes) {
        if (pitchEnabled) {
            soundTouch = new SoundTouch(
                    sampleRate, channelCount, flags, minBytes, 1.0f, pitch);
        }
    }

    public String[] getVoiceNames() {
        return new String[]{
                ViewUtils.getString(R.string.sound_change_normal),
                ViewUtils.getString(R.string.sound_change_gaoguai),
                ViewUtils.getString(R.string.sound_change_dashu),
                ViewUtils.getString(R.string.sound_change_luoli),
                ViewUtils.getString(R.string.sound_change_egao),
                ViewUtils.getString(R.string.sound_change_guaishow),
                ViewUtils.getString(R.string.sound_change_waixingren),
                ViewUtils.getString(R.string.sound_change_damowang),
                ViewUtils.getString(R.string.sound_change_shenjingbing),
                ViewUtils.getString(R.string.sound_change_shenmi)
        };
    }

    public int getVoiceIndex() {
        return PrefUtils.get("sound_touch_index", 0);
    }
}
