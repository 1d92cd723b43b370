/*
 * Binds one ad unit's id, display name and layout resource to a BaseSource and forwards each call
 * to that source, so Placement can treat every unit in its fallback list alike. Only load and
 * createView pass the stored values through; the status and lifecycle methods delegate without
 * keeping any state of their own.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

class AdUnit {
    String unitId;
    String unitName;
    @LayoutRes
    int layoutRes;
    BaseSource source;

    public AdUnit(String unitId, String unitName, @LayoutRes int layoutRes, BaseSource source) {
        this.unitId = unitId;
        this.unitName = unitName;
        this.layoutRes = layoutRes;
        this.source = source;
    }

    public View createView(Context context, ViewGroup parent) {
        return source.createView(context, layoutRes, parent);
    }

    public void load(Context context, int width, int height, BaseSource.LoadCallback callback) {
        source.load(context, unitId, unitName, width, height, layoutRes, callback);
    }

    public void clear(View view) {
        source.clear(view);
    }

    public boolean isLoaded() {
        return source.isLoaded();
    }

    public boolean canLoad(Context context) {
        return source.canLoad(context);
    }

    public boolean isCacheable() {
        return source.isCacheable();
    }

    public void render() {
        source.render();
    }

    public void pause() {
        source.pause();
    }

    public void resume() {
        source.resume();
    }

    public void destroy() {
        source.destroy();
    }

    @Override
    public String toString() {
        return "Unit{" +
                "id='" + unitId + '\'' +
                ", name=" + unitName +
                ", source=" + source +
                '}';
    }
}
