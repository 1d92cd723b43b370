package com.milelia.screenshot;

import android.content.Context;

import com.adsdk.model.AdItem;

final class DelayedStartRunnable implements Runnable {
    final Context context;
    final AdItem placeholder;

    DelayedStartRunnable(Context context, AdItem placeholder) {
        this.context = context;
        this.placeholder = placeholder;
    }

    @Override
    public void run() {
        AdOverlayHelper.showPopup(context, placeholder);
    }
}
