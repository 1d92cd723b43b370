package com.milelia.screenshot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.adsdk.model.AdItem;

final class OverlayCloseClickListener implements View.OnClickListener {
    final ViewGroup container;
    final WindowManager windowManager;
    final Context context;
    final AdItem placeholder;

    OverlayCloseClickListener(final ViewGroup container, final WindowManager wm, final Context context, final AdItem placeholder) {
        this.container = container;
        this.windowManager = wm;
        this.context = context;
        this.placeholder = placeholder;
    }

    @Override
    public void onClick(View view) {
        AdOverlayHelper.handleAdAction(container, windowManager, context, placeholder);
    }
}
