package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.view.View;
import android.widget.ScrollView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectPictureActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectVideoActivity;

/**
 * Home's third tab: the editing tools. A video tool opens the video picker (SelectVideoActivity)
 * with the tool as its select_type, and the picker opens that tool on the video picked; the
 * picture tool opens the picture picker (SelectPictureActivity), which opens the image editor.
 */
public class EditToolFragment extends BaseListFragment {

    /** The video tools' select_type values; 5 stays the picker's own save mode. */
    public static final int TOOL_EDIT_VIDEO = 0;
    public static final int TOOL_CUT_VIDEO = 1;
    public static final int TOOL_TO_GIF = 2;
    public static final int TOOL_COMPRESS = 3;
    public static final int TOOL_ROTATE = 4;
    public static final int TOOL_ADD_AUDIO = 6;
    public static final int TOOL_SOUND_EFFECT = 7;

    private static final int[][] VIDEO_TOOLS = {
            {R.id.edit_tool_edit_video, TOOL_EDIT_VIDEO},
            {R.id.edit_tool_cut_video, TOOL_CUT_VIDEO},
            {R.id.edit_tool_to_gif, TOOL_TO_GIF},
            {R.id.edit_tool_compress, TOOL_COMPRESS},
            {R.id.edit_tool_rotate, TOOL_ROTATE},
            {R.id.edit_tool_add_audio, TOOL_ADD_AUDIO},
            {R.id.edit_tool_sound_effect, TOOL_SOUND_EFFECT},
    };

    private ScrollView scrollView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_tool;
    }

    @Override
    protected void initViews() {
        scrollView = findView(R.id.edit_tool_scroll);
        for (final int[] tool : VIDEO_TOOLS) {
            findView(tool[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelectVideoActivity.start(getActivity(), tool[1]);
                }
            });
        }
        findView(R.id.edit_tool_edit_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelectPictureActivity.start(getActivity());
            }
        });
    }

    @Override
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }
}
