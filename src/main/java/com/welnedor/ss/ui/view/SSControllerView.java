/*
 * Inflates a playback bar with a pause button, current and total time labels and a seek bar, and
 * forwards taps on the pause button to a ControllerListener. setMaxProgress fills the total-time
 * label with a formatted duration.
 */
package com.welnedor.ss.ui.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.RecorderUtils;

public class SSControllerView extends LinearLayout implements View.OnClickListener
{
    public interface ControllerListener
    {
        void onPauseClick();
    }

    private LinearLayout pauseButton;
    private ImageView pauseImage;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressBar;
    /**
     * Last duration passed to setMaxProgress; the seek bar's range does not depend on it.
     */
    private long maxProgress;
    private ControllerListener controllerListener;

    public SSControllerView(Context context)
    {
        this(context, null);
    }

    public SSControllerView(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SSControllerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context)
    {
        // Inflates into this layout itself, so the lookups below search the inflated children.
        inflate(context, R.layout.layout_ss_controller_view, this);
        pauseButton = findViewById(R.id.videoPauseBtn);
        pauseImage = findViewById(R.id.videoPauseImg);
        currentTimeView = findViewById(R.id.videoCurTime);
        totalTimeView = findViewById(R.id.videoTotalTime);
        progressBar = findViewById(R.id.videoSeekBar);

        // The button starts out showing the play icon.
        pauseImage.setImageResource(R.drawable.ic_player_play);

        pauseButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // With no listener set, the tap is dropped.
        if (v.getId() == R.id.videoPauseBtn)
        {
            if (controllerListener != null)
            {
                controllerListener.onPauseClick();
            }
        }
    }

    public void setControllerViewListener(ControllerListener listener)
    {
        controllerListener = listener;
    }

    public void setMaxProgress(long duration)
    {
        maxProgress = duration;
        totalTimeView.setText(RecorderUtils.formatDuration(duration));
        // The range is fixed at 100 steps whatever the duration, so a position has to be scaled to
        // 0..100 before it is shown on this bar.
        progressBar.setMax(100);
    }
}
