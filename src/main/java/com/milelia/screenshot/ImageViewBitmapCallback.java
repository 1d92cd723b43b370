package com.milelia.screenshot;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.adsdk.core.ImageLoadCallback;

final class ImageViewBitmapCallback implements ImageLoadCallback {
    final ImageView adImage;

    ImageViewBitmapCallback(ImageView adImage) {
        this.adImage = adImage;
    }

    @Override
    public void onBitmapLoaded(final Bitmap bitmap) {
        adImage.setImageBitmap(bitmap);
    }
}
