/*
 * Reaches resources, system services, layout inflation and toasts through the application rather
 * than an activity. getContext copies BaseApplication.instance into appContext again on each call,
 * so the helpers built on it can't work while that instance is still null. Toasts go through
 * runOnUiThread, which runs the work at once on the main thread and otherwise posts it to the main
 * looper.
 */
package com.fenmeza.jbase.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.fenmeza.jbase.BaseApplication;

/**
 * Resources, units, inflation, toasts and the main thread, through the application context.
 */
public final class ViewUtils {

    /** Null until {@link #init()} or the first {@link #getContext()} after the application starts. */
    public static Context appContext;

    private ViewUtils() {
    }

    public static void init() {
        appContext = BaseApplication.instance;
    }

    /**
     * Refreshing first means the result follows BaseApplication.instance even when appContext was
     * read or assigned earlier.
     */
    public static Context getContext() {
        init();
        return appContext;
    }

    public static Activity getTopActivity() {
        return BaseApplication.instance == null ? null : BaseApplication.instance.getTopActivity();
    }

    public static Resources getResources() {
        return getContext().getResources();
    }

    public static DisplayMetrics getDisplayMetrics() {
        return getResources().getDisplayMetrics();
    }

    /**
     * The full size of the default display, bars included; null when it can't be read.
     */
    public static Point getRealScreenSize() {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return null;
        }
        Point size = new Point();
        // getRealSize counts the whole display, system bars included, not just the area apps draw
        // in.
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * Works before the application exists, as static fields use it.
     */
    public static int dp2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 10dp at density 2.75 is 27.5,
        // plus 0.5 gives 28 px, while the cast alone would give 27.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getDimension(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    public static String getString(int resId) {
        return getContext().getString(resId);
    }

    public static String getString(int resId, Object... args) {
        return getContext().getString(resId, args);
    }

    public static String[] getStringArray(int resId) {
        return getResources().getStringArray(resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public static View inflate(int layoutId) {
        // With no parent, the layout_width and other layout_ attributes on the XML root take no
        // effect; the overload with a parent keeps them.
        return LayoutInflater.from(getContext()).inflate(layoutId, null);
    }

    public static View inflate(int layoutId, ViewGroup parent, boolean attachToParent) {
        // The parent's context carries its theme into the new views; the application context is
        // used only when parent is null.
        Context context = parent == null ? getContext() : parent.getContext();
        return LayoutInflater.from(context).inflate(layoutId, parent, attachToParent);
    }

    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable finishes before this returns; from another thread it
        // runs later, after any work already queued on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void showToast(final int resId) {
        showMessage(getString(resId));
    }

    public static void showLongToast(final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
            }
        });
    }

    public static void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
