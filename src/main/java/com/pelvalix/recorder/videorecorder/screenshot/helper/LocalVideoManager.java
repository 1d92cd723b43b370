/*
 * Keeps the app's own recorded videos in memory as VideoItem objects, mirrored to an
 * EntityRepository of Video records, plus a separate folder view of videos found elsewhere on the
 * device. The constructor queues MSG_SCAN through ThreadMessenger, and onMessage handles it. It
 * either reloads stored records and prunes those whose file is gone, or, on the first run only,
 * scans the app video directory and stores each file. It then sorts newest first and posts
 * MSG_READY so refresh listeners fire. Later edits change the in-memory lists at once and queue
 * MSG_ADD, MSG_UPDATE or MSG_REMOVE so the store and the files catch up. Folder lookups depend on
 * resetFolders, which creates the folder maps and queues MSG_RELOAD to fill them.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;
import com.screenshot.entity.Video;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LocalVideoManager implements ThreadMessenger.MessageCallback {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile LocalVideoManager instance;
    /**
     * Persists Video records; insertEntity returns the new row id, or -1 when the insert fails.
     */
    private EntityRepository<Video> videoStore;

    private DoneListener doneListener;
    private CountListener countListener;

    /**
     * Set only when MSG_READY arrives, so addRefreshListener can call a listener at once if the
     * first load has already finished.
     */
    private boolean ready;

    /**
     * Null means the main videos list; otherwise a key into folders that getVideo, getCount and
     * deleteVideo read from.
     */
    private String currentFolder;

    private ArrayList<RefreshListener> refreshListeners;

    /**
     * Keyed by parent directory path, except the entry scanMediaStore adds under the app name;
     * folderNames keeps discovery order so getFolder can look folders up by index.
     */
    private HashMap<String, VideoFolder> folders;
    private ArrayList<String> folderNames;

    /**
     * Message codes sent through ThreadMessenger and dispatched back in onMessage.
     */
    private final int MSG_SCAN = 1;
    private final int MSG_READY = 2;
    private final int MSG_ADD = 3;
    private final int MSG_UPDATE = 4;
    private final int MSG_REMOVE = 5;
    private final int MSG_REFRESH = 6;
    private final int MSG_RELOAD = 7;
    private final int MSG_DONE = 8;

    /**
     * Main list of the app's videos, newest first after the initial sort; new additions go in at
     * index 0 to keep that order.
     */
    private ArrayList<VideoItem> videos = new ArrayList<>();

    /**
     * Selection in the order the user picked; each item's position field equals its index here
     * plus one.
     */
    private ArrayList<VideoItem> selectedVideos = new ArrayList<>();

    private LocalVideoManager() {
        super();
        refreshListeners = new ArrayList<>();
        // 初始化持久化存储
        videoStore = new EntityRepository<>(ScreenshotApp.getContext());
        // Starts the initial load; the work happens when onMessage receives MSG_SCAN.
        ThreadMessenger.postToWorker(this, MSG_SCAN);
    }

    /**
     * The first call builds the instance, which also queues the initial scan, so loading starts on
     * first use.
     */
    public static LocalVideoManager getInstance() {
        if (instance == null) {
            synchronized (LocalVideoManager.class) {
                if (instance == null) {
                    instance = new LocalVideoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing if the item was not selected. Otherwise it clears the item's flag and renumbers
     * the rest, so removing B from A(1), B(2), C(3) leaves A(1), C(2).
     */
    private void unselectVideo(VideoItem video) {
        if (!selectedVideos.remove(video)) {
            return;
        }
        int i;
        if (video != null) {
            video.selected = false;
            video.position = 0;
        }
        for (i = 0; i < selectedVideos.size(); i++) {
            VideoItem vi = selectedVideos.get(i);
            if (vi != null) {
                vi.position = i + 1;
            }
        }
    }

    /**
     * Drops the item from the list and the selection first, then queues deletion of the record and
     * files and refreshes listeners.
     */
    private void removeVideoItem(VideoItem video) {
        if (video == null) {
            return;
        }
        videos.remove(video);
        unselectVideo(video);
        ThreadMessenger.postToWorker(this, MSG_REMOVE, video.video);
        notifyRefresh();
    }

    /**
     * Creates a folder the first time a parent path is seen and appends it to folderNames, so
     * folder indexes follow discovery order.
     */
    private void addToFolder(VideoItem video, String parentPath) {
        VideoFolder folder;
        if (folders.containsKey(parentPath)) {
            folder = folders.get(parentPath);
        } else {
            folder = new VideoFolder();
            folder.setPath(parentPath);
            folders.put(parentPath, folder);
            folderNames.add(parentPath);
        }
        folder.addVideo(video);
    }

    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void notifyRefresh() {
        for (RefreshListener refreshListener : refreshListeners) {
            refreshListener.onRefresh();
        }
    }

    /**
     * Keeps only existing regular files that FileUtils.isVideoFile accepts; returns an empty list
     * when listFiles gives null.
     */
    private ArrayList<String> listVideoPaths() {
        ArrayList<String> videoPaths = new ArrayList<>();
        List<File> videoFiles = FileUtils.listFiles(ScreenshotApp.getVideoDir());
        if (videoFiles != null) {
            for (File videoFile : videoFiles) {
                if (videoFile.exists() && videoFile.isFile() && FileUtils.isVideoFile(videoFile.getAbsolutePath())) {
                    videoPaths.add(videoFile.getAbsolutePath());
                }
            }
        }
        return videoPaths;
    }

    /**
     * First-run import: every file is stored with type 0, and it joins the list only if the insert
     * returns a real id; a file that vanished has a null video and is skipped.
     */
    private void loadScannedFiles() {
        // 遍历文件
        for (String videoPath : listVideoPaths()) {
            VideoItem videoItem = new VideoItem(videoPath);
            if (videoItem.video != null) {
                videoItem.video.setType(0);
                long id = videoStore.insertEntity(videoItem.video);
                if (id != -1) {
                    videoItem.video.setId(id);
                    videos.add(videoItem);
                }
            }
        }
    }

    /**
     * A stored record whose file size no longer matches gets its duration re-read and its frame
     * file deleted; a zero duration is re-read too. A record whose file is missing is removed
     * along with its frame file.
     */
    private void loadFromDatabase() {
        // 先读取数据库
        List<Video> storeList = videoStore.loadAllEntities(Video.class);
        // 已经扫描过了
        for (Video video : storeList) {
            File file = new File(video.getPath());
            if (file.exists()) {
                if (file.length() != video.getSize()) {
                    video.setDuration(extractDuration(video.getPath()));
                    deleteFile(video.getFramPath());
                    videoStore.updateEntity(video);
                } else if (video.getDuration() == 0) {
                    video.setDuration(extractDuration(video.getPath()));
                    videoStore.updateEntity(video);
                }
                videos.add(new VideoItem(video));
            } else {
                deleteFile(video.getFramPath());
                videoStore.deleteEntity(video);
            }
        }
    }

    private void notifyDone() {
        if (doneListener != null) {
            doneListener.onDone();
        }
    }

    /**
     * Index follows folderNames order; an index past the end returns null.
     */
    public VideoFolder getFolder(int index) {
        if (index < folderNames.size()) {
            return folders.get(folderNames.get(index));
        }
        return null;
    }

    @Override
    public void onMessage(int what, int arg1, int arg2, Object obj) {
        switch (what) {
            case MSG_SCAN:
                // 是否扫描过
                if (PrefUtils.get("scan_local_video", false)) {
                    loadFromDatabase();
                } else {
                    loadScannedFiles();
                    // 标记已经扫描过一次
                    PrefUtils.put("scan_local_video", true);
                }
                // Uses VideoItem.compareTo, which puts the most recently modified file first.
                Collections.sort(videos);
                ThreadMessenger.postToMain(this, MSG_READY);
                break;

            // Falls through so reaching the ready state also refreshes every listener.
            case MSG_READY:
                ready = true;
                // fall through

            case MSG_REFRESH:
                notifyRefresh();
                break;

            // A path already in the list ends the message early, so adding the same file twice
            // stores nothing.
            case MSG_ADD:
                VideoItem addTarget = (VideoItem) obj;
                for (VideoItem video : videos) {
                    if (video.getPath().equals(addTarget.getPath())) {
                        return;
                    }
                }
                // Only a successful insert, with an id other than -1, puts the item in the list
                // and triggers a refresh.
                long id = videoStore.insertEntity(addTarget.video);
                if (id != -1) {
                    addTarget.video.setId(id);
                    videos.add(0, addTarget);

                    ThreadMessenger.postToMain(this, MSG_REFRESH);
                }
                break;

            case MSG_UPDATE:
                videoStore.updateEntity((Video) obj);
                break;

            // Removes the stored record, then deletes the frame file and the video file.
            case MSG_REMOVE:
                Video removeVideo = (Video) obj;
                videoStore.deleteEntity(removeVideo);
                //  delete frame & media file
                deleteFile(removeVideo.getFramPath());
                deleteFile(removeVideo.getPath());
                break;

            // Posts MSG_DONE twice, so the done listener runs once after the media store scan and
            // again after the file-system search.
            case MSG_RELOAD:
                // 扫描媒体库和文件系统中的视频文件夹
                scanMediaStore();
                ThreadMessenger.postToMain(this, MSG_DONE);
                scanLocalFolders();
                ThreadMessenger.postToMain(this, MSG_DONE);
                break;

            case MSG_DONE:
                notifyDone();
                break;
        }
    }

    public void setDoneListener(DoneListener doneListener) {
        this.doneListener = doneListener;
    }

    public void setCountListener(CountListener countListener) {
        this.countListener = countListener;
    }

    /**
     * A listener added after loading gets an immediate onRefresh, so it does not wait for the next
     * change.
     */
    public void addRefreshListener(RefreshListener listener) {
        refreshListeners.add(listener);
        if (ready) {
            listener.onRefresh();
        }
    }

    /**
     * Passing null switches getVideo and getCount back to the main list.
     */
    public void setCurrentFolder(String currentFolder) {
        this.currentFolder = currentFolder;
        notifyRefresh();
    }

    /**
     * A missing file or zero duration is taken as a recording not yet fully written, and the add
     * is retried once after 1000 ms. On the retry the path is already pending, so the video is
     * added as long as the file exists.
     */
    public void addVideo(final String path, final boolean fromRecord) {
        VideoItem video = new VideoItem(path);
        // 视频长度为 0 ，表明视频未完全写入到磁盘
        if (video.video == null || video.video.getDuration() == 0) {
            if (pendingPaths == null) {
                pendingPaths = new HashSet<>();
            }
            // 避免重复 post
            if (!pendingPaths.contains(path)) {
                pendingPaths.add(path);
                // 延时 1s 后重试
                ThreadMessenger.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        addVideo(path, fromRecord);
                    }
                }, 1000);
                return;
            }
        }
        if (video.video != null) {
            // 配置开启时打开结果页
            if (PrefUtils.get("complete_doalg", true) && !fromRecord) {
                RecorderUtils.openResultPage(ViewUtils.getTopActivity(), path, true, true);
            }
            // Type 1 marks videos from a recording, 0 any other source.
            video.video.setType(fromRecord ? 1 : 0);
            ThreadMessenger.postToWorker(this, MSG_ADD, video);
        }
    }

    /**
     * Paths that already had their one delayed retry in addVideo; created on first need.
     */
    private HashSet<String> pendingPaths;

    public boolean renameVideoAt(int index, String newName) {
        return renameItem(videos.get(index), newName);
    }

    /**
     * Keeps the old extension. The item's path and title change only if the file rename succeeds,
     * and only then is the store update queued.
     */
    public boolean renameItem(VideoItem item, String newName) {
        if (item == null) {
            return false;
        }
        String prePath = item.getPath();
        String ext = FileUtils.getExtension(prePath);
        String newPath = FileUtils.buildPath(prePath, newName, ext);
        if (FileUtils.renameFile(prePath, newPath)) {
            item.setPath(newPath);
            item.setTitle(newName);
            ThreadMessenger.postToWorker(this, MSG_UPDATE, item.video);
            notifyRefresh();
            return true;
        }
        return false;
    }

    // 带文件夹
    public VideoItem getVideo(int position) {
        // Out-of-range positions and an unknown current folder both return null.
        if (currentFolder == null) {
            return getVideoAt(position);
        } else if (folders.containsKey(currentFolder)) {
            ArrayList<VideoItem> videoItems = folders.get(currentFolder).getVideos();
            if (videoItems != null) {
                if (position < videoItems.size()) {
                    return videoItems.get(position);
                }
            }
        }
        return null;
    }

    /**
     * Also returns to the main list, then clears the folder maps in place and queues MSG_RELOAD to
     * rebuild them.
     */
    public void resetFolders() {
        currentFolder = null;
        if (folders == null) {
            folders = new HashMap<>();
        } else {
            folders.clear();
        }
        if (folderNames == null) {
            folderNames = new ArrayList<>();
        } else {
            folderNames.clear();
        }
        ThreadMessenger.postToWorker(this, MSG_RELOAD);
    }

    private void scanMediaStore() {
        // This entry is keyed by the app name and has a null path, so its name is set explicitly;
        // getName would otherwise build a File from null.
        VideoFolder all = new VideoFolder();
        String folderName = ScreenshotApp.getContext().getString(R.string.app_name);
        all.setPath(null);
        all.setName(folderName);

        folders.put(folderName, all);
        folderNames.add(folderName);

        // app dir
        String videoPath = new File(ScreenshotApp.getVideoDir()).getAbsolutePath();

        // Queries every external video in the media store, ordered by title.
        Cursor cursor = ScreenshotApp.getContext().getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Video.VideoColumns.TITLE
        );
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        try {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow(""));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.TITLE));
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA));
                    // Duration is read as an int, then widened to long.
                    long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.SIZE));
                    // Rows with an empty path or a missing file are skipped, as are videos in the
                    // app's own directory, which the main list already covers.
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        String parentPath = file.getParentFile().getAbsolutePath();

                        if (file.exists()) {
                            // 不添加当前应用目录下的视频
                            if (!parentPath.equals(videoPath)) {
                                Video video = new Video();
                                video.setName(title);
                                // The frame path is built from the media store row id.
                                video.setFramPath(ScreenshotApp.getFrameDir() + "/local_" + id + ".fram");
                                video.setDuration(duration);
                                video.setPath(path);
                                video.setSize(size);
                                addToFolder(new VideoItem(video), parentPath);
                            }
                        }
                    }
                    cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void removeRefreshListener(RefreshListener listener) {
        refreshListeners.remove(listener);
    }

    /**
     * First looks in the main list with a case-insensitive path match and removes it there,
     * including its record and files. Otherwise it looks in the current folder by exact match and
     * deletes only the file.
     */
    public void deleteVideo(String path) {
        //  delete by path
        VideoItem target = null;
        for (VideoItem video : videos) {
            if (video.video.getPath().equalsIgnoreCase(path)) {
                target = video;
                break;
            }
        }
        if (target == null) {
            // 文件夹搜索
            if (currentFolder != null && folders != null && folders.containsKey(currentFolder)) {
                VideoFolder folder = folders.get(currentFolder);
                if (folder != null) {
                    for (VideoItem vi : folder.getVideos()) {
                        if (path.equals(vi.getPath())) {
                            target = vi;
                        }
                    }
                    if (target != null) {
                        folder.getVideos().remove(target);
                        notifyRefresh();
                    }
                }
            }
            // delete file
            new File(path).delete();
        } else {
            removeVideoItem(target);
        }
    }

    public int getFolderCount() {
        return folderNames == null ? 0 : folderNames.size();
    }

    public VideoItem getVideoAt(int position) {
        if (position < videos.size()) {
            return videos.get(position);
        }
        return null;
    }

    public VideoItem findVideo(String path) {
        for (VideoItem video : videos) {
            if (video.video.getPath().equalsIgnoreCase(path)) {
                return video;
            }
        }
        return null;
    }

    /**
     * Chooses the same list as getVideo, so counts and positions stay consistent.
     */
    public int getCount() {
        ArrayList<VideoItem> list;
        if (currentFolder == null) {
            list = getVideos();
        } else if (folders.containsKey(currentFolder)) {
            list = folders.get(currentFolder).getVideos();
        } else {
            return 0;
        }
        return list.size();
    }

    /**
     * Returns the duration in milliseconds. Any failure gives 0, including missing metadata, which
     * makes parseLong throw.
     */
    public long extractDuration(String path) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Indexes the main list only, ignoring currentFolder.
     */
    public void removeVideoAt(int position) {
        if (position < videos.size()) {
            VideoItem videoItem = videos.remove(position);
            unselectVideo(videoItem);
            ThreadMessenger.postToWorker(this, MSG_REMOVE, videoItem.video);
            notifyRefresh();
        }
    }

    /**
     * Returns the live list; changes made by callers affect the manager directly.
     */
    public ArrayList<VideoItem> getVideos() {
        return videos;
    }

    /**
     * The position is resolved through getVideo, so it is relative to the current folder. The
     * count listener is told the selection size even when no item exists at that position.
     */
    public void toggleSelect(int position) {
        if (position < 0) {
            return;
        }
        VideoItem vi = getVideo(position);
        if (vi != null) {
            if (vi.selected) {
                unselectVideo(vi);
            } else {
                selectedVideos.add(vi);
                vi.selected = true;
                vi.position = selectedVideos.size();
            }
        }
        if (countListener != null) {
            countListener.onCountChanged(selectedVideos.size());
        }
    }

    /**
     * Resets every selected item's flag and position; the count listener is not called here.
     */
    public void clearSelection() {
        for (VideoItem it : selectedVideos) {
            if (it != null) {
                it.selected = false;
                it.position = 0;
            }
        }
        selectedVideos.clear();
    }

    public ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>();
        for (VideoItem videoItem : selectedVideos) {
            paths.add(videoItem.getPath());
        }
        return paths;
    }

    /**
     * Groups each file found under the storage root by its parent directory; building each
     * VideoItem reads the file's duration.
     */
    public void scanLocalFolders() {
        // 文件系统扫描
        String root = FileUtils.getStoragePath();
        if (root != null) {
            ArrayList<String> paths = new ArrayList<>();
            FileUtils.findFiles(root, "", 3, paths);
            for (String file : paths) {
                File target = new File(file);
                String parentPath = target.getParentFile().getAbsolutePath();
                addToFolder(new VideoItem(file), parentPath);
            }
        }
    }

    public interface CountListener {
        void onCountChanged(int size);
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface DoneListener {
        void onDone();
    }

    public class VideoFolder {
        private String path;

        private String name;

        private ArrayList<VideoItem> videos;

        public VideoFolder() {
            videos = new ArrayList<>();
        }

        /**
         * Without an explicit name, uses the last segment of the path, cached after the first
         * call.
         */
        public String getName() {
            if (name == null) {
                File file = new File(path);
                name = file.getName();
            }
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void addVideo(VideoItem video) {
            videos.add(video);
        }

        public void setPath(String path) {
            this.path = path;
        }

        public ArrayList<VideoItem> getVideos() {
            return videos;
        }
    }

    /**
     * Equality and ordering come from the file path; video stays null when built from a path whose
     * file does not exist.
     */
    public class VideoItem implements Comparable {
        Video video;
        private String sizeText;
        private String durationText;
        private String title;
        private boolean selected;
        private int position;

        VideoItem(Video video) {
            this.video = video;
        }

        /**
         * Strips the last extension, so "clip.mp4" becomes "clip". A name whose only dot is at
         * index 0, such as ".mp4", is kept whole; the frame path is built from that name.
         */
        VideoItem(String path) {
            File file = new File(path);
            if (file.exists()) {
                String name = file.getName();
                int lastDot = name.lastIndexOf(".");
                if (lastDot > 0) {
                    name = name.substring(0, lastDot);
                }
                video = new Video();
                video.setName(name);
                video.setFramPath(ScreenshotApp.getFrameDir() + "/" + name + ".fram");
                // 获取视频长度
                video.setDuration(extractDuration(path));
                video.setPath(path);
                video.setSize(file.length());
            }
        }

        /**
         * Works in whole seconds. Under an hour it passes minutes and seconds; otherwise hours,
         * minutes and seconds, so 3725000 ms gives 3725 s, then 1, 2, 5.
         */
        private String formatDuration(long duration) {
            int sec = (int) (duration / 1000);
            if (sec < 3600) {
                return String.format("", sec / 60, sec % 60);
            } else {
                return String.format("", sec / 3600, sec % 3600 / 60, sec % 60);
            }
        }

        private void setPath(String path) {
            video.setPath(path);
        }

        private void setTitle(String title) {
            this.title = title;
            video.setName(title);
        }

        public String getPath() {
            return video.getPath();
        }

        public String getFramPath() {
            return video.getFramPath();
        }

        /**
         * Cached after the first call and taken from the file's current length, not the stored
         * size.
         */
        public String getSizeText() {
            if (sizeText == null) {
                sizeText = Formatter.formatFileSize(ScreenshotApp.getContext(), new File(video.getPath()).length());
            }
            return sizeText;
        }

        @Override
        public int compareTo(@NonNull Object o) {
            // Compares the other item's modification time against this one's, giving descending
            // order; anything that is not a VideoItem sorts after.
            if (o instanceof VideoItem) {
                return Long.compare(new File(((VideoItem) o).video.getPath()).lastModified(),
                        new File(video.getPath()).lastModified());
            }
            return 1;
        }

        public String getTitle() {
            if (title == null) {
                title = video.getName();
            }
            return title;
        }

        public String getDurationText() {
            // Recomputes when nothing is cached or the cached text is "00:00". A zero duration is
            // read from the file and, if positive, saved and queued for a store update.
            if (durationText == null || durationText.equals("00:00")) {
                long duration = video.getDuration();
                if (duration == 0) {
                    duration = extractDuration(video.getPath());
                    // duration read from file system
                    if (duration > 0) {
                        video.setDuration(duration);
                        ThreadMessenger.postToWorker(LocalVideoManager.this, MSG_UPDATE, video);
                    }
                }
                durationText = formatDuration(duration);
            }
            return durationText;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            VideoItem videoItem = (VideoItem) obj;
            // Two items are equal when their paths match, which is what videos.remove and
            // selectedVideos.remove rely on.
            return (video.getPath() != null && video.getPath().equals(videoItem.video.getPath()));
        }

        /**
         * Uses the same fallback as getDurationText: a zero duration is read from the file and
         * saved, but nothing is cached here.
         */
        public long getDurationMillis() {
            long duration = video.getDuration();
            if (duration == 0) {
                duration = extractDuration(video.getPath());
                // duration read from file system
                if (duration > 0) {
                    video.setDuration(duration);
                    ThreadMessenger.postToWorker(LocalVideoManager.this, MSG_UPDATE, video);
                }
            }
            return duration;
        }

        public boolean isSelected() {
            return selected;
        }

        public int getPosition() {
            return position;
        }
    }
}
