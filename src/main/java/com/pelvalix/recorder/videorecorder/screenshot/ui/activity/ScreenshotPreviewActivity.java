/*
 * Pages through ImageRepository's images in a horizontal RecyclerView that a PagerSnapHelper makes
 * settle on one page per swipe. The adapter reads the repository directly, and this screen listens
 * for its changes from initData until releaseData. Share, edit and delete act on the first visible
 * item, which after snapping is the page on screen. A start path is kept until a change makes the
 * list hold it, while a start index is applied once in initData.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.ScreenshotListAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ActionCallback;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ConfirmDialog;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;

/**
 * Shows the screenshots one at a time, with share, delete and edit. The pages of ImageRepository's
 * list are swiped sideways, starting at the given index or at the given path once the list holds
 * it; a tap on a page shows or hides the top bar.
 */
public class ScreenshotPreviewActivity extends BaseActivity implements View.OnClickListener,
        ImageRepository.ChangeListener, ScreenshotListAdapter.OnItemClickListener {
    private RecyclerView screenshotList;
    private LinearLayoutManager layoutManager;
    private View topBar;
    private ImageRepository repository;
    private ScreenshotListAdapter adapter;
    /**
     * The "image_path" extra, kept until onChanged finds it in the list and then cleared, so later
     * changes do not jump back to it.
     */
    private String startPath;

    public static Intent createIntent(Context context, String path) {
        Intent intent = new Intent(context, ScreenshotPreviewActivity.class);
        intent.putExtra("image_path", path);
        return intent;
    }

    public static void startWithPath(Activity activity, String path) {
        activity.startActivity(createIntent(activity, path));
    }

    public static void startAtIndex(Activity activity, int index) {
        Intent intent = new Intent(activity, ScreenshotPreviewActivity.class);
        intent.putExtra("image_index", index);
        activity.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_screenshot_preview;
    }

    @Override
    protected void initViews() {
        screenshotList = findView(R.id.screenshot_list);
        topBar = findView(R.id.preview_top);
        findView(R.id.preview_back).setOnClickListener(this);
        findView(R.id.preview_share).setOnClickListener(this);
        findView(R.id.preview_edit).setOnClickListener(this);
        findView(R.id.preview_delete).setOnClickListener(this);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        screenshotList.setLayoutManager(layoutManager);
        // Snapping makes a swipe stop on a whole page, so findFirstVisibleItemPosition names the
        // page on screen.
        new PagerSnapHelper().attachToRecyclerView(screenshotList);
    }

    @Override
    protected void initData() {
        repository = ImageRepository.getInstance();
        adapter = new ScreenshotListAdapter(this, repository);
        adapter.setOnItemClickListener(this);
        screenshotList.setAdapter(adapter);
        startPath = getIntent().getStringExtra("image_path");
        // Defaults to 0, so a launch by path starts on the first page until onChanged finds the
        // path.
        layoutManager.scrollToPosition(getIntent().getIntExtra("image_index", 0));
        // Registered after the adapter is set, so onChanged can always refresh it.
        repository.addChangeListener(this);
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
        // Example: with startPath set and indexOfPath returning 3, the list scrolls to page 3 and
        // startPath is cleared. A result of -1 keeps waiting for a later change.
        int index = startPath == null ? -1 : repository.indexOfPath(startPath);
        if (index >= 0) {
            layoutManager.scrollToPosition(index);
            startPath = null;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Each tap on a page switches the top bar between VISIBLE and GONE.
        topBar.setVisibility(topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.preview_back) {
            finish();
            return;
        }
        // NO_POSITION comes back when no page is laid out, for example with an empty list; the
        // buttons then do nothing.
        final int position = layoutManager.findFirstVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        String path = repository.getImage(position).getPath();
        switch (v.getId()) {
            case R.id.preview_share:
                new ShareDialog(this, path, "image/*").show();
                break;
            case R.id.preview_edit:
                EditImageActivity.startForResult(this, path, AnalyticsEvents.EditConstants.FROM_SCREENSHOT_PREVIEW);
                break;
            case R.id.preview_delete:
                ConfirmDialog dialog = new ConfirmDialog(this, R.string.dialog_delete_this_screenshot);
                dialog.setCallback(new ActionCallback<Void>() {
                    @Override
                    public void onResult(Void result) {
                        // Removes the page that was on screen when delete was tapped. When that
                        // leaves no images, the preview closes.
                        repository.removeAt(position);
                        ViewUtils.showToast(R.string.delete_screenshot_success);
                        if (repository.getImageCount() == 0) {
                            finish();
                        }
                    }
                });
                dialog.show();
                break;
        }
    }

    @Override
    protected void releaseData() {
        // The repository is only set in initData, hence the null check.
        if (repository != null) {
            repository.removeChangeListener(this);
        }
    }
}
