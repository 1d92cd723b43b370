/*
 * Lists the current music library and inserts one extra editor row directly below the row that was
 * tapped last. selectedPosition, the library index of that row, drives getItemCount,
 * getItemViewType and the index shift in bindViewHolder. A tap resets it and rebuilds the whole
 * list. One EditMusicView is created lazily and reused as the editor row, and pause and release
 * forward to it. The selected row's add button reports its track, with the editor's start and end
 * times, to the OnMusicSelectListener.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.MusicLibrary;
import com.pelvalix.recorder.videorecorder.screenshot.ui.view.EditMusicView;

public class MusicListAdapter extends RecyclerView.Adapter {

    /**
     * Library index of the tapped row, or -2 when nothing is selected; -1 could not serve, because
     * getItemViewType would then treat position 0 as the editor row.
     */
    private int selectedPosition = -2;
    private EditMusicView editView;
    private String selectedPath;
    private LayoutInflater inflater;
    private MusicLibrary musicLibrary;
    private Activity activity;

    public MusicListAdapter(Activity activity, MusicLibrary musicLibrary) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        this.musicLibrary = musicLibrary;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMusicViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((MusicViewHolder) holder, position);
    }

    public void pause() {
        if (editView != null) {
            editView.pause();
        }
    }

    /**
     * Frees the shared editor's player, when the screen closes.
     */
    public void release() {
        if (editView != null) {
            editView.release();
        }
    }

    public interface OnMusicSelectListener {
        void onMusicSelected(String path, long duration, float startTime, float endTime);
    }

    private OnMusicSelectListener listener;

    public void setListener(OnMusicSelectListener listener) {
        this.listener = listener;
    }

    public void bindViewHolder(MusicViewHolder holder, int position) {
        // Every editor row is the same shared view, so binding one only points it at the selected
        // track's path.
        if (holder.isEditView) {
            holder.editView.setPath(selectedPath);
        } else {
            // rows after the selected one are shifted by the inserted edit row
            if (selectedPosition >= 0) {
                if (position > selectedPosition) {
                    position--;
                }
            }
            final MusicLibrary.MusicItem musicItem = musicLibrary.getMusicAt(position);
            holder.titleText.setText(musicItem.getFileName());
            holder.timeText.setText(musicItem.getDurationText());
            if (position == selectedPosition) {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.line.setVisibility(View.GONE);
                holder.addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Without an editor, the range is sent as 0 to 0.
                            float startTime = 0;
                            float endTime = 0;
                            if (editView != null) {
                                startTime = editView.getStartTime();
                                endTime = editView.getEndTime();
                            }
                            listener.onMusicSelected(musicItem.getPath(), musicItem.getDuration(), startTime, endTime);
                        }
                    }
                });
            } else {
                holder.addButton.setVisibility(View.GONE);
                holder.line.setVisibility(View.VISIBLE);
            }
            // Captures the library index after the shift, so a tap stores a value that
            // getItemCount and getItemViewType can use directly.
            final int pos = position;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedPosition = pos;
                    selectedPath = musicItem.getPath();
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A full refresh is needed because the editor row moves and the
                                // list position of every later row changes.
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }
    }

    public MusicViewHolder createMusicViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.layout_local_music, parent, false);
            return new MusicViewHolder(view, false);
        }
        // The editor view is made once and handed to every holder of view type 1; getItemCount
        // adds at most one such row.
        if (editView == null) {
            editView = new EditMusicView(inflater.getContext());
        }
        return new MusicViewHolder(editView, true);
    }

    @Override
    public int getItemCount() {
        int itemCount = musicLibrary.getCurrentMusicCount();
        // A selection past the end of a shrunken library falls back to -2, so no editor row is
        // counted for it.
        selectedPosition = selectedPosition < itemCount ? selectedPosition : -2;
        // one extra row for the edit view below the selected item
        return itemCount + (selectedPosition < 0 ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        // The editor row sits one below the selection; with 5 tracks and selectedPosition 2, the
        // count is 6, position 3 is the editor, and positions 4 and 5 are bound as tracks 3 and 4
        // after the shift in bindViewHolder.
        return selectedPosition != position - 1 ? 0 : 1;
    }

    class MusicViewHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        TextView timeText;
        TextView addButton;
        EditMusicView editView;
        boolean isEditView;
        View line;

        public MusicViewHolder(View itemView, boolean editViewHolder) {
            super(itemView);
            isEditView = editViewHolder;
            if (isEditView) {
                editView = (EditMusicView) itemView;
            } else {
                titleText = itemView.findViewById(R.id.tv_title);
                timeText = itemView.findViewById(R.id.tv_time);
                addButton = itemView.findViewById(R.id.tv_add);
                line = itemView.findViewById(R.id.v_line);
            }
        }
    }
}
