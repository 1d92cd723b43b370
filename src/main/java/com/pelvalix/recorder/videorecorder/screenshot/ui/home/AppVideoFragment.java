/*
 * Lists the videos held by the LocalVideoManager singleton in a three-column grid and sends a
 * tapped video to the screen of one editing tool, chosen by the select_type argument. The adapter,
 * the count listener and the refresh listener all go through that singleton, so changes there
 * redraw this grid; the refresh listener is removed in onDestroyView. The tool screens are given
 * REQUEST_TOOL, all but the audio one. In save mode the adapter shows selection state and save
 * composes the selected paths into one file.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.LocalVideoAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.AddAudioActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.RotateVideoActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ShareActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoCompressActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoEditActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ProgressDialog;
import com.qiniu.pili.droid.shortvideo.PLShortVideoComposer;
import com.qiniu.pili.droid.shortvideo.PLVideoEncodeSetting;
import com.qiniu.pili.droid.shortvideo.PLVideoSaveListener;
import com.taltevo.android.ui.pager.SoundEffectV2Activity;
import com.welnedor.adlib.source.Placement;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import java.util.ArrayList;

/**
 * SelectVideoActivity's first tab: the app's own videos. The video tapped opens the tool of
 * select_type (the values of EditToolFragment's tools) on it; type 5 instead selects videos in
 * turn, and save joins them in that order into a new video.
 */
public class AppVideoFragment extends BaseListFragment implements LocalVideoAdapter.VideoClickListener,
        LocalVideoManager.RefreshListener, LocalVideoManager.CountListener {
    /**
     * The select_type for which tapping opens no tool and save composes the selection instead.
     */
    public static final int TYPE_SAVE = 5;
    /**
     * Request code handed to the tool screens; every tool but adding audio receives it.
     */
    private static final int REQUEST_TOOL = 1;
    /** The ad placement of each select_type. */
    private static final Placement[] PLACEMENTS = {Placement.VIDEO_EDIT_SELECT, Placement.VIDEO_CUT_SELECT,
            Placement.VIDEO2GIF_SELECT, Placement.VIDEO_COMPRESS_SELECT, Placement.VIDEO_ROTATE_SELECT,
            Placement.VIDEO_CONCAT_SELECT, Placement.ADD_MUSIC_SELECT, Placement.SOUND_EFFECT_SELECT};

    /**
     * Read from the arguments in initViews; it picks both the ad placement and the tool a tap
     * opens.
     */
    protected int selectType;
    protected RecyclerView list;
    protected LocalVideoAdapter videoAdapter;

    public static AppVideoFragment newInstance(Bundle args) {
        AppVideoFragment fragment = new AppVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_select_video;
    }

    @Override
    protected void initViews() {
        selectType = getArguments().getInt("select_type");
        list = findView(R.id.video_list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        LocalVideoManager manager = LocalVideoManager.getInstance();
        // selectType is clamped into the placement table, so a value below 0 uses the first
        // placement and one above 7 the last; 6 and 7 land on the add-music and sound-effect
        // placements, matching TOOL_ADD_AUDIO and TOOL_SOUND_EFFECT.
        videoAdapter = new LocalVideoAdapter(getActivity(), manager,
                PLACEMENTS[Math.min(Math.max(selectType, 0), PLACEMENTS.length - 1)]);
        videoAdapter.setShowState(selectType == TYPE_SAVE);
        videoAdapter.setListener(this);
        manager.setCountListener(this);
        manager.addRefreshListener(this);
        showVideos();
    }

    /**
     * Subclasses override this to show something else first; here the video grid goes on the list
     * directly.
     */
    protected void showVideos() {
        list.setAdapter(videoAdapter);
    }

    @Override
    public void onDestroyView() {
        // Unregistered before the views are torn down, since onRefresh uses list.
        LocalVideoManager.getInstance().removeRefreshListener(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Becoming visible resets the manager's current folder to null; LocalVideoFragment
            // overrides this and leaves the folder as it is.
            LocalVideoManager.getInstance().setCurrentFolder(null);
        }
    }

    @Override
    public void onRefresh() {
        // Redraws whichever adapter the list holds, which in LocalVideoFragment may be the folder
        // adapter rather than videoAdapter.
        if (list.getAdapter() != null) {
            list.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onCountChanged(int size) {
        // Count changes always redraw videoAdapter, even while it is not on the list.
        videoAdapter.notifyDataSetChanged();
    }

    @Override
    public void scrollToTop() {
        list.scrollToPosition(0);
    }

    @Override
    public void onItemClick(View view, LocalVideoManager.VideoItem video) {
        Activity activity = getActivity();
        String path = video.getPath();
        String source = AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL;
        // TYPE_SAVE and any unknown value fall to default, so such a tap opens nothing.
        switch (selectType) {
            case EditToolFragment.TOOL_EDIT_VIDEO:
                EditVideoActivity.startEditorForResult(activity, path, 1, REQUEST_TOOL, source);
                break;
            case EditToolFragment.TOOL_CUT_VIDEO:
            case EditToolFragment.TOOL_TO_GIF:
                // One screen serves both tools; its third argument is 1 for cutting and 0 for GIF.
                VideoEditActivity.launchForResult(activity, path, selectType == EditToolFragment.TOOL_CUT_VIDEO ? 1 : 0, REQUEST_TOOL, source);
                break;
            case EditToolFragment.TOOL_COMPRESS:
                VideoCompressActivity.start(activity, path, REQUEST_TOOL, source);
                break;
            case EditToolFragment.TOOL_ROTATE:
                RotateVideoActivity.launch(activity, path, REQUEST_TOOL, source);
                break;
            case EditToolFragment.TOOL_ADD_AUDIO:
                AddAudioActivity.start(activity, path, source);
                break;
            case EditToolFragment.TOOL_SOUND_EFFECT:
                SoundEffectV2Activity.start(activity, video, REQUEST_TOOL);
                break;
            default:
                break;
        }
    }

    /**
     * Joins the selected videos, in the order they were selected, into a new video of the app's
     * folder, and opens the share screen for it.
     */
    public void save() {
        final LocalVideoManager manager = LocalVideoManager.getInstance();
        final ArrayList<String> paths = manager.getSelectedPaths();
        // With nothing selected only a toast is shown, and no dialog or composer is created.
        if (paths.isEmpty()) {
            ViewUtils.showToast(R.string.select_video);
            return;
        }
        final Activity activity = getActivity();
        // The output path is fixed before composing so the success callback adds, scans and shares
        // the very same file.
        final String output = ScreenshotApp.newVideoPath();
        final ProgressDialog dialog = new ProgressDialog(activity, R.string.audio_adding);
        dialog.show();
        // Success and failure post their UI work through runOnUiThread, while progress updates go
        // to the dialog directly.
        new PLShortVideoComposer(activity).composeVideos(paths, output, new PLVideoEncodeSetting(activity),
                new PLVideoSaveListener() {
                    @Override
                    public void onSaveVideoSuccess(String path) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // Order: the selection is cleared, the new file is added to the
                                // manager and the media scan, the share screen opens, and this
                                // picker finishes with RESULT_OK for whoever started it.
                                manager.clearSelection();
                                manager.addVideo(output, true);
                                FileUtils.scanFile(output);
                                ShareActivity.start(activity, output, 6);
                                activity.setResult(Activity.RESULT_OK);
                                activity.finish();
                            }
                        });
                    }

                    @Override
                    public void onSaveVideoFailed(int error) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialog.dismiss();
                                // On failure the selection is kept, so save can be tried again
                                // with the same videos.
                                ViewUtils.showToast(R.string.retry_later);
                            }
                        });
                    }

                    @Override
                    public void onSaveVideoCanceled() {
                    }

                    @Override
                    public void onProgressUpdate(float progress) {
                        dialog.setProgress(progress);
                    }
                });
    }
}
