/*
 * Static helpers for a screen recorder. They turn stored preferences (resolution, frame rate,
 * bitrate, audio, timer, language) into recording parameters, extract zip archives into a
 * directory, read and write small UTF-8 text files in app-private storage, and decide whether a
 * finished capture opens the rate dialog or the result page. Most state lives in PrefUtils keys
 * shared by several methods, plus the static localeMap built once in the static block.
 * estimateRecordSeconds combines getVideoSize, getVideoBitrate, getVideoFps and canRecordAudio,
 * and openResultPage runs shouldShowRateDialog, isRateTimeReached and updateResultShowCount, so
 * changes to one preference key affect the whole chain.
 */
package com.pelvalix.recorder.videorecorder.screenshot.state;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.WindowManager;

import com.fenmeza.jbase.util.PermissionUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.SystemServiceUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.MediaResultV2Activity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.RateDialogActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RecorderUtils {
    /**
     * Maps the stored "language" preference index to a Locale; an index with no entry, including
     * the default -1, means the system locale is used.
     */
    private static final SparseArray<Locale> localeMap;
    public static List<Intent> pendingIntents;

    /**
     * Returns 0 when the "video_bps" preference is at index 0, and estimateRecordSeconds then
     * computes its own figure; any other index is parsed from the matching label of the video_bps
     * array and scaled by 1,000,000. The qualityIndex argument is not read.
     */
    public static int getVideoBitrate(int qualityIndex) {
        int bpsIndex = PrefUtils.get("video_bps", 0);
        if (bpsIndex != 0) {
            String bitrateLabel = ViewUtils.getStringArray(R.array.video_bps)[bpsIndex].toLowerCase();
            bitrateLabel = bitrateLabel.substring(0, bitrateLabel.indexOf(""));
            float megabits = Float.parseFloat(bitrateLabel.substring(0, bitrateLabel.length() - 1));
            return bitrateLabel.endsWith("") ? (int) ((1000.0f * megabits) * 1000.0f) : 0;
        }
        return 0;
    }

    /**
     * Extracts every entry of the archive under targetDir, which is expected to end with a
     * separator because entry names are appended to it directly. Each entry is checked before
     * anything is written for it, so a rejected entry stops extraction with an IOException,
     * leaving earlier entries on disk. The method returns 0 whenever it returns normally.
     */
    public static int unzip(File file, String targetDir) throws IOException {
        ZipFile zipFile = new ZipFile(file);
        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        byte[] buffer = new byte[1024];
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            if (!isInsideDir(targetDir, zipEntry.getName())) {
                zipFile.close();
                throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
            }
            // Directory entries create only one directory level; file entries go through
            // getOutputFile, which creates any missing parent directories first.
            if (zipEntry.isDirectory()) {
                new File(new String((targetDir + zipEntry.getName()).getBytes("8859_1"), "")).mkdir();
            } else {
                // Entry bytes are copied in 1024-byte chunks until read returns -1.
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(getOutputFile(targetDir, zipEntry.getName())));
                InputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                while (true) {
                    int read = bufferedInputStream.read(buffer, 0, 1024);
                    if (read == -1) {
                        break;
                    }
                    bufferedOutputStream.write(buffer, 0, read);
                }
                bufferedInputStream.close();
                bufferedOutputStream.close();
            }
        }
        zipFile.close();
        return 0;
    }

    /**
     * Returns true only when the canonical path of dir + entryName lies under the canonical form
     * of dir or equals it. For dir "/d/out/" and entry "../x" the target resolves to "/d/x", which
     * does not start with "/d/out/", so the result is false.
     */
    private static boolean isInsideDir(String dir, String entryName) throws IOException {
        // Appending "_" and taking the parent yields dir itself when dir ends with a separator,
        // for example "/d/out/_" gives "/d/out", which is then canonicalised.
        File baseDir = new File(dir + "_").getAbsoluteFile().getParentFile().getCanonicalFile();
        String basePath = baseDir.getPath();
        String targetPath = new File(dir + entryName).getCanonicalPath();
        // The trailing separator stops a sibling such as "/d/output" from matching the prefix
        // "/d/out".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath) || targetPath.equals(baseDir.getPath());
    }

    /**
     * The output has the source's full size, but only the top-left square with a side equal to the
     * shorter edge is painted; the rest stays transparent. The whole source is scaled into that
     * square, so a non-square source is stretched to fit.
     */
    public static Bitmap getRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = width < height ? width : height;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF rect = new RectF(0.0f, 0.0f, size, size);
        // Integer division happens before the float conversion, so an odd size such as 101 gives
        // radius 50.
        float radius = size / 2;
        canvas.drawRoundRect(rect, radius, radius, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle (a circle, since radius is
        // half the side) has already been drawn.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);
        return output;
    }

    /**
     * Buckets an elapsed time for analytics. A startTime of 0 counts as below 100 ms. For elapsed
     * 45000 ms: 45000/100 is 450, 45000/10000 is 4, 45000/60000 is 0, so the result is
     * LESS_THAN_1MIN.
     */
    public static String getDurationLabel(long startTime, long endTime) {
        if (startTime == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_100MS;
        }
        long elapsed = endTime - startTime;
        if (elapsed / 100 == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_100MS;
        }
        if (elapsed / 10000 == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_10S;
        }
        if (elapsed / 60000 == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_1MIN;
        }
        if (elapsed / 300000 == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_5MIN;
        }
        if (elapsed / 1800000 == 0) {
            return AnalyticsEvents.Duration.LESS_THAN_30MIN;
        }
        return AnalyticsEvents.Duration.OVER_30MIN;
    }

    /**
     * Every "/"-separated part except the last is treated as a directory and created under dir
     * when missing. For dir "/out/" and "a/b/c.mp4" it creates "/out/a/" and "/out/a/b/" and
     * returns "/out/a/b/c.mp4". Like unzip, it expects dir to end with "/".
     */
    public static File getOutputFile(String dir, String entryName) {
        File file;
        String[] split = entryName.split("/");
        if (split.length > 1) {
            for (int i = 0; i < split.length - 1; i++) {
                dir = dir + split[i] + "/";
                file = new File(dir);
                if (!file.exists()) {
                    file.mkdirs();
                }
            }
            file = new File(dir, split[split.length - 1]);
        } else {
            file = new File(dir, entryName);
        }
        return file;
    }

    public static String formatDuration(long millis) {
        // Adding 500 before dividing rounds to the nearest second: 3725600 ms gives 3726 s, split
        // into 1 hour, 2 minutes and 6 seconds, and the hour form is used because hours is above
        // 0.
        long totalSeconds = (millis + 500) / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        String format;
        if (hours > 0) {
            format = String.valueOf("");
            return String.format(format, hours, minutes, seconds);
        }
        format = String.valueOf("");
        return String.format(format, minutes, seconds);
    }

    /**
     * writeDefaultFile and readDefaultFile share one fixed file name, so a value written by one is
     * what the other reads back.
     */
    public static void writeDefaultFile(Context context, String content) {
        writeFile(context, "", content);
    }

    public static String readDefaultFile(Context context) {
        return readFile(context, "");
    }

    /**
     * Overwrites fileName in the app's files directory with content encoded as UTF-8. Checked I/O
     * failures are swallowed after the stream is closed, so callers get no signal that the write
     * failed.
     */
    public static void writeFile(Context context, String fileName, String content) {
        File file = new File(context.getFilesDir(), fileName);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content.getBytes("utf-8"));
            fileOutputStream.flush();
            try {
                fileOutputStream.close();
            } catch (IOException e) {
            }
        } catch (FileNotFoundException e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                }
            }
        } catch (UnsupportedEncodingException e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                }
            }
        } catch (IOException e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                }
            }
        } catch (Throwable th) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e1) {
                }
            }
            // Unchecked failures reach this branch and are rethrown once the stream has been
            // closed.
            throw th;
        }
    }

    /**
     * Returns null when the file is absent or any checked I/O error occurs; otherwise returns the
     * whole file decoded as UTF-8.
     */
    public static String readFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists()) {
            return null;
        }
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(file);
            // The file is read in chunks of up to 512000 bytes; each chunk is decoded and appended
            // in order.
            byte[] buffer = new byte[512000];
            StringBuilder stringBuilder = new StringBuilder();
            while (true) {
                int read = fileInputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                stringBuilder.append(new String(buffer, 0, read, "utf-8"));
            }
            String content = stringBuilder.toString();
            try {
                fileInputStream.close();
            } catch (IOException e) {
            }
            return content;
        } catch (FileNotFoundException e) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                }
            }
            return null;
        } catch (UnsupportedEncodingException e) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                }
            }
            return null;
        } catch (IOException e) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                }
            }
            return null;
        } catch (Throwable th) {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                }
            }
            throw th;
        }
    }

    public static void reportDuration(long startTime, long endTime, int duration) {
        ScreenshotApp.getInstance().getAnalytics().report(startTime, endTime);
    }

    public static void copyToClipboard(String label, String text) {
        ClipboardManager manager = (ClipboardManager) SystemServiceUtils.getService("clipboard");
        // Below Honeycomb only the deprecated setText call is available; ClipData with a label
        // exists from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            manager.setPrimaryClip(ClipData.newPlainText(label, text));
        } else {
            manager.setText(text);
        }
    }

    /**
     * Returns false instead of throwing when the activity cannot be started, for example when
     * nothing on the device handles the URI.
     */
    public static boolean launchUri(Context context, String value) {
        Intent intent = new Intent();
        intent.setData(Uri.parse("" + value));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean matchesPattern(CharSequence sequence) {
        return Pattern.compile("").matcher(sequence).matches();
    }

    /**
     * Returns the current volume of the stream as a fraction of its maximum, for example 5 of 15
     * gives about 0.333; a volume of 0 returns 0 without dividing.
     */
    public static float getVolumeRatio(int streamType) {
        AudioManager audioManager = (AudioManager) ScreenshotApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        int streamVolume = audioManager.getStreamVolume(streamType);
        return streamVolume > 0 ? ((1.0f * streamVolume) / audioManager.getStreamMaxVolume(streamType)) : 0.0f;
    }

    /**
     * Value 0 allows audio and 1 forbids it. Value 2 is one-shot: it returns false once and resets
     * the preference to 0, so the next call returns true.
     */
    public static boolean canRecordAudio() {
        switch (PrefUtils.get("audio_record", 0)) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                PrefUtils.put("audio_record", 0);
                return false;
            default:
                return false;
        }
    }

    /**
     * Returns {width, height, densityDpi, quality index, rotation in degrees}.
     */
    public static int[] getVideoSize() {
        int screenWidth;
        int screenHeight;
        // Indexes 0 to 4 fix the short edge and density; any other index records at the real
        // screen size and density.
        int resolutionIndex = PrefUtils.get("video_resolution", 1);
        int[] videoSize = new int[5];
        DisplayMetrics metrics = ViewUtils.getDisplayMetrics();
        Point realSize = ViewUtils.getRealScreenSize();
        // The real screen size includes system bars; the DisplayMetrics size is used only when it
        // is unavailable.
        if (realSize == null) {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        } else {
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        }
        switch (resolutionIndex) {
            case 0:
                videoSize[0] = 1080;
                videoSize[2] = 320;
                videoSize[3] = 0;
                break;
            case 1:
                videoSize[0] = 720;
                videoSize[2] = 240;
                videoSize[3] = 1;
                break;
            case 2:
                videoSize[0] = 480;
                videoSize[2] = 160;
                videoSize[3] = 2;
                break;
            case 3:
                videoSize[0] = 360;
                videoSize[2] = 120;
                videoSize[3] = 3;
                break;
            case 4:
                videoSize[0] = 240;
                videoSize[2] = 120;
                videoSize[3] = 4;
                break;
            default:
                videoSize[0] = screenWidth;
                videoSize[1] = screenHeight;
                videoSize[2] = metrics.densityDpi;
                videoSize[3] = 1;
                break;
        }
        // The preset cases leave the long edge unset, so it is derived from the screen's aspect
        // ratio. For index 1 on a 1080x2340 screen: 720 * (2340 / 1080) gives 1560.
        if (videoSize[1] == 0) {
            float longSide;
            float shortSide;
            if (screenWidth > screenHeight) {
                longSide = screenWidth;
                shortSide = screenHeight;
            } else {
                longSide = screenHeight;
                shortSide = screenWidth;
            }
            videoSize[1] = (int) (videoSize[0] * (longSide / shortSide));
        }
        int min = Math.min(screenWidth, screenHeight);
        int max = Math.max(screenWidth, screenHeight);
        // A preset larger than the screen falls back to the screen size and density. Index 0
        // (1080) on a 720x1280 screen becomes 720x1280 with the screen's densityDpi.
        if (videoSize[0] > min || videoSize[1] > max) {
            videoSize[0] = min;
            videoSize[1] = max;
            videoSize[2] = metrics.densityDpi;
            videoSize[3] = 1;
        }
        // Both edges are rounded up to even numbers, for example 721 becomes 722.
        if (videoSize[0] % 2 != 0) {
            videoSize[0] = videoSize[0] + 1;
        }
        if (videoSize[1] % 2 != 0) {
            videoSize[1] = videoSize[1] + 1;
        }
        boolean swap = false;
        // Rotations 1 and 3 (90 and 270 degrees) swap the edges, so 720x1560 in portrait becomes
        // 1560x720 in landscape, and videoSize[4] holds the angle.
        int rotation = ((WindowManager) SystemServiceUtils.getService("window")).getDefaultDisplay().getRotation();
        switch (rotation) {
            case 0:
                videoSize[4] = 0;
                break;
            case 1:
                swap = true;
                videoSize[4] = 90;
                break;
            case 2:
                videoSize[4] = 180;
                break;
            case 3:
                swap = true;
                videoSize[4] = 270;
                break;
        }
        if (swap) {
            min = videoSize[0];
            videoSize[0] = videoSize[1];
            videoSize[1] = min;
        }
        return videoSize;
    }

    /**
     * A label such as "60FPS" lowercases to "60fps" and yields 60; a label that does not end in
     * "fps" yields 30.
     */
    public static int getVideoFps() {
        String fpsLabel = ViewUtils.getStringArray(R.array.video_fps)[PrefUtils.get("video_fps", 0)].toLowerCase();
        return fpsLabel.endsWith("fps") ? Integer.parseInt(fpsLabel.substring(0, fpsLabel.indexOf("fps"))) : 30;
    }

    /**
     * Estimates how many seconds of video fit in availableBytes. Audio adds 64000 bit/s only when
     * both audio preferences allow it.
     */
    public static int estimateRecordSeconds(long availableBytes) {
        int audioBitrate = canRecordAudio() && PrefUtils.get("can_record_audio", true) ? 64000 : 0;
        int[] videoSize = getVideoSize();
        int videoBitrate = getVideoBitrate(videoSize[3]);
        if (videoBitrate == 0) {
            // With no bitrate chosen, the video rate is estimated as fps * 0.25 bits per pixel per
            // frame: 30 fps at 720x1560 gives 8,424,000 bit/s.
            videoBitrate = (int) (getVideoFps() * 0.25f * videoSize[0] * videoSize[1]);
        }
        // Bit rates are divided by 8 to get bytes per second. Using the example rates, 8000 +
        // 1,053,000 = 1,061,000 B/s, so 1,000,000,000 bytes gives 942 seconds after truncation.
        return (int) (availableBytes / (audioBitrate / 8.0f + videoBitrate / 8.0f));
    }

    /**
     * Converts the usable space of the storage directory into estimated recording seconds.
     */
    public static int getRemainingRecordTime() {
        return estimateRecordSeconds(new File(ScreenshotApp.getStorageDir()).getUsableSpace());
    }

    /**
     * Builds a zero-padded "HH:MM:SS"-style string from the same estimate. For 3725 s: hours 1
     * gives "01:", the remaining 125 gives "02:", and the remaining 5 gives "05", so the result is
     * "01:02:05".
     */
    @NonNull
    public static String formatRemainingTime() {
        int remaining = estimateRecordSeconds(new File(ScreenshotApp.getStorageDir()).getUsableSpace());
        String result = "";
        // Both thresholds are strict, so exactly 3600 s has no hour part and is shown as "60:00".
        if (remaining > 3600) {
            int hours = remaining / 3600;
            result = "" + (hours < 10 ? "0" : "") + hours + ":";
            remaining %= 3600;
        }
        if (remaining > 60) {
            int minutes = remaining / 60;
            result = result + (minutes < 10 ? "0" : "") + minutes + ":";
            remaining %= 60;
        }
        return result + (remaining < 10 ? "0" : "") + remaining;
    }

    /**
     * Asks a crop activity to write the cropped image to outputPath in compressFormat at outputX
     * by outputY, with the aspect ratio aspectX:aspectY. The result comes back to the activity's
     * onActivityResult with requestCode.
     */
    public static void cropImage(Activity activity, Uri uri, String mimeType, String outputPath, int aspectX, int aspectY, int outputX, int outputY, Bitmap.CompressFormat compressFormat, int requestCode) {
        Uri fromFile = Uri.fromFile(new File(outputPath));
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // With return-data false, the cropped bitmap is not returned in the result intent; the
        // file named by "output" is where it ends up.
        intent.putExtra("return-data", false);
        intent.putExtra("output", fromFile);
        intent.putExtra("outputFormat", compressFormat.toString());
        intent.putExtra("noFaceDetection", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens a picker over the external image store filtered by mimeType; the chosen item's Uri
     * returns through onActivityResult with requestCode.
     */
    public static void pickImage(Activity activity, String mimeType, int requestCode) {
        Intent intent = new Intent("android.intent.action.PICK", null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mimeType);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Keeps a per-day counter of result pages shown, together with the time of the last one.
     */
    public static void updateResultShowCount() {
        Date date = new Date();
        Long lastShowTime = PrefUtils.get("result_show_last_time", 0L);
        // The count starts again on the first result page of another day.
        if (lastShowTime != 0 && !DateUtils.isToday(lastShowTime)) {
            PrefUtils.put("result_dialog_show_count", 0L);
        }
        PrefUtils.put("result_dialog_show_count", PrefUtils.get("result_dialog_show_count", 0) + 1);
        PrefUtils.put("result_show_last_time", date.getTime());
    }

    /**
     * Checks run in order: a disabled flag returns false; after the rate button has been clicked,
     * only the time gate decides; otherwise the dialog shows when the day's counter is exactly 1.
     */
    public static boolean shouldShowRateDialog() {
        if (!PrefUtils.get("rate_show", true)) {
            return false;
        }
        if (PrefUtils.get("rate_clicked", false)) {
            return isRateTimeReached();
        }
        if (PrefUtils.get("result_dialog_show_count", 0) == 1) {
            return true;
        }
        return false;
    }

    public static void postponeRateDialog() {
        // Pushes the next allowed rate prompt 1,209,600,000 ms, which is 14 days, into the future.
        PrefUtils.put("rate_time_last", System.currentTimeMillis() + 1209600000);
    }

    /**
     * Besides answering, a true result immediately postpones the next prompt, so it can return
     * true at most once per 14-day window. The default of 0 makes the first check true.
     */
    private static boolean isRateTimeReached() {
        if (System.currentTimeMillis() >= PrefUtils.get("rate_time_last", 0L)) {
            postponeRateDialog();
            return true;
        }
        return false;
    }

    /**
     * When the rate dialog is chosen, the day's counter is not incremented. So the first call of a
     * day with a counter of 0 increments it to 1 and opens the result page, and a later call that
     * sees 1 opens the rate dialog.
     */
    public static void openResultPage(Context context, String path, boolean isVideo, boolean requireNewTask) {
        PrefUtils.put("rate_timestamp", 0L);
        if (shouldShowRateDialog()) {
            RateDialogActivity.start(context, path, isVideo, requireNewTask);
        } else {
            updateResultShowCount();
            MediaResultV2Activity.start(ViewUtils.getContext(), path, isVideo, requireNewTask);
        }
    }

    /**
     * On O and later the only overlay type used is TYPE_APPLICATION_OVERLAY. From KitKat up to O
     * it is TYPE_SYSTEM_ALERT when overlay permission is granted and TYPE_TOAST otherwise. Below
     * KitKat it is always TYPE_SYSTEM_ALERT.
     */
    public static int getOverlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PermissionUtils.canDrawOverlays(ViewUtils.getContext()) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? PermissionUtils.canDrawOverlays(ViewUtils.getContext()) ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT : WindowManager.LayoutParams.TYPE_TOAST
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    public static boolean hasOverlayPermission() {
        return PermissionUtils.canDrawOverlays(ViewUtils.getContext());
    }

    /**
     * Parses the selected timer_count label without its last character; a label that does not
     * parse gives 0, which hasTimerLimit treats as no limit.
     */
    public static int getMaxTimerCount() {
        String label = ViewUtils.getStringArray(R.array.timer_count)[PrefUtils.get("timer_max_count", 1)];
        if (label.endsWith("")) {
            try {
                return Integer.parseInt(label.substring(0, label.length() - 1));
            } catch (NumberFormatException e) {
            }
        }
        return 0;
    }

    public static boolean hasTimerLimit() {
        return getMaxTimerCount() > 0;
    }

    /**
     * Returns true before the application context exists, and otherwise whenever the saved
     * language index has no localeMap entry.
     */
    public static boolean isSystemLanguage() {
        if (ViewUtils.appContext == null) {
            return true;
        }
        return localeMap.get(PrefUtils.get("language", -1)) == null;
    }

    /**
     * Finds the localeMap index of the current locale, falling back to 0 (the English entry) when
     * nothing matches.
     */
    public static int getLanguageIndex() {
        Locale currentLocale = getCurrentLocale();
        int index = 0;
        // Keys are contiguous from 0, so the loop counter doubles as the key. In the first branch
        // the country must also match; otherwise the first entry with the same language wins.
        while (index < localeMap.size()) {
            Locale locale = localeMap.get(index);
            if (currentLocale.getLanguage().equals("") && locale.getLanguage().equals("")) {
                if (currentLocale.getCountry().equals(locale.getCountry())) {
                    return index;
                }
            } else if (currentLocale.getLanguage().equals(locale.getLanguage())) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * A saved language override takes priority; without one, the device's primary locale is
     * returned.
     */
    public static Locale getCurrentLocale() {
        Locale locale = localeMap.get(PrefUtils.get("language", -1));
        return locale == null ? getSystemLocale() : locale;
    }

    /**
     * From Android N the configuration holds a locale list, and its first entry is the primary
     * locale; earlier versions expose a single locale field.
     */
    private static Locale getSystemLocale() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ViewUtils.getResources().getConfiguration().getLocales().get(0) : ViewUtils.getResources().getConfiguration().locale;
    }

    static {
        // The keys 0 to 17 are the language preference indexes that getCurrentLocale,
        // isSystemLanguage and getLanguageIndex look up.
        pendingIntents = new ArrayList();
        localeMap = new SparseArray();
        localeMap.put(0, Locale.ENGLISH);
        localeMap.put(1, new Locale(""));
        localeMap.put(2, Locale.GERMAN);
        localeMap.put(3, new Locale(""));
        localeMap.put(4, Locale.FRENCH);
        localeMap.put(5, new Locale(""));
        localeMap.put(6, new Locale(""));
        localeMap.put(7, Locale.ITALIAN);
        localeMap.put(8, Locale.JAPANESE);
        localeMap.put(9, Locale.KOREAN);
        localeMap.put(10, new Locale(""));
        localeMap.put(11, new Locale(""));
        localeMap.put(12, new Locale(""));
        localeMap.put(13, new Locale(""));
        localeMap.put(14, new Locale(""));
        localeMap.put(15, Locale.CHINA);
        localeMap.put(16, new Locale("", ""));
        localeMap.put(17, Locale.TAIWAN);
    }
}
