/*
 * Base class with an empty init; Placement.needCache returns false while a subclass of it is the
 * current unit.
 */
package com.welnedor.adlib.source;

import android.content.Context;

public abstract class SessionSource extends BaseSource {
    private volatile static boolean sessionStarted;

    @Override
    public void init(Context context) {
    }

    public void onSessionStarted() {
    }
}
