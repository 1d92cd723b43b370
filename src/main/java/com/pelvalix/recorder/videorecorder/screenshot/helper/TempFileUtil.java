/*
 * Gives a temp folder named temp under the app's storage folder, creating it when absent, and
 * empties it on request.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;

import java.io.File;

public class TempFileUtil {

    public static void clearTemp() {
        File dir = getTempDir();
        deleteChildren(dir);
    }

    /**
     * Deletes only direct children; File.delete fails on a subfolder that is not empty, so such
     * folders and their contents stay.
     */
    private static void deleteChildren(File dir) {
        if (dir.exists()) {
            File files[] = dir.listFiles();
            for (File file : files) {
                file.delete();
            }
        }
    }

    public static File getTempDir() {
        File file = new File(new File(ScreenshotApp.getStorageDir()), "/temp/.nomedia").getParentFile();
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
