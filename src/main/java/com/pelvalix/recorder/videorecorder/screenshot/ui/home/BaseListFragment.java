package com.pelvalix.recorder.videorecorder.screenshot.ui.home;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A Home tab: inflates getLayoutId, then initViews binds the views; a double tap on Home's
 * toolbar calls scrollToTop.
 */
public abstract class BaseListFragment extends Fragment {

    private View contentView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return contentView;
    }

    public <T extends View> T findView(int id) {
        return contentView.findViewById(id);
    }

    protected abstract int getLayoutId();

    protected abstract void initViews();

    public abstract void scrollToTop();
}
