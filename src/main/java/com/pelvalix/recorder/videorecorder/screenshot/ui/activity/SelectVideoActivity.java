/*
 * Hosts a video picker with up to two lists: the app list is always added, while a local list plus
 * a tab strip with a sliding indicator appear only when the "has_local" extra is true, its
 * default. The start overloads fill the extras that initViews reads. Tab clicks go through
 * switchTab, which keeps currentTab, the tab selection, the indicator position and the visible
 * fragment in step. An OK result from any activity started from here closes the picker, and the
 * toolbar save item forwards to the app list's save.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmeza.jbase.util.ViewUtils;
import com.pelvalix.recorder.videorecorder.screenshot.R;
import com.pelvalix.recorder.videorecorder.screenshot.helper.LocalVideoManager;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.AppVideoFragment;
import com.pelvalix.recorder.videorecorder.screenshot.ui.home.LocalVideoFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectVideoActivity extends BaseActivity implements View.OnClickListener {

    private TextView appAudioTab;
    private TextView localAudioTab;
    private View indicator;
    /**
     * Index into fragments of the list on screen; it starts at 0, matching the only fragment added
     * in initViews.
     */
    private int currentTab;
    private Toolbar toolbar;

    /**
     * Index 0 is always the app list and index 1 exists only when hasLocal is true; switchTab
     * reads it by tab number.
     */
    private List<Fragment> fragments;
    private int selectType;
    private boolean hasLocal;

    /**
     * Shorter overloads default hasLocal to true and then requestCode to -1, so they launch
     * without asking for a result.
     */
    public static void start(Activity context, int selectType) {
        start(context, selectType, true);
    }

    public static void start(Activity ctx, int type, boolean hasLocal) {
        start(ctx, type, hasLocal, -1);
    }

    public static void start(Activity ctx, int type, boolean hasLocal, int requestCode) {
        Intent intent = new Intent(ctx, SelectVideoActivity.class);
        intent.putExtra("select_type", type);
        intent.putExtra("has_local", hasLocal);
        // Zero or more uses startActivityForResult so the caller's onActivityResult fires; a
        // negative code is a plain start.
        if (requestCode >= 0) {
            ctx.startActivityForResult(intent, requestCode);
        } else {
            ctx.startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_select_video;
    }

    @Override
    protected void initViews() {
        View container = findView(R.id.indicator_container);

        Bundle bundle = getIntent().getExtras();
        // Without extras there is no select type to give the fragments, so the screen closes and
        // the return skips the rest of setup.
        if (bundle == null) {
            finish();
            return;
        }
        selectType = bundle.getInt("select_type");
        hasLocal = bundle.getBoolean("has_local", true);
        if (hasLocal) {
            appAudioTab = findView(R.id.app_audio);
            localAudioTab = findView(R.id.local_audio);
            indicator = findView(R.id.indicator);

            ViewGroup.LayoutParams params = indicator.getLayoutParams();
            // The indicator is one tab wide, half the screen; switchTab moves it by that same half
            // width times the tab index.
            params.width = ViewUtils.getDisplayMetrics().widthPixels / 2;
            indicator.setLayoutParams(params);

            appAudioTab.setOnClickListener(this);
            localAudioTab.setOnClickListener(this);
        } else {
            // With a single list the tab views stay null, and switchTab is reached only from their
            // clicks.
            container.setVisibility(View.GONE);
        }
        fragments = new ArrayList<>();

        fragments.add(AppVideoFragment.newInstance(bundle));
        if (hasLocal) {
            fragments.add(LocalVideoFragment.newInstance(bundle));
        }

        // Only the app list is added now; switchTab adds the local list the first time it is
        // chosen.
        getSupportFragmentManager().beginTransaction().add(R.id.main_content, fragments.get(0)).commit();
        toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.select_video);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void afterInit() {

    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Any OK result closes the picker, but RESULT_OK is passed back to the caller only in
        // single-list mode.
        if (resultCode == RESULT_OK) {
            if (!hasLocal) {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int switchToTab = currentTab;
        switch (view.getId()) {
            case R.id.app_audio:
                switchToTab = 0;
                break;
            case R.id.local_audio:
                switchToTab = 1;
                break;
            default:
                return;
        }
        switchTab(switchToTab);
    }

    /**
     * Example: from tab 0, a click on local_audio gives tab 1, so the indicator margin becomes
     * width/2, fragment 0 is hidden and fragment 1 is added the first time or shown later, then
     * currentTab becomes 1.
     */
    private void switchTab(int tab) {
        if (tab == currentTab) {
            return;
        }
        // The save menu item only applies to the first tab
        if (selectType == AppVideoFragment.TYPE_SAVE) {
            // getItem(0) is the item from the only_save menu, which onCreateOptionsMenu inflates
            // under the same TYPE_SAVE check.
            toolbar.getMenu().getItem(0).setVisible(tab == 0);
        }

        appAudioTab.setSelected(tab == 0);
        localAudioTab.setSelected(tab == 1);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
        params.setMarginStart(ViewUtils.getDisplayMetrics().widthPixels / 2 * tab);
        indicator.setLayoutParams(params);

        Fragment show = fragments.get(tab);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (show.isAdded()) {
            ft.hide(fragments.get(currentTab)).show(fragments.get(tab));
        } else {
            ft.hide(fragments.get(currentTab));
            // If add throws, the fragment is shown instead.
            try {
                ft.add(R.id.main_content, fragments.get(tab));
            } catch (Exception e) {
                ft.show(fragments.get(tab));
            }
        }
        currentTab = tab;
        // Allowing state loss lets the switch commit even after the activity state was saved.
        ft.commitAllowingStateLoss();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectType == AppVideoFragment.TYPE_SAVE) {
            getMenuInflater().inflate(R.menu.only_save, menu);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the folder held by the shared LocalVideoManager so the next screen starts with no
        // folder selected.
        LocalVideoManager.getInstance().setCurrentFolder(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null && fragments.size() > 0) {
            // The first fragment in the manager is the app list added in initViews; save runs only
            // while it is visible, that is on the app tab.
            AppVideoFragment expandedFragment = (AppVideoFragment) fragments.get(0);
            if (expandedFragment.isVisible()) {
                expandedFragment.save();
            }
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The screen stays on only between onStart and onPause.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
