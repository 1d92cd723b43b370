/*
 * Detects shakes from a motion sensor and reports them to registered listeners through
 * ThreadMessenger. A single shared instance registers with the SensorManager in start, and each
 * sensor event is checked by isShake. A hit sets triggered, posts EVENT_SHAKE and starts a thread
 * for vibration and optional sound; triggered blocks further shakes until that thread clears it.
 * onMessage turns each posted id into listener calls. destroy stops the sensor, then tells
 * listeners to reset and clears them.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;

import java.util.ArrayList;

public class ShakeDetector implements SensorEventListener, ThreadMessenger.MessageCallback {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile ShakeDetector instance;
    private final int EVENT_START = 1;
    private final int EVENT_STOP = 2;
    private final int EVENT_RESET = 3;
    private final int EVENT_SHAKE = 5;
    private ArrayList<ShakeListener> listeners;
    /**
     * Set on a detected shake and cleared by playFeedback or stop; while it is set, isShake
     * returns false for every event.
     */
    private boolean triggered;

    private SensorManager sensorManager;
    /**
     * start switches this to TYPE_ACCELEROMETER when no linear acceleration sensor exists, and
     * nothing switches it back.
     */
    private int sensorType = Sensor.TYPE_LINEAR_ACCELERATION;
    /**
     * Time and values of the last accepted accelerometer sample, which are the baseline for the
     * next speed estimate; the linear acceleration path does not use them.
     */
    private long lastShakeTime;
    private float lastX;
    private float lastY;
    private float lastZ;

    private ShakeConfig config;

    private ShakeDetector() {
        listeners = new ArrayList<>();
    }

    public static ShakeDetector getInstance() {
        if (instance == null) {
            synchronized (ShakeDetector.class) {
                if (instance == null) {
                    instance = new ShakeDetector();
                }
            }
        }
        return instance;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The type check drops events from any sensor other than the one chosen in start.
        if (event.sensor.getType() == sensorType && isShake(event)) {
            triggered = true;
            ThreadMessenger.postToMain(this, EVENT_SHAKE);
            // Feedback runs on its own thread because playFeedback sleeps, which would hold up
            // sensor delivery if done here.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    playFeedback();
                }
            }.start();
        }
    }

    private boolean isShake(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (triggered) {
            return false;
        }
        // A single reading counts as a shake when the magnitude on any axis exceeds 21, with no
        // timing or history involved.
        if (sensorType == Sensor.TYPE_LINEAR_ACCELERATION) {
            if (Math.abs(x) > 21 || Math.abs(y) > 21 || Math.abs(z) > 21) {
                return true;
            }
            return false;
        }

        long currentTime = System.currentTimeMillis();
        long gapTime = (currentTime - lastShakeTime);

        // Samples more than a second apart only reset the baseline. The first sample after start
        // or stop always lands here, because lastShakeTime is 0 then.
        if (gapTime > 1000) {
            lastShakeTime = currentTime;
            lastX = x;
            lastY = y;
            lastZ = z;
            return false;
        }
        // Samples under 70 ms after the baseline are skipped without moving it, so the next
        // comparison spans a longer gap.
        if (gapTime < 70) {
            return false;
        }

        lastShakeTime = currentTime;

        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;

        lastX = x;
        lastY = y;
        lastZ = z;

        double speed = Math.sqrt((deltaX * deltaX) + (deltaY * deltaY)
                + (deltaZ * deltaZ));
        // Change per millisecond scaled by 10000. For example, a total change of 30 over 100 ms
        // gives 30 / 100 * 10000 = 3000, just enough for a shake; the same change over 200 ms
        // gives 1500, which is not.
        speed = (speed / gapTime) * 10000;

        if (speed >= 3000) {
            return true;
        }
        return false;
    }

    private void dispatchReset() {
        ThreadMessenger.postToMain(this, EVENT_RESET);
    }

    private void notifyReset() {
        for (int i = 0; i < listeners.size(); i++) {
            ShakeListener sl = listeners.get(i);
            if (sl != null) {
                sl.onReset();
            }
        }
    }

    private void notifyStart() {
        for (int i = 0; i < listeners.size(); i++) {
            ShakeListener sl = listeners.get(i);
            if (sl != null) {
                sl.onStart();
            }
        }
    }

    private void notifyStop() {
        for (int i = 0; i < listeners.size(); i++) {
            ShakeListener sl = listeners.get(i);
            if (sl != null) {
                sl.onStop();
            }
        }
    }

    private void notifyShake() {
        for (int i = 0; i < listeners.size(); i++) {
            ShakeListener sl = listeners.get(i);
            if (sl != null) {
                sl.onShake();
            }
        }
    }

    private void playFeedback() {
        try {
            // Created on the first shake. With the defaults the phone vibrates for 300 ms and no
            // sound loads, because soundResId is -1; the thread then sleeps 300 ms.
            if (config == null) {
                config = new ShakeConfig();
            }
            if (config.vibrateMillis > 0) {
                Vibrator vibrator = (Vibrator) ScreenshotApp.getContext().getSystemService(Context
                        .VIBRATOR_SERVICE);
                if (vibrator != null) {
                    vibrator.vibrate(config.vibrateMillis);
                }
            }

            SoundPool soundPool = null;
            int id = 0;
            if (config.soundResId != -1) {
                AudioManager audioManager = (AudioManager) ScreenshotApp.getContext().getSystemService
                        (Context
                                .AUDIO_SERVICE);
                if (audioManager != null) {
                    final int streamVolume = audioManager.getStreamVolume(AudioManager
                            .STREAM_RING);
                    // Sound plays only when the ring stream is not muted, scaled to the ring
                    // volume's share of its maximum; for example, level 5 of 7 gives about 0.71 on
                    // both channels.
                    if (streamVolume > 0) {
                        float streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager
                                .STREAM_RING);
                        final float fVolume = streamVolume * 1.0f / streamMaxVolume;
                        soundPool = new SoundPool.Builder().setAudioAttributes(new
                                AudioAttributes.Builder().setUsage(AudioAttributes
                                .USAGE_ASSISTANCE_SONIFICATION).setFlags(AudioAttributes
                                .FLAG_AUDIBILITY_ENFORCED).setContentType(AudioAttributes
                                .CONTENT_TYPE_SONIFICATION).build()).build();
                        id = soundPool.load(ScreenshotApp.getContext(), config.soundResId, 1);
                        // Playback starts only once the asynchronous load completes.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool sp, int sampleId, int status) {
                                sp.play(sampleId, fVolume, fVolume, 0, 0, 1);
                            }
                        });
                    }
                }
            }

            if (config.delayMillis > 0) {
                Thread.sleep(config.delayMillis);
            }

            if (soundPool != null) {
                soundPool.unload(id);
                soundPool.release();
            }

            // Clearing the flag here lets shakes be detected again. An InterruptedException skips
            // this line, leaving triggered set until stop clears it.
            triggered = false;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessage(int id, int arg1, int arg2, Object cookie) {
        // Handles the ids posted through ThreadMessenger.postToMain. A reset notifies listeners
        // and then empties the list, so listeners must be added again after destroy.
        switch (id) {
            case EVENT_START: {
                notifyStart();
                break;
            }
            case EVENT_STOP: {
                notifyStop();
                break;
            }
            case EVENT_RESET: {
                notifyReset();
                listeners.clear();
                break;
            }
            case EVENT_SHAKE: {
                notifyShake();
                break;
            }
        }
    }

    /**
     * Duplicates and null are accepted; null entries are skipped when notifying, and a listener
     * added twice gets each event twice.
     */
    public boolean addListener(ShakeListener listener) {
        return listeners.add(listener);
    }

    /**
     * EVENT_START is posted only when a sensor was found and registered. With no sensor manager or
     * no motion sensor, start does nothing that listeners can see.
     */
    public void start() {
        sensorManager = (SensorManager) ScreenshotApp.getContext().getSystemService(Context
                .SENSOR_SERVICE);
        if (sensorManager != null) {
            Sensor sensor = sensorManager.getDefaultSensor(sensorType);
            if (sensor == null) {
                sensorType = Sensor.TYPE_ACCELEROMETER;
                sensor = sensorManager.getDefaultSensor(sensorType);
            }
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
                ThreadMessenger.postToMain(this, EVENT_START);
            }
        }
    }

    /**
     * Acts only when start obtained a sensor manager, so a second stop posts nothing. Resetting
     * lastShakeTime makes the first accelerometer sample after a restart set a new baseline
     * instead of being compared with old values.
     */
    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
            sensorManager = null;
            triggered = false;
            lastShakeTime = 0;
            ThreadMessenger.postToMain(this, EVENT_STOP);
        }
    }

    /**
     * stop posts EVENT_STOP before EVENT_RESET is posted, so listeners are told to stop before
     * they are told to reset and removed.
     */
    public void destroy() {
        stop();
        dispatchReset();
    }

    public interface ShakeListener {
        void onStart();

        void onStop();

        void onReset();

        void onShake();
    }

    /**
     * soundResId -1 means no sound, and delayMillis takes the value of vibrateMillis because field
     * initializers run in order.
     */
    private class ShakeConfig {
        int vibrateMillis = 300;
        int delayMillis = vibrateMillis;
        int soundResId = -1;
    }
}
