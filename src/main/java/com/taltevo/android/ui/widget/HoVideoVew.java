/*
 * A VideoView that measures itself to the aspect ratio given through setVideoSize. It keeps the
 * measure-spec width for landscape video and the measure-spec height for portrait video, and
 * derives the other side from that.
 */
package com.taltevo.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class HoVideoVew extends VideoView {
    private int videoWidth;
    private int videoHeight;

    public HoVideoVew(Context context) {
        super(context);
    }

    public HoVideoVew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HoVideoVew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);

        // Square or unknown (zero) sizes take the full default size from the specs.
        if (videoWidth == videoHeight || videoWidth == 0 || videoHeight == 0) {
            setMeasuredDimension(width, height);
            return;
        }

        if (videoWidth > videoHeight) {
            // Example: width 1080 and a 1920x1080 video give 1080 / 1920 * 1080 = 607.5, which is
            // truncated to 607.
            height = (int) (1.0f * width / videoWidth * videoHeight);
        } else {
            width = (int) (1.0f * height / videoHeight * videoWidth);
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Takes effect on the next measure pass. This method does not request a layout itself.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }
}
