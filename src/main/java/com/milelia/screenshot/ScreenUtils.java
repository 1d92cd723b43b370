/*
 * Reads the screen density, pixels per dp, from the context's resources.
 */
package com.milelia.screenshot;

import android.content.Context;

final class ScreenUtils {

    static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }
}
