package com.taltevo.android.effect.sound;

import android.content.Context;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.taltevo.android.audio.AudioConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * The sound-effect project of the editor: the clips put on the video's timeline (built-in effects
 * and voice-over recordings, each at its start time in ms), its work folder, and the mix of them
 * with the video's own sound.
 */
public class SoundLibrary {
    /** The file the microphone records into; a voice change is made from it. */
    public static final String RECORD_NAME = "record.wav";
    /** The voice-changed sound of the last recording (see SoundTouchController). */
    public static final String TOUCH_NAME = "touch";

    private static SoundLibrary instance;

    private final File workDir;
    private final TreeMap<Long, SoundClip> clips = new TreeMap<>();
    private final ArrayList<SoundItem> sounds = new ArrayList<>();
    private SoundClip lastRecordClip;
    private int tempCount;

    public static class SoundClip {
        public int soundId;
        public float volume = 1f;
        /** The recording it plays; null for a built-in effect, whose soundId is its raw resource. */
        String path;
    }

    private SoundLibrary() {
        workDir = new File(ScreenshotApp.getContext().getCacheDir(), "sound_effect");
        workDir.mkdirs();
        for (File file : workDir.listFiles()) {
            file.delete();
        }
        sounds.add(new SoundItem(R.raw.sound_ding, R.string.sound_effect_ding));
        sounds.add(new SoundItem(R.raw.sound_drum, R.string.sound_effect_drum));
        sounds.add(new SoundItem(R.raw.sound_whoosh, R.string.sound_effect_whoosh));
    }

    /**
     * renew starts a new project (no clips, an empty work folder); otherwise the current one.
     */
    public static synchronized SoundLibrary getInstance(boolean renew) {
        if (renew || instance == null) {
            instance = new SoundLibrary();
        }
        return instance;
    }

    public File getWorkDir() {
        return workDir;
    }

    public ArrayList<SoundItem> getSounds() {
        return sounds;
    }

    /**
     * The clip that starts at time, or null.
     */
    public SoundClip findClip(long time) {
        return clips.get(time);
    }

    /**
     * A fixed file of the work folder, kept between saves.
     */
    public String getCachePath(String name) {
        return new File(workDir, name).getPath();
    }

    /**
     * A new file name in the work folder on each call.
     */
    public String getTempPath(String name) {
        return new File(workDir, name + "_" + (++tempCount)).getPath();
    }

    public boolean hasChanges() {
        return !clips.isEmpty();
    }

    public String getRecordPath() {
        return getCachePath(RECORD_NAME);
    }

    public void addClip(int resId, long time) {
        SoundClip clip = new SoundClip();
        clip.soundId = resId;
        clips.put(time, clip);
    }

    /**
     * Puts a copy of the recording (taken into temp, as record is written again by the next one)
     * at time. soundId is the id the editor plays it by.
     */
    public void addRecordClip(int soundId, long time, File record, File temp) {
        try (InputStream in = new FileInputStream(record); OutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            return;
        }
        SoundClip clip = new SoundClip();
        clip.soundId = soundId;
        clip.path = temp.getPath();
        clips.put(time, clip);
        lastRecordClip = clip;
        new File(getCachePath(TOUCH_NAME)).delete();
    }

    public void removeClip(long time) {
        clips.remove(time);
    }

    /**
     * Writes outSound (a WAV in AudioConverter's form): the video's own sound (converted, the
     * decoded oldAudio, at gain; silence of durationMs when oldAudio is null) with every clip mixed
     * in at its time and volume.
     */
    public void mixSounds(Context context, String oldAudio, float gain, String converted, String outSound,
                          int durationMs) throws IOException {
        short[] mix;
        if (oldAudio != null) {
            short[] original = AudioConverter.readWav(converted);
            mix = new short[original.length];
            AudioConverter.mix(mix, original, 0, gain);
        } else {
            mix = new short[AudioConverter.toSamples(durationMs)];
        }
        File touch = new File(getCachePath(TOUCH_NAME));
        for (Map.Entry<Long, SoundClip> entry : clips.entrySet()) {
            SoundClip clip = entry.getValue();
            short[] sound;
            if (clip.path == null) {
                try (InputStream in = context.getResources().openRawResource(clip.soundId)) {
                    sound = AudioConverter.readWav(in);
                }
            } else {
                sound = AudioConverter.readWav(clip == lastRecordClip && touch.exists() ? touch.getPath() : clip.path);
            }
            AudioConverter.mix(mix, sound, AudioConverter.toSamples(entry.getKey()), clip.volume);
        }
        AudioConverter.writeWav(outSound, mix);
    }
}
