/*
 * Shared base for the ad sources. load runs a one-time init, resets the loaded flag and stores the
 * callback, then checks its inputs before handing off to the subclass's doLoad. Subclasses report
 * a result by setting loaded and calling the callback. Placement reads isLoaded, canLoad and
 * isCacheable to pick and show a unit.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseSource {
    // enables error logging of failed loads
    protected static boolean debugEnabled;
    protected String tag;
    /**
     * Set back to false at the start of each load, so isLoaded stays false while a new load runs
     * or after its inputs are rejected.
     */
    protected AtomicBoolean loaded = new AtomicBoolean(false);
    protected LoadCallback callback;
    private boolean initialized;

    BaseSource() {
        tag = getClass().getSimpleName();
    }

    public abstract View createView(Context context, @LayoutRes int layoutRes, ViewGroup parent);

    public abstract void render();

    public void clear(View view) {

    }

    public abstract void init(Context context);

    public void load(Context context, String unitId, String unitName, int width, int height, @LayoutRes int layoutRes, LoadCallback callback) {
        // init runs before the context check, so the first call can reach init with a null
        // context. initialized is set only after init returns.
        if (!initialized) {
            init(context);
            initialized = true;
        }
        loaded.set(false);
        this.callback = callback;
        // On a null context or an empty unit id, load returns without calling the callback, so the
        // caller gets neither success nor failure.
        if (isContextInvalid(context)) {
            return;
        }
        if (isUnitIdInvalid(unitId)) {
            return;
        }
        doLoad(context, unitId, unitName, width, height, callback);
    }

    public abstract void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback);

    // returns true when the unit id is empty and loading must be skipped
    protected boolean isUnitIdInvalid(String unitId) {
        if (TextUtils.isEmpty(unitId)) {
            if (debugEnabled) {
                Log.e(tag, tag + String.format(" => load: illegal unit id <%s>", unitId));
            }
            return true;
        }
        return false;
    }

    public void destroy() {

    }

    public boolean canLoad(Context context) {
        return true;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isLoaded() {
        return loaded.get();
    }

    protected boolean isContextInvalid(Context context) {
        if (context == null) {
            if (debugEnabled) {
                Log.e(tag, tag + String.format(" => load: context is null"));
            }
            return true;
        }
        return false;
    }

    public void pause() {

    }

    public void resume() {

    }

    public interface LoadCallback {
        void onLoaded();

        void onViewReady(View view);

        void onFailed();

        void onReload();

        void onClicked();
    }

    /**
     * Leaves onLoaded abstract and gives the other four callbacks empty bodies; Placement
     * overrides four of the five.
     */
    public static abstract class LoadCallbackAdapter implements LoadCallback {
        @Override
        public void onViewReady(View view) {

        }

        @Override
        public void onFailed() {

        }

        @Override
        public void onReload() {

        }

        @Override
        public void onClicked() {

        }
    }
}
