/*
 * Checks SoundLibrary's mixing by reading back the WAV that mixSounds writes. Every source is a
 * constant tone from TestSounds, so each expected sample is a plain sum: the original scaled by
 * the gain passed to mixSounds, plus each clip at its start time scaled by its volume.
 */
package com.taltevo.android.effect.sound;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.taltevo.android.audio.AudioConverter;
import com.taltevo.android.audio.TestSounds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoundLibraryTest {
    private final SoundLibrary library = SoundLibrary.getInstance(true);

    /**
     * The mix goes to the cache path "sound". A null converted track also passes no name, as for a
     * video without sound; with durationMs 0 the first test still gets the original's 44100
     * samples.
     */
    private short[] mix(String converted, int durationMs) throws Exception {
        String out = library.getCachePath("sound");
        library.mixSounds(RuntimeEnvironment.getApplication(), converted == null ? null : "olda", 2f, converted, out, durationMs);
        return AudioConverter.readWav(out);
    }

    @Test
    public void eachClipSoundsAtItsTimeAndVolumeOverTheOriginalAtItsGain() throws Exception {
        String converted = TestSounds.wav(library.getTempPath("oldp"), TestSounds.tone(44100, 1000));
        String record = TestSounds.wav(library.getRecordPath(), TestSounds.tone(4410, 3000));
        library.addRecordClip(16, 200, new File(record), new File(library.getTempPath("rec")));
        library.addClip(R.raw.sound_ding, 500);
        library.findClip(500).volume = 0f;
        library.findClip(200).volume = 0.5f;

        short[] sound = mix(converted, 0);

        assertEquals(44100, sound.length);
        assertEquals(2000, sound[AudioConverter.toSamples(199)]);
        // At 200 ms the record clip's 3000 at volume 0.5 adds 1500 to the original's 1000 doubled
        // by gain 2f, giving 3500; its 4410 samples last 100 ms, so just past 300 ms only 2000 is
        // left.
        assertEquals(3500, sound[AudioConverter.toSamples(200)]);
        assertEquals(2000, sound[AudioConverter.toSamples(300) + 1]);
        // The ding at 500 ms is muted by volume 0, so its span holds 2000 until its volume is
        // raised.
        assertEquals(2000, sound[AudioConverter.toSamples(600) + 9]);
        library.findClip(500).volume = 1f;
        assertTrue(mix(converted, 0)[AudioConverter.toSamples(600) + 9] != 2000);
    }

    @Test
    public void theChangedVoiceStandsForTheLastRecordingAndAVideoWithoutSoundGetsSilence() throws Exception {
        String record = TestSounds.wav(library.getRecordPath(), TestSounds.tone(4410, 3000));
        library.addRecordClip(16, 0, new File(record), new File(library.getTempPath("rec")));
        AudioConverter.writeWav(library.getCachePath(SoundLibrary.TOUCH_NAME), TestSounds.tone(4410, -1000));

        // With no original, durationMs sets the length; the touch file's -1000 is heard at 0 ms in
        // place of the recording, and only silence follows its 100 ms.
        short[] sound = mix(null, 1500);

        assertEquals(AudioConverter.toSamples(1500), sound.length);
        assertEquals(-1000, sound[0]);
        assertEquals(0, sound[AudioConverter.toSamples(100)]);
        library.removeClip(0);
        assertFalse(library.hasChanges());
    }
}
