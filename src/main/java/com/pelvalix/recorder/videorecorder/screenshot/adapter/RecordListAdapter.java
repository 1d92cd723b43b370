/*
 * Shows the recorded videos with ad rows mixed in at fixed adapter positions, 0 and 4, as set up
 * by the constructor. adPositions maps each candidate position to whether its ad row is currently
 * shown. getItemCount, getItemViewType and the record holders' index arithmetic all read that map,
 * so each change to it comes with a notify call. Pending positions are retried on attach and
 * whenever scrolling stops, and a position whose ad fails is dropped from the map. Record rows
 * report taps through RecordActionListener with the record index, not the adapter position.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmeza.jbase.util.PrefUtils;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.ScreenshotApp;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Placeholder;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.welnedor.adlib.AdManager;
import com.welnedor.adlib.source.Placement;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecordListAdapter extends RecyclerView.Adapter {
    private List<LocalVideoManager.VideoItem> records;
    private Placeholder placeholder;
    /**
     * Key is an adapter position, value true once its ad row has been inserted; a position absent
     * from the map never gets an ad.
     */
    private HashMap<Integer, Boolean> adPositions = new HashMap();
    private RecordActionListener actionListener;

    public RecordListAdapter(List<LocalVideoManager.VideoItem> records) {
        this.records = records;
        this.placeholder = new Placeholder();
        this.initPositions(0, 2, 4);
    }

    /**
     * Walks every key and skips those already shown. A pending key is inserted if its Placement is
     * loaded, or, for position 0 only, if the app has a non-empty home ad config. showAdAt only
     * replaces the value of a key already in the map, which is not a structural change, so the
     * keySet iterator stays valid.
     */
    private void refreshAdPositions() {
        Iterator iterator = this.adPositions.keySet().iterator();

        while(true) {
            Integer position;
            Placement placement;
            do {
                if (!iterator.hasNext()) {
                    return;
                }

                position = (Integer)iterator.next();
                // Placement.get can yield null here, and the null check below then leaves only the
                // position 0 config route.
                placement = Placement.get(position);
            } while(this.adPositions.get(position));

            if (placement != null && AdManager.getInstance().isLoaded(placement) || position == 0 && !TextUtils.isEmpty(ScreenshotApp.getInstance().getHomeAdConfig())) {
                this.showAdAt(position);
            }
        }
    }

    private void showAdAt(int position) {
        // An ad past the end of the list would not be counted: it waits until the list reaches it.
        if (position > this.getItemCount()) {
            return;
        }
        this.adPositions.put(position, true);
        this.notifyItemInserted(position);
    }

    /**
     * Adds length candidate positions, each set to false, stepping by startDiff[i] and reusing the
     * last step once startDiff runs out. startDiff must not be empty when length is positive.
     * Trace of (0, 2, 4): i=0 puts 0 and start becomes 4; i=1 puts 4, start becomes 8 and the loop
     * ends.
     */
    private void initPositions(int start, int length, int... startDiff) {
        for(int i = 0; i < length; ++i) {
            this.adPositions.put(start, false);
            start = start + (i >= startDiff.length ? startDiff[startDiff.length - 1] : startDiff[i]);
        }

    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            return new RecordListAdapter.HomeRecordAdViewHolder(ViewUtils.inflate(R.layout.layout_home_record_item_ad, parent, false));
        } else {
            return new RecordListAdapter.RecordItemViewHolder(ViewUtils.inflate(R.layout.layout_home_record_item, parent, false));
        }
    }

    public void setActionListener(RecordActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void bindViewHolder(BaseViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        int count = this.records == null ? 0 : this.records.size();

        Integer key;
        // A shown ad counts only once the running count has reached its key, so an ad beyond the
        // end of the list adds nothing. Example: 3 records with the ad at 0 shown give 3 >= 0, so
        // 4 rows.
        for(Iterator iterator = this.adPositions.keySet().iterator(); iterator.hasNext(); count += count >= key && this.adPositions.get(key) ? 1 : 0) {
            key = (Integer)iterator.next();
        }

        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // containsKey comes first because get on a missing key returns null, and unboxing that
        // null for && would throw.
        return this.adPositions.containsKey(position) && this.adPositions.get(position) ? 1 : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The first refresh runs at attach so that an ad already loaded appears before any scroll.
        this.refreshAdPositions();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    RecordListAdapter.this.refreshAdPositions();
                }

            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindViewHolder((BaseViewHolder)viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return this.createHolder(viewGroup, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // This removes every scroll listener on the RecyclerView, including any not added by this
        // adapter.
        recyclerView.clearOnScrollListeners();
    }

    class RecordItemViewHolder extends BaseViewHolder {
        /**
         * Each listener passes the record index that bind stored in position, read at tap time.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onItemClick(RecordItemViewHolder.this.position);
                }

            }
        };
        View.OnClickListener renameClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onRename(RecordItemViewHolder.this.position);
                }

            }
        };
        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onShare(RecordItemViewHolder.this.position);
                }

            }
        };
        View.OnClickListener deleteClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onDelete(RecordItemViewHolder.this.position);
                }

            }
        };
        View.OnClickListener editClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onEdit(RecordItemViewHolder.this.position);
                }

            }
        };
        View.OnClickListener moreClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RecordListAdapter.this.actionListener != null) {
                    RecordListAdapter.this.actionListener.onMore(v, RecordItemViewHolder.this.position);
                }

            }
        };
        ImageView thumbnail;
        TextView durationText;
        TextView nameText;
        ImageView renameButton;
        TextView sizeText;
        ImageView shareButton;
        ImageView deleteButton;
        ImageView editButton;
        ImageView moreButton;
        /**
         * Record index computed by bind, not the adapter position.
         */
        int position;

        public RecordItemViewHolder(View view) {
            super(view);
            view.setOnClickListener(this.itemClickListener);
            this.thumbnail = view.findViewById(R.id.home_record_item_thumb);
            this.durationText = view.findViewById(R.id.home_record_item_duration);
            this.nameText = view.findViewById(R.id.home_record_item_name);
            this.renameButton = view.findViewById(R.id.home_record_item_rename);
            this.sizeText = view.findViewById(R.id.home_record_item_size);
            this.shareButton = view.findViewById(R.id.home_record_item_share);
            this.deleteButton = view.findViewById(R.id.home_record_item_delete);
            this.editButton = view.findViewById(R.id.home_record_item_edit);
            this.moreButton = view.findViewById(R.id.home_record_item_more);
        }

        @Override
        public void bind(int position) {
            // Turns the adapter position into a record index by subtracting one for every shown ad
            // at or before it. Example with ads shown at 0 and 4: position 5 passes both and gives
            // record 3, while position 3 passes only 0 and gives record 2.
            int real = position;
            Iterator iterator = RecordListAdapter.this.adPositions.keySet().iterator();

            while(iterator.hasNext()) {
                Integer adPosition = (Integer)iterator.next();
                if (real >= adPosition && RecordListAdapter.this.adPositions.get(adPosition)) {
                    --real;
                }
            }

            this.position = real;
            // An index past the end of the list leaves the row's views as they were.
            if (real < RecordListAdapter.this.records.size()) {
                LocalVideoManager.VideoItem item = RecordListAdapter.this.records.get(real);
                Glide.with(ViewUtils.getContext()).load(new File(item.getPath())).into(this.thumbnail);
                this.durationText.setText(item.getDurationText());
                this.nameText.setText(item.getTitle());
                this.sizeText.setText(item.getSizeText());
                // Button listeners are set on each bind, while the row tap was wired once in the
                // constructor.
                this.renameButton.setOnClickListener(this.renameClickListener);
                this.shareButton.setOnClickListener(this.shareClickListener);
                this.deleteButton.setOnClickListener(this.deleteClickListener);
                this.editButton.setOnClickListener(this.editClickListener);
                this.moreButton.setOnClickListener(this.moreClickListener);
            }
        }
    }

    class HomeRecordAdViewHolder extends BaseViewHolder {
        public HomeRecordAdViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final int position) {
            final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            boolean show = PrefUtils.get("show_ad", true);
            if (show) {
                // The adapter position itself is passed to Placement.get to pick this slot's
                // placement.
                final Placement placement = Placement.get(position);
                final AdManager adManager = AdManager.getInstance();
                adManager.setListener(placement, new AdManager.EmptyAdListener() {
                    @Override
                    public void onRefresh() {
                        boolean show = PrefUtils.get("show_ad", true);
                        if (show) {
                            adManager.showWithParams(ViewUtils.getContext(), placement, (ViewGroup) itemView, params);
                        }
                    }

                    // A placement with no ad left takes its row away; a loaded one shows in it.
                    @Override
                    public void onFailed() {
                        // Removing the key, rather than setting it to false, keeps
                        // refreshAdPositions from ever retrying this slot.
                        RecordListAdapter.this.adPositions.remove(position);
                        RecordListAdapter.this.notifyItemRangeRemoved(position, 1);
                        RecordListAdapter.this.notifyDataSetChanged();
                    }
                });
                // If the ad is already loaded it shows now; otherwise onRefresh shows it later.
                if (adManager.isLoaded(placement) && PrefUtils.get("show_ad", true)) {
                    adManager.showWithParams(ViewUtils.getContext(), placement, (ViewGroup) itemView, params);
                }
            }
        }
    }

    /**
     * Callbacks for record rows; every position is a record index, and onMore also receives the
     * tapped button view.
     */
    public interface RecordActionListener {
        void onRename(int position);
        void onMore(View view, int position);
        void onShare(int position);
        void onDelete(int position);
        void onEdit(int position);
        void onItemClick(int position);
    }
}
