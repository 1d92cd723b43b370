/*
 * Hands its held value back as the view: createView casts value to View and returns null while
 * value is unset. doLoad and render do nothing.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;

public class ViewSource extends ValueSource {
    @Override
    public View createView(Context context, @LayoutRes int layoutRes, ViewGroup parent) {
        return (View) value;
    }

    @Override
    public void render() {

    }

    @Override
    public void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback) {

    }

    @Override
    public void destroy() {
        if (value != null) {
        }
    }
}
