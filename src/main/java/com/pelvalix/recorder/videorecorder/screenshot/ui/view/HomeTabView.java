/*
 * Builds one tab cell per page of a ViewPager's adapter and keeps the cells' selected state in
 * step with the pager. setupWithViewPager needs the pager to have its adapter already; it rebuilds
 * all cells, wires each cell's tap to its page, and listens for page changes so a swipe also moves
 * the selection. The selected state is what drives the title colour.
 */
package com.pelvalix.recorder.videorecorder.screenshot.ui.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvalix.recorder.videorecorder.screenshot.R;

/**
 * Home's bottom tabs: one cell per page of a ViewPager, with the icon its adapter gives through
 * {@link IconProvider} and the page title. A tap selects the page; the current page's cell is
 * selected.
 */
public class HomeTabView extends LinearLayout {
    /**
     * Blue when the cell is selected, grey otherwise; the empty state set matches any state, so it
     * has to come last.
     */
    private static final ColorStateList TITLE_COLORS = new ColorStateList(
            new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xFF1E88E5, 0xFF757575});

    public HomeTabView(Context context) {
        this(context, null);
    }

    public HomeTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setupWithViewPager(final ViewPager viewPager) {
        // Old cells are removed first, so a second call still leaves one cell per page.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = inflater.inflate(R.layout.home_tab_view, this, false);
            // An adapter that does not implement IconProvider leaves the icon as the layout
            // inflated it.
            if (adapter instanceof IconProvider) {
                ((ImageView) tab.findViewById(R.id.home_tab_icon)).setImageResource(((IconProvider) adapter).getTabIcon(i));
            }
            TextView title = tab.findViewById(R.id.home_tab_title);
            title.setText(adapter.getPageTitle(i));
            title.setTextColor(TITLE_COLORS);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab);
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        // Marks the pager's starting page, since onPageSelected reports only later changes.
        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }

    public ImageView getTabIconView(int index) {
        View tab = getChildAt(index);
        // An index past the last cell gives null instead of throwing.
        return tab == null ? null : (ImageView) tab.findViewById(R.id.home_tab_icon);
    }

    public interface IconProvider {
        int getTabIcon(int position);
    }
}
