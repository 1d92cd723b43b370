/*
 * Hosts the drawing overlay and its controls: a GraffitiView canvas, paint and eraser checkboxes,
 * a paint menu with color and stroke-size pickers, screenshot, undo and close buttons, and a
 * one-time guide. Picker choices are applied to the canvas and saved in preferences, so they are
 * restored the next time the view is built. The screenshot and close actions are handed to
 * listeners set by the owner.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view.graffiti;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.fenmeza.jbase.util.PrefUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

public class GraffitiGroupView extends RelativeLayout implements View.OnClickListener {

    private View paintMenu;
    private GraffitiView graffitiView;
    private CheckBox eraserCheckBox;
    private CheckBox paintCheckBox;
    private View bottomMenu;
    private View guideView;

    /**
     * Preference keys for the last chosen color position and stroke-size index.
     */
    private final String colorIndexKey = "paint_color_index";
    private final String sizeIndexKey = "paint_size_index";

    public GraffitiGroupView(Context context) {
        super(context);
        initViews();
    }

    public GraffitiGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public GraffitiGroupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_graffiti_group, this);
        graffitiView = findViewById(R.id.graffitiView);
        paintMenu = findViewById(R.id.ll_paint_menu);
        bottomMenu = findViewById(R.id.ll_bottom);
        paintCheckBox = findViewById(R.id.cbx_paint);
        eraserCheckBox = findViewById(R.id.cbx_earser);
        // The guide is inflated only while the preference is true, and the flag is cleared right
        // away, so it appears once even if never dismissed.
        if (PrefUtils.get("need_paint_guide", true)) {
            ViewStub viewStub = findViewById(R.id.viewStub);
            guideView = viewStub.inflate();
            guideView.setOnClickListener(this);
            PrefUtils.put("need_paint_guide", false);
        }

        findViewById(R.id.ic_short).setOnClickListener(this);
        findViewById(R.id.ic_undo).setOnClickListener(this);
        findViewById(R.id.ic_close).setOnClickListener(this);

        PickerColorView colorView = findViewById(R.id.pickerColorView);
        colorView.setOnPickerColorListener(new PickerColorView.OnPickerColorListener() {
            @Override
            public void onColorPicked(final int position, int colorValue) {
                graffitiView.setPaintColor(colorValue);
                PrefUtils.put(colorIndexKey, position);
            }
        });
        // The listener is set before the saved index is applied; position 0 is used when nothing
        // is stored.
        int colorIndex = PrefUtils.get(colorIndexKey, 0);
        colorView.setCheckIndex(colorIndex);

        final ClickSeekView clickSeekView = findViewById(R.id.clickSeekView);
        clickSeekView.setOnClickSeekItemListener(new ClickSeekView.OnSeekItemListener() {
            @Override
            public void onItemSelected(int index) {
                graffitiView.setPaintWidth(sizes[index]);
                PrefUtils.put(sizeIndexKey, index);
            }
        });
        // setSelectedIndex notifies the listener even without animation, so this also sets the
        // stroke width; with no stored value, index 2 gives sizes[2] = 15. The sizes field is
        // already set here because field initialisers run before the constructor body calls
        // initViews.
        int index = PrefUtils.get(sizeIndexKey, 2);
        clickSeekView.setSelectedIndex(index, false);

        eraserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two boxes exclude each other: checking one unchecks the other, which fires
                // that box's own listener.
                if(paintCheckBox.isChecked() && isChecked) {
                    paintCheckBox.setChecked(false);
                }
                graffitiView.setEraser(isChecked);
            }
        });
        paintCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(eraserCheckBox.isChecked() && isChecked)
                    eraserCheckBox.setChecked(false);
                // Flips the menu on every change in either direction, including changes made by
                // the eraser listener and by onClick.
                paintMenu.setVisibility(paintMenu.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
        // An empty listener makes the menu clickable, so taps on it are consumed instead of
        // reaching views behind it.
        paintMenu.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private boolean dismissGuide() {
        if (guideView != null) {
            guideView.setVisibility(GONE);
            guideView = null;
            return true;
        }
        return false;
    }

    /**
     * Every button first unchecks both boxes, which turns the eraser off and flips the paint menu
     * through their listeners.
     */
    @Override
    public void onClick(View v) {
        if(eraserCheckBox.isChecked())
            eraserCheckBox.setChecked(false);
        if(paintCheckBox.isChecked())
            paintCheckBox.setChecked(false);
        int id = v.getId();
        if(id == R.id.ic_short) {
            // The bottom menu is hidden before the screenshot listener is called.
            bottomMenu.setVisibility(GONE);
            if(screenshotClickListener != null) {
                screenshotClickListener.onScreenshotClick();
            }
        }
        else if(id == R.id.ic_undo) {
            graffitiView.undo();
        }
        else if(id == R.id.ic_close) {
            graffitiView.clear();
            if(closeListener != null) {
                closeListener.onClose(this);
            }
        }
    }

    /**
     * While the guide shows, the first touch anywhere dismisses it and is intercepted, so no child
     * receives that touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dismissGuide())
            return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first dismisses the guide. Otherwise, with a close listener set, it clears the
        // canvas and closes; with none, it falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (dismissGuide()) {
                return true;
            }
            if (closeListener != null) {
                graffitiView.clear();
                closeListener.onClose(this);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stroke widths indexed by the size picker's selected index; an index of 5 or more throws.
     */
    private int[] sizes = new int[]{
            5, 10, 15, 20, 30
    };

    private OnScreenshotClickListener screenshotClickListener;
    private OnCloseListener closeListener;

    public void setBottomMenuVisibility(int visibility) {
        bottomMenu.setVisibility(visibility);
    }

    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public void setOnScreenshotClickListener(OnScreenshotClickListener listener) {
        this.screenshotClickListener = listener;
    }

    public interface OnScreenshotClickListener {
        public void onScreenshotClick();
    }

    public interface OnCloseListener {
        public void onClose(GraffitiGroupView view);
    }

}
