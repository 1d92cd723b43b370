package com.milelia.screenshot;

import android.content.Context;
import android.view.KeyEvent;
import android.view.WindowManager;

final class BackKeySwipeLayout extends SwipeDismissLayout {
    final WindowManager windowManager;

    BackKeySwipeLayout(Context context, WindowManager windowManager) {
        super(context);
        this.windowManager = windowManager;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            AdOverlayHelper.hideGroup(this, windowManager);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
