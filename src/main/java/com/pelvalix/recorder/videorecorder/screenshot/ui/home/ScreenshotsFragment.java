/*
 * Shows the shared ImageRepository's screenshots in a three-column grid and runs a multi-select
 * mode through a support ActionMode. Selection state lives in the repository. Taps and long
 * presses from the adapter are forwarded to it, and the repository reports each change back
 * through onChanged, which redraws the grid, toggles the empty view and enables the action items
 * only while something is selected. startSelectMode opens the action mode and then puts the
 * repository into select mode. Finishing the action mode, whether after share or delete, on the
 * user's own dismissal or when the page stops being visible, makes onDestroyActionMode take the
 * repository back out of select mode.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.graphics.Rect;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.ScreenshotGridAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.ui.ItemSpacingDecoration;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.activity.ScreenshotPreviewActivity;

public class ScreenshotsFragment extends BaseListFragment implements ActionMode.Callback, ScreenshotGridAdapter.ScreenshotActionListener, ImageRepository.ChangeListener {
    private RecyclerView recyclerView;
    private ProgressBar loadingView;
    private LinearLayout emptyView;

    private ImageRepository screenshotManager;
    private ScreenshotGridAdapter adapter;
    private ActionMode actionMode;
    /**
     * Kept from onCreateActionMode so onChanged can enable or disable its items, and null whenever
     * no action mode is active.
     */
    private Menu actionMenu;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_screenshots;
    }

    @Override
    protected void initViews() {
        recyclerView = findView(R.id.home_content);
        loadingView = findView(R.id.home_loading);
        emptyView = findView(R.id.home_empty);
        ImageView emptyIcon = findView(R.id.home_empty_icon);
        TextView emptyText = findView(R.id.home_empty_text);
        emptyIcon.setImageResource(R.drawable.ic_home_screenshot_empty);
        emptyText.setText(R.string.home_screenshot_empty);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        gridLayoutManager.setRecycleChildrenOnDetach(true);
        // Spacing is read from the adapter on every offset pass, so a change to the adapter's
        // spacing takes effect on the next layout.
        recyclerView.addItemDecoration(new ItemSpacingDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                spacing = adapter.getSpacing();
                super.getItemOffsets(outRect, view, parent, state);
            }
        });
        recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        recyclerView.setLayoutManager(gridLayoutManager);
        screenshotManager = ImageRepository.getInstance();
        adapter = new ScreenshotGridAdapter(screenshotManager);
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        // Paired with removeChangeListener in onDestroyView, since the repository is a singleton
        // that outlives this view.
        screenshotManager.addChangeListener(this);
    }

    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }


    @Override
    public void onItemClick(int index) {
        ScreenshotPreviewActivity.startAtIndex(getActivity(), index);
    }

    @Override
    public void onItemLongClick(int index) {
        // A long press only starts selection; once select mode is on it does nothing and taps
        // handle toggling.
        if (screenshotManager.isSelectMode())
            return;
        startSelectMode();
        screenshotManager.setSelected(index, true);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_share:
                screenshotManager.share(getActivity(), new ActionCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean aBoolean) {
                        // The callback finishes the action mode only on a true result and only if
                        // the mode hasn't already ended.
                        if (aBoolean && actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
                break;
            case R.id.action_delet:
                screenshotManager.deleteSelected(getActivity(), new ActionCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean aBoolean) {
                        if (aBoolean && actionMode != null) {
                            actionMode.finish();
                        }
                    }
                });
                break;
        }
        // Returning true reports the click as handled for any item id.
        return true;
    }

    @Override
    public void onItemSelect(int index, boolean select) {
        screenshotManager.setSelected(index, select);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(R.string.select);
        actionMenu = menu;
        mode.getMenuInflater().inflate(R.menu.action_mode_images, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // False means nothing is changed here; item enabled state is instead updated from
        // onChanged.
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        actionMenu = null;
        // Ending the action mode, however that happens, is what takes the repository out of select
        // mode.
        screenshotManager.exitSelectMode();
    }

    @Override
    public void onChanged() {
        // RecyclerView throws if it is notified during layout, so the redraw is skipped in that
        // case.
        if (!recyclerView.isComputingLayout()) {
            adapter.notifyDataSetChanged();
        }
        loadingView.setVisibility(View.GONE);
        int imageCount = screenshotManager.getImageCount();
        if (imageCount > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // With zero selected, for example right after "select" from the options menu, share and
        // delete stay disabled.
        boolean actionEnable = screenshotManager.getSelectedCount() > 0;
        if (actionMenu != null) {
            for (int i = 0; i < actionMenu.size(); i++) {
                actionMenu.getItem(i).setEnabled(actionEnable);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        screenshotManager.removeChangeListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // startSelectMode casts the activity to AppCompatActivity, so nothing is done without one.
        if (getActivity() == null) {
            return false;
        }
        switch (item.getItemId()) {
            case R.id.action_select:
                startSelectMode();
                // Nothing is selected yet, so the grid is redrawn here to show the selection
                // state.
                adapter.notifyDataSetChanged();
                return true;
            case R.id.action_select_all:
                startSelectMode();
                screenshotManager.selectAll();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startSelectMode() {
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(this);
        // The animation range is set to the rows currently on screen, limiting select-mode
        // animations to visible cells.
        screenshotManager.enterSelectMode();
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        adapter.setAnimationRange(layoutManager.findFirstVisibleItemPosition(), layoutManager.findLastVisibleItemPosition());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page ends any open action mode, which also exits select mode.
        if (!isVisibleToUser && actionMode != null) {
            actionMode.finish();
        }
    }
}
