/*
 * Shows the about screen: a toolbar with an up arrow, the app's version name, and two text rows
 * that each open a fixed web address in WebActivity. BaseActivity supplies the layout through
 * getLayoutResId and then calls initViews and initData. Every click registered here goes to the
 * single onClick, which picks a URL by view id.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        // The up arrow, the title and the navigation listener are set only when an action bar
        // exists; without one the toolbar has no back action.
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.about_us);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override protected int getLayoutResId() {
        return R.layout.activity_about_us;
    }

    @Override protected void initViews() {
        initToolbar();
        findViewById(R.id.tv_facebook).setOnClickListener(this);
        findViewById(R.id.tv_policy).setOnClickListener(this);
        // Appending an empty string turns a null version name into the text "null" instead of
        // passing null to setText.
        String version = com.fenmeza.jbase.util.AppUtils.getVersionName() + "";
        ((TextView)findView(R.id.tv_version)).setText(version);
    }

    @Override protected void initData() {
    }

    @Override
    public void onClick(View v) {
        String url = null;
        int id = v.getId();
        if (id == R.id.tv_facebook) {
            url = "https://www.facebook.com/ExamplePage";
        } else if (id == R.id.tv_policy) {
            url = "http://app.example/privacy.html";
        } else if (id == R.id.title_bar_back ){
            finish();
        }

        // isEmpty also covers a null url, so only the two link rows ever reach WebActivity.
        if (!TextUtils.isEmpty(url)) {
            WebActivity.openUrl(this, url);
        }
    }
}
