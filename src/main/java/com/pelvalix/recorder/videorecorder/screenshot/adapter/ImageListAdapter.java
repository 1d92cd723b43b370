/*
 * Lists the pictures in the ImageRepository's current album as image rows, mixed with the ad rows
 * that AdWrappingAdapter manages for the IMAGE_SELECT placement. The repository supplies both the
 * content count and each row's file. Binding passes from onBindViewHolder to bindViewHolder and
 * then to the holder's own bind. Each bound row loads its file through Glide. A tap hands the view
 * and path to the ImageClickListener that was set last, and does nothing when none is set.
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
import com.welnedor.adlib.source.Placement;

import java.io.File;

public class ImageListAdapter extends AdWrappingAdapter {

    private ImageRepository imageRepository;
    private LayoutInflater inflater;

    public ImageListAdapter(Activity activity, ImageRepository imageRepository) {
        super(Placement.IMAGE_SELECT);
        inflater = LayoutInflater.from(activity);
        this.imageRepository = imageRepository;
    }

    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    public interface ImageClickListener {
        void onImageClick(View view, String path);
    }

    /**
     * Read when a tap happens, not when the row is bound, so a listener set after rows are bound
     * still gets their taps.
     */
    private ImageClickListener listener;

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getContentCount() {
        return imageRepository.getImageCountInAlbum();
    }

    @Override
    protected BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_select_picture, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    class ImageViewHolder extends BaseViewHolder {

        ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);
            // The inflated layout's root view is the ImageView itself, so this cast holds only
            // while layout_item_select_picture keeps an ImageView at its root.
            imageView = (ImageView) itemView;
        }

        @Override
        public void bind(final int position) {
            // Subtracting the ad row count turns the list position into an album index; with one
            // ad row, for example, position 3 reads album image 3 - 1 = 2.
            final String path = imageRepository.getImageInAlbum(position - getAdCount()).getPath();
            // the file's modification time keys the cache so edited images reload
            Glide.with(ScreenshotApp.getContext()).load(path).signature(new StringSignature("" +
                    new File(path).lastModified())).placeholder(new ColorDrawable(Color.TRANSPARENT)).into(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onImageClick(v, path);
                    }
                }
            });
        }
    }
}
