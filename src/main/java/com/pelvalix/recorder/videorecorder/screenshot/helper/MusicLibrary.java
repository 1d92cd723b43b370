package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenmeza.jbase.util.FileUtils;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.VideoPlayer;
import com.screenshot.entity.Music;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The device's music by folder (the media store's, and the audio files found on the storage), the
 * folder picked, and the file behind a picked media Uri.
 */
public class MusicLibrary {
    private static final List<String> AUDIO_EXTENSIONS = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "flac", "amr");

    private static MusicLibrary instance;

    private final HashMap<String, MusicFolder> folders = new HashMap<>();
    private final ArrayList<String> folderNames = new ArrayList<>();
    private String currentFolder;

    private MusicLibrary() {
        scanMediaStore();
        scanLocalFolders();
    }

    /**
     * The library, read from the device on the first call.
     */
    public static synchronized MusicLibrary getInstance() {
        if (instance == null) {
            instance = new MusicLibrary();
        }
        return instance;
    }

    private void scanMediaStore() {
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        try (Cursor cursor = ScreenshotApp.getContext().getContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.TITLE)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(1);
                if (path != null && new File(path).exists()) {
                    add(new Music(cursor.getLong(0), path, cursor.getString(2), cursor.getLong(3), 0));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void scanLocalFolders() {
        String root = FileUtils.getStoragePath();
        if (root == null) {
            return;
        }
        ArrayList<String> paths = new ArrayList<>();
        FileUtils.findFiles(root, "", 3, paths);
        for (String path : paths) {
            if (AUDIO_EXTENSIONS.contains(FileUtils.getExtension(path).toLowerCase(Locale.US))) {
                File file = new File(path);
                add(new Music(null, path, file.getName(), LocalVideoManager.getInstance().extractDuration(path), 0));
            }
        }
    }

    /**
     * Puts the music into its file's folder, unless that file is there already.
     */
    private void add(Music music) {
        String parent = new File(music.getPath()).getParent();
        MusicFolder folder = folders.get(parent);
        if (folder == null) {
            folder = new MusicFolder(parent);
            folders.put(parent, folder);
            folderNames.add(parent);
        }
        for (MusicItem item : folder.items) {
            if (item.getPath().equals(music.getPath())) {
                return;
            }
        }
        folder.items.add(new MusicItem(music));
    }

    public int getFolderCount() {
        return folderNames.size();
    }

    public MusicFolder getFolder(int index) {
        return index < folderNames.size() ? folders.get(folderNames.get(index)) : null;
    }

    public void setCurrentFolder(String path) {
        currentFolder = path;
    }

    private ArrayList<MusicItem> getCurrentItems() {
        MusicFolder folder = currentFolder == null ? null : folders.get(currentFolder);
        return folder == null ? new ArrayList<MusicItem>() : folder.items;
    }

    public int getCurrentMusicCount() {
        return getCurrentItems().size();
    }

    /**
     * The music at index in the folder picked.
     */
    public MusicItem getMusicAt(int index) {
        return getCurrentItems().get(index);
    }

    public static class MusicFolder {
        private final String path;
        private final ArrayList<MusicItem> items = new ArrayList<>();

        MusicFolder(String path) {
            this.path = path;
        }

        public ArrayList<MusicItem> getItems() {
            return items;
        }

        public String getName() {
            return new File(path).getName();
        }

        public String getPath() {
            return path;
        }
    }

    /**
     * One piece of music: a Music row (desc holds its title, duration is in ms).
     */
    public static class MusicItem {
        private final Music music;

        MusicItem(Music music) {
            this.music = music;
        }

        public String getFileName() {
            return music.getDesc();
        }

        public String getPath() {
            return music.getPath();
        }

        public long getDuration() {
            return music.getDuration();
        }

        public String getDurationText() {
            return VideoPlayer.formatTime(false, getDuration());
        }
    }

    /**
     * The file path of a file:// or media content:// Uri, or null when it has none.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }
}
