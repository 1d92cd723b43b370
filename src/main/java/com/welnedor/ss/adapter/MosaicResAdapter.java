package com.welnedor.ss.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The list of mosaic tiles to paint with; each item is a bitmap drawable resource.
 */
public class MosaicResAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private EditActionListener listener;

    public MosaicResAdapter(Context context) {
        this.context = context;
    }

    public void setListener(EditActionListener listener) {
        this.listener = listener;
    }

    /** The drawable resource of the tile at the position. */
    public int getItem(int position) {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        throw new UnsupportedOperationException("not yet: edit-image");
    }

    @Override
    public int getItemCount() {
        throw new UnsupportedOperationException("not yet: edit-image");
    }
}
