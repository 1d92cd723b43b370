package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A picture mark: the app logo (type 0, drawable ic_launcher) or a picked file (type 1), its size
 * and place. Serialized as the JSON of {@link Watermark} plus "type" (int), "path" (String, the
 * file of type 1; absent for none) and "progress" (int 0..100).
 * <p>
 * It is drawn as {@link #getBitmap()} stretched to {@link #getWidth()} x {@link #getHeight()}
 * pixels: the width is progress percent of the screen's shorter side, the height keeps the
 * picture's aspect ratio. Its right and bottom edges lie at the margins. getBitmap() is null when
 * the file can't be read; then nothing is drawn. Defaults: disabled, the logo, progress 25,
 * right margin 16dp, bottom margin 64dp (above the text mark's default place).
 */
public class PictureWatermark extends Watermark {
    private static final int MIN_PROGRESS = 10;

    private int type;
    private String path;
    private int progress = 25;
    private Bitmap bitmap;

    public PictureWatermark(String serialized) {
        super(ViewUtils.dp2px(16), ViewUtils.dp2px(64));
        JSONObject json = parse(serialized);
        type = json.optInt("type", type);
        path = json.optString("path", null);
        progress = json.optInt("progress", progress);
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("type", type)
                .put("path", path)
                .put("progress", progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** The smallest progress the size seek bar may set. */
    public int getMinProgress() {
        return MIN_PROGRESS;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
        bitmap = null;
    }

    public void setPath(String path) {
        this.path = path;
        bitmap = null;
    }

    /** Read once, at its own size. */
    public Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = type == 0 ? BitmapFactory.decodeResource(ViewUtils.getResources(), R.drawable.ic_launcher)
                    : path == null ? null : BitmapFactory.decodeFile(path);
        }
        return bitmap;
    }

    /** In pixels. */
    public int getWidth() {
        DisplayMetrics metrics = ViewUtils.getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels) * progress / 100;
    }

    /** In pixels; a square when there is no picture. */
    public int getHeight() {
        Bitmap picture = getBitmap();
        return picture == null ? getWidth() : getWidth() * picture.getHeight() / picture.getWidth();
    }

    /** The size of the preview's picture view: the same as {@link #getWidth()}. */
    public int getLayoutWidth() {
        return getWidth();
    }

    /** The same as {@link #getHeight()}. */
    public int getLayoutHeight() {
        return getHeight();
    }
}
