package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.screenshot.dao.DaoSession;

import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's media lists live in singletons over one database session and one worker thread; each
 * test starts them afresh, as a new process would.
 */
public final class Repositories {

    private Repositories() {
    }

    public static void reset() throws ReflectiveOperationException {
        clear(LocalVideoManager.class, "instance");
        clear(ImageRepository.class, "instance");
        clear(DaoManager.class, "instance", "daoMaster", "openHelper");
        clear(ThreadMessenger.class, "mainHandler", "workerHandler", "workerThread", "mainQueue", "workerQueue", "workerLooper");
    }

    private static void clear(Class<?> type, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Lets the worker and then the main thread finish what was posted to them, twice over. */
    public static void settle() {
        for (int i = 0; i < 2; i++) {
            shadowOf(ThreadMessenger.getWorkerHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static DaoSession session() {
        return DaoManager.getInstance().getDaoSession();
    }

    /** A video file in the app's video folder; its length in ms is what the media framework reads. */
    public static File video(String name, int durationMs, long modified) throws IOException {
        File file = file(ScreenshotApp.getVideoDir(), name, modified);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /** An image file in the app's screenshot folder. */
    public static File image(String name, long modified) throws IOException {
        return file(ScreenshotApp.getImageDir(), name, modified);
    }

    private static File file(String dir, String name, long modified) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(modified);
        return file;
    }
}
