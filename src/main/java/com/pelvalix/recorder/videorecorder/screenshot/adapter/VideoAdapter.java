/*
 * Lists the video folders of LocalVideoManager except the one at index 0: there is one row fewer
 * than there are folders, and row n shows folder n + 1. Each row shows a cover from the folder's
 * first video, the folder name and its video count. Tapping a row makes that folder current and
 * then reports the row position.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;

import java.io.File;
import java.util.ArrayList;

public class VideoAdapter extends RecyclerView.Adapter {
    private VideoAdapter.VideoClickListener listener;

    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new VideoAdapter.VideoViewHolder(ViewUtils.inflate(R.layout.layout_local_video_item, parent, false));
    }

    public void setListener(VideoAdapter.VideoClickListener listener) {
        this.listener = listener;
    }

    public void bindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Example: 4 folders give 3 rows, showing folders 1 to 3.
        return LocalVideoManager.getInstance().getFolderCount() - 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        this.bindViewHolder((BaseViewHolder)viewHolder, i);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return this.createHolder(viewGroup, i);
    }

    class VideoViewHolder extends BaseViewHolder {
        ImageView coverImage;
        TextView titleText;
        TextView summaryText;

        public VideoViewHolder(View itemView) {
            super(itemView);
            this.coverImage = itemView.findViewById(R.id.cover);
            this.titleText = itemView.findViewById(R.id.title);
            this.summaryText = itemView.findViewById(R.id.summary);
        }

        @Override
        public void bind(final int position) {
            // The +1 pairs with the -1 in getItemCount, so row 0 binds folder 1.
            final LocalVideoManager.VideoFolder folder = LocalVideoManager.getInstance().getFolder(position + 1);
            if (folder != null) {
                ArrayList<LocalVideoManager.VideoItem> items = folder.getVideos();
                // A folder with no videos loads no cover.
                if (items.size() > 0) {
                    Glide.with(ViewUtils.getContext()).load(new File(items.get(0).getPath())).into(this.coverImage);
                }

                this.titleText.setText(folder.getName());
                this.summaryText.setText(ViewUtils.getString(R.string.video_count_summary, items.size()));
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (VideoAdapter.this.listener != null) {
                            // The folder is made current before the callback so the listener can
                            // read it. The position passed is the row, so the folder index is
                            // position + 1.
                            LocalVideoManager.getInstance().setCurrentFolder(folder.getPath());
                            VideoAdapter.this.listener.onItemClick(position);
                        }

                    }
                });
            }

        }
    }

    public interface VideoClickListener {
        void onItemClick(int position);
    }
}
