/*
 * Static probes of device features: front camera, microphone and runtime permissions. The hardware
 * probes actually open the device. A camera or microphone that cannot be opened, for instance
 * because it is busy, therefore reports as unavailable. Whatever a probe opened is released before
 * it returns.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.support.v4.content.ContextCompat;

import com.fenmeza.jbase.util.ViewUtils;

public class DeviceCapabilities {

    /**
     * Probes by opening the front camera. The result is true only if open and
     * setDisplayOrientation both succeed; an opened camera is released either way, while a failed
     * open leaves nothing to release.
     */
    public static boolean isCameraAvailable() {
        Camera camera = null;
        boolean isAvailable = false;
        try {
            camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
            camera.setDisplayOrientation(0);
            isAvailable = true;
        } catch (Exception e) {
        }
        if (camera != null) {
            camera.release();
        }
        return isAvailable;
    }

    /**
     * Checks against the context from ViewUtils.getContext(). The result is true only for
     * PERMISSION_GRANTED.
     */
    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(ViewUtils.getContext(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void doNothing(String permission) {
    }

    // 录制麦克风是否可用
    public static boolean isMicrophoneAvailable() {
        // Opens a 44100 Hz mono 16-bit PCM recorder at its minimum buffer size. The result is true
        // only if the recorder initializes, starts, and returns at least one byte from a 1024-byte
        // read. Every path that created the recorder also releases it.
        int frequency = 44100;
        int channelConfiguration = AudioFormat.CHANNEL_IN_MONO;
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
                    channelConfiguration, audioEncoding, bufferSize);
        } catch (IllegalArgumentException e) {
        }
        // If getMinBufferSize returns a negative error code, or other arguments are rejected, the
        // constructor throws and audioRecord stays null.
        if (audioRecord == null) {
            return false;
        }
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            audioRecord.release();
            return false;
        }
        try {
            audioRecord.startRecording();
        } catch (IllegalStateException e) {
            audioRecord.release();
            return false;
        }

        // STOPPED is accepted as well as RECORDING. Any other state means the start did not take
        // hold.
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING &&
                audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
            audioRecord.release();
            return false;
        }
        byte[] data = new byte[1024];
        int read = audioRecord.read(data, 0, 1024);
        // A read of 0 or an error code counts as no usable input. Only a positive byte count
        // proves that capture works.
        if (read != AudioRecord.ERROR_INVALID_OPERATION && read > 0) {
            audioRecord.stop();
            audioRecord.release();
            return true;
        }
        audioRecord.release();
        return false;
    }
}
