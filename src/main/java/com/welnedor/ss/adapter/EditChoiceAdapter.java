/*
 * Base for the editor's choice lists. Subclasses map getSelected, setSelected and bind onto one
 * list in EditDataManager, and this class inflates their cell layout and handles taps. On bind,
 * the cell whose position equals the stored selection is marked. A tap stores the new selection,
 * rebinds every cell and then tells the listener.
 */
package com.welnedor.ss.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welnedor.ss.data.EditDataManager;

/**
 * A list of the editor's choices from EditDataManager, one cell layout each: the selected cell is
 * marked, and a tap selects its cell and tells the listener.
 */
abstract class EditChoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Subclasses read and write the selection through this field; the adapter keeps no selection
     * of its own.
     */
    final EditDataManager dataManager;
    private final Context context;
    private final int layoutRes;
    private EditActionListener listener;

    EditChoiceAdapter(Context context, EditDataManager dataManager, @LayoutRes int layoutRes) {
        this.context = context;
        this.dataManager = dataManager;
        this.layoutRes = layoutRes;
    }

    public void setListener(EditActionListener listener) {
        this.listener = listener;
    }

    abstract int getSelected();

    abstract void setSelected(int position);

    abstract void bind(View cell, int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cell needs no holder fields, because bind looks up its views in the cell itself, so
        // an empty anonymous holder is enough.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bind(holder.itemView, position);
        // The selection is -1 until a tap, and -1 matches no position, so at first no cell is
        // marked.
        holder.itemView.setSelected(position == getSelected());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured from the bind, because the holder
                // may since have been rebound to another item.
                int tapped = holder.getAdapterPosition();
                setSelected(tapped);
                // Every cell is refreshed, not just the tapped one, so the cell that was selected
                // before loses its mark.
                notifyDataSetChanged();
                if (listener != null) {
                    listener.onItemClick(v, tapped);
                }
            }
        });
    }
}
