/*
 * Reuses AppVideoFragment's grid but shows a folder list first: showVideos puts a folder adapter
 * on the same RecyclerView and asks the manager to reset its folders, and onDone redraws that list
 * when the manager reports back. Tapping a folder swaps the list to the inherited video adapter,
 * and becoming visible again swaps back to the folders.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.os.Bundle;

import com.pelvalix.recorder.videorecorder.screenshot.adapter.VideoAdapter;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;

/**
 * SelectVideoActivity's second tab: the device's video folders; the folder tapped lists its videos,
 * which open the tool as in the first tab.
 */
public class LocalVideoFragment extends AppVideoFragment implements LocalVideoManager.DoneListener {
    private VideoAdapter folderAdapter;

    public static LocalVideoFragment newInstance(Bundle args) {
        LocalVideoFragment fragment = new LocalVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void showVideos() {
        folderAdapter = new VideoAdapter();
        folderAdapter.setListener(new VideoAdapter.VideoClickListener() {
            @Override
            public void onItemClick(int position) {
                list.setAdapter(videoAdapter);
            }
        });
        list.setAdapter(folderAdapter);
        LocalVideoManager.getInstance().setDoneListener(this);
        LocalVideoManager.getInstance().resetFolders();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            // Unlike the parent, this leaves the manager's current folder as it is.
            list.setAdapter(folderAdapter);
        }
    }

    @Override
    public void onDone() {
        folderAdapter.notifyDataSetChanged();
    }
}
