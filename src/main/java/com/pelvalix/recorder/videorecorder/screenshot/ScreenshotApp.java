package com.pelvalix.recorder.videorecorder.screenshot;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fenmeza.jbase.BaseApplication;
import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Analytics;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ApiRequests;
import com.pelvalix.recorder.videorecorder.screenshot.helper.FloatWindowManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.RateManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.SourceTracker;
import com.pelvalix.recorder.videorecorder.screenshot.helper.TempFileUtil;
import com.welnedor.adlib.AdManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/**
 * The application: the activity stack and request queue of BaseApplication, the app's folders and
 * new file names, and the app-wide helpers.
 */
public class ScreenshotApp extends BaseApplication {

    private static final String VIDEO_LOCATION_KEY = "video_location";

    private Analytics analytics;
    private SourceTracker tracker;
    private RateManager rateManager;

    public static ScreenshotApp getInstance() {
        return (ScreenshotApp) instance;
    }

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = new Analytics();
        tracker = new SourceTracker(analytics);
        rateManager = new RateManager();
        AdManager.getInstance().init(this);
    }

    @Override
    protected Set<String> getHostWhitelist() {
        return Collections.singleton(ApiRequests.getBaseUrl().getHost());
    }

    /**
     * The release channel named by the manifest's CHANNEL meta-data, or null when there is none.
     */
    public static String getChannel() {
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null ? null : metaData.getString("CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The storage location picked in the settings ("video_location" indexes
     * FileUtils.getStorageDirs); it throws when the picked location is gone.
     */
    public static String getVideoLocation() {
        return FileUtils.getStorageDirs()[getLocationIndex()];
    }

    private static int getLocationIndex() {
        return PrefUtils.get(VIDEO_LOCATION_KEY, FileUtils.usePrimaryStorage ? 0 : 1);
    }

    /**
     * The app's folder on the picked storage location, or the default one; recordings are saved
     * in it.
     */
    public static String getStorageDir() {
        String[] locations = FileUtils.getStorageDirs();
        int which = getLocationIndex();
        File dir = which < locations.length
                ? new File(locations[which], FileUtils.SAVE_DIR_NAME)
                : new File(FileUtils.getDefaultSaveDir());
        return makeDir(dir);
    }

    public static String getVideoDir() {
        return getStorageDir();
    }

    public static String getImageDir() {
        return makeDir(new File(getStorageDir(), "Screenshots"));
    }

    public static String getFrameDir() {
        return makeDir(new File(getStorageDir(), ".frames"));
    }

    public static String newVideoPath() {
        return new File(getVideoDir(), "Record_" + timestamp() + ".mp4").getAbsolutePath();
    }

    public static String newImagePath() {
        return new File(getImageDir(), "Screenshot_" + timestamp() + ".jpg").getAbsolutePath();
    }

    public static String newGifPath() {
        return new File(getImageDir(), "GIF_" + timestamp() + ".gif").getAbsolutePath();
    }

    public static String createTempFilePath(String prefix, String suffix) {
        return new File(TempFileUtil.getTempDir(), prefix + timestamp() + suffix).getAbsolutePath();
    }

    private static String timestamp() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    private static String makeDir(File dir) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public SourceTracker getTracker() {
        return tracker;
    }

    public RateManager getRateManager() {
        return rateManager;
    }

    /**
     * The stored remote setting for the ad row at the top of the records list; empty when none
     * was received.
     */
    public String getHomeAdConfig() {
        return PrefUtils.get("home_ad_config", "");
    }

    public FloatWindowManager getFloatWindowManager() {
        return FloatWindowManager.getInstance();
    }

    /**
     * Reports a failed screen-capture request.
     */
    public void onScreenCaptureError() {
        analytics.logEvent("record", "error", "screen_capture");
    }
}
