package com.pelvalix.recorder.videorecorder.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * StartApp's hands on the app's overlay windows (the floating ball, its menu and close target, the
 * drawing and camera overlays): finds their views by id name, tag or class name, touches them,
 * draws them over the screen picture and prints them. The app's tests touch the overlay windows
 * through it too.
 */
public final class OverlayWindows {

    private OverlayWindows() {
    }

    /**
     * "NAME" taps the view, "~NAME" long-presses it, "swipe:NAME" strokes across its middle (from a
     * quarter to three quarters of its width), "drag:NAME>TARGET" drags it onto the middle of the
     * view TARGET or to the screen point X:Y.
     */
    public static void touch(String touch) {
        boolean swipe = touch.startsWith("swipe:");
        boolean drag = touch.startsWith("drag:");
        String[] names = touch.replaceFirst("^(swipe:|drag:|~)", "").split(">");
        View view = find(names[0]);
        if (view == null) {
            throw new IllegalArgumentException("no view " + names[0] + " in the overlay windows");
        }
        if (touch.startsWith("~")) {
            view.performLongClick();
            return;
        }
        if (!swipe && !drag && view.hasOnClickListeners()) {
            view.performClick();
            return;
        }
        float[] from = center(view);
        float[] to = from;
        if (swipe) {
            to = new float[]{from[0] + view.getWidth() / 4f, from[1]};
            from = new float[]{from[0] - view.getWidth() / 4f, from[1]};
        } else if (drag) {
            String[] point = names[1].split(":");
            to = point.length == 2 ? new float[]{Float.parseFloat(point[0]), Float.parseFloat(point[1])} : center(find(names[1]));
        }
        View window = view.getRootView();
        long t = SystemClock.uptimeMillis();
        send(window, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int i = 1; from != to && i <= 10; i++) {
            send(window, MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from[0] + (to[0] - from[0]) * i / 10, from[1] + (to[1] - from[1]) * i / 10, 0));
        }
        send(window, MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to[0], to[1], 0));
    }

    /**
     * The event at a point of the screen (its raw place) goes to the window, in the window's own
     * coordinates.
     */
    private static void send(View window, MotionEvent event) {
        int[] origin = origin(window);
        event.offsetLocation(-origin[0], -origin[1]);
        window.dispatchTouchEvent(event);
    }

    /**
     * Draws the shown overlay windows where they are on the screen, dimming behind the ones that
     * dim.
     */
    static void draw(Canvas canvas) {
        for (View window : windows(true)) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            int[] origin = origin(window);
            canvas.save();
            canvas.translate(origin[0], origin[1]);
            canvas.scale(window.getScaleX(), window.getScaleY(), window.getWidth() / 2f, window.getHeight() / 2f);
            canvas.saveLayerAlpha(null, (int) (params.alpha * window.getAlpha() * 255));
            window.draw(canvas);
            canvas.restore();
            canvas.restore();
        }
    }

    /**
     * Prints each shown overlay window with its place, and the texts and descriptions shown in it.
     */
    static void print() {
        for (View window : windows(true)) {
            List<String> texts = new ArrayList<>();
            collect(window, texts);
            int[] origin = origin(window);
            System.out.println("overlay: " + window.getClass().getSimpleName() + " at " + origin[0] + "," + origin[1]
                    + " " + window.getWidth() + "x" + window.getHeight() + " " + texts);
        }
    }

    private static List<View> windows(boolean shownOnly) {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        List<View> windows = new ArrayList<>();
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            // Dialogs of that type are the screen's (StartApp draws the shown one).
            if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && !window.getClass().getSimpleName().equals("DecorView")
                    && (!shownOnly || window.getVisibility() == View.VISIBLE)) {
                windows.add(window);
            }
        }
        return windows;
    }

    /**
     * The view of that id name, tag or class in the overlay windows, shown or not; null if none.
     */
    public static View find(String name) {
        for (View window : windows(false)) {
            View view = find(window, name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    private static View find(View view, String name) {
        if (name.equals(view.getTag()) || name.equals(view.getClass().getSimpleName())
                || (view.getId() > 0 && name.equals(view.getResources().getResourceEntryName(view.getId())))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The middle of the view on the screen; a hidden view is where it would show.
     */
    private static float[] center(View view) {
        int[] origin = origin(view.getRootView());
        int[] inWindow = new int[2];
        view.getLocationInWindow(inWindow);
        return new float[]{origin[0] + inWindow[0] + view.getMeasuredWidth() / 2f, origin[1] + inWindow[1] + view.getMeasuredHeight() / 2f};
    }

    /**
     * The window's top left corner on the screen, as its gravity and offsets place it.
     */
    private static int[] origin(View window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        DisplayMetrics screen = window.getResources().getDisplayMetrics();
        Rect frame = new Rect();
        Gravity.apply(params.gravity, window.getWidth(), window.getHeight(),
                new Rect(0, 0, screen.widthPixels, screen.heightPixels), params.x, params.y, frame);
        return new int[]{frame.left, frame.top};
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getContentDescription() != null) {
            texts.add(view.getContentDescription().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
