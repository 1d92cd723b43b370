/*
 * Stand-in for the outside overlay ad SDK (com.adsdk): told when an ad image has been loaded.
 */
package com.adsdk.core;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
