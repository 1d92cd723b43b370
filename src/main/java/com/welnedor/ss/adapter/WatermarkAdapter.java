package com.welnedor.ss.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.welnedor.ss.data.EditDataManager;

/**
 * The list of watermark templates that EditDataManager holds; the selected one is highlighted.
 */
public class WatermarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final EditDataManager dataManager;
    private EditActionListener listener;

    public WatermarkAdapter(Context context, EditDataManager dataManager) {
        this.context = context;
        this.dataManager = dataManager;
    }

    public void setListener(EditActionListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("not yet: edit-video");
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException("not yet: edit-video");
    }
}
