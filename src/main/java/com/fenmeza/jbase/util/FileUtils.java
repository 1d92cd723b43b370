package com.fenmeza.jbase.util;

import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Storage locations and plain file helpers.
 */
public final class FileUtils {

    /** The folder that recordings and screenshots are saved in, on the chosen storage. */
    public static final String SAVE_DIR_NAME = "ScreenRecorder";

    /** True while the primary storage is the save location, false for a removable one. */
    public static boolean usePrimaryStorage = true;

    /** Set once the chosen save location turned out to be unusable. */
    public static boolean locationInvalid;

    private static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "mkv", "webm", "mov", "avi", "ts", "m4v");
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "webp");

    private FileUtils() {
    }

    /**
     * The root of the primary shared storage, or null while it isn't mounted.
     */
    public static String getStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDefaultSaveDir() {
        return new File(Environment.getExternalStorageDirectory(), SAVE_DIR_NAME).getAbsolutePath();
    }

    /**
     * The roots of the storage volumes the app can write to, the primary one first.
     */
    public static String[] getStorageDirs() {
        List<String> roots = new ArrayList<>();
        for (File dir : ViewUtils.getContext().getExternalFilesDirs(null)) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            int appPart = path.indexOf("/Android/");
            roots.add(appPart > 0 ? path.substring(0, appPart) : path);
        }
        if (roots.isEmpty()) {
            roots.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
        return roots.toArray(new String[0]);
    }

    /**
     * The entries directly inside dir, or null when it isn't a folder.
     */
    public static List<File> listFiles(String dir) {
        File[] files = new File(dir).listFiles();
        return files == null ? null : new ArrayList<>(Arrays.asList(files));
    }

    /**
     * The files inside dir and all its sub-folders, or null when it isn't a folder.
     */
    public static List<File> listAllFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        List<File> result = new ArrayList<>();
        for (File file : files) {
            if (file.isDirectory()) {
                result.addAll(listAllFiles(file.getAbsolutePath()));
            } else {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Adds to out the paths of the files under root whose names end with ext, looking depth
     * folder levels deep (1: root's own files).
     */
    public static void findFiles(String root, String ext, int depth, ArrayList<String> out) {
        File[] files = new File(root).listFiles();
        if (files == null || depth < 1) {
            return;
        }
        String suffix = ext.toLowerCase(Locale.US);
        for (File file : files) {
            if (file.isDirectory()) {
                findFiles(file.getAbsolutePath(), ext, depth - 1, out);
            } else if (file.getName().toLowerCase(Locale.US).endsWith(suffix)) {
                out.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * The part of the name after its last dot, without the dot; "" when there is none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * The path of a file named newName.ext in the folder of path.
     */
    public static String buildPath(String path, String newName, String ext) {
        String name = ext == null || ext.isEmpty() ? newName : newName + "." + ext;
        return new File(new File(path).getParentFile(), name).getAbsolutePath();
    }

    public static boolean isVideoFile(String path) {
        return VIDEO_EXTENSIONS.contains(getExtension(path).toLowerCase(Locale.US));
    }

    public static boolean isImage(String path) {
        return IMAGE_EXTENSIONS.contains(getExtension(path).toLowerCase(Locale.US));
    }

    /**
     * False when the target already exists or the move fails.
     */
    public static boolean renameFile(String from, String to) {
        File target = new File(to);
        return !target.exists() && new File(from).renameTo(target);
    }

    /**
     * True when the file is gone afterwards.
     */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        return !file.exists() || file.delete();
    }

    /**
     * Tells the media store about a new or changed file so galleries list it.
     */
    public static void scanFile(String path) {
        MediaScannerConnection.scanFile(ViewUtils.getContext(), new String[]{path}, null, null);
    }

    /**
     * The whole file, or null when it can't be read.
     */
    public static byte[] readBytes(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return data;
        } catch (IOException e) {
            return null;
        }
    }
}
