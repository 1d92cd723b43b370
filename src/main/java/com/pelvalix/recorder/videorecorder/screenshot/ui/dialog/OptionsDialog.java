/*
 * Shows the base dialog's data array as a single-choice list under a title, keeping the checked
 * index in selected. setSelected may come before or after initView: before, the index waits in
 * selected and initView checks it once the list exists; after, the list is checked at once. A tap
 * records the position, closes the dialog and only then hands the listener the item's text and
 * index.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeza.jbase.dialog.BaseDialog;
import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * A titled single-choice list. Tapping an item closes the dialog and reports the item.
 */
public class OptionsDialog extends BaseDialog<String[]> implements AdapterView.OnItemClickListener {
    private String title;
    /**
     * Stays -1 until setSelected or a tap sets it, meaning no item has been chosen yet.
     */
    private int selected = -1;
    private ListView listView;
    private OnItemClickListener listener;

    public OptionsDialog(Activity activity, String title, String[] items) {
        super(activity, items);
        this.title = title;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSelected(int index) {
        selected = index;
        if (listView != null) {
            listView.setItemChecked(index, true);
        }
    }

    @Override protected int getLayoutResId() {
        return R.layout.dialog_options;
    }

    @Override protected void initView(View contentView) {
        ((TextView) contentView.findViewById(R.id.tv_title)).setText(title);
        listView = contentView.findViewById(R.id.options_list);
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_single_choice, data));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(selected, true);
        listView.setOnItemClickListener(this);
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selected = position;
        // Dismissing comes before the callback, so the listener always runs with this dialog
        // already closed.
        dismiss();
        if (listener != null) {
            listener.onItemClick(data[position], position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(String option, int index);
    }
}
