package com.milelia.screenshot;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.adsdk.model.AdItem;

/**
 * Shows an ad of the overlay ad SDK as a popup window over other apps, and takes it away again.
 */
final class AdOverlayHelper {
    /** True once the popup has been swiped or clicked away. */
    static boolean dismissed;
    /** Left at 0: the views' touch and draw code then take their plain branches. */
    static int branchFlag;

    /**
     * Adds a swipe-to-dismiss popup with a close button for the ad; a click on the popup takes the
     * ad's action, BACK or the close button removes it.
     */
    static void showPopup(final Context context, AdItem item) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final BackKeySwipeLayout popup = new BackKeySwipeLayout(context, wm);
        RoundedImageView close = new RoundedImageView(context);
        close.setOnClickListener(new OverlayRemoveClickListener(popup, wm, context));
        popup.addView(close);
        popup.setOnClickListener(new OverlayCloseClickListener(popup, wm, context, item));
        popup.setDismissListener(new DismissCallback() {
            @Override
            public void onDismiss() {
                dismissOverlay(popup, wm, context);
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        dismissed = false;
        wm.addView(popup, params);
    }

    /** The ad item carries no action of its own here, so taking it closes the popup. */
    static void handleAdAction(ViewGroup container, WindowManager wm, Context context, AdItem item) {
        dismissOverlay(container, wm, context);
    }

    static void dismissOverlay(ViewGroup container, WindowManager wm, Context context) {
        dismissed = true;
        hideGroup(container, wm);
    }

    static void hideGroup(View group, WindowManager wm) {
        if (group.isAttachedToWindow()) {
            wm.removeView(group);
        }
    }
}
