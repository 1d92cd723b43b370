/*
 * Lists the videos held by a LocalVideoManager next to the ad rows that AdWrappingAdapter manages
 * for the given placement, with an optional selection badge on each row. The manager supplies the
 * count, each row's item and its selection state. Calling toggleSelect on the manager is how a
 * badge tap changes that state. Each holder decides once, when it is created, whether its badge
 * shows, and bind keys all badge work off that visibility. Row taps go to the VideoClickListener
 * that was set last.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.helper.Placeholder;
import com.welnedor.adlib.source.Placement;

import java.io.File;

public class LocalVideoAdapter extends AdWrappingAdapter {

    private LayoutInflater inflater;
    private LocalVideoManager videoManager;
    private boolean showState;
    private Placeholder placeholder;

    public LocalVideoAdapter(Activity activity, LocalVideoManager videoManager, Placement placement) {
        super(placement);
        inflater = LayoutInflater.from(activity);
        this.videoManager = videoManager;
        placeholder = new Placeholder();
    }

    @Override
    protected int getContentCount() {
        return videoManager.getCount();
    }

    public void bindViewHolder(BaseViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    public interface VideoClickListener {
        void onItemClick(View view, LocalVideoManager.VideoItem video);
    }

    private VideoClickListener listener;

    public void setListener(VideoClickListener listener) {
        this.listener = listener;
    }

    /**
     * Only holders created after this call see the new value, because the flag is read in the
     * holder constructor; rows already created keep their badge as it was.
     */
    public void setShowState(boolean showState) {
        this.showState = showState;
    }

    @Override
    protected BaseViewHolder createContentViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.layout_item_select_video, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BaseViewHolder) holder, position);
    }

    class VideoViewHolder extends BaseViewHolder {

        ImageView thumb;
        TextView nameText;
        TextView timeText;
        TextView stateText;
        View stateView;

        private View.OnClickListener stateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's adapter position at tap time rather than the one it was bound
                // with, minus the ad rows, so the toggled video is the one that row now shows.
                videoManager.toggleSelect(getAdapterPosition() - getAdCount());
            }
        };

        public VideoViewHolder(View itemView) {
            super(itemView);
            thumb = itemView.findViewById(R.id.ic);
            nameText = itemView.findViewById(R.id.tv_name);
            timeText = itemView.findViewById(R.id.tv_time);
            stateText = itemView.findViewById(R.id.home_screenshot_item_state);
            stateView = itemView.findViewById(R.id.home_screenshot_item_state_p);

            // Only this line changes the badge's visibility, so a recycled holder keeps the
            // visibility it was created with.
            if (showState) {
                stateView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void bind(int position) {
            final LocalVideoManager.VideoItem video = videoManager.getVideo(position - getAdCount());
            // With no video at that index, the row keeps whatever it showed and the listeners it
            // had from its last bind.
            if (video == null) {
                return;
            }
            nameText.setText(video.getTitle());
            timeText.setText(video.getDurationText());
            String path = video.getPath();
            Glide.with(ViewUtils.getContext()).load(new File(path)).into(thumb);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, video);
                    }
                }
            });
            // Badge visibility stands in for showState in this holder, so a hidden badge gets no
            // listener and no text.
            if (stateView.getVisibility() == View.VISIBLE) {
                stateView.setOnClickListener(stateClickListener);
                if (video.isSelected()) {
                    stateView.setSelected(true);
                    // A selected video shows its getPosition() number in the badge; an unselected
                    // one clears the text, so a recycled row shows no stale number.
                    stateText.setText(String.valueOf(video.getPosition()));
                } else {
                    stateView.setSelected(false);
                    stateText.setText("");
                }
            }
        }
    }
}
