/*
 * Shows app share targets for one file in a four-column grid, backed by a ShareManager that loads
 * the targets. setShareFile hands the file and MIME type to the manager, reloads targets from the
 * package manager and decides whether to cap the grid at maxCount targets plus a trailing more
 * cell that opens a ShareDialog. Tapping a target shares through the manager, and tapping a target
 * or a dialog item finishes the host activity, so setActivity must come before any click.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.ShareManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.dialog.ShareDialog;

import java.util.List;

public class ShareView extends FrameLayout {

    /**
     * Host activity; showDialog and target clicks use it and finish it.
     */
    Activity activity;
    PackageManager packageManager;
    RecyclerView recyclerView;
    private List<ResolveInfo> shareTargets;
    /**
     * Number of target cells shown before the more cell; also passed to the manager and the
     * dialog.
     */
    private int maxCount = 3;
    private boolean hasMore;
    private ShareManager shareHelper;

    public ShareView(Context context) {
        super(context);
        initViews();
    }

    public ShareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ShareView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // The manager is created with the default count of 3; setMaxCount keeps the view and the
        // manager in step afterwards.
        shareHelper = new ShareManager(maxCount);

        Context context = getContext();
        packageManager = context.getPackageManager();
        recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(context, 4));
        addView(recyclerView);

        // Fetched once here; later loads are read through this same reference, which is not
        // fetched again.
        shareTargets = shareHelper.getShareTargets();
        ShareAdapter adapter = new ShareAdapter();
        recyclerView.setAdapter(adapter);
    }

    public void showDialog() {
        ShareDialog shareDialog = new ShareDialog(activity, shareHelper, maxCount);
        // Any item click in the dialog finishes the host activity.
        shareDialog.setOnItemClickListener(new ShareDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                activity.finish();
            }
        });
        shareDialog.show();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        shareHelper.setMaxCount(maxCount);
    }

    public void setShareFile(String filePath, String mimeType) {
        // The more-cell decision uses the current maxCount, so call setMaxCount first.
        shareHelper.setShareFile(filePath, mimeType);
        shareHelper.loadShareTargets(packageManager);

        // One slot is kept for the "more" item
        if (shareTargets.size() > maxCount + 1) {
            // Example: with maxCount 3, five targets set this and show four cells (three apps plus
            // more), while four targets show all four.
            hasMore = true;
        } else {
            hasMore = false;
        }

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    private class ShareItemHolder extends RecyclerView.ViewHolder {

        ImageView iconView;

        TextView labelView;

        ShareItemHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.ic);
            labelView = itemView.findViewById(R.id.tv);
        }
    }

    private class ShareAdapter extends RecyclerView.Adapter<ShareItemHolder> {

        LayoutInflater inflater;

        ShareAdapter() {
            inflater = LayoutInflater.from(getContext());
        }

        @Override
        public int getItemCount() {
            // When capped, shows maxCount apps plus the more cell; otherwise shows every target,
            // which is then at most maxCount + 1.
            return hasMore ? maxCount + 1 : shareTargets.size();
        }

        @Override
        public ShareItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ShareItemHolder holder, int position) {
            bindHolder(holder, position);
        }

        public ShareItemHolder createHolder(ViewGroup parent, int viewType) {
            return new ShareItemHolder(inflater.inflate(R.layout.layout_shareview_item, parent, false));
        }

        public void bindHolder(final ShareItemHolder holder, int position) {
            // Position maxCount is the more cell only when hasMore is set; otherwise it is a real
            // target.
            if (position >= maxCount && hasMore) {
                holder.iconView.setImageResource(R.drawable.ic_share_more);
                holder.labelView.setText(R.string.more);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDialog();
                    }
                });
            } else {
                ResolveInfo resolveInfo = shareTargets.get(position);
                holder.iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));
                final String label = resolveInfo.loadLabel(packageManager).toString();
                holder.labelView.setText(label);
                holder.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time rather than at bind time, since the
                        // bound value can go stale after data changes.
                        int position = holder.getAdapterPosition();
                        shareHelper.share(getContext(), position, label);
                        activity.finish();
                    }
                });
            }
        }
    }
}
