/*
 * Configures an external media recorder in initData from the stored video size, frame rate,
 * bitrate and rotation preference, with mono 44.1 kHz audio written to a new video path. It also
 * wires a button to start a background ConvertTask. The task rebuilds an MP4 from raw H.264 and
 * AAC files plus codec configuration files kept two directories above the app's video path. It
 * then muxes the raw streams into another new video file. When the task finishes it stops the
 * recorder if that recorder is recording, and the other recorder and task callbacks only log.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.fenmeza.jbase.base.BaseActivity;
import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.qiniu.pili.droid.shortvideo.PLAudioEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLExternalMediaRecorder;
import com.qiniu.pili.droid.shortvideo.PLExternalRecordStateListener;
import com.qiniu.pili.droid.shortvideo.PLRecordSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.welnedor.ss.Mp4RawDataFixer;
import com.taltevo.android.media.AudioFileUtils;

import java.io.File;

public class ExRecoderActivity extends BaseActivity {

    private PLExternalMediaRecorder recorder;
    private String videoPath;

    String TAG="ExRecoderActivity";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about_ads;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData() {

        // Indexes 0 and 1 are used as width and height, and index 3 is passed to getVideoBitrate.
        int[] videoSize = RecorderUtils.getVideoSize();

        int fps = RecorderUtils.getVideoFps();
        int bitrate = RecorderUtils.getVideoBitrate(videoSize[3]);
        // Rotation 1 makes the frame taller than wide and 2 makes it wider than tall; any other
        // value keeps the stored order. For example, 1920x1080 with rotation 1 becomes 1080x1920.
        Integer rotation = PrefUtils.get("rotation", 0);


        int videoWidth = videoSize[0];
        int videoHeight = videoSize[1];
        if (rotation == 1) {
            videoWidth = Math.min(videoSize[0], videoSize[1]);
            videoHeight = Math.max(videoSize[0], videoSize[1]);
        } else if (rotation == 2) {
            videoWidth = Math.max(videoSize[0], videoSize[1]);
            videoHeight = Math.min(videoSize[0], videoSize[1]);
        }

        PLVideoEncodeSetting videoEncodeSetting;
        videoEncodeSetting = new PLVideoEncodeSetting(this);

        // A bitrate of 0 falls back to width*height*fps/10; for example 1080x1920 at 30 fps gives
        // 2,073,600*30/10 = 6,220,800.
        videoEncodeSetting.setEncodingBitrate(bitrate == 0 ? videoWidth * videoHeight * fps / 10 : bitrate);
        videoEncodeSetting.setEncodingFps(fps);
        videoEncodeSetting.setPreferredEncodingSize(videoWidth, videoHeight);

        PLAudioEncodeSetting audioEncodeSetting;
        audioEncodeSetting = new PLAudioEncodeSetting();
        audioEncodeSetting.setSampleRate(44100);
        audioEncodeSetting.setChannels(1);


        PLRecordSetting setting = new PLRecordSetting();
        // The recorder's output file; it is also logged when recording stops.
        videoPath = ScreenshotApp.newVideoPath();
        setting.setVideoFilepath(videoPath);

        recorder = new PLExternalMediaRecorder(this);
        recorder.setRecordStateListener(new PLExternalRecordStateListener() {
            @Override
            public void onReady() {
                Log.e(TAG, "onReady");

            }

            @Override
            public void onRecordStarted() {
                Log.e(TAG, "onRecordStarted");


            }

            @Override
            public void onRecordStopped() {
                Log.e(TAG, "onRecordStopped:"+videoPath);

            }

            @Override
            public void onError(int i) {
                Log.e(TAG, "onError:"+i);
            }
        });

        // The recorder is prepared with the video, audio and file settings built above.
        recorder.prepare(videoEncodeSetting, audioEncodeSetting, setting);

        String path = getIntent().getStringExtra("path").replaceAll("111335", "163249");
        findView(R.id.dont_want_see_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap starts a new task on the shared thread pool, so several conversions
                // can run at the same time.
                new ConvertTask(path, 0, 5000).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });

    }

    @Override
    protected void releaseData() {

    }

    /**
     * Runs the conversion off the UI thread and logs from onPreExecute, onProgressUpdate and
     * onPostExecute on the UI thread.
     */
    public class ConvertTask extends AsyncTask<Void, Long, Boolean> {

        private String path;

        private long startDelayMillis;
        private long durationMillis;

        ConvertTask(String path, long startDelayMillis, long durationMillis) {
            this.path = path;

            this.startDelayMillis = startDelayMillis;
            this.durationMillis = durationMillis;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result is whatever convertMp4 returns, which is true once it reaches its end.
            return convertMp4(params);
        }

        /**
         * Extracts the raw H.264 and AAC streams from test.mp4, then muxes them into a new video file.
         *
         * @return  The result of the task
         */
        private boolean convertMp4(Void... params) {

            long startMP4 = System.currentTimeMillis();

            // All inputs and the test.mp4 output live in the grandparent directory of a fresh
            // video path.
            File pathFile = new File(ScreenshotApp.newVideoPath()).getParentFile().getParentFile();
            String outpath = new File(pathFile, "test.mp4").getAbsolutePath();
            byte[] sps = FileUtils.readBytes(new File(pathFile, "test.sps"));
            byte[] pps = FileUtils.readBytes(new File(pathFile, "test.pps"));
            byte[] adts = FileUtils.readBytes(new File(pathFile, "test.adts"));
            String raw_h264 = new File(pathFile, "test.h264").getAbsolutePath();
            String raw_aac = new File(pathFile, "test.aac").getAbsolutePath();

            Mp4RawDataFixer mp4RawDataFixer = new Mp4RawDataFixer();

            // The SPS/PPS bytes and the AAC config read from disk are loaded into the fixer before
            // extractAVStream is called.
            mp4RawDataFixer.setAVCParameters(sps, pps);
            mp4RawDataFixer.setAACAudioSpecificConfig(adts);

            // The return code and the elapsed time are only printed; the task's result does not
            // depend on them.
            int ret = mp4RawDataFixer.extractAVStream(outpath, raw_h264, raw_aac);
            System.out.println("Mp4ParseUtils: mp4RawDataFixer=" + ret);
            System.out.println("Mp4ParseUtils: mp4RawDataFixer=" + (System.currentTimeMillis() - startMP4) + "ms");

            long start = System.currentTimeMillis();
            String muxedPath = ScreenshotApp.newVideoPath();
            // Muxes the same raw streams into a second new video path, passing 39.5 as given.
            AudioFileUtils.muxAudioVideo(raw_h264, 39.5, raw_aac, muxedPath);
            System.out.println("Mp4ParseUtils: time-consuming28=" + (System.currentTimeMillis() - start) + "ms");
            System.out.println("Mp4ParseUtils: mp4file-outpath=" + muxedPath);
            return true;
        }

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "onPreExecute");



        }

        @Override
        protected void onProgressUpdate(Long... values) {
            // Ratio of the two values capped at 1; for example values 6 and 5 give 1.2, logged as
            // 1.0.
            float percent = (float) (values[0]) / values[1];
            if (percent > 1) percent = 1;
            Log.e(TAG,"percent : "+ percent);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.e(TAG, "onPostExecute");


            // Runs on the UI thread once the task ends and stops the recorder only while it
            // reports recording.
            if (recorder.isRecording()) {
                recorder.stop();
            }

        }
    }
}
