/*
 * Draws the saturation/value square for one hue. A white-to-black vertical gradient is multiplied
 * by a horizontal gradient from white to the pure hue, so the top-left is white, the top-right is
 * the full hue and the bottom edge is black. The dialog sets the hue through setHue, which stores
 * it and redraws.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.colorpicker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that renders the saturation/value plate.
 */
public class ColorPlateView extends View {

    private static final String TAG = ColorPlateView.class.getName();

    private Paint paint;

    private LinearGradient verticalGradient;

    /**
     * Saturation and value stay at 1, so HSVToColor gives the pure hue for the right edge.
     */
    private final float[] hsv = {1.0f, 1.0f, 1.0f};


    public ColorPlateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPlateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // setLayerType exists only from Honeycomb on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null) {
            paint = new Paint();
            // Built once, using the height measured at the first draw; later size changes don't
            // rebuild it, while the horizontal gradient is remade on each draw to follow the hue.
            verticalGradient = new LinearGradient(0, 0, 0, getMeasuredHeight(), Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
        }
        int rgb = Color.HSVToColor(hsv);
        LinearGradient horizontalGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, Color.WHITE, rgb, Shader.TileMode.CLAMP);
        ComposeShader shader = new ComposeShader(verticalGradient, horizontalGradient, PorterDuff.Mode.MULTIPLY);
        paint.setShader(shader);
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint);
    }

    public void setHue(float hue) {
        hsv[0] = hue;
        invalidate();
    }
}
