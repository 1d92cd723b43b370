/*
 * Builds an AlertDialog for editing two colors, text and background, which are shown together on a
 * preview. One shared hsv array plus a separate alpha hold the color being edited, and
 * textSelected decides whether touches write it into textColor or backgroundColor. Touches on the
 * hue bar, the optional alpha bar and the saturation/value plate update that state.
 * updateTargetColor then copies it into the selected color and the preview, while the
 * update*Cursor methods move the markers. Cursor placement needs measured sizes, so it first runs
 * from a one-shot global layout listener, and the two dialog buttons report the result to the
 * listener.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.colorpicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * A color picker custom view which creates an AlertDialog
 * The text and background colors are passed to ColorPickerListener when the dialog is confirmed.
 */
public class ColorPickerDialog implements View.OnClickListener {

    /**
     * Hue in degrees [0, 360), saturation and value in [0, 1], for whichever tab is active;
     * setColor replaces all three when the tab changes.
     */
    private float[] hsv = new float[3];

    /**
     * Alpha of the active color, 0 to 255, kept apart from hsv because HSV carries no alpha.
     */
    private int alpha;
    private boolean alphaEnabled;
    /**
     * True while the text tab is active; the constructor seeds hsv from textColor to match this
     * starting value.
     */
    private boolean textSelected = true;


    private ColorPickerListener listener;

    private AlertDialog dialog;

    private View textTab;
    private View backgroundTab;
    private ViewGroup container;
    private View hueBar;
    private View overlay;
    private ImageView alphaBar;
    private ImageView hueCursor;
    private ImageView alphaCursor;
    private ColorPlateView colorPlate;
    private ImageView plateCursor;
    private TextView previewText;
    private GradientDrawable previewBackground;
    private int textColor;
    private int backgroundColor;


    /**
     * With alphaEnabled false, both colors are forced opaque, the alpha bar, its cursor and the
     * overlay are hidden, and the alpha touch listener is never registered. Views are looked up
     * before setupTouchListeners and setupDialog use them. Cursor placement is left to the layout
     * listener because measured sizes are still zero here.
     */
    public ColorPickerDialog(Context activity, int textColor, int backgroundColor, boolean alphaEnabled, ColorPickerListener listener) {
        this.alphaEnabled = alphaEnabled;
        this.listener = listener;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;

        if (!alphaEnabled) {
            // OR-ing in 0xFF000000 sets the alpha byte to 255 and keeps the RGB bits, e.g.
            // 0x80FF0000 becomes 0xFFFF0000.
            this.textColor |= 0xFF000000; // Disable transparency
            this.backgroundColor |= 0xFF000000; // Disable transparency
        }

        Color.colorToHSV(this.textColor, hsv);
        alpha = Color.alpha(this.textColor);

        LayoutInflater li = LayoutInflater.from(activity);

        View content = li.inflate(R.layout.color_picker_dialog, null);
        previewText = content.findViewById(R.id.tv_show);
        textTab = content.findViewById(R.id.rl_text);
        backgroundTab = content.findViewById(R.id.rl_bg);

        hueBar = content.findViewById(R.id.img_hue);
        colorPlate = content.findViewById(R.id.color_plate);
        hueCursor = content.findViewById(R.id.hue_cursor);
        plateCursor = content.findViewById(R.id.plate_cursor);
        container = content.findViewById(R.id.container);
        overlay = content.findViewById(R.id.view_overlay);
        alphaCursor = content.findViewById(R.id.alpha_Cursor);
        alphaBar = content.findViewById(R.id.img_alpha_bottom);
        alphaBar.setVisibility(this.alphaEnabled ? View.VISIBLE : View.GONE);
        overlay.setVisibility(this.alphaEnabled ? View.VISIBLE : View.GONE);
        alphaCursor.setVisibility(this.alphaEnabled ? View.VISIBLE : View.GONE);

        textTab.setOnClickListener(this);
        backgroundTab.setOnClickListener(this);

        updateTabs();
        colorPlate.setHue(getHue());

        // The preview's background must be a GradientDrawable or the cast throws; its fill shows
        // the background color while the text shows the text color.
        previewBackground = (GradientDrawable) previewText.getBackground();
        previewText.setTextColor(this.textColor);
        previewBackground.setColor(this.backgroundColor);

        setupTouchListeners();
        setupDialog(activity, content);
        registerLayoutListener(content);
    }

    private void setHue(float hue) {
        hsv[0] = hue;
    }

    /**
     * Loads a stored color into hsv and alpha and moves every cursor to match, without calling
     * updateTargetColor, so switching tabs leaves both stored colors unchanged.
     */
    private void setColor(int color) {
        Color.colorToHSV(color, hsv);
        alpha = Color.alpha(color);
        updateHueCursor();
        updatePlateCursor();
        colorPlate.setHue(getHue());
        if (alphaEnabled) {
            updateAlphaCursor();
            updateOverlayGradient();
        }
    }

    private void setupDialog(Context context, View content) {
        dialog = new AlertDialog.Builder(context).setView(content).create();
        // Reports whatever textColor and backgroundColor hold at that moment: the constructor
        // values (made opaque if alpha is off) or the latest touch results.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onConfirm(ColorPickerDialog.this, textColor, backgroundColor);
                }
            }
        });
        // The listener is reached only through these two buttons, so closing the dialog any other
        // way reports nothing.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel(ColorPickerDialog.this);
                }
            }
        });
    }

    /**
     * Places the cursors once, after the first layout pass gives the bars and plate real sizes and
     * positions; the listener then removes itself so later layouts don't rerun this placement.
     */
    private void registerLayoutListener(final View content) {
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                updateHueCursor();
                updatePlateCursor();
                if (alphaEnabled) {
                    updateAlphaCursor();
                    updateOverlayGradient();
                }
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Writes the composed color into whichever of the two colors the active tab selects and
     * repaints that part of the preview.
     */
    private void updateTargetColor() {
        if(textSelected) {
            textColor = currentColor();
            previewText.setTextColor(textColor);
        }
        else {
            backgroundColor = currentColor();
            previewBackground.setColor(backgroundColor);
        }

    }

    private void setSaturation(float sat) {
        hsv[1] = sat;
    }

    private void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    private void updateTabs() {
        if(textSelected) {
            textTab.setSelected(true);
            backgroundTab.setSelected(false);
        } else {
            textTab.setSelected(false);
            backgroundTab.setSelected(true);
        }
    }

    private void setValue(float val) {
        hsv[2] = val;
    }

    /**
     * Each listener consumes DOWN, MOVE and UP, so a drag keeps delivering MOVE events and a plain
     * tap also counts; other actions are passed on.
     */
    private void setupTouchListeners() {
        hueBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                    float y = event.getY();
                    if (y < 0.f) {
                        y = 0.f;
                    }
                    if (y > hueBar.getMeasuredHeight()) {
                        // Clamped just under the height so hue stays above 0 rather than reaching
                        // the point where it wraps from the end of the bar back to the start.
                        y = hueBar.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                    }
                    // Top of the bar maps to 360 and bottom to 0. With a height of 360 px, y = 90
                    // gives 270, and y = 0 gives 360, which is wrapped to 0 below.
                    float hue = 360f - 360f / hueBar.getMeasuredHeight() * y;
                    if (hue == 360f) {
                        hue = 0;
                    }
                    setHue(hue);
                    // update view
                    colorPlate.setHue(hue);
                    updateHueCursor();
                    updateTargetColor();
                    if (alphaEnabled) {
                        updateOverlayGradient();
                    }

                    return true;
                }
                return false;
            }
        });

        if (alphaEnabled) {
            alphaBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                        float y = event.getY();
                        if (y < 0.f) {
                            y = 0.f;
                        }
                        if (y > hueBar.getMeasuredHeight()) {
                            y = hueBar.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.
                        }
                        // Top of the bar is fully opaque and the bottom transparent; with a 255 px
                        // bar, y = 51 gives alpha 204.
                        int alpha = Math.round(255f - 255f / alphaBar.getMeasuredHeight() * y);
                        setAlpha(alpha);
                        updateAlphaCursor();
                        updateTargetColor();

                        return true;
                    }
                    return false;
                }
            });
        }


        // Unlike the hue bar, the plate clamps to its full width and height, so both far edges are
        // reachable.
        colorPlate.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
                    float x = event.getX();
                    float y = event.getY();
                    if (x < 0.f) {
                        x = 0.f;
                    }
                    if (x > colorPlate.getMeasuredWidth()) {
                        x = colorPlate.getMeasuredWidth();
                    }
                    if (y < 0.f) {
                        y = 0.f;
                    }
                    if (y > colorPlate.getMeasuredHeight()) {
                        y = colorPlate.getMeasuredHeight();
                    }

                    // Saturation rises left to right and value falls top to bottom; on a 200 x 200
                    // plate, x = 50 and y = 150 give saturation 0.25 and value 0.25.
                    setSaturation(1.f / colorPlate.getMeasuredWidth() * x);
                    setValue(1.f - (1.f / colorPlate.getMeasuredHeight() * y));
                    // update view
                    updatePlateCursor();
                    updateTargetColor();
                    if (alphaEnabled) {
                        updateOverlayGradient();
                    }

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Update the position of the hue cursor inside the hue bar.
     */
    private void updateHueCursor() {
        View bar = hueBar;
        ImageView cursor = hueCursor;
        float p = getHue();
        // Inverse of the hue touch mapping: with height 360, hue 270 gives posY 90. Hue 0 would
        // land at the bottom, so it is moved to the top, where a touch at y = 0 also produces hue
        // 0.
        float posY = bar.getMeasuredHeight() - (p * bar.getMeasuredHeight() / (360f)); // 360 is the maximum value of the hue
        if (posY == bar.getMeasuredHeight()) {
            posY = 0f;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        // Margins are set relative to the container, so the bar's own offset is shifted by the
        // container padding. The cursor is nudged left by a third of its width and centred
        // vertically on posY.
        layoutParams.leftMargin = (int) (bar.getLeft() - Math.floor(cursor.getMeasuredWidth() / 3) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (bar.getTop() + posY - Math.floor(cursor.getMeasuredHeight() / 2) - container.getPaddingTop());

        cursor.setLayoutParams(layoutParams);
    }

    private void updateAlphaCursor() {
        View bar = alphaBar;
        ImageView cursor = alphaCursor;
        int p = getAlpha();
        // Inverse of the alpha touch mapping: alpha 255 sits at the top and 0 at the bottom.
        float posY = bar.getMeasuredHeight() - (p * bar.getMeasuredHeight() / 255f);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        layoutParams.leftMargin = (int) (bar.getLeft() - Math.floor(cursor.getMeasuredWidth() / 3) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (bar.getTop() + posY - Math.floor(cursor.getMeasuredHeight() / 2) - container.getPaddingTop());
        cursor.setLayoutParams(layoutParams);
    }

    private void updatePlateCursor() {
        View plate = colorPlate;
        float s = getSaturation();
        float v = getValue();

        // Saturation and value map to x and y from the plate's top-left corner, matching the plate
        // touch mapping; the cursor is centred on that point.
        float left = plate.getMeasuredWidth() * (s);
        float top = plate.getMeasuredHeight() * (1 - v);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) plateCursor.getLayoutParams();
        layoutParams.leftMargin = (int) (plate.getLeft() + left - Math.floor(plateCursor.getMeasuredWidth() / 2) - container.getPaddingLeft());
        layoutParams.topMargin = (int) (plate.getTop() + top - Math.floor(plateCursor.getMeasuredHeight() / 2) - container.getPaddingTop());
        plateCursor.setLayoutParams(layoutParams);
    }

    /**
     * Get the current hue.
     *
     * @return current hue.
     */
    private float getHue() {
        return hsv[0];
    }

    /**
     * Get the current saturation.
     *
     * @return current saturation.
     */
    private float getSaturation() {
        return hsv[1];
    }

    /**
     * Get the current value.
     *
     * @return current value.
     */
    private float getValue() {
        return hsv[2];
    }

    /**
     * Get the current color.
     *
     * @return current color.
     */
    private int currentColor() {
        // HSVToColor yields an opaque color, so only its RGB bits are kept and the stored alpha
        // goes in the top byte; alpha 128 on pure red gives 0x80FF0000.
        return Color.HSVToColor(hsv) & 0x00FFFFFF | alpha << 24;
    }

    /**
     * Update overlay gradient for modifying alpha
     */
    private void updateOverlayGradient() {
        // Paints the current color fully opaque at the top, fading to transparent at the bottom,
        // matching the alpha bar's top-to-bottom mapping.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.HSVToColor(hsv), Color.TRANSPARENT});
        overlay.setBackgroundDrawable(gradient);
    }

    /**
     * Get the current alpha.
     *
     * @return current alpha.
     */
    private int getAlpha() {
        return alpha;
    }

    /**
     * Returns this so construction and showing can be chained.
     */
    public ColorPickerDialog show() {
        dialog.show();
        return this;
    }

    /**
     * Switches the edited color between text and background, reloading hsv and alpha from the
     * chosen tab's stored color. A click on the tab that is already active returns early and
     * leaves hsv as it is.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.rl_bg) {
            if(!textSelected)
                return;
            textSelected = false;
            updateTabs();
            setColor(backgroundColor);
        }
        else if(id == R.id.rl_text) {
            if(textSelected)
                return;
            textSelected = true;
            updateTabs();
            setColor(textColor);
        }
    }
}
