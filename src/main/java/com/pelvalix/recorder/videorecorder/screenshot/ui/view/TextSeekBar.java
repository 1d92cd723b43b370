/*
 * Pairs a seek bar with a text label that moves horizontally to follow the thumb. Each progress
 * change asks the TextFormatter for the label text and sets the label's start margin to center it
 * over the thumb, clamped inside the view. The container intercepts every touch and forwards it to
 * the seek bar, so touches anywhere in the view drive the bar. A formatter must be set before the
 * progress changes, because onProgressChanged calls it without a null check.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class TextSeekBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public interface TextFormatter {
        String format(TextSeekBar textSeekBar, int progress, boolean seeking);
    }

    private SeekBar seekBar;
    private TextView progressLabel;
    private LinearLayout.LayoutParams labelParams;
    private TextFormatter formatter;

    public TextSeekBar(Context context) {
        super(context);
        initViews();
    }

    public TextSeekBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public TextSeekBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private int measureWidth(View view) {
        // Measures the label without constraints to get its natural width for the new text, before
        // layout updates its size.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        return view.getMeasuredWidth();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        inflate(getContext(), R.layout.layout_text_seekbar, this);

        seekBar = findViewById(R.id.audio_volume_in_video_seek_bar);
        progressLabel = findViewById(R.id.tv_progress);

        seekBar.setOnSeekBarChangeListener(this);

        // One params object is kept, and its start margin is rewritten on every progress change.
        labelParams = (LayoutParams) progressLabel.getLayoutParams();
        if (labelParams == null) {
            labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            progressLabel.setLayoutParams(labelParams);
        }
    }

    public int getMax() {
        return seekBar.getMax();
    }

    public int getProgress() {
        return seekBar.getProgress();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taking every touch here routes it to onTouchEvent, which hands it to the seek bar.
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String text = this.formatter.format(this, progress, fromUser);
        progressLabel.setText(text);

        // Center the label over the thumb, kept inside the view
        int totalWidth = TextSeekBar.this.getWidth() - TextSeekBar.this.seekBar.getPaddingStart() - TextSeekBar.this.seekBar.getPaddingEnd();
        int textWidth = measureWidth(progressLabel);
        int halfTextWidth = textWidth / 2;
        int offset = TextSeekBar.this.seekBar.getPaddingStart();
        // Example: view width 500, paddings 20 and 20, max 100, progress 50 and text width 60 give
        // 20 + 460*50/100 - 30 = 220; multiplying before dividing keeps the integer math from
        // truncating.
        int leftMargin = offset + totalWidth * progress / TextSeekBar.this.seekBar.getMax() - halfTextWidth;

        int maxMargin = TextSeekBar.this.getWidth() - textWidth;

        // At progress 0 in that example the margin would be 20 - 30 = -10, so it is clamped to 0.
        if (leftMargin < 0) {
            leftMargin = 0;
        }
        if (leftMargin > maxMargin) {
            leftMargin = maxMargin;

        }
        labelParams.setMarginStart(leftMargin);
        // Reassigning the params makes the label lay out again with the new margin.
        progressLabel.setLayoutParams(labelParams);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.seekBar.onTouchEvent(event);
    }

    public void setMax(int max) {
        this.seekBar.setMax(max);
    }

    public void setTextFormatter(@NonNull TextFormatter formatter) {
        this.formatter = formatter;
    }

    public void setProgress(final int progress) {
        // The label update is posted so that it runs later on the UI thread, typically once the
        // view has a width; it reports the progress with fromUser false.
        this.seekBar.setProgress(progress);
        this.seekBar.post(new Runnable() {
            @Override
            public void run() {
                onProgressChanged(TextSeekBar.this.seekBar, progress, false);
            }
        });
    }
}
