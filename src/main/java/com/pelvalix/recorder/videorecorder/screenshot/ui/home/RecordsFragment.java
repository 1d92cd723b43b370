/*
 * Shows the user's recorded videos as a vertical list backed by the shared LocalVideoManager and
 * turns each row's callbacks into dialogs or editor screens. initViews builds the list over the
 * manager's own video list and registers a refresh listener that redraws it and switches between
 * loading, empty and list views. onDestroyView removes that listener again. The "more" actions are
 * two-step: onMore remembers the row in clickedPosition and shows a popup, then onClick reads that
 * row when a popup entry is tapped and launches the matching activity for its file path.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.widget.PopupWindowCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenmeza.jbase.util.FileUtils;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.RecordListAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.DividerItemDecoration;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.InputDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.AddAudioActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.RotateVideoActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoCompressActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoEditActivity;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.VideoPreviewActivity;
import com.welnedor.ss.ui.activity.EditVideoActivity;

import java.io.File;

public class RecordsFragment extends BaseListFragment implements View.OnClickListener, RecordListAdapter.RecordActionListener {
    private RecyclerView recordList;
    private TextView bottomSpace;
    private ProgressBar loadingView;
    private LinearLayout emptyView;
    private ImageView emptyIcon;
    private TextView emptyText;
    private LocalVideoManager recordManager;
    private RecordListAdapter adapter;
    private LocalVideoManager.RefreshListener refreshListener;
    //actionMenuPopup
    private PopupWindow morePopup;
    //ClickedPosition
    private int clickedPosition;

    private DividerItemDecoration dividerDecoration = new DividerItemDecoration();

    @Override
    public void onMore(View view, final int position) {
        clickedPosition = position;
        // A popup left over from an earlier row is closed first, otherwise two would stay on
        // screen.
        if (morePopup != null) {
            if (morePopup.isShowing()) {
                morePopup.dismiss();
            }
        }
        View popupView = ViewUtils.inflate(R.layout.layout_home_item_more_pupop);
        popupView.findViewById(R.id.home_item_add_audio).setOnClickListener(this);
        popupView.findViewById(R.id.home_item_compress_video).setOnClickListener(this);
        popupView.findViewById(R.id.home_item_to_gif).setOnClickListener(this);
        popupView.findViewById(R.id.home_item_rotate_video).setOnClickListener(this);
        // The transparent background together with outside-touchable and focusable lets a tap
        // outside the popup, or the back key, dismiss it.
        morePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        morePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        morePopup.setOutsideTouchable(true);
        morePopup.setFocusable(true);
        // setAttachedInDecor exists only from API 22, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            morePopup.setAttachedInDecor(true);
        }
        PopupWindowCompat.setOverlapAnchor(morePopup, true);
        int[] pos = new int[2];
        int[] anchorPos = new int[2];
        view.getLocationOnScreen(anchorPos);
        int anchorH = view.getHeight();
        int anchorW = view.getWidth();
        int winH = ViewUtils.getDisplayMetrics().heightPixels;
        int winW = ViewUtils.getDisplayMetrics().widthPixels;
        // A zero measure spec means UNSPECIFIED with size 0, so the popup is measured at its
        // natural size before it is placed.
        popupView.measure(0, 0);
        int popupH = popupView.getMeasuredHeight();
        int popupW = popupView.getMeasuredWidth();
        // Opens upward when the space below the anchor is smaller than the popup, e.g. screen
        // height 1920, anchor top 1800, anchor height 100 leaves 20 px, which is less than a 300
        // px popup.
        boolean needUpOffset = winH - anchorPos[1] - anchorH < popupH;
        if (needUpOffset) {
            // Reduces to anchorX + anchorW − popupW, which right-aligns the popup with the anchor:
            // 980 + 100 − 400 = 680 on a 1080 px wide screen.
            pos[0] = winW - (winW - anchorPos[0] - anchorW) - popupW;
            pos[1] = anchorPos[1] - popupH;
            // The dp offsets are applied after the popup is placed above the anchor, nudging it
            // 7.5 dp left and 47.5 dp down.
            morePopup.showAtLocation(view, Gravity.TOP|Gravity.LEFT, pos[0] + ViewUtils.dp2px(-7.5f), pos[1] + ViewUtils.dp2px(47.5f));
        } else {
            // With enough room below, the popup drops down from the anchor's right edge, raised 16
            // dp.
            PopupWindowCompat.showAsDropDown(morePopup, view, 0, ViewUtils.dp2px(-16f), Gravity.RIGHT | Gravity.TOP);
        }

    }

    @Override
    public void onEdit(int position) {
        // Clips shorter than 2000 ms are refused with a toast and never reach the editor.
        if (recordManager.getVideoAt(position).getDurationMillis() < 2000) {
            ViewUtils.showToast(R.string.shot_duration_for_edit);
            return;
        }
        EditVideoActivity.startEditorForResult(getActivity(), recordManager.getVideoAt(position).getPath(),
                1, 1, AnalyticsEvents.EditConstants.SOURCE_RECORD);
    }

    @Override
    public void onDelete(final int position) {
        ConfirmDialog dialog = new ConfirmDialog(getActivity(), R.string.dialog_delete_record_text);
        // The row is removed only when the user confirms, and the position used is the one
        // captured when the dialog opened.
        dialog.setCallback(new ActionCallback<Void>() {
            @Override
            public void onResult(Void aVoid) {
                recordManager.removeVideoAt(position);
                ViewUtils.showToast(R.string.delete_record_success);
            }
        });
        dialog.show();
    }

    @Override
    public void onRename(final int position) {
        InputDialog dialog = new InputDialog(getActivity(), recordManager.getVideoAt(position).getTitle());
        dialog.setCallback(new ActionCallback<String>() {
            @Override
            public void onResult(String newName) {
                recordManager.renameVideoAt(position, newName);
                ViewUtils.showToast(R.string.dialog_rename_success);
            }
        });
        dialog.show();
    }

    @Override
    public void onShare(int position) {
        ShareDialog dialog = new ShareDialog(getActivity(), recordManager.getVideoAt(position).getPath
                (), "video/*");
        dialog.show();
    }

    @Override
    public void onItemClick(int index) {
        LocalVideoManager.VideoItem videoItem = recordManager.getVideoAt(index);
        // Guards against an index that the manager no longer holds a video for.
        if (videoItem != null) {
            VideoPreviewActivity.startWithResult(getActivity(), videoItem.getPath(), true, 0);
        }
    }



    @Override
    public void scrollToTop() {
        recordList.smoothScrollToPosition(0);
    }

    @Override
    protected void initViews() {
        recordList = findView(R.id.home_content);
        bottomSpace = findView(R.id.home_bottom_space);
        loadingView = findView(R.id.home_loading);
        emptyView = findView(R.id.home_empty);
        emptyIcon = findView(R.id.home_empty_icon);
        emptyText = findView(R.id.home_empty_text);

        emptyIcon.setImageResource(R.drawable.ic_home_record_empty);
        emptyText.setText(R.string.home_record_empty);

        // The manager is a singleton, so this list and any other views share the same video data.
        recordManager = LocalVideoManager.getInstance();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recordList.addItemDecoration(dividerDecoration);
        recordList.setLayoutManager(linearLayoutManager);

        // The adapter wraps the manager's list directly, so refreshes only need
        // notifyDataSetChanged rather than a new adapter.
        adapter = new RecordListAdapter(recordManager.getVideos());
        adapter.setActionListener(this);
        recordList.setAdapter(adapter);

        // Starts in the loading state; the refresh listener below is what leaves it.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        recordManager.addRefreshListener(refreshListener = new LocalVideoManager.RefreshListener() {
            @Override
            public void onRefresh() {
                // RecyclerView throws if it is notified while computing a layout, so in that case
                // the redraw is skipped for this refresh.
                if (!recordList.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
                loadingView.setVisibility(View.GONE);
                // The list view is shown again explicitly, while the empty branch leaves the
                // list's visibility unchanged.
                if (recordManager.getVideos().size() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recordList.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // If reading the video save location fails, the stored "video_location" preference
                // is set back to 0 and FileUtils.locationInvalid is raised.
                try{
                    File file = new File(ScreenshotApp.getVideoLocation());
                    bottomSpace.setText(ViewUtils.getString(R.string.home_bottom_space, new Object[]{}));
                } catch (Exception e){
                    // the save location is unusable: reset it
                    PrefUtils.put("video_location", Integer.valueOf(0));
                    FileUtils.locationInvalid = true;
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_records;
    }

    @Override
    public void onClick(View v) {
        // Any popup entry closes the popup before its action runs.
        if (morePopup != null) {
            if (morePopup.isShowing()) {
                morePopup.dismiss();
            }
        }
        switch (v.getId()) {
            // Each case opens its screen for the row remembered by onMore, tagged with the record
            // source.
            case R.id.home_item_add_audio:
                AddAudioActivity.start(getActivity(), recordManager.getVideoAt(clickedPosition).getPath(),
                        AnalyticsEvents.EditConstants.SOURCE_RECORD);
                break;
            case R.id.home_item_compress_video:
                VideoCompressActivity.start(getActivity(), recordManager.getVideoAt(clickedPosition).getPath(),
                        -1, AnalyticsEvents.EditConstants.SOURCE_RECORD);
                break;
            case R.id.home_item_rotate_video:
                RotateVideoActivity.launch(getActivity(), recordManager.getVideoAt(clickedPosition).getPath(),
                        -1, AnalyticsEvents.EditConstants.SOURCE_RECORD);
                break;
            case R.id.home_item_to_gif:
                VideoEditActivity.launch(getActivity(), recordManager.getVideoAt(clickedPosition).getPath(), 0,
                        AnalyticsEvents.EditConstants.SOURCE_RECORD);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters from the singleton manager so later refreshes don't reach this fragment's
        // destroyed views.
        recordManager.removeRefreshListener(refreshListener);
        emptyView.setVisibility(View.GONE);
    }



}
