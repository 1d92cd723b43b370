/*
 * End-to-end Robolectric tests of CoreService. TestMedia shadows replace the media extractor,
 * muxer and metadata retriever, a Microphone feeds ShadowAudioRecord at 44100 Hz, and app
 * singletons are cleared by reflection before each test. request() plays the user's path through
 * PermissionRequestActivity and the capture consent, then runServices() hands every started
 * service intent to a single CoreService instance. waitFor() alternates real sleeps, which let the
 * encoder threads work, with main-looper time and service delivery. The tests cover recording with
 * pause and resume, screenshots, rebuilding an interrupted recording from its leftover files, a
 * timed stop, and a shake stop, each judged by the notification posted or the media listed.
 */
package com.pelvalix.recorder.videorecorder.screenshot.service;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.widget.NumberPicker;
import android.os.Looper;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.TestMedia;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.RecordingStore;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ThreadMessenger;
import com.pelvalix.recorder.videorecorder.screenshot.helper.NotificationHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.MediaResultV2Activity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.PermissionRequestActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.TimeSettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import device.Microphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestMedia.Extractor.class, TestMedia.Muxer.class, TestMedia.Retriever.class})
public class CoreServiceTest {
    private Application app;
    private CoreService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        PrefUtils.put("timer_max_count", 0);
        // Every AudioRecord read is served by this 44100 Hz microphone source.
        ShadowAudioRecord.setSource(new Microphone(44100));
        // The app's singletons outlive a test; each test starts with its own.
        for (Class<?> type : new Class<?>[]{LocalVideoManager.class, ImageRepository.class, RecordingStore.class, FloatWindowManager.class}) {
            // Nulling each instance field makes the next getInstance() build a new object.
            clear(type, "instance");
        }
        // Only the handlers and queues are nulled here.
        for (String name : new String[]{"mainHandler", "workerHandler", "mainQueue", "workerQueue"}) {
            clear(ThreadMessenger.class, name);
        }
    }

    // Sets a static field to null through reflection; it throws if the field does not exist.
    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The user asks for action, grants the capture consent, and the service gets what follows. */
    private void request(String action) {
        request(new Intent(app, PermissionRequestActivity.class).setAction(action));
    }

    private void request(Intent intent) {
        // The activity asks for capture consent with startActivityForResult, and the test answers
        // RESULT_OK with an empty Intent.
        PermissionRequestActivity activity = Robolectric.buildActivity(PermissionRequestActivity.class, intent).setup().get();
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, new Intent());
        // Delivers the service starts that the consent set off.
        runServices();
    }

    // Drains every started service intent. The first intent creates the service, and every intent,
    // that first one included, goes to that same instance with start id 1.
    private void runServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(CoreService.class, intent).create().get();
            }
            service.onStartCommand(intent, 0, 1);
        }
    }

    /** Lets the encoder threads run while the main looper follows. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of 50 ms real sleep plus 100 ms of looper time, about 5 s real
        // and 10 s simulated, then fails unless done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            runServices();
        }
        assertTrue(done.getAsBoolean());
    }

    // Drains the started-activity queue, so a second call returns only activities started after
    // the first.
    private List<String> startedActivities() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void recordPauseResumeStopSavesTheVideo() throws Exception {
        request(CoreService.ACTION_START_RECORD);
        // Real sleeps between the calls let the encoder threads write samples before each pause,
        // resume and stop.
        Thread.sleep(300);
        CoreService.pauseRecord(app);
        runServices();
        Thread.sleep(200);
        CoreService.resumeRecord(app);
        runServices();
        Thread.sleep(300);
        CoreService.stopRecord(app);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The video notification is posted once the file is saved, so it marks the end of the
        // recording.
        waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.VIDEO_ID) != null);
        // A file whose length is not known yet is listed a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Index 0 is expected to be the newly saved recording.
        String path = LocalVideoManager.getInstance().getVideoAt(0).getPath();
        assertEquals(new File(ScreenshotApp.getVideoDir()), new File(path).getParentFile());
        // It holds the samples' own bytes (the microphone's tone), a few seconds' worth at most.
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // ISO-8859-1 maps each byte to exactly one char, so the check means at least one byte is
        // non-zero.
        assertTrue(bytes.length < 500_000 && new String(bytes, "ISO-8859-1").chars().anyMatch(b -> b != 0));
        assertTrue(startedActivities().contains(MediaResultV2Activity.class.getName()));
    }

    @Test
    public void screenshotIsSavedAsJpegAndListed() throws Exception {
        request(CoreService.ACTION_SCREENSHOT);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.IMAGE_ID) != null);
        // The image list can fill later than the notification, so it gets its own wait.
        waitFor(() -> ImageRepository.getInstance().getImageCount() > 0);

        String path = ImageRepository.getInstance().getImage(0).getPath();
        assertEquals(new File(ScreenshotApp.getImageDir()), new File(path).getParentFile());
        assertTrue(path.endsWith(".jpg") && new File(path).length() > 0);
        // isProjectionReady is true once the consent has been given.
        assertTrue(CoreService.isProjectionReady);
        assertTrue(startedActivities().contains(MediaResultV2Activity.class.getName()));
    }

    // Reads two hex digits per byte; for example, "ff01" gives {-1, 1}, and an odd trailing digit
    // is ignored.
    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    // Writes the parts back to back into one file, replacing anything already there.
    private static void write(String path, byte[]... parts) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
    }

    /** The listed video that is an MP4 of the 64 pixels wide picture made below. */
    private static String rebuiltVideo() {
        // A copy: the service's thread may add to the list meanwhile.
        for (LocalVideoManager.VideoItem video : LocalVideoManager.getInstance().getVideos().toArray(new LocalVideoManager.VideoItem[0])) {
            // Skips null entries in the copied list.
            if (video == null) {
                continue;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getPath());
            // The rebuilt file is recognised by its 64-pixel video width.
            if ("64".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))) {
                return video.getPath();
            }
        }
        // Stays null until the rebuild has listed the file; waitFor polls for that.
        return null;
    }

    /** A recording cut off after three frames with sound: its index was never written. */
    @Test
    public void anInterruptedRecordingIsRebuiltWhenTheServiceStarts() throws Exception {
        // Leftovers of a cut-off recording: the main file, plus side files named with .sps, .pps
        // and .adts after its path.
        String path = ScreenshotApp.newVideoPath();
        byte[] audio = new byte[600];
        java.util.Arrays.fill(audio, (byte) 0x21);
        write(path, hex("000000106674797069736f6d00000200"), hex("000000006d646174"),
                hex("00000006658884ffffc0"), audio, hex("00000006419a31ffff80"), hex("00000006419a51ffff80"), audio);
        write(path + ".sps", hex("000000016742c00ada1099"));
        write(path + ".pps", hex("0000000168ce3880"));
        write(path + ".adts", hex("1208"));
        // The screen_record_checker preferences point at the leftover path with a 3000 ms
        // duration, which the rebuilt file must report.
        app.getSharedPreferences("screen_record_checker", Context.MODE_PRIVATE).edit()
                .putString("record_path", path).putLong("record_duration", 3000).commit();

        // Creating the service is enough to start the rebuild; no intent is sent.
        Robolectric.buildService(CoreService.class).create();
        waitFor(() -> rebuiltVideo() != null);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(rebuiltVideo());
        assertEquals("3000", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // After the rebuild, the leftover main file and its side files are gone.
        assertFalse(new File(path).exists());
        assertTrue(!new File(path + ".sps").exists() && !new File(path + ".adts").exists());
    }

    /** Long-press on record: the time set stops the recording by itself, with a watermark and the voice changer on. */
    @Test
    public void theTimeSetStopsTheRecordingByItself() throws Exception {
        // These settings make the recording run with watermark type 0 and a pitch value of 4.
        PrefUtils.put("watermark_type", 0);
        PrefUtils.put("sound_touch_pitch", 4f);
        TimeSettingsActivity settings = Robolectric.buildActivity(TimeSettingsActivity.class,
                new Intent(app, TimeSettingsActivity.class).setAction(CoreService.ACTION_START_RECORD)).setup().get();
        ((NumberPicker) settings.findViewById(R.id.time_settings_seconds)).setValue(1);
        settings.findViewById(R.id.time_settings_start).performClick();
        assertEquals(1L, (long) PrefUtils.get("timer_stop_time", 0L));
        // The activity the settings screen started is replayed through request(), which grants
        // consent and starts the recording.
        request(shadowOf(settings).getNextStartedActivity());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // No stop is sent; the notification appears only if the timer ends the recording.
        waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.VIDEO_ID) != null);
    }

    @Test
    public void shakingStopsTheRecording() throws Exception {
        // Shake-to-end is switched on, and a linear acceleration sensor is registered so the
        // service can listen to it.
        PrefUtils.put("shake_end", true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        request(CoreService.ACTION_START_RECORD);
        // The sleep lets the recording run before the 30-unit x-axis event arrives.
        Thread.sleep(300);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION))
                .setValues(new float[]{30f, 0f, 0f}).build());

        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // The video notification shows that the shake ended and saved the recording.
        waitFor(() -> shadowOf(notifications).getNotification(NotificationHelper.VIDEO_ID) != null);
    }
}
