/*
 * Wraps a child screen's content under a toolbar whose back arrow forwards taps to a callback the
 * owner can set. onFinishInflate looks up the toolbar and wires the arrow, so every other method
 * needs inflation to have finished first; before that the toolbar field is null. The owner then
 * sets the title, its color and any extra action buttons.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.melvarex.views.widget.BackPressedCallback;
import com.tordarex.grimper.R;

/**
 * Toolbar with a back button and a title above the content_layout container where the child
 * fragment goes. Root of full_screen_fragment_layout.
 */
public class FullscreenFragmentLayout extends LinearLayout {

    private Toolbar toolbar;
    /**
     * Read when the arrow is tapped, not at inflation, so it can be set or replaced at any point;
     * while it is null, taps on the arrow do nothing.
     */
    private BackPressedCallback backPressedCallback;

    public FullscreenFragmentLayout(Context context) {
        super(context);
    }

    public FullscreenFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenFragmentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        toolbar = findViewById(R.id.toolbar);
        // The icon is set here so that setTitleColor later finds a navigation icon to tint.
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(v -> {
            if (backPressedCallback != null) {
                backPressedCallback.onBackPressed();
            }
        });
    }

    public void setBackPressedCallback(BackPressedCallback backPressedCallback) {
        this.backPressedCallback = backPressedCallback;
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }

    /**
     * Colors the title and the back arrow.
     */
    public void setTitleColor(int color) {
        toolbar.setTitleTextColor(color);
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // mutate() gives this toolbar its own drawable state, so the color filter does not
            // reach other users of the same arrow resource; SRC_ATOP tints only the arrow's opaque
            // pixels.
            navigationIcon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void addToolbarButton(int id, int iconRes, String description, MenuItem.OnMenuItemClickListener menuItemClickListener) {
        // Each call adds a new item, even when the id is already in the menu.
        MenuItem menuItem = toolbar.getMenu().add(Menu.NONE, id, Menu.NONE, description);
        menuItem.setIcon(iconRes);
        // Always shown as an icon in the bar, never moved into the overflow menu.
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setOnMenuItemClickListener(menuItemClickListener);
    }
}
