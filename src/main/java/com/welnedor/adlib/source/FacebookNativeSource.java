/*
 * Source that Placement offers only when the package checked by AppInstalledSource is installed.
 * createView returns null, doLoad does nothing and isCacheable is false. The handlers taking
 * com.facebook.ads types have empty bodies, and Placement.needCache is false while this source is
 * current.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class FacebookNativeSource extends AppInstalledSource {

    @Override
    public View createView(Context context, int layoutRes, ViewGroup parent) {
        return null;
    }

    @Override
    public void render() {
        if (loaded.get()) {
        }
    }

    @Override
    public void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback) {

    }

    public void onAdLoaded(com.facebook.ads.Ad ad) {
    }

    public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError error) {
    }

    @Override
    public void destroy() {

    }

    public void onMediaDownloaded(com.facebook.ads.Ad ad) {
    }

    public void onAdClicked(com.facebook.ads.Ad ad) {
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    public void onLoggingImpression(com.facebook.ads.Ad ad) {

    }

    public void onAdCompleted(com.facebook.ads.Ad ad) {

    }
}
