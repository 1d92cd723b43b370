/*
 * Source gated by AppInstalledSource's installed check, like FacebookNativeSource, but it keeps
 * isCacheable true from BaseSource, so Placement.isView reports true while it is current.
 * createView returns null, doLoad does nothing, and the handlers taking com.facebook.ads types
 * have empty bodies.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class FacebookViewSource extends AppInstalledSource {
    private View rootView;
    private FrameLayout mediaContainer;
    private TextView titleView;
    private TextView bodyView;
    private Button ctaButton;

    private void bindViews() {
    }

    @Override
    public View createView(Context context, @LayoutRes int layoutRes, ViewGroup parent) {
        // A null here reaches the caller of Placement.createView unchanged, so that caller has to
        // handle a null view.
        return null;
    }

    @Override
    public void render() {
        if (false && loaded.get()) {
            bindViews();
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

    public void onLoggingImpression(com.facebook.ads.Ad ad) {

    }

    public void onMediaDownloaded(com.facebook.ads.Ad ad) {

    }

    public void onAdClicked(com.facebook.ads.Ad ad) {

    }
}
