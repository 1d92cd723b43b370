/*
 * Keeps a recording's path and duration in the screen_record_checker preferences so a recording
 * that was not stopped can later be rebuilt into a playable video. stopRecording clears both
 * values. A path still stored when findRecord runs outside a recording is therefore treated as one
 * to repair. findRecord gathers the SPS, PPS and optional ADTS side files, and fixRecording posts
 * that data as MSG_FIX. The repaired path, or null, comes back through MSG_DONE to the single
 * pending callback. The prefs are cleared after every repair attempt, successful or not.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.welnedor.ss.Mp4RawDataFixer;
import com.taltevo.android.media.AudioFileUtils;

import java.io.File;

/**
 * 异常录屏记录保存器
 */
public class RecordingStore implements ThreadMessenger.MessageCallback {

    /**
     * Built in this class only by findRecord, which fills the paths and the raw codec config.
     * adtsData stays null when the .adts file is missing or empty, yet adtsPath is always set.
     */
    public class RecordInfo {
        private long durationMs;            // 录制时长

        private String videoPath;           // 视频文件路径
        private String spsPath;             // sps文件路径
        private String ppsPath;             // pps文件路径
        private String adtsPath;            // adts文件路径

        private byte[] spsData;
        private byte[] ppsData;
        private byte[] adtsData;

        /**
         * Called here only after a repaired video validates. All four paths must be non-null,
         * because File rejects null.
         */
        public void deleteFiles() {
            File videoFile = new File(videoPath);
            File spsFile = new File(spsPath);
            File ppsFile = new File(ppsPath);
            File adtsFile = new File(adtsPath);
            if (videoFile.exists()) {
                videoFile.delete();
            }
            if (spsFile.exists()) {
                spsFile.delete();
            }
            if (ppsFile.exists()) {
                ppsFile.delete();
            }
            if (adtsFile.exists()) {
                adtsFile.delete();
            }
        }
    }

    /**
     * Exactly one method runs per repair, on the MSG_DONE pass, and the callback is dropped
     * afterwards.
     */
    public interface RecordFixCallback {
        void onFailure();

        void onSuccess(String videoPath);
    }

    /**
     * MSG_FIX performs the repair, and MSG_DONE delivers its outcome through postToMain.
     */
    private final int MSG_FIX = 1;
    private final int MSG_DONE = 2;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile RecordingStore instance;
    /**
     * Holds one pending callback only. A second fixRecording before MSG_DONE replaces it, and the
     * first caller is never notified.
     */
    private RecordFixCallback listener;
    private SharedPreferences preferences;
    /**
     * Kept in memory only. After a process restart it is false, so findRecord looks at the stored
     * path again.
     */
    private boolean recording = false;

    private RecordingStore() {
        preferences = ViewUtils.getContext().getSharedPreferences("screen_record_checker", Context.MODE_PRIVATE);
    }

    public static RecordingStore getInstance() {
        if (instance == null) {
            synchronized (RecordingStore.class) {
                if (instance == null) {
                    instance = new RecordingStore();
                }
            }
        }
        return instance;
    }

    /**
     * Valid means the retriever reports a positive width and height. A missing key makes parseInt
     * throw, which yields false. The retriever is released in every case.
     */
    private boolean isValidVideo(String path) {
        if (path == null) {
            return false;
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
            int width = Integer.parseInt(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            return width > 0 && height > 0;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onMessage(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
            case MSG_FIX:
                RecordInfo info = (RecordInfo) obj;
                // Both parameter sets must be accepted (return 0), and the audio config too when
                // ADTS data exists. Otherwise path stays null and the caller gets onFailure.
                Mp4RawDataFixer mp4RawDataFixer = new Mp4RawDataFixer();
                String path = null;
                if (mp4RawDataFixer.setAVCParameters(info.spsData, info.ppsData) != 0 ||
                        (info.adtsData != null &&
                                mp4RawDataFixer.setAACAudioSpecificConfig(info.adtsData) != 0)) {
                    // 修复失败不处理
                } else {
                    String h264File = ScreenshotApp.createTempFilePath("fix_", ".h264");
                    String aacFile = ScreenshotApp.createTempFilePath("fix_", ".aac");
                    // Splits the broken file into raw H.264 and AAC temp files. They are muxed
                    // again with the duration in seconds, so 5300 ms becomes 5.3.
                    mp4RawDataFixer.extractAVStream(info.videoPath, h264File, aacFile);
                    String fileAudioPath = aacFile;
                    // Audio is dropped when there was no ADTS config or the extracted AAC is under
                    // 100 bytes, which leaves a video-only result.
                    if (info.adtsData == null || new File(fileAudioPath).length() < 100) {
                        fileAudioPath = null;
                    }
                    String fixedPath =
                            AudioFileUtils.muxAudioVideo(
                                    h264File,
                                    info.durationMs / 1000.0,
                                    fileAudioPath,
                                    ScreenshotApp.newVideoPath());
                    // Only a valid output replaces the originals. Otherwise the broken files stay
                    // and path remains null.
                    if (isValidVideo(fixedPath)) {
                        // 修复成功-删除异常文件，保存修复后的文件
                        info.deleteFiles();
                        path = fixedPath;
                    }
                    // 清除临时文件
                    File h264TempFile = new File(h264File);
                    File aacTempFile = new File(aacFile);
                    if (h264TempFile.exists()) {
                        h264TempFile.delete();
                    }
                    if (aacTempFile.exists()) {
                        aacTempFile.delete();
                    }
                }
                // 清除数据记录
                clearRecordPrefs();
                // The prefs were already cleared whatever the outcome, so findRecord will not
                // offer a failed repair again.
                ThreadMessenger.postToMain(this, MSG_DONE, path);
                break;
            case MSG_DONE:
                // With no listener the result is dropped. Otherwise the listener is cleared after
                // one delivery.
                if (listener != null) {
                    path = (String) obj;
                    if (path == null) {
                        listener.onFailure();
                    } else {
                        // 保存成功
                        listener.onSuccess(path);
                    }
                    listener = null;
                }
                break;
        }
    }

    /**
     * Storing null for record_path removes the key, and findRecord checks for that key.
     */
    private void clearRecordPrefs() {
        preferences.edit().putString("record_path", null).apply();
        preferences.edit().putLong("record_duration", 0).apply();
    }

    public void setRecordDuration(long durationMs) {
        preferences.edit().putLong("record_duration", durationMs).apply();
    }

    /**
     * The listener is set before posting so that MSG_DONE finds it.
     */
    public void fixRecording(RecordInfo recordInfo, RecordFixCallback callback) {
        listener = callback;
        ThreadMessenger.postToWorker(this, MSG_FIX, recordInfo);
    }

    /**
     * Marks a recording as in progress and persists its path. The duration arrives separately
     * through setRecordDuration.
     */
    public void setRecordPath(String path) {
        recording = true;
        preferences.edit().putString("record_path", path).apply();
    }

    public void stopRecording() {
        recording = false;
        clearRecordPrefs();
    }

    /**
     * Clears the stored data but, unlike stopRecording, leaves the recording flag as it is.
     */
    public void resetRecord() {
        clearRecordPrefs();
    }

    /**
     * Returns null during a recording, when no path is stored, when the duration is 2000 ms or
     * less, when the file is 1024 bytes or smaller, or when .sps or .pps is missing or empty. For
     * example, 2500 ms with a 4096-byte file and both side files present passes.
     */
    public RecordInfo findRecord() {
        // 正在录屏中不做任何操作
        if (recording) {
            return null;
        }
        String recordFilePath = preferences.getString("record_path", null);
        if (recordFilePath == null) {
            return null;
        }
        File videoFile = new File(recordFilePath);
        long duration = preferences.getLong("record_duration", 0);
        // 录制时长大于2s 且数据真实存在，则认为数据有效
        if (duration <= 2 * 1000 || !videoFile.exists() ||
                videoFile.length() <= 1024) {
            return null;
        }
        // 判断sps文件与pps文件是否存在，如果不存在则认为数据无效
        String spsPath = recordFilePath + ".sps";
        File spsFile = new File(spsPath);
        String ppsPath = recordFilePath + ".pps";
        File ppsFile = new File(ppsPath);
        if (!spsFile.exists() || !ppsFile.exists() || spsFile.length() <= 0 || ppsFile.length() <= 0) {
            return null;
        }
        RecordInfo recordInfo = new RecordInfo();
        recordInfo.videoPath = recordFilePath;
        recordInfo.durationMs = duration;
        // SPS
        recordInfo.spsData = FileUtils.readBytes(spsFile);
        // PPS
        recordInfo.ppsData = FileUtils.readBytes(ppsFile);
        // ADTS
        String adtsPath = recordFilePath + ".adts";
        File adtsFile = new File(adtsPath);
        if (adtsFile.exists() && adtsFile.length() > 0) {
            recordInfo.adtsData = FileUtils.readBytes(adtsFile);
        }
        // 保存文件路径，以便后续删除
        recordInfo.spsPath = spsPath;
        recordInfo.ppsPath = ppsPath;
        recordInfo.adtsPath = adtsPath;
        LocalVideoManager.getInstance();
        return recordInfo;
    }
}
