/*
 * Shows a fixed set of mosaic tile drawables as square image cells and reports taps to a listener.
 * Unlike the other edit lists, it keeps no selection and marks no cell. The listener gets only a
 * position and turns it into a drawable with getItem.
 */
package com.welnedor.ss.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * The list of mosaic tiles to paint with; each item is a bitmap drawable resource.
 */
public class MosaicResAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The order of this array sets the item positions, and getItemCount follows its length.
     */
    private static final int[] MOSAIC_RES = {R.drawable.mosaic_1, R.drawable.mosaic_2, R.drawable.mosaic_3};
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
        // There is no range check: a position outside 0 to 2 throws an
        // ArrayIndexOutOfBoundsException.
        return MOSAIC_RES[position];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView cell = new ImageView(context);
        // A 48 dp square cell with 6 dp of padding on each side leaves 36 dp for the tile image.
        int size = ViewUtils.dp2px(48);
        int padding = ViewUtils.dp2px(6);
        cell.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        cell.setPadding(padding, padding, padding, padding);
        cell.setScaleType(ImageView.ScaleType.FIT_XY);
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(cell) {
        };
        // The click listener is set once per created cell, not on each bind. It reads the holder's
        // current position at tap time, so it stays right when cells are reused.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(getItem(position));
    }

    @Override
    public int getItemCount() {
        return MOSAIC_RES.length;
    }
}
