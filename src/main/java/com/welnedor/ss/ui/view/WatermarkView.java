/*
 * Hosts watermark item views and tracks them in two lists, stickers and overlays, where each entry
 * links an EditDataManager.PlacedWatermark to its view. Only one item is selected at a time, and
 * it is raised above its siblings. Closing an item unlinks it from its list, removes the matching
 * EditDataManager entry by list position, detaches the view and calls releaseBitmap on it.
 * setProgress shows or hides the entry at a given list position according to its timing window.
 */
package com.welnedor.ss.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.welnedor.ss.data.EditDataManager;
import com.welnedor.ss.ui.view.watermark.WatermarkTheItemView;

import java.util.ArrayList;

public class WatermarkView extends RelativeLayout implements
        WatermarkTheItemView.OnSelectListener,
        WatermarkTheItemView.OnCloseBtnClickListener {

    private WatermarkTheItemView selectedView;

    /**
     * Entries are addressed by position; both setProgress and onCloseButtonClick use these
     * indexes.
     */
    private ArrayList<EditDataManager.PlacedWatermark> stickerItems;
    private ArrayList<EditDataManager.PlacedWatermark> overlayItems;

    public WatermarkView(Context context) {
        super(context);
        initLists();
    }

    public WatermarkView(Context context,
                         AttributeSet attrs) {
        super(context, attrs);
        initLists();
    }

    public WatermarkView(Context context,
                         AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLists();
    }

    private void initLists() {
        stickerItems = new ArrayList<EditDataManager.PlacedWatermark>();
        overlayItems = new ArrayList<EditDataManager.PlacedWatermark>();
    }

    @Override
    public void onSelected(WatermarkTheItemView theItemView) {
        // Selecting the current item again does nothing; otherwise the previous item is deselected
        // and the new one is drawn above the rest.
        if (selectedView != theItemView) {
            if (null != selectedView)
                selectedView.setItemSelected(false);
            this.bringChildToFront(theItemView);
            selectedView = theItemView;
        }
    }

    @Override
    public void onCloseButtonClick(WatermarkTheItemView closedView) {
        // Stickers are searched first; overlays are searched only when no sticker holds the view.
        boolean isSticker = false;
        for (int i = 0; i < stickerItems.size(); i++) {
            EditDataManager.PlacedWatermark item = stickerItems.get(i);
            if (item.getView() == closedView) {
                isSticker = true;
                item.setView(null);
                stickerItems.remove(item);

                // Removes by the position i the item had in the sticker list.
                EditDataManager.getInstance().removeWatermark(i);

                break;
            }
        }

        if (!isSticker) {
            for (int i = 0; i < overlayItems.size(); i++) {
                EditDataManager.PlacedWatermark item = overlayItems.get(i);
                if (item.getView() == closedView) {
                    item.setView(null);
                    overlayItems.remove(item);

                    // Same call, this time with the position in the overlay list.
                    EditDataManager.getInstance().removeWatermark(i);

                    break;
                }
            }
        }

        // The view is removed and releaseBitmap is called even when neither list held it.
        removeView(closedView);
        closedView.releaseBitmap();
    }

    /**
     * segment picks the entry at that position in each list; an index past a list's end leaves
     * that list untouched. progress is in ms and is compared with timing in seconds.
     */
    public void setProgress(int segment, int progress) {
        if (stickerItems.size() > segment) {
            EditDataManager.PlacedWatermark item = stickerItems.get(segment);
            if (item != null && item.getView() != null) {
                if (item.isTimed()) {
                    float startTime = item.getTiming().getStartTime();
                    float duration = item.getTiming().getDuration();
                    float cTime = progress / 1000.0f;
                    // Stickers get half a second of margin on each side: start 2.0 s with duration
                    // 1.0 s shows the sticker from 1500 to 3500 ms.
                    if (cTime >= startTime - 0.5f && cTime <= startTime + duration + 0.5f) {
                        item.getView().setVisibility(VISIBLE);
                    } else {
                        item.getView().setVisibility(GONE);
                    }
                } else {
                    // An untimed entry is always visible.
                    item.getView().setVisibility(VISIBLE);
                }
            }
        }
        if (overlayItems.size() > segment) {
            EditDataManager.PlacedWatermark item = overlayItems.get(segment);
            if (item != null && item.getView() != null) {
                if (item.isTimed()) {
                    float startTime = item.getTiming().getStartTime();
                    float duration = item.getTiming().getDuration();
                    float cTime = progress / 1000.0f;
                    // Overlays use the exact window: the same timing shows them from 2000 to 3000
                    // ms.
                    if (cTime >= startTime && cTime <= startTime + duration) {
                        item.getView().setVisibility(VISIBLE);
                    } else {
                        item.getView().setVisibility(GONE);
                    }
                } else {
                    item.getView().setVisibility(VISIBLE);
                }
            }
        }
    }

}
