/*
 * Hosts a toolbar and a child search fragment in the content area, with the toolbar titled by a
 * string the caller supplies. newInstance puts the title into the arguments, and
 * onSaveInstanceState writes it back under the same key. onCreateView then takes it from saved
 * state when there is any, else from the arguments, so the title outlives recreation. From API 35
 * the root view is padded by the system-bar insets.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.tordarex.grimper.R;

public class MCSearchParentFragment extends Fragment {

    private String title;
    /**
     * One key serves both the arguments bundle and the saved-state bundle, so either source yields
     * the title.
     */
    private static final String ARG_TITLE = "title";

    public MCSearchParentFragment() {
        // Required empty public constructor
    }

    /**
     * Build the fragment through this factory. With the bare constructor and no saved state,
     * requireArguments in onCreateView throws IllegalStateException.
     */
    public static MCSearchParentFragment newInstance(String title) {
        MCSearchParentFragment fragment = new MCSearchParentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_TITLE, title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.mc_search_parent_layout, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Scroll flags are cleared on tablets and in portrait, pinning the toolbar; only a phone
        // in landscape keeps the layout's scroll behaviour. The cast needs the toolbar to sit
        // directly in an AppBarLayout, else it throws ClassCastException.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            params.setScrollFlags(0);
        }

        // Saved state wins over the arguments; both carry the title under ARG_TITLE.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(ARG_TITLE);
        } else {
            title = requireArguments().getString(ARG_TITLE);
        }

        toolbar.setTitle(title);

        // A search fragment kept by the child manager (after a rotation, or when this view is
        // created again) stays; only the first view adds one.
        FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.findFragmentById(R.id.content_layout) == null) {
            MCSearchFragment mcSearchFragment = new MCSearchFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.content_layout, mcSearchFragment);
            // The first search fragment goes on the child back stack, so a back press inside this
            // fragment can pop it.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (viewToSetListener, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                // All four sides take the system-bar insets, and the insets are returned
                // unconsumed so child views still receive them.
                viewToSetListener.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsetsCompat;
            });
        }

        return view;
    }
}
