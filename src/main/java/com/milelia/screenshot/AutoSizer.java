package com.milelia.screenshot;

import android.util.AttributeSet;
import android.widget.TextView;

import me.grantland.widget.AutofitHelper;

/**
 * Fits a text view's text into its width by shrinking the text size between a minimum and a
 * maximum; the work is done by the served AutofitHelper.
 */
public class AutoSizer {
    private final AutofitHelper helper;

    private AutoSizer(AutofitHelper helper) {
        this.helper = helper;
    }

    public static AutoSizer attach(TextView view, AttributeSet attrs, int defStyleAttr) {
        return new AutoSizer(AutofitHelper.create(view, attrs, defStyleAttr));
    }

    public AutoSizer setResizeListener(final ResizeListener listener) {
        helper.addOnTextSizeChangeListener(new AutofitHelper.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChange(float textSize, float oldTextSize) {
                listener.onResize(textSize, oldTextSize);
            }
        });
        return this;
    }

    public void setMaxTextSize(float size) {
        helper.setMaxTextSize(size);
    }

    /** The minimum text size in the given TypedValue unit. */
    public void setAutoSizeType(int unit, int size) {
        helper.setMinTextSize(unit, size);
    }

    /** The maximum text size in the given TypedValue unit. */
    public void setAutoSizeText(int unit, float size) {
        helper.setMaxTextSize(unit, size);
    }

    public void setAutoSizeEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    public float getMaxTextSize() {
        return helper.getMaxTextSize();
    }

    public void setMinTextSize(float size) {
        helper.setMinTextSize(size);
    }

    /** The minimum text size in the given TypedValue unit. */
    public void setAutoSizeTextAt(int unit, float size) {
        helper.setMinTextSize(unit, size);
    }

    public float getMinTextSize() {
        return helper.getMinTextSize();
    }

    public float getStepSize() {
        return helper.getPrecision();
    }

    public boolean isAutoSizeEnabled() {
        return helper.isEnabled();
    }

    public void setAutoSizeLines(int lines) {
        helper.setMaxLines(lines);
    }

    /** The view's own text size changed: it becomes the new maximum. */
    public void onTextSizeChanged(int unit, float size) {
        helper.setTextSize(unit, size);
    }
}
