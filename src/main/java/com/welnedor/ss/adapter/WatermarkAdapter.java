/*
 * Binds the watermark stickers held by EditDataManager into layout_watermark_item cells, one
 * drawable each. The selected sticker index is kept in the manager, through EditChoiceAdapter's
 * tap handling.
 */
package com.welnedor.ss.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.welnedor.ss.data.EditDataManager;

/**
 * The list of watermark stickers that EditDataManager holds; the selected one is highlighted.
 */
public class WatermarkAdapter extends EditChoiceAdapter {

    public WatermarkAdapter(Context context, EditDataManager dataManager) {
        super(context, dataManager, R.layout.layout_watermark_item);
    }

    @Override
    int getSelected() {
        return dataManager.getSelectedWatermark();
    }

    @Override
    void setSelected(int position) {
        // Stores the tapped index; the manager's removeWatermark resets it to -1 when that same
        // sticker is removed.
        dataManager.setSelectedWatermark(position);
    }

    @Override
    void bind(View cell, int position) {
        ((ImageView) cell.findViewById(R.id.watermark_sample)).setImageResource(dataManager.getWatermark(position).getResId());
    }

    @Override
    public int getItemCount() {
        return dataManager.getWatermarkCount();
    }
}
