/*
 * Wraps a content list so that at most one ad row sits at adapter position 0. Subclasses supply
 * only the content count and the content holders. The row is inserted once the placement is
 * loaded. That is checked when the adapter attaches and again whenever scrolling comes to rest,
 * and the row is withdrawn for good if the ad fails. View type 1 marks the ad row and 0 every
 * content row, so content holders must subtract getAdCount from their position to find their item.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.welnedor.adlib.AdManager;
import com.welnedor.adlib.source.Placement;

public abstract class AdWrappingAdapter extends RecyclerView.Adapter{
    protected boolean adShown = false;
    /**
     * Set only when the ad fails and never cleared, so once true the ad row cannot come back for
     * the life of this adapter.
     */
    private boolean adDismissed = false;
    private Placement placement;

    protected AdWrappingAdapter(Placement placement){
        this.placement = placement;
    }

    /**
     * Runs on attach and on every idle scroll, so the adShown check keeps a second row from being
     * inserted. The flag is set before notifyItemInserted so that the count RecyclerView reads
     * already includes the new row.
     */
    private void insertAdItem() {
        if (AdManager.getInstance().isLoaded(this.placement) && !this.adShown && !this.adDismissed) {
            this.adShown = true;
            this.notifyItemInserted(0);
        }
    }

    public int getAdCount() {
        return this.adShown ? 1 : 0;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new AdWrappingAdapter.HomeScreenshotAdViewHolder(ViewUtils.inflate(R.layout.layout_home_screenshot_item_ad, parent, false));
        } else {
            return this.createContentViewHolder(parent, viewType);
        }
    }

    protected abstract int getContentCount();

    protected abstract BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType);

    @Override
    public int getItemCount() {
        return this.getContentCount() + this.getAdCount();
    }

    @Override
    public int getItemViewType(int position) {
        return this.adShown && position == 0 ? 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.insertAdItem();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    AdWrappingAdapter.this.insertAdItem();
                }

            }
        });
        final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager)layoutManager;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Returning the full span count makes the ad fill a whole grid row, for
                    // example 3 of 3 columns, while each content cell takes 1; other layout
                    // managers get no lookup.
                    return AdWrappingAdapter.this.getItemViewType(position) == 1 ? gridLayoutManager.getSpanCount() : 1;
                }
            });
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return this.createHolder(viewGroup, i);
    }

    class HomeScreenshotAdViewHolder extends BaseViewHolder {
        public HomeScreenshotAdViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final int position) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            final AdManager adManager = AdManager.getInstance();
            // onRefresh shows the ad again into this holder's itemView, but only while the show_ad
            // preference, defaulting to true, is on.
            adManager.setListener(placement,new AdManager.EmptyAdListener() {
                @Override
                public void onRefresh() {
                    boolean showAds = PrefUtils.get("show_ad", true);
                    if (showAds) {
                        adManager.showWithParams(ViewUtils.getContext(), placement, (ViewGroup) itemView, params);
                    }
                }

                // A placement with no ad left takes its row away for good; a loaded one shows in it.
                @Override
                public void onFailed() {
                    // Clearing adShown drops getItemCount by one and turns position 0 back into a
                    // content row; adDismissed stops a later idle scroll from reinserting it.
                    adShown = false;
                    adDismissed = true;
                    notifyItemRangeRemoved(position, 1);
                    notifyDataSetChanged();
                }
            });
            // Shows at once if the ad is already loaded, without waiting for onRefresh; itemView
            // is cast to ViewGroup, so the ad layout's root must be one.
            if (adManager.isLoaded(placement) && PrefUtils.get("show_ad", true)) {
                adManager.showWithParams(ViewUtils.getContext(), placement, (ViewGroup) itemView, params);
            }
        }
    }
}
