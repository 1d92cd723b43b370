/*
 * Stand-in for a device's microphone, which Robolectric's AudioRecord lacks (its reads return at
 * once, with nothing in them): reads of 16-bit PCM, into an array or a direct buffer, take as long
 * as the sound they return would last at the record's rate, and hold a quiet 440 Hz tone. Installed
 * by StartApp and the tests with ShadowAudioRecord.setSource(new Microphone(rate)).
 */
package device;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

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

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        byte[] audioData = new byte[Math.min(buffer.remaining(), sizeInBytes)];
        int read = readInByteArray(audioData, 0, audioData.length, isBlocking);
        buffer.put(audioData, 0, read);
        return read;
    }
}
