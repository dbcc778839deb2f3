/*
 * Hosts one pager page per RSS feed, with a tab per feed title, and opens on the feed whose title
 * was passed in. onViewCreated reads the feed list from the shared data holder, builds the tab
 * titles and an adapter that creates a RssFeedListFragment for each position, then selects the
 * matching page. The selected title is saved under the same "title" key the arguments use, so
 * after recreation the saved bundle is read in place of the arguments.
 */
package com.melvarex.controllers;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.adapters.ViewPagerFragmentAdapter;
import com.melvarex.model.RssFeed;
import com.melvarex.views.rss.RssFeedParentLayout;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

public class RssFeedParentFragment extends Fragment {

    private RssFeedParentLayout rssFeedParentLayout;
    private List<RssFeed> rssFeedList;
    private String selectedRssFeedTitle;

    public static RssFeedParentFragment newInstance(String rssFeedTitle) {

        RssFeedParentFragment rssFeedParentFragment = new RssFeedParentFragment();
        Bundle arg = new Bundle();
        arg.putString("title", rssFeedTitle);
        rssFeedParentFragment.setArguments(arg);

        return rssFeedParentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rssFeedList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rssFeedParentLayout = (RssFeedParentLayout) inflater.inflate(R.layout.rss_feed_parent_layout, container, false);

        // On API 35 and later the left, top and right padding follow the system bars while the
        // bottom padding keeps its current value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(rssFeedParentLayout, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, v.getPaddingBottom());
                return insets;
            });
        }

        return rssFeedParentLayout;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("title", selectedRssFeedTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rssFeedList = GenericMagDataHolder.getSharedInstance().getRssFeedList();

        // A saved bundle takes precedence over the arguments; both hold the title under "title".
        Bundle arg = (savedInstanceState == null) ? requireArguments() : savedInstanceState;

        selectedRssFeedTitle = arg.getString("title");

        List<String> rssFeedTitleList = new ArrayList<>();

        // Stays 0 when no title matches, so an unknown title opens the first page.
        int selectedPosition = 0;

        for (RssFeed rssFeed : rssFeedList) {
            rssFeedTitleList.add(rssFeed.getTitle());
        }

        ViewPagerFragmentAdapter pagerFragmentAdapter = new ViewPagerFragmentAdapter(this);
        // Each page's fragment is created on demand from the title at that position in
        // rssFeedList.
        pagerFragmentAdapter.setViewPagerFragmentDelegate(position -> RssFeedListFragment.newInstance(rssFeedList.get(position).getTitle()));

        for (int tabIndex = 0; tabIndex < rssFeedList.size(); tabIndex++) {
            RssFeed rssFeed = rssFeedList.get(tabIndex);
            pagerFragmentAdapter.addFragmentTitle(rssFeed.getTitle());

            // If several feeds share the title, the loop keeps the last match.
            if (TextUtils.equals(rssFeed.getTitle(), selectedRssFeedTitle)) {
                selectedPosition = tabIndex;
            }
        }

        rssFeedParentLayout.fillViewWithData(rssFeedTitleList, pagerFragmentAdapter);
        // Passing false jumps to the page without a scroll animation.
        rssFeedParentLayout.getViewPager().setCurrentItem(selectedPosition, false);
    }
}
