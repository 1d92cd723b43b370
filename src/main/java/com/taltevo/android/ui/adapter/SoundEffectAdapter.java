/*
 * Maps adapter positions onto a shared thumbnail list with an offset of one slot. A plain View
 * serves as the spacer, and every other row is an inflated item whose image loads through Glide
 * and whose marker follows SoundLibrary.findClip at the thumbnail's time. The list and the library
 * are held by reference, so changes to them show only on the next bind.
 */
package com.taltevo.android.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.taltevo.android.effect.model.Thumbnail;
import com.taltevo.android.effect.sound.SoundLibrary;

import java.io.File;
import java.util.ArrayList;

/**
 * The timeline of SoundEffectActivity: item 0 is a spacer half the screen less 46 dp wide, so that
 * second 0 can sit under the centre; item n + 1 shows second n, 60 dp wide, marked when a clip
 * starts there.
 */
public class SoundEffectAdapter extends RecyclerView.Adapter<SoundEffectAdapter.Holder> {
    private final ArrayList<Thumbnail> thumbnails;
    private final SoundLibrary library;
    private final LayoutInflater inflater;
    private final int leftPadding;

    public SoundEffectAdapter(Context context, ArrayList<Thumbnail> thumbnails, SoundLibrary library) {
        this.thumbnails = thumbnails;
        this.library = library;
        inflater = LayoutInflater.from(context);
        float density = context.getResources().getDisplayMetrics().density;
        // 46 dp is rounded to the nearest pixel; for example, a width of 1080 px at density 3
        // gives 540 − 138 = 402 px.
        leftPadding = context.getResources().getDisplayMetrics().widthPixels / 2 - (int) (46 * density + 0.5f);
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder relies on type 0 meaning the spacer and nothing else.
        return position == 0 ? 0 : 1;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View spacer = new View(parent.getContext());
            spacer.setLayoutParams(new RecyclerView.LayoutParams(leftPadding, ViewGroup.LayoutParams.MATCH_PARENT));
            // The spacer holder finds no image or marker views, which is harmless because
            // onBindViewHolder returns before touching position 0.
            return new Holder(spacer);
        }
        return new Holder(inflater.inflate(R.layout.layout_sound_effect_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (position == 0) {
            return;
        }
        // Adapter positions are one ahead of thumbnail indices because of the spacer.
        Thumbnail thumbnail = thumbnails.get(position - 1);
        if (thumbnail.getPath() != null) {
            Glide.with(holder.itemView.getContext()).load(new File(thumbnail.getPath())).into(holder.image);
        }
        // INVISIBLE rather than GONE, so the item keeps its layout whether or not it is marked.
        holder.marker.setVisibility(library.findClip(thumbnail.getTime()) != null ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        // One extra slot for the spacer.
        return thumbnails.size() + 1;
    }

    static class Holder extends RecyclerView.ViewHolder {
        ImageView image;
        View marker;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.thumb);
            marker = itemView.findViewById(R.id.marker);
        }
    }
}
