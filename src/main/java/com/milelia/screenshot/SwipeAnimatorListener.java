/*
 * Passes the end of the swipe-out animation on to whatever DismissCallback the layout holds at
 * that moment.
 */
package com.milelia.screenshot;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * Tells the layout's dismiss listener once the swipe-out animation has ended.
 */
final class SwipeAnimatorListener extends AnimatorListenerAdapter {
    private final SwipeDismissLayout layout;

    SwipeAnimatorListener(SwipeDismissLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // The listener is read when the animation ends, so one set after construction is still the
        // one told.
        DismissCallback listener = SwipeDismissLayout.getDismissListener(layout);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
