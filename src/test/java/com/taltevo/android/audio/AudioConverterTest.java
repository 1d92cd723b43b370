/*
 * Tests audio conversion, mixing and recording. convert() reads a track registered with the media
 * extractor and writes a WAV that readWav() reads back as samples. mix() adds one sample array
 * into another in place. The recorder test feeds a simulated microphone to AudioRecord, records
 * for about 300 ms and compares the reported duration with the length of the WAV.
 */
package com.taltevo.android.audio;

import android.media.MediaFormat;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import device.Microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void convertTurnsStereoAt22kIntoMonoAt44k() throws Exception {
        // 2205 stereo frames of 16-bit samples make 4 bytes each and 0.1 s at 22050 Hz. Every
        // frame holds 1000 on the left and 3000 on the right.
        ByteBuffer stereo = ByteBuffer.allocate(2205 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2205; i++) {
            stereo.putShort((short) 1000).putShort((short) 3000);
        }
        String in = new File(folder.getRoot(), "song.m4a").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(in),
                MediaFormat.createAudioFormat("audio/raw", 22050, 2), stereo.array());
        String out = new File(folder.getRoot(), "song.wav").getPath();

        new AudioConverter().convert(in, out);

        short[] samples = AudioConverter.readWav(out);
        // 0.1 s at 44100 Hz mono is 4410 samples, and each one is the average (1000 + 3000) / 2 =
        // 2000, from the first sample to the last.
        assertEquals(4410, samples.length);
        assertEquals(2000, samples[0]);
        assertEquals(2000, samples[4409]);
    }

    @Test
    public void mixAddsFromTheOffsetClipsAndDropsWhatFallsOutside() {
        short[] target = TestSounds.tone(6, 30000);
        // Added from offset 4: only two of the four samples land in the six-slot target, and 30000
        // + 10000 is clipped to 32767 at positions 4 and 5.
        AudioConverter.mix(target, TestSounds.tone(4, 10000), 4, 1f);
        // From offset -2, the first two samples fall before the start and are dropped. The third
        // lands at position 0 at half strength: 30000 - 4000 = 26000.
        AudioConverter.mix(target, new short[]{-8000, -8000, -8000}, -2, 0.5f);
        assertArrayEquals(new short[]{26000, 30000, 30000, 30000, 32767, 32767}, target);
    }

    @Test
    public void recorderWritesWhatTheMicrophoneHeardIntoAWav() throws Exception {
        ShadowAudioRecord.setSource(new Microphone(AudioConverter.SAMPLE_RATE));
        final String path = new File(folder.getRoot(), "record.wav").getPath();
        // One-element arrays let the anonymous listener write results that the test reads
        // afterwards.
        final long[] stopped = {-1};
        final boolean[] complete = {false};
        AudioRecorder recorder = new AudioRecorder();
        recorder.setListener(new AudioRecorder.RecordListener() {
            @Override
            public void onRecordComplete(boolean success, String file) {
                complete[0] = success && file.equals(path);
            }

            @Override
            public void onRecordStop(long duration) {
                stopped[0] = duration;
            }
        });

        assertTrue(recorder.start(path));
        Thread.sleep(300);
        recorder.stop();
        // Waits up to 100 rounds of 20 ms, running the main looper each round, because the
        // completion callback arrives there.
        for (int i = 0; i < 100 && !complete[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(complete[0]);
        short[] samples = AudioConverter.readWav(path);
        // The reported duration in ms must equal the sample count times 1000 divided by the sample
        // rate. The 300 ms sleep is given a wide window of 200 to 1000 ms.
        assertEquals(stopped[0], samples.length * 1000L / AudioConverter.SAMPLE_RATE);
        assertTrue("heard " + stopped[0] + " ms", stopped[0] >= 200 && stopped[0] < 1000);
        assertTrue(samples[10] != 0);
    }
}
