package com.milelia.screenshot;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * The gestures of a GestureTouchListener: it takes every gesture that starts on its view.
 */
final class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    final GestureTouchListener listener;

    GestureHandler(GestureTouchListener listener, EmptyMarker tag) {
        this.listener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
}
