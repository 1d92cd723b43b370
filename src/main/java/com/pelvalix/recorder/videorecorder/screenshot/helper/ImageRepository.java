/*
 * Keeps an in-memory list of image items that mirrors a database of Image rows, along with a
 * checked selection and a set of folder albums, and tells registered listeners when they change.
 * The first getInstance starts a worker scan. On first launch that scan imports image files from
 * the app's image folder into the database; on later launches it loads the stored rows. Either way
 * it then sorts the list newest first. Album data is separate: resetAlbums has the worker rebuild
 * it from MediaStore images outside the app's storage folder and from .png files under the storage
 * path. All database reads and writes run inside worker messages, and listeners hear of changes
 * through posted REFRESH messages or direct calls.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.screenshot.entity.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the app's image list, the current selection and the album index. onMessage runs on both
 * threads. SCAN, ADD, UPDATE, DELETE and RELOAD are posted to the worker. SCAN_DONE, REFRESH and
 * RELOAD_DONE are posted to the main thread; a REFRESH that carries an added image puts it in the
 * list there, on the thread that reads the list.
 */
public class ImageRepository implements ThreadMessenger.MessageCallback {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built repository.
     */
    private static volatile ImageRepository instance;
    /**
     * These codes only choose the branch in onMessage; ThreadMessenger pairs each message with its
     * callback by send order.
     */
    private final int MSG_SCAN = 1;
    private final int MSG_SCAN_DONE = 2;
    private final int MSG_ADD = 3;
    private final int MSG_UPDATE = 4;
    private final int MSG_DELETE = 5;
    private final int MSG_REFRESH = 6;
    private final int MSG_RELOAD = 7;
    private final int MSG_RELOAD_DONE = 8;

    /**
     * Filled on the worker during the scan, then sorted by file time with the newest first; later
     * additions go in at index 0 to keep that order.
     */
    private ArrayList<ImageItem> images = new ArrayList<>();
    /**
     * Order is pick order: each item's index is its 1-based position in this list.
     */
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();
    private ArrayList<ChangeListener> changeListeners = new ArrayList<>();
    private boolean selectMode;
    private EntityRepository<Image> imageDao;
    /**
     * Keyed by the absolute folder path of each album, except the all-images album, which is keyed
     * by the app name; albumNames holds the same keys in creation order and gives getAlbum its
     * positions.
     */
    private HashMap<String, Album> albums;
    private ArrayList<String> albumNames;
    /**
     * Set once the scan result has reached the main thread; from then on addChangeListener calls a
     * new listener at once.
     */
    private boolean scanned;
    private ReloadListener reloadListener;
    private String currentAlbum;

    /**
     * imageDao is assigned before the scan is posted because the scan reads it on the worker.
     */
    private ImageRepository() {
        imageDao = new EntityRepository<>(ScreenshotApp.getContext());
        ThreadMessenger.postToWorker(this, MSG_SCAN);
    }

    public static ImageRepository getInstance() {
        if (instance == null) {
            synchronized (ImageRepository.class) {
                if (instance == null) {
                    instance = new ImageRepository();
                }
            }
        }
        return instance;
    }

    /**
     * The first image seen in a folder creates its album and appends the path to albumNames. Later
     * images in that folder join the existing album, so album positions follow discovery order.
     */
    private void addToAlbum(ImageItem image, String albumPath) {
        Album album;
        if (albums.containsKey(albumPath)) {
            album = albums.get(albumPath);
        } else {
            album = new Album();
            album.setPath(albumPath);
            albums.put(albumPath, album);
            albumNames.add(albumPath);
        }
        album.addImage(image);
    }

    /**
     * A null image, as removeByPath passes when nothing matches, does nothing. Otherwise the item
     * leaves the list and the selection at once, while the database row and the file are removed
     * later on the worker.
     */
    private void removeImage(ImageItem image) {
        if (image != null) {
            images.remove(image);
            unselectImage(image);
            ThreadMessenger.postToWorker(this, MSG_DELETE, image.image);
            notifyChangeListeners();
        }
    }

    /**
     * Renumbers only when the item really was selected. For example, with A=1, B=2, C=3 selected,
     * removing B leaves A=1 and C=2.
     */
    private void unselectImage(ImageItem image) {
        if (selectedImages.remove(image)) {
            if (image != null) {
                image.setChecked(false);
            }
            for (int i = 0; i < selectedImages.size(); i++) {
                ImageItem selected = selectedImages.get(i);
                if (selected != null) {
                    selected.setIndex(i + 1);
                }
            }
        }
    }

    /**
     * A path with no file behind it is skipped.
     */
    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void notifyReload() {
        if (reloadListener != null) {
            reloadListener.onReload();
        }
    }

    /**
     * Runs on the worker. It starts by adding the all-images album, which therefore takes the
     * first album position.
     */
    private void loadFromMediaStore() {
        Album allAlbum = new Album();
        String allAlbumName = ScreenshotApp.getContext().getString(R.string.app_name);
        // The null path matches the null currentAlbum that resetAlbums sets, for which
        // getImageInAlbum and getImageCountInAlbum read the non-GIF main list. The name is set
        // directly because Album.getName would pass this null path to File.
        allAlbum.setPath(null);
        allAlbum.setName(allAlbumName);
        albums.put(allAlbumName, allAlbum);
        albumNames.add(allAlbumName);
        // Images whose folder is the app's own storage folder are left out of the MediaStore
        // albums.
        String screenshotPath = new File(ScreenshotApp.getStorageDir()).getAbsolutePath();
        // Albums are created in the order the rows first reach each folder, and sorting the rows
        // by bucket display name drives that order.
        Cursor cursor = ScreenshotApp.getContext().getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                null,
                null,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                // Rows with no file path, or whose file no longer exists, add nothing.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    String albumPath = file.getParentFile().getAbsolutePath();
                    if (file.exists() && !albumPath.equals(screenshotPath)) {
                        Image image = new Image();
                        image.setName(name);
                        image.setPath(path);
                        ImageItem imageItem = new ImageItem(image);
                        addToAlbum(imageItem, albumPath);
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void notifyChangeListeners() {
        for (ChangeListener listener : changeListeners) {
            listener.onChanged();
        }
    }

    /**
     * Positions at or past the album count give null.
     */
    public Album getAlbum(int position) {
        if (position < albumNames.size()) {
            return albums.get(albumNames.get(position));
        }
        return null;
    }

    /**
     * Keeps only existing regular files under the image folder that FileUtils.isImage accepts.
     */
    private ArrayList<String> scanFiles() {
        ArrayList<String> imagePaths = new ArrayList<>();
        List<File> files = FileUtils.listAllFiles(ScreenshotApp.getImageDir());
        if (files != null) {
            for (File file : files) {
                if (file.exists() && file.isFile()) {
                    if (FileUtils.isImage(file.getAbsolutePath())) {
                        imagePaths.add(file.getAbsolutePath());
                    }
                }
            }
        }
        return imagePaths;
    }

    /**
     * Each file becomes a type-0 row; an insert that returns -1 is treated as failed, and that
     * file stays out of the list. An item whose file vanished since the scan has a null image and
     * is skipped.
     */
    private void importScanned() {
        ArrayList<String> imagePaths = scanFiles();
        for (String path : imagePaths) {
            ImageItem image = new ImageItem(path);
            if (image.image != null) {
                image.image.setType(0);
                long id = imageDao.insertEntity(image.image);
                if (id != -1) {
                    image.image.setId(id);
                    images.add(image);
                }
            }
        }
    }

    /**
     * Rows whose files are gone are deleted from the database here, so the list only ever holds
     * existing files.
     */
    private void loadFromDatabase() {
        for (Image i : imageDao.loadAllEntities(Image.class)) {
            File file = new File(i.getPath());
            if (file.exists()) {
                images.add(new ImageItem(i));
            } else {
                imageDao.deleteEntity(i);
            }
        }
    }

    @Override
    public void onMessage(int msg, int arg1, int arg2, Object obj) {
        switch (msg) {
            case MSG_SCAN:
                // The saved flag makes the folder import happen once; every later scan trusts the
                // database alone.
                boolean haveScanned = PrefUtils.get("scan_local_image", false);
                if (haveScanned) {
                    loadFromDatabase();
                } else {
                    importScanned();
                    PrefUtils.put("scan_local_image", true);
                }
                // Uses ImageItem.compareTo, which puts later modification times first.
                Collections.sort(images);
                ThreadMessenger.postToMain(this, MSG_SCAN_DONE);
                break;
            // Falls through into REFRESH with a null obj, so the scan result only sets the flag
            // and notifies listeners.
            case MSG_SCAN_DONE:
                scanned = true;
            case MSG_REFRESH:
                // Only the REFRESH posted from ADD carries an item; putting it at index 0 keeps
                // the newest-first order.
                if (obj != null) {
                    images.add(0, (ImageItem) obj);
                }
                notifyChangeListeners();
                break;
            // The insert runs on the worker. Only a successful insert sends the item back to the
            // main thread to enter the list, so a failed insert leaves the list unchanged.
            case MSG_ADD: {
                ImageItem image = (ImageItem) obj;
                long id = imageDao.insertEntity(image.image);
                if (id != -1) {
                    image.image.setId(id);
                    ThreadMessenger.postToMain(this, MSG_REFRESH, image);
                }
            }
            break;
            case MSG_UPDATE:
                imageDao.updateEntity((Image) obj);
                break;
            // Removes the row first, then the file at the row's path.
            case MSG_DELETE:
                Image image = (Image) obj;
                imageDao.deleteEntity(image);
                deleteFile(image.getPath());
                break;
            case MSG_RELOAD:
                albums.clear();
                albumNames.clear();
                loadFromMediaStore();
                // The first notice lets the listener show the MediaStore albums before the walk
                // for screenshot files.
                ThreadMessenger.postToMain(this, MSG_RELOAD_DONE);
                scanScreenshots();
                // notify again once the screenshot folders have been added
                ThreadMessenger.postToMain(this, MSG_RELOAD_DONE);
                break;
            case MSG_RELOAD_DONE:
                notifyReload();
                break;
        }
    }

    /**
     * The position indexes the full image list. A new pick gets the selection size as its index,
     * so the third pick is numbered 3. The refresh is posted, so listeners run later on the main
     * thread.
     */
    public void setSelected(int position, boolean selected) {
        ImageItem image = images.get(position);
        if (selected) {
            selectedImages.add(image);
            image.setChecked(true);
            image.setIndex(selectedImages.size());
        } else {
            unselectImage(image);
        }
        ThreadMessenger.postToMain(this, MSG_REFRESH);
    }

    /**
     * Shares the selected paths in pick order as images; the callback gets true when an item in
     * the share dialog is clicked.
     */
    public void share(Activity activity, ActionCallback<Boolean> callback) {
        ArrayList<String> list = new ArrayList<>();
        for (ImageItem image : selectedImages) {
            list.add(image.getPath());
        }
        ShareDialog dialog = new ShareDialog(activity, list, "image/*");
        dialog.setOnItemClickListener(new ShareDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (callback != null) {
                    callback.onResult(true);
                }
            }
        });
        dialog.show();
    }

    /**
     * A listener already registered is not added twice. If the scan has already finished, it is
     * called at once so it does not wait for the next change.
     */
    public void addChangeListener(ChangeListener listener) {
        if (!changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
        if (scanned) {
            listener.onChanged();
        }
    }

    public void setReloadListener(ReloadListener listener) {
        reloadListener = listener;
    }

    /**
     * Null selects the non-GIF main list; any other value is looked up as an albums key, and an
     * unknown key makes the album reads give null or 0.
     */
    public void setAlbum(String path) {
        currentAlbum = path;
        notifyChangeListeners();
    }

    public interface ReloadListener {
        void onReload();
    }

    /**
     * Nothing happens if the file does not exist. Type 1 marks a GIF and 0 anything else, and the
     * item only reaches the list after the worker's insert succeeds.
     */
    public void addImage(String path, boolean isGif) {
        ImageItem image = new ImageItem(path);
        if (image.image != null) {
            image.image.setType(isGif ? 1 : 0);
            ThreadMessenger.postToWorker(this, MSG_ADD, image);
        }
    }

    /**
     * Reports a checked change once. After setChecked(true) on an unchecked item, lastChecked is
     * false and checked is true, so the first call returns true and copies true into lastChecked,
     * and the next call returns false.
     */
    public boolean consumeCheckChange(ImageItem image) {
        boolean result = image != null && image.lastChecked != image.checked;
        if (result) {
            image.setLastChecked(image.checked);
        }
        return result;
    }

    public interface ChangeListener {
        void onChanged();
    }

    /**
     * Compares paths exactly, case included, and returns -1 when none match.
     */
    public int indexOfPath(String path) {
        int i = 0;
        for (ImageItem img : images) {
            if (img.getPath().equals(path)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * With no album chosen, the position counts only non-GIF items, in a list rebuilt on every
     * call, so it can differ from the same position in getImage.
     */
    public ImageItem getImageInAlbum(int position) {
        ArrayList<ImageItem> imgs;
        if (currentAlbum == null) {
            imgs = getNonGifImages();
        } else {
            if (!albums.containsKey(currentAlbum)) {
                return null;
            }
            imgs = albums.get(currentAlbum).getImages();
        }
        return imgs.get(position);
    }

    /**
     * Clears and rebuilds the albums on the worker, one reload after the other. albums and
     * albumNames are first created here, so this must run before getAlbum or getImageInAlbum.
     */
    public void resetAlbums() {
        currentAlbum = null;
        if (albums == null) {
            albums = new HashMap<>();
        }
        if (albumNames == null) {
            albumNames = new ArrayList<>();
        }
        ThreadMessenger.postToWorker(this, MSG_RELOAD);
    }

    /**
     * After confirmation, files are deleted directly on the calling thread, and only items whose
     * file was deleted leave the list. The toast reports success only when every deletion
     * succeeded.
     */
    public void deleteSelected(Activity activity, ActionCallback<Boolean> callback) {
        ConfirmDialog dialog = new ConfirmDialog(activity,
                R.string.dialog_delete_screenshot_text);
        dialog.setCallback(new ActionCallback<Void>() {
            @Override
            public void onResult(Void v) {
                boolean result = true;
                for (ImageItem image : selectedImages) {
                    if (FileUtils.deleteFile(image.getPath())) {
                        images.remove(image);
                    } else {
                        result = false;
                    }
                }
                if (callback != null) {
                    callback.onResult(true);
                }
                selectedImages.clear();
                ThreadMessenger.postToMain(ImageRepository.this, MSG_REFRESH);
                int strId = result ? R.string.delete_screenshot_success
                        : R.string.delete_screenshot_fail;
                ViewUtils.showToast(strId);
            }
        });
        dialog.show();
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    /**
     * Gives 0 until resetAlbums has created the album index.
     */
    public int getAlbumCount() {
        return albumNames == null ? 0 : albumNames.size();
    }

    public ImageItem getImage(int position) {
        return images.get(position);
    }

    /**
     * Matches paths ignoring case and takes the first hit.
     */
    public void removeByPath(String path) {
        ImageItem image = null;
        for (ImageItem imageItem : images) {
            if (imageItem.getPath().equalsIgnoreCase(path)) {
                image = imageItem;
                break;
            }
        }
        removeImage(image);
    }

    /**
     * Counts the same list that getImageInAlbum indexes, so the two stay in step for one album
     * choice.
     */
    public int getImageCountInAlbum() {
        ArrayList<ImageItem> imgs;
        if (currentAlbum == null) {
            imgs = getNonGifImages();
        } else {
            if (!albums.containsKey(currentAlbum)) {
                return 0;
            }
            imgs = albums.get(currentAlbum).getImages();
        }
        return imgs.size();
    }

    /**
     * A position at or past the list size is ignored; otherwise this follows the same steps as
     * removeImage.
     */
    public void removeAt(int position) {
        if (position < images.size()) {
            ImageItem image = images.remove(position);
            unselectImage(image);
            ThreadMessenger.postToWorker(this, MSG_DELETE, image.image);
            notifyChangeListeners();
        }
    }

    /**
     * Called from the RELOAD handler on the worker. Each .png that FileUtils.findFiles collects
     * under the storage path is filed under its parent folder's album.
     */
    public void scanScreenshots() {
        String path = FileUtils.getStoragePath();
        if (path != null) {
            ArrayList<String> screenshots = new ArrayList<>();
            FileUtils.findFiles(path, ".png", 2, screenshots);
            for (String screenshot : screenshots) {
                ImageItem item = new ImageItem(screenshot);
                String albumPath = new File(screenshot).getParentFile().getAbsolutePath();
                addToAlbum(item, albumPath);
            }
        }
    }

    /**
     * Returns a new list on each call, so changes to it do not touch the repository.
     */
    public ArrayList<ImageItem> getNonGifImages() {
        ArrayList<ImageItem> list = new ArrayList<>();
        for (ImageItem item : images) {
            if (!item.isGif()) {
                list.add(item);
            }
        }
        return list;
    }

    public int getImageCount() {
        return images.size();
    }

    public int getSelectedCount() {
        return selectedImages.size();
    }

    /**
     * Only sets the flag; the selection is untouched until exitSelectMode.
     */
    public void enterSelectMode() {
        selectMode = true;
    }

    /**
     * Clears checked, lastChecked and index together, so consumeCheckChange reports nothing for
     * the released items.
     */
    public void exitSelectMode() {
        selectMode = false;
        for (ImageItem image : selectedImages) {
            image.setChecked(false);
            image.setLastChecked(false);
            image.setIndex(-1);
        }
        selectedImages.clear();
        ThreadMessenger.postToMain(this, MSG_REFRESH);
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Index i + 1 numbers the whole list from 1 in list order.
     */
    public void selectAll() {
        // Images already picked are picked once, in list order with the rest.
        selectedImages.clear();
        for (int i = 0; i < images.size(); i++) {
            ImageItem image = images.get(i);
            selectedImages.add(image);
            image.setChecked(true);
            image.setIndex(i + 1);
        }
        ThreadMessenger.postToMain(this, MSG_REFRESH);
    }

    /**
     * Wraps one Image entity with GIF and selection state. The path constructor leaves image null
     * when the file is missing, which is why callers test image before using an item.
     */
    public class ImageItem implements Comparable {
        Image image;
        private boolean gif;
        private boolean checked;
        private boolean lastChecked;
        private int index;

        ImageItem(Image image) {
            this.image = image;
            // GIF status is taken from the path's extension, compared in lower case.
            this.gif = image.getPath().toLowerCase().endsWith(".gif");
            this.index = -1;
        }

        ImageItem(String path) {
            File file = new File(path);
            if (file.exists()) {
                String fullName = file.getName();
                // Only the last extension is stripped, and a leading dot is kept: "shot.1.png"
                // gives "shot.1", while ".nomedia" stays whole.
                int lastDot = fullName.lastIndexOf(".");
                String name = lastDot > 0 ? fullName.substring(0, lastDot) : fullName;
                Image image = new Image();
                image.setName(name);
                image.setPath(path);
                this.image = image;
                this.gif = path.toLowerCase().endsWith(".gif");
                this.index = -1;
            }
        }

        private void setLastChecked(boolean lastChecked) {
            this.lastChecked = lastChecked;
        }

        public String getPath() {
            return image.getPath();
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * Keeps the previous value so consumeCheckChange can tell that a change happened.
         */
        public void setChecked(boolean checked) {
            this.lastChecked = this.checked;
            this.checked = checked;
        }

        public boolean isGif() {
            return gif;
        }

        public boolean isChecked() {
            return checked;
        }

        /**
         * Compares the other file's time first, giving newest-first order. For example, an item
         * modified at 200 against one at 100 yields compare(100, 200) = -1, so the newer item
         * sorts ahead. A missing file reads as time 0 and sorts last.
         */
        @Override
        public int compareTo(@NonNull Object o) {
            return o instanceof ImageItem
                    ? Long.compare(new File(((ImageItem) o).image.getPath()).lastModified(), new File(image.getPath()).lastModified())
                    : 1;
        }

        public int getIndex() {
            return index;
        }

        /**
         * Two items are equal when their paths match, which is what the remove and contains calls
         * on the image and selection lists rely on.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass())
                return false;
            ImageItem image = (ImageItem) obj;
            return this.image.getPath() != null && this.image.getPath().equals(image.image.getPath());
        }
    }

    /**
     * One folder's images, kept in the order they were added.
     */
    public class Album {
        private String path;
        private String name;
        private ArrayList<ImageItem> images = new ArrayList<>();

        /**
         * Without a set name, the last segment of the path is used, so "/storage/DCIM/Camera"
         * gives "Camera".
         */
        public String getName() {
            if (name == null) {
                name = new File(path).getName();
            }
            return name;
        }

        public void addImage(ImageItem image) {
            images.add(image);
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * Returns the live list, so callers see and share later additions.
         */
        public ArrayList<ImageItem> getImages() {
            return images;
        }
    }
}
