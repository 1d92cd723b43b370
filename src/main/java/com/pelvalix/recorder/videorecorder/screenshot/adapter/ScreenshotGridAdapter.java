/*
 * Backs the screenshot home grid: images from an ImageRepository, with AdWrappingAdapter adding
 * one ad row on top for the IMAGE_LIST_TOP placement. In select mode each cell shows a state badge
 * with its selection index. A cell whose check state just changed animates its image padding in or
 * out through one shared ValueAnimator. Badges inside the range given to setAnimationRange scale
 * in once each, staggered. Item holders subtract the ad count from the adapter position, so every
 * listener callback receives an image index.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.animation.ValueAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.ImageRepository;
import com.welnedor.adlib.source.Placement;

import java.io.File;

/**
 * 截图首页列表
 */
public class ScreenshotGridAdapter extends AdWrappingAdapter {
    /**
     * One animator serves every cell; its update listener pads whichever view is currentView, so
     * only one cell animates at a time.
     */
    private ValueAnimator padAnimator;
    private View currentView;
    private ImageRepository dataSource;
    private int padding;
    private int firstPosition;
    private int lastPosition;
    private int lastAnimatedPosition;
    private ScreenshotGridAdapter.ScreenshotActionListener listener;

    public ScreenshotGridAdapter(ImageRepository dataSource) {
        super(Placement.IMAGE_LIST_TOP);
        this.dataSource = dataSource;
        // Inset of a checked image, 7.5 dp in pixels; the animator runs from 0 to this value in
        // 200 ms.
        this.padding = ViewUtils.dp2px(7.5F);
        this.padAnimator = ValueAnimator.ofInt(0, this.padding);
        this.padAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (ScreenshotGridAdapter.this.currentView != null) {
                    int padding = (Integer)animation.getAnimatedValue();
                    ScreenshotGridAdapter.this.currentView.setPadding(padding, padding, padding, padding);
                }

            }
        });
        this.padAnimator.setDuration(200L);
    }

    /**
     * lastAnimatedPosition starts one below start so the image at start still animates. After that
     * it only grows, so each image from start to end animates at most once until this is called
     * again.
     */
    public void setAnimationRange(int start, int end) {
        this.firstPosition = start;
        this.lastAnimatedPosition = start - 1;
        this.lastPosition = end;
    }

    /**
     * The gap between grid cells, in pixels.
     */
    public int getSpacing() {
        return this.padding;
    }

    public void setListener(ScreenshotGridAdapter.ScreenshotActionListener listener) {
        this.listener = listener;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    protected int getContentCount() {
        return this.dataSource.getImageCount();
    }

    @Override
    protected BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        return new ScreenshotGridAdapter.ScreenshotItemViewHolder(ViewUtils.inflate(R.layout.layout_home_screenshot_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        this.bindViewHolder((BaseViewHolder)viewHolder, i);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // This clears every scroll listener on the RecyclerView, including the one
        // AdWrappingAdapter added on attach.
        recyclerView.clearOnScrollListeners();
    }

    class ScreenshotItemViewHolder extends BaseViewHolder {
        ImageView imageView;
        ImageView gifIcon;
        RelativeLayout stateContainer;
        TextView stateText;
        int position;
        private View.OnClickListener selectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenshotGridAdapter.this.listener != null) {
                    // Passes the opposite of the image's current checked state, the state this tap
                    // asks for.
                    ScreenshotGridAdapter.this.listener.onItemSelect(ScreenshotItemViewHolder.this.position, !ScreenshotGridAdapter.this.dataSource.getImage(ScreenshotItemViewHolder.this.position).isChecked());
                }

            }
        };
        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ScreenshotGridAdapter.this.listener != null) {
                    ScreenshotGridAdapter.this.listener.onItemClick(ScreenshotItemViewHolder.this.position);
                }

            }
        };
        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (ScreenshotGridAdapter.this.listener != null) {
                    ScreenshotGridAdapter.this.listener.onItemLongClick(ScreenshotItemViewHolder.this.position);
                    // Returning true consumes the long press so no click follows; with no listener
                    // it returns false and the normal click can still fire.
                    return true;
                } else {
                    return false;
                }
            }
        };

        ScreenshotItemViewHolder(View coverView) {
            super(coverView);
            coverView.setOnClickListener(this.clickListener);
            coverView.setOnLongClickListener(this.longClickListener);
            this.imageView = coverView.findViewById(R.id.home_screenshot_item_image);
            this.gifIcon = coverView.findViewById(R.id.ic_gif);
            this.stateText = coverView.findViewById(R.id.home_screenshot_item_state);
            this.stateContainer = coverView.findViewById(R.id.home_screenshot_item_state_p);
        }

        @Override
        public void bind(int position) {
            // Example: with the ad row shown, adapter position 1 becomes image 0.
            position -= ScreenshotGridAdapter.this.getAdCount();
            this.position = position;
            ImageRepository.ImageItem image = ScreenshotGridAdapter.this.dataSource.getImage(position);
            String path = image.getPath();
            // The file's modification time is part of Glide's cache key, so an edited image is
            // loaded again instead of coming from the cache.
            Glide.with(ViewUtils.getContext()).load("file://" + path).asBitmap().placeholder(R.drawable.ic_launcher).signature(new StringSignature("" +
                    new File(path).lastModified())).into(this.imageView);
            this.gifIcon.setVisibility(image.isGif() ? View.VISIBLE : View.INVISIBLE);
            this.stateContainer.setOnClickListener(this.selectClickListener);
            if (ScreenshotGridAdapter.this.dataSource.isSelectMode()) {
                this.stateContainer.setVisibility(View.VISIBLE);
                this.stateText.setSelected(image.isChecked());
                // Only a cell for which consumeCheckChange returns true animates; other cells jump
                // straight to their final padding below.
                if (ScreenshotGridAdapter.this.dataSource.consumeCheckChange(image)) {
                    if (ScreenshotGridAdapter.this.padAnimator.isRunning()) {
                        // Ending a running animation jumps it to its end value on the previous
                        // currentView, so that cell keeps its final padding before this one takes
                        // the animator.
                        ScreenshotGridAdapter.this.padAnimator.end();
                    }

                    ScreenshotGridAdapter.this.currentView = this.imageView;
                    if (this.stateText.isSelected()) {
                        this.stateText.setText(String.valueOf(image.getIndex()));
                        ScreenshotGridAdapter.this.padAnimator.start();
                    } else {
                        // Unchecking resets the selection index to -1 and shrinks the padding back
                        // to 0 by playing the animator in reverse.
                        image.setIndex(-1);
                        this.stateText.setText("");
                        ScreenshotGridAdapter.this.padAnimator.reverse();
                    }
                } else if (this.stateText.isSelected()) {
                    this.stateText.setText(String.valueOf(image.getIndex()));
                    this.imageView.setPadding(ScreenshotGridAdapter.this.padding, ScreenshotGridAdapter.this.padding, ScreenshotGridAdapter.this.padding, ScreenshotGridAdapter.this.padding);
                } else {
                    this.imageView.setPadding(0, 0, 0, 0);
                    this.stateText.setText("");
                }

                // Only positions above the highest one animated so far qualify, so scrolling back
                // up does not replay the scale-in.
                if (position > ScreenshotGridAdapter.this.lastAnimatedPosition) {
                    ScreenshotGridAdapter.this.lastAnimatedPosition = position;
                    if (ScreenshotGridAdapter.this.lastAnimatedPosition >= ScreenshotGridAdapter.this.firstPosition && ScreenshotGridAdapter.this.lastAnimatedPosition <= ScreenshotGridAdapter.this.lastPosition) {
                        int positionInRange = ScreenshotGridAdapter.this.lastAnimatedPosition - ScreenshotGridAdapter.this.firstPosition;
                        // The delay step rises across groups of three. positionInRange 0 gives 0
                        // ms and 1 gives 100 ms. 3 gives 1 + 0, so 100 ms, 4 gives 1 + 1, so 200
                        // ms, and 5 gives 1 + 2, so 300 ms.
                        int lineNumber = positionInRange / 3 + positionInRange % 3;
                        int startOffset = lineNumber * 100;
                        // Scales from 10 % to full size about the badge's own centre, overshooting
                        // slightly before settling.
                        ScaleAnimation animation = new ScaleAnimation(0.1F, 1.0F, 0.1F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                        animation.setInterpolator(new OvershootInterpolator());
                        animation.setDuration(300L);
                        animation.setStartOffset(startOffset);
                        this.stateContainer.startAnimation(animation);
                    }
                }
            } else {
                // Outside select mode the padding is reset, since a recycled holder may still
                // carry a checked cell's inset.
                this.imageView.setPadding(0, 0, 0, 0);
                this.stateContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Positions are image indices, already adjusted for the ad row.
     */
    public interface ScreenshotActionListener {
        void onItemClick(int position);
        void onItemSelect(int position, boolean select);
        void onItemLongClick(int position);
    }
}
