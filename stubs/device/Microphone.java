/*
 * Stand-in for a device's microphone, which Robolectric's AudioRecord lacks (its reads return at
 * once, with nothing in them): reads of 16-bit PCM take as long as the sound they return would
 * last at the record's rate, and hold a quiet 440 Hz tone. Installed by StartApp and the tests
 * with ShadowAudioRecord.setSource(new Microphone(rate)).
 */
package device;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private final int sampleRate;
    private long sample;

    public Microphone(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    @Override
    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        try {
            Thread.sleep(sizeInBytes / 2 * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2, sample++) {
            short value = (short) (3000 * Math.sin(2 * Math.PI * 440 * sample / sampleRate));
            audioData[i] = (byte) value;
            audioData[i + 1] = (byte) (value >> 8);
        }
        return sizeInBytes;
    }
}
