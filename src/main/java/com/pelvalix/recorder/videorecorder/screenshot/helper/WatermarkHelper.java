/*
 * Reads and writes watermark settings through PrefUtils and turns them into Watermark objects. The
 * type stored under watermark_type defaults to 5 (none); 0 is the default app-name text, 3 is
 * custom text, and 6 is the advanced mode that combines the serialized text and picture
 * watermarks. mapToType and mapFromType convert between a type and its index in
 * getWatermarkLabels. openImagePicker and getPickedImagePath work as a pair sharing request code
 * 261.
 */
package com.pelvalix.recorder.videorecorder.screenshot.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.PictureWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.TextWatermark;
import com.pelvalix.recorder.videorecorder.screenshot.media.watermark.Watermark;

import java.util.ArrayList;

public class WatermarkHelper {

    /**
     * One-time migration: on the first call, if the old setting was type 3, the returned watermark
     * is enabled with the old custom text. The flag is cleared either way, but text_watermark is
     * only rewritten by saveWatermarks.
     */
    public static TextWatermark getTextWatermark() {
        TextWatermark watermark = new TextWatermark(PrefUtils.get("text_watermark"
                , ""));
        //  一次性迁移已保存的文字水印设置
        if (PrefUtils.get("is_new_watermark", true)) {
            if (PrefUtils.get("watermark_type", 5) == 3) {
                watermark.setEnabled(true);
                watermark.setText(PrefUtils.get("watermark_value", ""));
            }
            PrefUtils.put("is_new_watermark", false);
        }
        return watermark;
    }

    public static String getWatermarkValue(int type) {
        if (type == 0) {
            // 使用默认水印
            return ScreenshotApp.getContext().getString(R.string.app_name);

        } else if (type == 5) {
            // 无水印
            return "";
        } else {
            // 自定义水印内容
            return PrefUtils.get("watermark_value", "");
        }
    }

    /**
     * Returns a path only for the picker's request code with RESULT_OK and non-null data; anything
     * else gives null.
     */
    public static String getPickedImagePath(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == 261 && resultCode == Activity.RESULT_OK) {
            if (data == null) return null;

            return MusicLibrary.getPathFromUri(activity, data.getData());
        } else {
            return null;
        }
    }

    /**
     * A custom type with empty text is saved as type 5; the previous watermark_value is left in
     * place.
     */
    private static void saveWatermark(int type, String mark) {
        if (type == 0 || type == 5) {
            PrefUtils.put("watermark_type", type);
        } else {
            // 是否有输入水印
            if (TextUtils.isEmpty(mark)) {
                PrefUtils.put("watermark_type", 5);
            } else {
                PrefUtils.put("watermark_type", type);
                PrefUtils.put("watermark_value", mark);
            }
        }
    }

    public static void openImagePicker(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(intent, 261);
        } else {
            ViewUtils.showToast(R.string.no_match_app);
        }
    }

    /**
     * Type 6 stores both serialized watermarks with the type. Other types go through saveWatermark
     * and leave the serialized ones untouched.
     */
    public static void saveWatermarks(TextWatermark textWatermark
            , PictureWatermark pictureWatermark
            , int type, String mark) {
        if (type == 6) {
            PrefUtils.put("text_watermark", textWatermark.serialize());
            PrefUtils.put("picture_watermark", pictureWatermark.serialize());
            PrefUtils.put("watermark_type", type);
        } else {
            saveWatermark(type, mark);
        }
    }

    // 水印类型 → 选项下标（与 getWatermarkLabels 顺序一致）
    public static int mapToType(int watermarkType) {
        // Unknown types, including 5, map to index 0, the "none" label.
        switch (watermarkType) {
            case 0:
                return 1;

            case 3:
                return 2;

            case 6:
                return 3;

            default:
                return 0;
        }
    }

    // 图片水印
    public static PictureWatermark getPictureWatermark() {
        return new PictureWatermark(PrefUtils.get("picture_watermark"
                , ""));
    }

    // 选项下标 → 水印类型
    public static int mapFromType(int position) {
        // Index 1 and any unknown index map to type 0, the default watermark.
        switch (position) {
            case 0:
                // 无水印
                return 5;

            case 2:
                // 文字水印
                return 3;

            case 3:
                // 高级水印：支持设置多项水印（文字、图片）
                return 6;

            default:
                return 0;

        }
    }

    /**
     * Returns null rather than an empty list when nothing applies, for example type 5 or advanced
     * mode with both watermarks disabled. In advanced mode the picture comes before the text.
     */
    public static ArrayList<Watermark> getWatermarks() {
        int watermarkType = getWatermarkType();
        ArrayList<Watermark> watermarks = null;
        if (watermarkType == 6) {
            TextWatermark textWatermark = getTextWatermark();
            PictureWatermark pictureWatermark = getPictureWatermark();
            if (pictureWatermark.isEnabled()) {
                watermarks = new ArrayList<>();
                watermarks.add(pictureWatermark);
            }
            if (textWatermark.isEnabled()) {
                if (watermarks == null) {
                    watermarks = new ArrayList<>();
                }
                watermarks.add(textWatermark);
            }
        } else {
            String text = WatermarkHelper.getWatermarkValue(watermarkType);
            if (text.length() > 0) {
                TextWatermark tw = new TextWatermark(null);
                tw.setEnabled(true);
                tw.setText(text);

                watermarks = new ArrayList<>();
                watermarks.add(tw);
            }
        }
        return watermarks;
    }

    //  未设置，默认不显示
    public static int getWatermarkType() {
        return PrefUtils.get("watermark_type", 5);
    }

    /**
     * Gives -1 for an unknown type, while getWatermarkLabelRes falls back to the "none" label
     * instead.
     */
    public static int getTypeLabelRes(int watermarkType) {
        switch (watermarkType) {
            case 3:
                return R.string.watermark_text;

            case 6:
                return R.string.watermark_adcance;

            case 0:
                //  默认水印
                return R.string.watermark_default;

            case 5:
                return R.string.watermark_empty;

            default:
                return -1;
        }
    }

    public static int getWatermarkLabelRes() {
        int watermarkType = getWatermarkType();
        switch (watermarkType) {
            case 3:
                return R.string.watermark_text;

            case 6:
                return R.string.watermark_adcance;

            case 0:
                //  默认水印
                return R.string.watermark_default;

            default:
                return R.string.watermark_empty;

        }
    }

    public static String[] getWatermarkLabels() {
        Resources res = ScreenshotApp.getContext().getResources();
        return new String[]{
                // 无水印
                res.getString(R.string.watermark_empty)
                // 默认
                , res.getString(R.string.watermark_default)
                , res.getString(R.string.watermark_text)
                // 高级
                , res.getString(R.string.watermark_adcance)
        };
    }

}
