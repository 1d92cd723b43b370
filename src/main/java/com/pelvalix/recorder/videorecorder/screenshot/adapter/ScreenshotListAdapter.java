/*
 * Shows screenshots at full size, one item per image in an ImageRepository. The view type is
 * itself a layout resource, the GIF layout or the still-image layout, and onCreateViewHolder
 * inflates it directly, so each holder's root is the image view. GIFs decode through GifDrawable
 * into a GifImageView, and other images load through Glide. Taps report the holder's position at
 * the moment of the tap.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 截图详情列表
 */
public class ScreenshotListAdapter extends RecyclerView.Adapter {
    private LayoutInflater inflater;
    private ImageRepository dataSource;
    private OnItemClickListener listener;

    public ScreenshotListAdapter(Activity activity, ImageRepository source) {
        this.inflater = LayoutInflater.from(activity);
        this.dataSource = source;
    }

    public ScreenshotListAdapter.ScreenshotImageViewHolder createHolder(ViewGroup parent, int viewType) {
        // viewType is the layout id chosen by getItemViewType, so it is inflated as is.
        return new ScreenshotListAdapter.ScreenshotImageViewHolder(this.inflater.inflate(viewType, parent, false));
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }

    /**
     * The casts below require the GIF layout's root to be a GifImageView and the other layout's
     * root to be an ImageView.
     */
    public void bindViewHolder(final ScreenshotListAdapter.ScreenshotImageViewHolder holder, int position) {
        ImageRepository.ImageItem item = this.dataSource.getImage(position);
        String path = item.getPath();
        if (item.isGif()) {
            // A read or decode failure, or a GifDrawable whose native library did not load, is
            // caught so the bind still completes and sets the tap handler.
            try {
                GifDrawable gifDrawable = new GifDrawable(path);
                ((GifImageView)holder.itemView).setImageDrawable(gifDrawable);
            } catch (IOException | LinkageError ignored) {
                // LinkageError: the decoder's native library did not load (as on the JVM)
            }
        } else {
            // The modification time in the signature makes Glide reload an edited file;
            // thumbnail(0.1F) first shows a tenth-size version over a transparent placeholder.
            Glide.with(ScreenshotApp.getInstance()).load(path).signature(new StringSignature(
                    "" + new File(path).lastModified())).placeholder(new ColorDrawable(Color.TRANSPARENT)).thumbnail(0.1F).into((ImageView)holder.itemView);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenshotListAdapter.this.listener != null) {
                    // getAdapterPosition is read at tap time, so it stays right after items move,
                    // but it is NO_POSITION (-1) while a layout update is pending.
                    ScreenshotListAdapter.this.listener.onItemClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.dataSource.getImageCount();
    }

    @Override
    public int getItemViewType(int position) {
        return this.dataSource.getImage(position).isGif() ? R.layout.layout_item_detail_image_gif : R.layout.layout_item_detail_image;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.bindViewHolder((ScreenshotListAdapter.ScreenshotImageViewHolder)viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.createHolder(viewGroup, i);
    }

    class ScreenshotImageViewHolder extends RecyclerView.ViewHolder {
        ScreenshotImageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
