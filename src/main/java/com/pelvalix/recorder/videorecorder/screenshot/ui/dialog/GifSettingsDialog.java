package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.VideoInfoReader;

/**
 * Picks the size, quality and frame rate of a GIF made from a video: three widths up to the
 * video's own (the height in the video's aspect ratio, both even), the quality as the frames taken
 * from each second of video (5, 10 or 15), and the frame rate as the speed the GIF plays at (half,
 * normal or double). The positive button hands them to the callback, which returns true to close
 * the dialog; cancel closes it.
 */
public class GifSettingsDialog extends BaseDialog<String> implements View.OnClickListener {
    private static final int[] WIDTHS = {240, 320, 480};
    private static final int[] QUALITIES = {5, 10, 15};
    private static final float[] FRAME_RATES = {0.5f, 1f, 2f};

    private int positiveText = R.string.dialog_confirm;
    private GifSettingsCallback callback;
    private RadioGroup sizeGroup;
    private RadioGroup qualityGroup;
    private RadioGroup frameRateGroup;
    private int videoWidth;
    private int videoHeight;

    public GifSettingsDialog(Activity activity, String videoPath) {
        super(activity, videoPath);
    }

    public GifSettingsDialog setPositiveButton(@StringRes int textRes, GifSettingsCallback callback) {
        positiveText = textRes;
        this.callback = callback;
        return this;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_gif_settings;
    }

    @Override
    protected void initView(View contentView) {
        VideoInfoReader info = new VideoInfoReader(data);
        videoWidth = info.getWidth();
        videoHeight = info.getHeight();
        info.release();
        sizeGroup = contentView.findViewById(R.id.gif_size);
        qualityGroup = contentView.findViewById(R.id.gif_quality);
        frameRateGroup = contentView.findViewById(R.id.gif_frame_rate);
        for (int i = 0; i < WIDTHS.length; i++) {
            ((RadioButton) sizeGroup.getChildAt(i)).setText(width(i) + "x" + height(width(i)));
        }
        TextView confirm = contentView.findViewById(R.id.dialog_confirm);
        confirm.setText(positiveText);
        confirm.setOnClickListener(this);
        contentView.findViewById(R.id.dialog_cancel).setOnClickListener(this);
    }

    private int width(int index) {
        int width = videoWidth > 0 ? Math.min(WIDTHS[index], videoWidth) : WIDTHS[index];
        return width & ~1;
    }

    private int height(int width) {
        return videoWidth > 0 && videoHeight > 0 ? (width * videoHeight / videoWidth) & ~1 : width;
    }

    private static int checkedIndex(RadioGroup group) {
        return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId()));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.dialog_confirm && callback != null) {
            int width = width(checkedIndex(sizeGroup));
            if (!callback.onSettingsSelected(width, height(width), QUALITIES[checkedIndex(qualityGroup)],
                    FRAME_RATES[checkedIndex(frameRateGroup)])) {
                return;
            }
        }
        dismiss();
    }

    public interface GifSettingsCallback {
        /** Returns true to close the dialog. */
        boolean onSettingsSelected(int width, int height, int quality, float frameRate);
    }
}
