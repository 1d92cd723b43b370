package com.milelia.screenshot;

import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

final class BackKeySwipeLayout extends SwipeDismissLayout {
    final Object windowManager;

    BackKeySwipeLayout(Context context, Object windowManager) {
        super(context);
        this.windowManager = windowManager;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AdOverlayHelper.hideGroup(this, (WindowManager) windowManager);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
