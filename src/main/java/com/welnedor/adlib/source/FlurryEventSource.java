package com.welnedor.adlib.source;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Event source that builds no view and is not cacheable; its load finishes synchronously.
 */
public class FlurryEventSource extends SessionSource {
    private String placementId;

    @Override
    public View createView(Context context, int layoutRes, ViewGroup parent) {
        return null;
    }

    @Override
    public void render() {

    }

    @Override
    public void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback) {
        // Keeps the unit's display name as its id, marks the source loaded immediately and tells
        // the callback.
        placementId = unitName;
        loaded.set(true);
        callback.onLoaded();
    }

    @Override
    public void destroy() {

    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
