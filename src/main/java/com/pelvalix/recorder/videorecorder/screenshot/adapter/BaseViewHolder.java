/*
 * Base for view holders that fill themselves from an adapter position; the adapters forward
 * onBindViewHolder to bind.
 */
package com.pelvalix.recorder.videorecorder.screenshot.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public abstract void bind(int position);
}
