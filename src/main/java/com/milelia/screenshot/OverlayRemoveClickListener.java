package com.milelia.screenshot;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

final class OverlayRemoveClickListener implements View.OnClickListener {
    final ViewGroup container;
    final WindowManager windowManager;
    final Context context;

    OverlayRemoveClickListener(final ViewGroup container, final WindowManager wm, final Context context) {
        this.container = container;
        this.windowManager = wm;
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        AdOverlayHelper.dismissOverlay(container, windowManager, context);
    }
}
