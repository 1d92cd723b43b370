package com.milelia.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

import com.adsdk.core.AdCenter;

public class RoundedImageView extends ImageView {
    private RectF bounds;          // the bounds of the shape
    private Path clipPath = new Path();         // path to clip the canvas with
    private float cornerRadius = 90f;           // corner radius

    private Paint strokePaint;       // drawing options
    private int inset = 20;                     // inset from edges
    private static final String paintColorHex;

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
                            ? slot != 1 ? slot != 2 ? slot != 3 ? slot != 4 ? slot != 5 ? 113 : 120 : 125 : 111 : 88 : 53 : 60));
                    keyIndex++;
                    if (length != 0) {
                        break;
                    }
                    index = length;
                }
                index = keyIndex;
            } while (length > index);
        }
        paintColorHex = new String(chars).intern();
    }

    public RoundedImageView(Context context) {
        super(context);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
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
        super.dispatchDraw(canvas);

        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
    }

    @Override
    public void draw(Canvas canvas) {
        // clip the viewport that will be drawn
        final int state = canvas.save();
        int branchFlag = AdOverlayHelper.branchFlag;
        canvas.clipPath(clipPath);

        super.draw(canvas);

        // draw a cross inset from the edges of the view
        canvas.drawLine(inset, inset, getWidth() - inset, getHeight() - inset, strokePaint);
        canvas.drawLine(getWidth() - inset, inset, inset, getHeight() - inset, strokePaint);

        // restore the canvas to its original state - ie without the clipping
        canvas.restoreToCount(state);
        if (branchFlag != 0) {
            AdCenter.counter++;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // cache the bounds
        bounds = new RectF(0, 0, w, h);

        // configure drawing options
        strokePaint.setColor(Color.parseColor(paintColorHex));
        strokePaint.setStrokeWidth(5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        updateClipPath();     /* need to re-calculate the path to clip whenever the size changes */
    }
}
