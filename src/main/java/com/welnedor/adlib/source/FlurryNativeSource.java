/*
 * Inflates a native ad layout and keeps references to its parts for render to fill; doLoad does
 * nothing. It is a SessionSource whose canLoad returns true, so Placement.load never skips it, and
 * needCache is false while it is current. isCacheable stays true from BaseSource.
 */
package com.welnedor.adlib.source;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.adlib.R;

public class FlurryNativeSource extends SessionSource {
    private View rootView;
    private ImageView iconView;
    private FrameLayout mediaContainer;
    private ImageView mainImage;
    private TextView titleView;
    private TextView sourceView;
    private TextView summaryView;
    private ImageView privacyIcon;
    private Button ctaButton;

    private void bindAsset(String assetName, View targetView) {
    }

    @Override
    public View createView(Context context, @LayoutRes int layoutRes, ViewGroup parent) {
        // Inflated with attachToRoot false: parent supplies the layout parameters, but the caller
        // must add rootView to a container itself. Each call replaces the stored views, so render
        // acts on the view created most recently.
        rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutRes, parent, false);
        // findViewById returns null for ids the chosen layout lacks, so sourceView, summaryView
        // and mediaContainer are null-checked before use.
        iconView = rootView.findViewById(R.id.ad_icon);
        titleView = rootView.findViewById(R.id.ad_title);
        sourceView = rootView.findViewById(R.id.ad_source);
        if (sourceView != null) {
            sourceView.setVisibility(View.VISIBLE);
        }
        privacyIcon = rootView.findViewById(R.id.ad_privacy_icon);
        // If one of these three lookups throws, the remaining assignments are skipped and those
        // fields keep the values they held before.
        try {
            summaryView = rootView.findViewById(R.id.ad_text);
            mainImage = rootView.findViewById(R.id.ad_main_flurry);
            mediaContainer = rootView.findViewById(R.id.ad_main_flurry_media);
        } catch (Exception ignored) {
        }
        ctaButton = rootView.findViewById(R.id.ad_cta);
        return rootView;
    }

    @Override
    public void render() {
        try {
            if (false) {
                bindAsset("headline", titleView);
                if (sourceView != null) {
                    bindAsset("source", sourceView);
                }
                if (summaryView != null) {
                    bindAsset("summary", summaryView);
                }
                if (false && mediaContainer != null) {
                    bindAsset("videoUrl", mediaContainer);
                }
                if (false) {
                    bindAsset("secHqImage", mainImage);
                    bindAsset("secHqImage", iconView);
                } else if (false) {
                    bindAsset("secImage", mainImage);
                    bindAsset("secImage", iconView);
                }
                bindAsset("secHqBrandingLogo", privacyIcon);
                bindAsset("callToAction", ctaButton);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void doLoad(Context context, String unitId, String unitName, int width, int height, LoadCallback callback) {
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the same result as the BaseSource default, so Placement tries this unit whenever it
     * reaches it.
     */
    @Override
    public boolean canLoad(Context context) {
        return true;
    }
}
