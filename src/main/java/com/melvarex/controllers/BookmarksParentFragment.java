/*
 * Bookmarks tab container: inflates a layout with its own toolbar and a content area, and places a
 * BookmarksFragment in that area through the child fragment manager. On tablets and in portrait
 * the toolbar's scroll flags are cleared, and on newer system versions the root view pads itself
 * by the system bar insets.
 */
package com.melvarex.controllers;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.tordarex.grimper.R;

/**
 * Bookmarks tab: hosts BookmarksFragment in a child container below its own toolbar
 */
public class BookmarksParentFragment extends Fragment {

    public BookmarksParentFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_parent_layout, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // Same toolbar behaviour as the search tab: only landscape phones keep the scroll flags
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
            // Zero scroll flags keep the toolbar fixed instead of scrolling away with the content.
            params.setScrollFlags(0);
        }
        toolbar.setTitle(R.string.bookmarks);

        // After a re-creation the child fragment is restored by the child fragment manager
        if (getChildFragmentManager().findFragmentById(R.id.content_layout) == null) {
            // Replace rather than add, so the content area only ever holds this one child.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.content_layout, new BookmarksFragment())
                    .commit();
        }

        // Only applies on API 35 and above; on older versions the root view is not padded by this
        // listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (viewToSetListener, windowInsetsCompat) -> {
                Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());
                // Padding by the system bar insets keeps the toolbar and list out from under the
                // status and navigation bars.
                viewToSetListener.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                // The insets are returned unconsumed, so child views still receive them.
                return windowInsetsCompat;
            });
        }

        return view;
    }
}
