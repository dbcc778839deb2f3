/*
 * Hosts a toolbar, a tab strip and a ViewPager2 for a feed split into several pages.
 * onFinishInflate finds the three children; fillViewWithData then sets the pager adapter, attaches
 * a TabLayoutMediator that labels each tab from titleList, and keeps the toolbar title in step
 * with the selected page. Tab labels and titles index titleList by page position, so it needs an
 * entry for every page the adapter supplies.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * Custom view used for a multi rss feed.
 */
public class RssFeedParentLayout extends CoordinatorLayout {
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager2 viewPager;

    public RssFeedParentLayout(Context context) {
        super(context);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssFeedParentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tabLayout = findViewById(R.id.tab_layout);
        toolbar = findViewById(R.id.toolbar);

        viewPager = findViewById(R.id.view_pager);
    }

    /**
     * Present the view using a title list and a viewPager adapter.
     *
     * @param titleList       list of String used in the ViewPager
     * @param viewPagerFragmentAdapter adapter of the ViewPager2
     */
    public void fillViewWithData(List<String> titleList, ViewPagerFragmentAdapter viewPagerFragmentAdapter) {
        // On tablets or in portrait the scroll flags are cleared so the toolbar stays put; the
        // cast requires the toolbar's parent to be an AppBarLayout.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams layoutParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            layoutParams.setScrollFlags(0);
        }

        // Shows the first title before any page change is reported; an empty list leaves the
        // toolbar title unchanged.
        if (!titleList.isEmpty()) {
            toolbar.setTitle(titleList.get(0));
        }

        // With one title or none the tabs are hidden, but the mediator below is still attached.
        if (titleList.size() <= 1) {
            tabLayout.setVisibility(GONE);
        }

        viewPager = findViewById(R.id.view_pager);

        viewPager.setAdapter(viewPagerFragmentAdapter);
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText(titleList.get(position))).attach();

        // Each call registers another callback, so calling fillViewWithData twice sets the title
        // twice on each page change.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                toolbar.setTitle(titleList.get(position));
            }
        });

    }

    /**
     * Returns the pager found at inflation, so it is null before onFinishInflate.
     */
    public ViewPager2 getViewPager() {
        return viewPager;
    }
}
