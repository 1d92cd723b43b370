/*
 * Runs screen recording and screenshots as a foreground service. Every request comes in as an
 * intent built by send(), and onStartCommand dispatches on its action. A recording gets a
 * MediaProjection, a MediaMuxerWrapper with a ScreenCaptureEncoder and maybe a MediaAudioEncoder;
 * the state field is mirrored to the floating window and notification through setState. A
 * screenshot during a recording is taken from the running video encoder. Otherwise a throwaway
 * capture (shotMuxer) is started and its file deleted once finished. Encoder callbacks come from
 * other threads and are posted to the main-looper handler; the projection grant is cached in
 * statics until onDestroy.
 */
package com.pelvalix.recorder.videorecorder.screenshot.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaActionSound;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.fenmeza.jbase.Logger;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.NotificationHelper;
import com.pelvalix.recorder.videorecorder.screenshot.helper.RecordingStore;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ShakeDetector;
import com.pelvalix.recorder.videorecorder.screenshot.helper.WatermarkHelper;
import com.pelvalix.recorder.videorecorder.screenshot.media.EncoderBase;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaAudioEncoder;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaEncoder;
import com.pelvalix.recorder.videorecorder.screenshot.media.MediaMuxerWrapper;
import com.pelvalix.recorder.videorecorder.screenshot.media.ScreenCaptureEncoder;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.HomeActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SplashActivity;

import java.io.File;
import java.io.IOException;

/**
 * The recording service: screen recording, screenshots and the camera bubble, driven by the
 * actions below from the floating menu, the notification and PermissionRequestActivity. While it
 * runs it shows the control notification.
 */
public class CoreService extends Service implements EncoderBase.EncoderListener, ShakeDetector.ShakeListener {

    /**
     * The floating menu and the notification send ACTION_START_RECORD to PermissionRequestActivity,
     * which handles ACTION_RECORD: both name one action.
     */
    public static final String ACTION_RECORD = "com.pelvalix.recorder.action.RECORD";
    public static final String ACTION_START_RECORD = ACTION_RECORD;
    public static final String ACTION_SCREENSHOT = "com.pelvalix.recorder.action.SCREENSHOT";
    public static final String ACTION_CAMERA = "com.pelvalix.recorder.action.CAMERA";
    public static final String ACTION_PAUSE = "com.pelvalix.recorder.action.PAUSE";
    public static final String ACTION_RESUME = "com.pelvalix.recorder.action.RESUME";
    public static final String ACTION_STOP = "com.pelvalix.recorder.action.STOP";
    public static final String ACTION_HOME = "com.pelvalix.recorder.action.HOME";
    public static final String ACTION_CLOSE = "com.pelvalix.recorder.action.CLOSE";
    public static final String ACTION_PAINT = "com.pelvalix.recorder.action.PAINT";

    public static final String EXTRA_RESULT_CODE = "result_code";
    public static final String EXTRA_REQUEST_CODE = "request_code";
    public static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_DATA = "projection_data";

    /**
     * Whether a screen-capture grant is held, and its result code. With a grant, screenshots need
     * no new consent.
     */
    public static boolean isProjectionReady;
    public static int projectionResultCode;
    private static Intent projectionData;

    /**
     * Runs on the main looper. Encoders report a screenshot here via setOutput: what 0 means the
     * JPEG was written and obj is its path, any other what means failure (null). It also carries
     * the posted onStopped work and the projection callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            onScreenshot(msg.what == 0 ? (String) msg.obj : null);
            return true;
        }
    });
    /**
     * Set by startRecording. Cleared by onRecordFailed, or by onStopped once its file is finished.
     */
    private MediaMuxerWrapper muxer;
    private ScreenCaptureEncoder videoEncoder;
    /**
     * A screenshot's capture made when no recording runs. While it is non-null, a further
     * screenshot request fails at once.
     */
    private MediaMuxerWrapper shotMuxer;
    private MediaMuxerWrapper.RecordState state = MediaMuxerWrapper.RecordState.INIT;
    /**
     * Wall-clock start shown by the notification timer. Each pause shifts it forward by the
     * pause's length, so the timer skips pauses. Example: start 10,000, pause at 20,000, resume at
     * 25,000 gives 15,000, so at 30,000 it shows 15 s.
     */
    private long recordStartMs;
    private long pauseStartMs;

    public static void startCapture(Context context, int resultCode, Intent data) {
        // With a grant already held, PermissionRequestActivity passes its own screenshot request.
        if (ACTION_SCREENSHOT.equals(data.getAction())) {
            // Screenshot requests use the cached grant rather than the intent passed in.
            takeScreenshot(context, resultCode, projectionData);
        } else {
            startRecord(context, resultCode, data);
        }
    }

    public static void startRecording(Context context, Intent data) {
        // The result code comes from the intent's extra, and the same intent serves as the
        // projection data.
        startRecord(context, data.getIntExtra(EXTRA_RESULT_CODE, 0), data);
    }

    public static void startRecord(Context context, int resultCode, Intent data) {
        send(context, ACTION_RECORD, resultCode, data);
    }

    public static void takeScreenshot(Context context, int resultCode, Intent data) {
        send(context, ACTION_SCREENSHOT, resultCode, data);
    }

    public static void pauseRecord(Context context) {
        send(context, ACTION_PAUSE, 0, null);
    }

    public static void resumeRecord(Context context) {
        send(context, ACTION_RESUME, 0, null);
    }

    public static void stopRecord(Context context) {
        send(context, ACTION_STOP, 0, null);
    }

    /**
     * Stops the recording by itself (the reason, 0 for the time limit, is not kept).
     */
    public static void finishRecord(Context context, int reason) {
        // Sends the same stop as stopRecord.
        send(context, ACTION_STOP, 0, null);
    }

    /**
     * Opens the camera bubble, or closes it when it is open ("camera_open").
     */
    public static void openCamera(Context context, Intent data) {
        // Only the preview window is shown; context and data are not used.
        FloatWindowManager.getInstance().showPreview();
    }

    private static void send(Context context, String action, int resultCode, Intent data) {
        // onStartCommand reads the result code and the grant intent back under these same keys;
        // data may be null.
        Intent intent = new Intent(context, CoreService.class).setAction(action);
        intent.putExtra(EXTRA_RESULT_CODE, resultCode);
        intent.putExtra(EXTRA_DATA, data);
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes to the foreground first, with the INIT notification and a start time of 0.
        startForeground(NotificationHelper.CORE_ID, NotificationHelper.getInstance().createCoreNotification(state, 0));
        // Each creation of the service looks for a recording left unfinished.
        recoverRecording();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_RECORD.equals(action) || ACTION_SCREENSHOT.equals(action)) {
            Intent data = intent.getParcelableExtra(EXTRA_DATA);
            int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, 0);
            // Only a non-null grant replaces the cached one. A request without data still goes on,
            // and getProjection then returns null, which counts as a failure.
            if (data != null) {
                projectionResultCode = resultCode;
                projectionData = data;
                isProjectionReady = true;
            }
            if (ACTION_RECORD.equals(action)) {
                startRecording(resultCode, data);
            } else {
                takeScreenshot(resultCode, data);
            }
        } else if (ACTION_PAUSE.equals(action) && isRecording()) {
            // The muxer cuts the pause out of the video timestamps; pauseStartMs does the same for
            // the timer.
            muxer.pauseRecording();
            pauseStartMs = System.currentTimeMillis();
            setState(MediaMuxerWrapper.RecordState.PAUSE);
        } else if (ACTION_RESUME.equals(action) && state == MediaMuxerWrapper.RecordState.PAUSE) {
            muxer.resumeRecording();
            recordStartMs += System.currentTimeMillis() - pauseStartMs;
            setState(MediaMuxerWrapper.RecordState.RESUME);
        } else if (ACTION_STOP.equals(action) && isRecording()) {
            stopRecording();
        } else if (ACTION_HOME.equals(action)) {
            if (!PrefUtils.get("", false) || PrefUtils.get("show_ad", true)) {
                SplashActivity.launch(this, true, true);
            } else {
                HomeActivity.launch(this, true, true);
            }
        } else if (ACTION_PAINT.equals(action)) {
            FloatWindowManager.getInstance().showGraffiti();
        } else if (ACTION_CLOSE.equals(action)) {
            // A running recording is stopped first, so its encoders finish the file before the
            // service stops itself.
            if (isRecording()) {
                stopRecording();
            }
            FloatWindowManager.getInstance().removeViews();
            // The service that keeps the ball quits too, so the next start of the app shows it again.
            stopService(new Intent(this, DaemonService.class));
            stopForeground(true);
            stopSelf();
        }
        // Not restarted by the system; an interrupted recording is rebuilt by recoverRecording at
        // the next create instead.
        return START_NOT_STICKY;
    }

    private boolean isRecording() {
        // True in START, PAUSE and RESUME while a muxer exists; stopping sets STOP at once, though
        // the muxer stays until onStopped.
        return muxer != null && state != MediaMuxerWrapper.RecordState.STOP;
    }

    private MediaProjection getProjection(int resultCode, Intent data) {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Without grant data there is no projection, and both callers treat that as failure.
        MediaProjection projection = data == null ? null : manager.getMediaProjection(resultCode, data);
        if (projection != null) {
            // Newer systems capture only for a projection that has a callback; the encoder stops
            // the projection itself when it is done.
            projection.registerCallback(new MediaProjection.Callback() {
            }, handler);
        }
        return projection;
    }

    /**
     * {width, height, densityDpi, quality index, screen rotation 0..3} of the video, from the
     * settings: resolution, and the orientation ("rotation": 0 follows the screen, 1 portrait,
     * 2 landscape).
     */
    private int[] getVideoSize() {
        // The resolution setting's size. Rotation 1 puts the short side first and rotation 2 the
        // long side: 1920x1080 becomes 1080x1920 or stays 1920x1080. Rotation 0 keeps it as given.
        int[] size = RecorderUtils.getVideoSize();
        int rotation = PrefUtils.get("rotation", 0);
        int shortSide = Math.min(size[0], size[1]);
        int longSide = Math.max(size[0], size[1]);
        if (rotation == 1) {
            size[0] = shortSide;
            size[1] = longSide;
        } else if (rotation == 2) {
            size[0] = longSide;
            size[1] = shortSide;
        }
        // Index 4 is overwritten with the display's current rotation.
        size[4] = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        return size;
    }

    private ScreenCaptureEncoder createCaptureEncoder(MediaMuxerWrapper target, MediaProjection projection) {
        int[] size = getVideoSize();
        // Width and height are passed twice, together with the density, the bitrate for the
        // quality index, the frame rate and the current watermarks.
        return new ScreenCaptureEncoder(target, this, projection, size[4], size[0], size[1], size[0], size[1],
                size[2], RecorderUtils.getVideoBitrate(size[3]), RecorderUtils.getVideoFps(), this,
                WatermarkHelper.getWatermarks());
    }

    private void startRecording(int resultCode, Intent data) {
        if (isRecording()) {
            // A second start while recording is ignored.
            return;
        }
        MediaProjection projection = getProjection(resultCode, data);
        if (projection == null) {
            onRecordFailed(null);
            return;
        }
        String path = ScreenshotApp.newVideoPath();
        try {
            muxer = new MediaMuxerWrapper(path);
            videoEncoder = createCaptureEncoder(muxer, projection);
            // Audio is added only when the device allows it and the "can_record_audio" setting
            // (default on) is set.
            if (RecorderUtils.canRecordAudio() && PrefUtils.get("can_record_audio", true)) {
                new MediaAudioEncoder(muxer, this);
            }
            // All encoders must exist before this call: the muxer starts once its added tracks
            // equal the number of encoders registered.
            muxer.prepare();
            muxer.startRecording();
        } catch (IOException | RuntimeException e) {
            // Any failure, including a runtime one from the codec, stops whatever was built and
            // drops the muxer.
            onRecordFailed(e);
            return;
        }
        // The path is recorded only after the encoders started.
        RecordingStore.getInstance().setRecordPath(path);
        recordStartMs = System.currentTimeMillis();
        // Shake-to-stop is off unless the "shake_end" setting is on.
        if (PrefUtils.get("shake_end", false)) {
            ShakeDetector.getInstance().addListener(this);
            ShakeDetector.getInstance().start();
        }
        setState(MediaMuxerWrapper.RecordState.START);
        FloatWindowManager.getInstance().restoreMenu();
    }

    /**
     * e is null when there was no projection.
     */
    private void onRecordFailed(Exception e) {
        Logger.error(e, "recording failed");
        if (muxer != null) {
            // Stops the encoders already made, so they release the codec and projection.
            muxer.stopRecording();
            muxer = null;
        }
        ViewUtils.showToast(R.string.recording_failed);
        FloatWindowManager.getInstance().restoreMenu();
    }

    private void stopRecording() {
        // Only asks the encoders to stop. The file is listed later, in onStopped, once the last
        // encoder has released.
        muxer.stopRecording();
        ShakeDetector.getInstance().destroy();
        RecordingStore.getInstance().stopRecording();
        setState(MediaMuxerWrapper.RecordState.STOP);
    }

    private void setState(MediaMuxerWrapper.RecordState state) {
        // The field changes first, then the floating window and the notification follow, the
        // latter with the current recordStartMs.
        this.state = state;
        FloatWindowManager floatWindow = FloatWindowManager.getInstance();
        floatWindow.setRecordState(state);
        floatWindow.updateTimerState();
        floatWindow.updateMenuIcons(false);
        NotificationHelper.getInstance().showCoreNotification(state, recordStartMs);
    }

    /**
     * Takes the next frame of the recording, or of a capture made for it alone.
     */
    private void takeScreenshot(int resultCode, Intent data) {
        // Takes the next frame of the recording, or of a capture made for this alone.
        String path = ScreenshotApp.newImagePath();
        if (isRecording()) {
            // No new projection is needed; the result comes through the handler.
            videoEncoder.setOutput(path, handler);
            return;
        }
        MediaProjection projection = getProjection(resultCode, data);
        if (projection == null || shotMuxer != null) {
            onScreenshot(null);
            return;
        }
        try {
            // The capture's video is only a vehicle for one frame; onStopped deletes it.
            shotMuxer = new MediaMuxerWrapper(ScreenshotApp.createTempFilePath("shot_", ".mp4"));
            createCaptureEncoder(shotMuxer, projection).setOutput(path, handler);
            shotMuxer.prepare();
            shotMuxer.startRecording();
        } catch (IOException | RuntimeException e) {
            Logger.error(e, "screenshot failed");
            onScreenshot(null);
        }
    }

    /**
     * The JPEG is written (path), or could not be (null).
     */
    private void onScreenshot(String path) {
        if (shotMuxer != null) {
            // Ends the throwaway capture on success or failure. During a recording shotMuxer is
            // null, so the recording goes on.
            shotMuxer.stopRecording();
        }
        if (path == null) {
            ViewUtils.showToast(R.string.screenshot_failed);
        } else {
            if (!PrefUtils.get("screenshot_mute", false)) {
                new MediaActionSound().play(MediaActionSound.SHUTTER_CLICK);
            }
            ImageRepository.getInstance().addImage(path, false);
            NotificationHelper.getInstance().showResultNotification(path, false);
            RecorderUtils.openResultPage(ViewUtils.getTopActivity(), path, false, true);
        }
        FloatWindowManager floatWindow = FloatWindowManager.getInstance();
        floatWindow.restoreMenu();
        // A one-shot flag: it is cleared, and the graffiti view comes back after the shot.
        if (PrefUtils.get("screenshot_from_graffiti", false)) {
            PrefUtils.put("screenshot_from_graffiti", false);
            floatWindow.showGraffitiView();
        }
    }

    /**
     * Rebuilds a recording that an earlier run left unfinished, and lists it.
     */
    private void recoverRecording() {
        RecordingStore.RecordInfo info = RecordingStore.getInstance().findRecord();
        // When no unfinished recording is found, nothing happens.
        if (info != null) {
            // A failed rebuild is ignored; a rebuilt video is listed.
            RecordingStore.getInstance().fixRecording(info, new RecordingStore.RecordFixCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess(String videoPath) {
                    LocalVideoManager.getInstance().addVideo(videoPath, true);
                }
            });
        }
    }

    @Override
    public void onPrepared(MediaEncoder encoder) {
    }

    /**
     * On an encoder's thread. Once the recording's file is finished it is listed, its result page
     * opens and its notification is posted; a screenshot's capture file is dropped.
     */
    @Override
    public void onStopped(final MediaEncoder encoder) {
        // Every encoder calls this as it releases, but isFinished turns true only after the last
        // one. The screenshot capture is checked before the recording.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (shotMuxer != null && shotMuxer.isFinished()) {
                    // Only the temporary video is deleted; the JPEG was handled in onScreenshot.
                    new File(shotMuxer.getOutputPath()).delete();
                    shotMuxer = null;
                } else if (muxer != null && muxer.isFinished()) {
                    String path = muxer.getOutputPath();
                    // Clearing both lets a new recording start.
                    muxer = null;
                    videoEncoder = null;
                    LocalVideoManager.getInstance().addVideo(path, false);
                    NotificationHelper.getInstance().showResultNotification(path, true);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The encoder is resized only when the orientation setting follows the screen (0), using
        // the new size and display rotation.
        if (isRecording() && PrefUtils.get("rotation", 0) == 0) {
            int[] size = getVideoSize();
            videoEncoder.resize(size[0], size[1], size[4]);
        }
    }

    @Override
    public void onShake() {
        if (isRecording()) {
            stopRecording();
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onDestroy() {
        // The cached grant ends with the service, so the next capture needs new consent.
        isProjectionReady = false;
        projectionData = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
