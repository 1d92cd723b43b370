/*
 * Binds the subtitle templates held by EditDataManager into layout_subtitle_item cells. Each cell
 * paints its sample in the template's text and band colours. Selection is read from and stored in
 * the manager through EditChoiceAdapter's tap handling.
 */
package com.welnedor.ss.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.welnedor.ss.data.EditDataManager;

/**
 * The list of subtitle templates that EditDataManager holds, each shown as a sample in its colours;
 * the selected one is highlighted.
 */
public class SubtitleAdapter extends EditChoiceAdapter {

    public SubtitleAdapter(Context context, EditDataManager dataManager) {
        super(context, dataManager, R.layout.layout_subtitle_item);
    }

    @Override
    int getSelected() {
        // The selection is read from the manager on every bind, so a change made elsewhere shows
        // on the next refresh.
        return dataManager.getSelectedSubtitle();
    }

    @Override
    void setSelected(int position) {
        dataManager.setSelectedSubtitle(position);
    }

    @Override
    void bind(View cell, int position) {
        EditDataManager.SubtitleItem item = dataManager.getSubtitle(position);
        TextView sample = cell.findViewById(R.id.subtitle_sample);
        // Only the colours differ from one cell to the next.
        sample.setTextColor(item.getTextColor());
        sample.setBackgroundColor(item.getBackgroundColor());
    }

    @Override
    public int getItemCount() {
        return dataManager.getSubtitleCount();
    }
}
