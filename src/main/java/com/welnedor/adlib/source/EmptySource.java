/*
 * Source that produces nothing. createView returns null and doLoad does nothing, so no callback
 * fires. isCacheable is false, so Placement.isView reports false while this is the current unit.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class EmptySource extends ValueSource {
    @Override
    public View createView(Context context, int layoutRes, ViewGroup parent) {
        return null;
    }

    @Override
    public void render() {
    }

    @Override
    public void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback) {

    }

    @Override
    public boolean isCacheable() {
        return false;
    }
}
