package com.pelvalix.recorder.videorecorder.screenshot.media.watermark;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mark drawn over the recording, kept in the preferences in serialized form: a JSON object with
 * "enabled" (boolean), "rightMargin" and "bottomMargin" (int) and the fields of the kind.
 * <p>
 * Place and size are in pixels of the device screen: WatermarkActivity lays the mark out over the
 * whole full-screen window, pinned to its bottom-right corner, so the margins are the distances
 * from the mark's right edge to the screen's right edge and from its bottom edge to the screen's
 * bottom edge. A renderer for a video of another size scales them, and the sizes, by
 * video width / screen width.
 */
public abstract class Watermark {
    private boolean enabled;
    private int rightMargin;
    private int bottomMargin;

    Watermark(int defaultRightMargin, int defaultBottomMargin) {
        rightMargin = defaultRightMargin;
        bottomMargin = defaultBottomMargin;
    }

    /**
     * Reads the common fields; null, empty or unreadable text keeps the defaults and gives an
     * empty object.
     */
    JSONObject parse(String serialized) {
        JSONObject json = new JSONObject();
        if (!TextUtils.isEmpty(serialized)) {
            try {
                json = new JSONObject(serialized);
            } catch (JSONException e) {
                return json;
            }
        }
        enabled = json.optBoolean("enabled", enabled);
        rightMargin = json.optInt("rightMargin", rightMargin);
        bottomMargin = json.optInt("bottomMargin", bottomMargin);
        return json;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("enabled", enabled)
                .put("rightMargin", rightMargin)
                .put("bottomMargin", bottomMargin);
    }

    abstract void write(JSONObject json) throws JSONException;

    public String serialize() {
        try {
            JSONObject json = toJson();
            write(json);
            return json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getRightMargin() {
        return rightMargin;
    }

    public void setRightMargin(int margin) {
        rightMargin = margin;
    }

    public int getBottomMargin() {
        return bottomMargin;
    }

    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }
}
