/*
 * Turns the right-hand compound drawable of an edit field into a clear button. initClearIcon runs
 * from every constructor: it hides the icon and registers the view as its own text watcher and
 * touch listener. afterTextChanged then shows the icon while there is text. onTouch empties the
 * field when a finger lifts over the icon's column at the right edge.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CloseableEditText extends AppCompatEditText implements TextWatcher, View.OnTouchListener {

    private Drawable clearIcon;

    public CloseableEditText(Context context) {
        super(context);
        initClearIcon();
    }

    public CloseableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearIcon();
    }

    public CloseableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initClearIcon();
    }

    public void initClearIcon(){
         // Index 2 is the right-hand drawable. Without one (made in code, or a layout that gives
         // none) there is no clear button to hide or show.
         clearIcon = getCompoundDrawables()[2];
         if (clearIcon != null) {
             // Alpha 0 hides the icon but leaves its bounds in place, so the text area keeps the
             // same width when the icon appears.
             clearIcon.setAlpha(0);
         }
         this.addTextChangedListener(this);
         this.setOnTouchListener(this);
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (clearIcon == null) {
            return;
        }
        if (!TextUtils.isEmpty(getText())) {
            clearIcon.setAlpha(255);
        } else {
            clearIcon.setAlpha(0);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The drawable is fetched again on each touch, so the tap area follows the current right
        // drawable. The tap counts whenever an icon is set, even while alpha hides it.
        Drawable clearDrawable = getCompoundDrawables()[2];
        // The hit column starts the icon's intrinsic width to the left of the right padding. A 400
        // px view with 16 px padding and a 48 px icon clears on release at x > 336.
        if (event.getAction() == MotionEvent.ACTION_UP
                && clearDrawable != null
                && event.getX() > (getWidth() - getPaddingRight() - clearDrawable
                .getIntrinsicWidth())) {
                    this.setText("");
                }
        // Returning false lets the EditText's own touch handling still run after this listener.
        return false;
    }
}
