package com.milelia.screenshot;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import me.grantland.widget.AutofitHelper;

public class AutoSizeButton extends Button implements AutofitHelper.OnTextSizeChangeListener {

    private AutofitHelper autoSizer;
    private static final String backgroundColorHex;

    // XOR-decodes the string constant
    static {
        char[] chars = "".toCharArray();
        int length = chars.length;
        int index = 0;
        if (length <= 1 || length > index) {
            do {
                int keyIndex = index;
                while (true) {
                    char current = chars[index];
                    int slot = keyIndex % 7;
                    chars[index] = (char) (current ^ (slot != 0
                            ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 94 : 103 : 77 : 45 : 71 : 42 : 99));
                    keyIndex++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = keyIndex;
            } while (length > index);
        }
        backgroundColorHex = new String(chars).intern();
    }

    public AutoSizeButton(Context context) {
        this(context, null, 0);
    }

    public AutoSizeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void onTextSizeChange(float textSize, float oldTextSize) {

    }

    public AutoSizeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        this.setBackgroundColor(Color.parseColor(backgroundColorHex));
        this.autoSizer = AutofitHelper.create(this, attrs, defStyleAttr).addOnTextSizeChangeListener(this);
    }

    public AutofitHelper getAutoSizer() {
        return this.autoSizer;
    }

    public void setMaxTextSize(float maxTextSizeInResPX) {
        this.autoSizer.setMaxTextSize(maxTextSizeInResPX);
    }

    public void setAutoSizeLines(int maxLines) {
        this.autoSizer.setMinTextSize(2, maxLines);
    }

    public void setAutoSizeText(int spTextSize, float textSize) {
        this.autoSizer.setMaxTextSize(spTextSize, textSize);
    }

    public void setAutoSizeEnabled(boolean enabled) {
        this.autoSizer.setEnabled(enabled);
    }

    public float getMaxTextSize() {
        return this.autoSizer.getMaxTextSize();
    }

    public void setMinTextSize(float minTextSizeInResPX) {
        this.autoSizer.setMinTextSize(minTextSizeInResPX);
    }

    public void setAutoSizeTextAt(int maxLines, float textSizeInResPX) {
        this.autoSizer.setMinTextSize(maxLines, textSizeInResPX);
    }

    public float getMinTextSize() {
        return this.autoSizer.getMinTextSize();
    }

    public float getStepSize() {
        return this.autoSizer.getPrecision();
    }

    public boolean isAutoSizeEnabled() {
        return this.autoSizer.isEnabled();
    }

    public void enableAutoSize() {
        this.setAutoSizeEnabled(true);
    }

    @Override
    public void setLines(int lines) {
        super.setLines(lines);
        if (this.autoSizer != null) {
            this.autoSizer.setMaxLines(lines);
        }

    }

    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        if (this.autoSizer != null) {
            this.autoSizer.setMaxLines(maxlines);
        }

    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        if (this.autoSizer != null) {
            this.autoSizer.setTextSize(unit, size);
        }

    }
}
