/*
 * Shows ImageRepository's pictures in a three-column grid. The adapter reads the singleton
 * repository, and this screen is registered for its changes from initViews until releaseData, so
 * each change rebinds the whole grid. A tap opens EditImageActivity for a result. Any RESULT_OK
 * that comes back closes the picker.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.pelvalix.recorder.videorecorder.screenshot.AnalyticsEvents;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.adapter.ImageListAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;

/**
 * The picture picker: the pictures of ImageRepository's current album (the screenshots without
 * GIFs when none is set) in a grid. A tap opens the image editor on the picture, and a save there
 * closes the picker too.
 */
public class SelectPictureActivity extends BaseActivity implements ImageListAdapter.ImageClickListener,
        ImageRepository.ChangeListener {

    private ImageListAdapter adapter;

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, SelectPictureActivity.class));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_picture;
    }

    @Override
    protected void initViews() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_picture);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RecyclerView list = findView(R.id.picture_list);
        // Three pictures to a row.
        list.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new ImageListAdapter(this, ImageRepository.getInstance());
        adapter.setListener(this);
        list.setAdapter(adapter);
        // Paired with the removal in releaseData so the repository drops this screen when it goes.
        ImageRepository.getInstance().addChangeListener(this);
    }

    @Override
    public void onImageClick(View view, String path) {
        // The editor is started for a result so that onActivityResult can close the picker after a
        // save.
        EditImageActivity.startForResult(this, path, AnalyticsEvents.EditConstants.EXPORT_TYPE_NORMAL);
    }

    @Override
    public void onChanged() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any screen returning RESULT_OK closes the picker.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void releaseData() {
        ImageRepository.getInstance().removeChangeListener(this);
    }
}
