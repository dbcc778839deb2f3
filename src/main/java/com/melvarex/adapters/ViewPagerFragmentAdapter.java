/*
 * Supplies ViewPager2 pages. The page count is the number of titles added, and each fragment comes
 * from a delegate, so the titles and the delegate must agree on how many pages exist.
 */
package com.melvarex.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFragmentAdapter extends FragmentStateAdapter {

    /**
     * Only its size is used here, as the page count.
     */
    private final List<String> mFragmentTitleList = new ArrayList<>();
    private ViewPagerFragmentDelegate viewPagerFragmentDelegate;

    public ViewPagerFragmentAdapter(@NonNull final Fragment fragment) {
        super(fragment);
    }

    public void setViewPagerFragmentDelegate(ViewPagerFragmentDelegate viewPagerFragmentDelegate) {
        this.viewPagerFragmentDelegate = viewPagerFragmentDelegate;
    }

    public void addFragmentTitle(final String fragmentName) {
        mFragmentTitleList.add(fragmentName);
    }

    @NonNull
    @Override
    public Fragment createFragment(final int position) {
        // FragmentStateAdapter calls this when a page is first needed. Without a delegate, it
        // returns an empty Fragment instead of null, which the NonNull return forbids.
        if (viewPagerFragmentDelegate == null) return new Fragment();
        return viewPagerFragmentDelegate.getFragmentForIndex(position);
    }

    @Override
    public int getItemCount() {
        return mFragmentTitleList.size();
    }

    public interface ViewPagerFragmentDelegate {
        Fragment getFragmentForIndex(int index);
    }
}
