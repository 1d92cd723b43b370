package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectPictureActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.SelectVideoActivity;

/**
 * Home's third tab: the editing tools. A video tool opens the video picker (SelectVideoActivity)
 * with the tool as its select_type, and the picker opens that tool on the video picked; the
 * picture tool opens the picture picker (SelectPictureActivity), which opens the image editor.
 */
public class EditToolFragment extends BaseListFragment implements View.OnClickListener {

    /** The video tools' select_type values; 5 stays the picker's own save mode. */
    public static final int TOOL_EDIT_VIDEO = 0;
    public static final int TOOL_CUT_VIDEO = 1;
    public static final int TOOL_TO_GIF = 2;
    public static final int TOOL_COMPRESS = 3;
    public static final int TOOL_ROTATE = 4;
    public static final int TOOL_ADD_AUDIO = 6;
    public static final int TOOL_SOUND_EFFECT = 7;

    private ScrollView scrollView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_edit_tool;
    }

    @Override
    protected void initViews() {
        scrollView = findView(R.id.edit_tool_scroll);
        ViewGroup tools = (ViewGroup) scrollView.getChildAt(0);
        for (int i = 0; i < tools.getChildCount(); i++) {
            tools.getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_tool_edit_video:
                SelectVideoActivity.start(getActivity(), TOOL_EDIT_VIDEO);
                break;
            case R.id.edit_tool_cut_video:
                SelectVideoActivity.start(getActivity(), TOOL_CUT_VIDEO);
                break;
            case R.id.edit_tool_to_gif:
                SelectVideoActivity.start(getActivity(), TOOL_TO_GIF);
                break;
            case R.id.edit_tool_compress:
                SelectVideoActivity.start(getActivity(), TOOL_COMPRESS);
                break;
            case R.id.edit_tool_rotate:
                SelectVideoActivity.start(getActivity(), TOOL_ROTATE);
                break;
            case R.id.edit_tool_add_audio:
                SelectVideoActivity.start(getActivity(), TOOL_ADD_AUDIO);
                break;
            case R.id.edit_tool_sound_effect:
                SelectVideoActivity.start(getActivity(), TOOL_SOUND_EFFECT);
                break;
            case R.id.edit_tool_edit_image:
                SelectPictureActivity.start(getActivity());
                break;
        }
    }

    @Override
    public void scrollToTop() {
        scrollView.smoothScrollTo(0, 0);
    }
}
