package com.milelia.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.Button;

public class RoundedButton extends Button {

    private RectF bounds;          // the bounds of the shape
    private Path clipPath = new Path();         // path to clip the canvas with
    private float cornerRadius = 15f;           // corner radius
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
                    int key = 24;
                    if (slot != 0) {
                        if (slot != 1) {
                            if (slot != 2) {
                                if (slot != 3) {
                                    key = slot != 4 ? slot != 5 ? 88 : 101 : 27;
                                }
                            } else {
                                key = 13;
                            }
                        } else {
                            key = 57;
                        }
                    }
                    chars[index] = (char) (current ^ key);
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

    public RoundedButton(Context context) {
        super(context);
    }

    private void updateClipPath() {
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadius, cornerRadius, Path.Direction.CW);
        clipPath.close();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // clip the group viewport
        final int state = canvas.save();
        canvas.clipPath(clipPath);
        setBackgroundColor(Color.parseColor(backgroundColorHex));
        super.dispatchDraw(canvas);

        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
    }

    @Override
    public void draw(Canvas canvas) {
        // clip the viewport that will be drawn
        final int state = canvas.save();
        canvas.clipPath(clipPath);

        super.draw(canvas);
        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // cache the bounds
        bounds = new RectF(0, 0, w, h);
        updateClipPath();     /* need to re-calculate the path to clip whenever the size changes */
    }

}
