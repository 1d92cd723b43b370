package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.content.res.Resources;
import android.graphics.Paint;

import com.fenmeza.jbase.util.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A text mark: its text, colours, size and place. Serialized as the JSON of {@link Watermark}
 * plus "text" (String), "textColor" and "backgroundColor" (ARGB int) and "textSize" (float, px).
 * <p>
 * It is drawn as one line of text in the text colour, textSize pixels high, on a box of the
 * background colour with 4dp round corners (drawable shape_watermark_bg). The box is the text's
 * width plus {@link #getHorizontalPadding()} on each side wide and one line of the font
 * (Paint.FontMetricsInt top to bottom) high; its right and bottom edges lie at the margins. Only
 * the first {@link #getVisibleLength(String)} characters are drawn, the ones that fit the screen
 * width. Defaults: disabled, empty text, white on half-transparent black, the size of progress 25
 * (16dp), both margins 16dp.
 */
public class TextWatermark extends Watermark {
    private static final float MIN_TEXT_SIZE_DP = 8;
    private static final float MAX_TEXT_SIZE_DP = 40;

    private String text = "";
    private int textColor = 0xffffffff;
    private int backgroundColor = 0x80000000;
    private float textSize = getTextSizeForProgress(25);

    public TextWatermark(String serialized) {
        super(ViewUtils.dp2px(16), ViewUtils.dp2px(16));
        JSONObject json = parse(serialized);
        text = json.optString("text", text);
        textColor = json.optInt("textColor", textColor);
        backgroundColor = json.optInt("backgroundColor", backgroundColor);
        textSize = (float) json.optDouble("textSize", textSize);
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("text", text)
                .put("textColor", textColor)
                .put("backgroundColor", backgroundColor)
                .put("textSize", textSize);
    }

    private static float density() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /** The seek bar position (0..100) of the current text size. */
    public int getProgress() {
        int progress = Math.round((textSize / density() - MIN_TEXT_SIZE_DP) * 100 / (MAX_TEXT_SIZE_DP - MIN_TEXT_SIZE_DP));
        return Math.max(0, Math.min(100, progress));
    }

    /** Progress 0..100 maps linearly to 8dp..40dp, in pixels. */
    public float getTextSizeForProgress(int progress) {
        return (MIN_TEXT_SIZE_DP + (MAX_TEXT_SIZE_DP - MIN_TEXT_SIZE_DP) * progress / 100f) * density();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** In pixels. */
    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    /** Half the text size, in pixels, on the left and on the right of the text. */
    public int getHorizontalPadding() {
        return Math.round(textSize / 2);
    }

    /** How many leading characters of text fit, with the padding, into the screen width. */
    public int getVisibleLength(String text) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        int width = ViewUtils.getDisplayMetrics().widthPixels - 2 * getHorizontalPadding();
        return width <= 0 ? 0 : paint.breakText(text, true, width, null);
    }
}
