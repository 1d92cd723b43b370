/*
 * Shows the about-ads screen, whose toolbar up arrow finishes the activity and whose ad image is
 * sized from the screen width. BaseActivity drives it through getLayoutResId and initViews, and a
 * click listener is registered on the dont_want_see_ad view.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;

public class AboutAdsActivity extends BaseActivity implements View.OnClickListener{

    @Override protected int getLayoutResId() {
        return R.layout.activity_about_ads;
    }

    @Override protected void initViews() {
        initToolbarAndAds();
    }

    private void initToolbarAndAds() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about_ads);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    finish();
                }
            });
        }

        View iv = findView(R.id.iv_ads);
        // The cast requires the image's parent to be a RelativeLayout; any other parent type
        // throws ClassCastException here.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv.getLayoutParams();
        DisplayMetrics dm = ViewUtils.getDisplayMetrics();
        // The height is 0.625 of the screen width, a 16:10 shape, truncated to whole pixels: a
        // 1080 px wide screen gives 675 px.
        lp.height = (int)(dm.widthPixels * 0.625f);
        iv.setLayoutParams(lp);
        findView(R.id.dont_want_see_ad).setOnClickListener(this);
    }

    @Override protected void initData() {

    }

    @Override public void onClick(View v) {

    }
}
