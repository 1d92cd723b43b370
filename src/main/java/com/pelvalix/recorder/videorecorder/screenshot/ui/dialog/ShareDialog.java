/*
 * Shows a ShareManager's share targets as a four-column grid of app icons and labels. The two
 * convenience constructors create their own manager, give it the text or files and load the
 * targets from the package manager; the third takes a manager that is already filled. initView
 * reads the target list once, and a tap asks the manager to share to that position, closes the
 * dialog and then tells the listener.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.state.ShareManager;

import java.util.List;

/**
 * A grid of the apps that take a text or files. A tap shares to that app, closes the dialog and
 * tells the listener. Built on a ShareView's ShareManager, it lists all its targets (the full list
 * behind the grid's "more" cell).
 */
public class ShareDialog extends BaseDialog<ShareManager> {
    private OnItemClickListener listener;

    /** With "text/plain", pathOrText is the text to share. */
    public ShareDialog(Activity activity, String pathOrText, String mimeType) {
        // A new manager is passed up through this(), then reached through data to set what is
        // shared and load the matching targets.
        this(activity, new ShareManager(0), 0);
        data.setShareFile(pathOrText, mimeType);
        data.loadShareTargets(activity.getPackageManager());
    }

    public ShareDialog(Activity activity, List<String> paths, String mimeType) {
        this(activity, new ShareManager(0), 0);
        data.setShareFiles(paths, mimeType);
        data.loadShareTargets(activity.getPackageManager());
    }

    /** maxCount: how many targets the grid shows; the dialog lists them all. */
    public ShareDialog(Activity activity, ShareManager shareManager, int maxCount) {
        super(activity, shareManager);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_share;
    }

    @Override protected void initView(View contentView) {
        // The list is read once here; both the grid's item count and the empty view below come
        // from this same list.
        final List<ResolveInfo> targets = data.getShareTargets();
        final PackageManager packageManager = activity.getPackageManager();
        final LayoutInflater inflater = LayoutInflater.from(dialog.getContext());
        RecyclerView recyclerView = contentView.findViewById(R.id.share_list);
        recyclerView.setLayoutManager(new GridLayoutManager(dialog.getContext(), 4));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemCount() {
                return targets.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // An empty anonymous holder is enough because each bind looks the icon and label
                // views up again.
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.layout_shareview_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ResolveInfo target = targets.get(position);
                final String label = target.loadLabel(packageManager).toString();
                ((ImageView) holder.itemView.findViewById(R.id.ic)).setImageDrawable(target.loadIcon(packageManager));
                ((TextView) holder.itemView.findViewById(R.id.tv)).setText(label);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The holder's position is read at tap time, not taken from the bind, so
                        // it reflects the adapter as it is when tapped.
                        int position = holder.getAdapterPosition();
                        data.share(activity, position, label);
                        dismiss();
                        if (listener != null) {
                            listener.onItemClick(v, position);
                        }
                    }
                });
            }
        });
        // With no targets the grid stays empty and share_empty is shown; otherwise that view is
        // removed from layout.
        contentView.findViewById(R.id.share_empty).setVisibility(targets.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
