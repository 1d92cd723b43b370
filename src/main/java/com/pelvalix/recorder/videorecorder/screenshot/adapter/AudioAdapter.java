/*
 * Lists the folders of the MusicLibrary singleton, one row per folder, showing the folder name and
 * how many items it holds. Tapping a row first makes that folder current in the library and then
 * reports the row position to the listener, so the listener can already read the current folder.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.MusicLibrary;

import java.util.ArrayList;

public class AudioAdapter extends RecyclerView.Adapter {
    private AudioAdapter.AudioClickListener listener;

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    @NonNull
    public BaseViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioViewHolder(ViewUtils.inflate(R.layout.layout_local_audio_item, parent, false));
    }

    public void setListener(AudioAdapter.AudioClickListener listener) {
        this.listener = listener;
    }

    public void bindViewHolder(@NonNull BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        // Read from the library on each call; a change there still needs a notify call before the
        // RecyclerView shows it.
        return MusicLibrary.getInstance().getFolderCount();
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

    class AudioViewHolder extends BaseViewHolder {
        TextView titleText;
        TextView summaryText;

        public AudioViewHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(R.id.title);
            this.summaryText = itemView.findViewById(R.id.summary);
        }

        @Override
        public void bind(final int position) {
            final MusicLibrary.MusicFolder folder = MusicLibrary.getInstance().getFolder(position);
            if (folder != null) {
                ArrayList<MusicLibrary.MusicItem> items = folder.getItems();
                this.titleText.setText(folder.getName());
                // The item count is passed as the argument of the audio_count_summary string
                // resource.
                this.summaryText.setText(ViewUtils.getString(R.string.audio_count_summary, items.size()));
                this.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set the tap does nothing, not even changing the current
                        // folder.
                        if (AudioAdapter.this.listener != null) {
                            MusicLibrary.getInstance().setCurrentFolder(folder.getPath());
                            AudioAdapter.this.listener.onItemClick(position);
                        }

                    }
                });
            }

        }
    }

    public interface AudioClickListener {
        void onItemClick(int position);
    }
}
