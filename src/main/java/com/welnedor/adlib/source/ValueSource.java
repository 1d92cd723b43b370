/*
 * Base for sources that hold one value of type V; init does nothing.
 */
package com.welnedor.adlib.source;

import android.content.Context;

public abstract class ValueSource<V> extends BaseSource {
    protected V value;

    @Override
    public void init(Context context) {

    }
}
