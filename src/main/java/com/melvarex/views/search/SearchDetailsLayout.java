/*
 * A frame layout that sets up a floating back button and a grid RecyclerView once inflation
 * finishes, and forwards back presses and item clicks to a weakly held callback. On API 35 and
 * above, the back button's margins are recomputed after a post so that the root window insets can
 * be read, placing it below the status bar and clear of the side gesture areas. In the grid, page
 * items take one cell and every other view type fills a whole row. Position 0 is treated as the
 * header, both by getHeaderView and by the click handler, which ignores it.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

public class SearchDetailsLayout extends FrameLayout {

    /**
     * Held weakly so this view does not keep the callback's owner alive. Every use checks get()
     * for null first.
     */
    private WeakReference<SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

    private RecyclerView recyclerView;

    public SearchDetailsLayout(Context context) {
        super(context);
    }

    public SearchDetailsLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsLayout(@NonNull Context context, @Nullable AttributeSet attrs,
                               @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        FloatingActionButton backButtonFloatingActionButton =
                findViewById(R.id.fab);
        // The reference is read when the click happens, so a callback set after this listener is
        // attached is still reached.
        backButtonFloatingActionButton.setOnClickListener(v -> {
            if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
            }
        });

        // Below API 35 (VANILLA_ICE_CREAM), the margins from the layout are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Posting defers the read until the view is attached, when getRootWindowInsets can
            // return non-null insets. If it is still null, the margins are left as they were.
            backButtonFloatingActionButton.post(() -> {
                WindowInsetsCompat rootWindowInsets =
                    ViewCompat.getRootWindowInsets(backButtonFloatingActionButton);

                if (rootWindowInsets != null) {
                    Insets systemBarsInsets = rootWindowInsets.getInsets(
                        WindowInsetsCompat.Type.statusBars()
                    );
                    Insets systemGesturesInsets = rootWindowInsets.getInsets(
                        WindowInsetsCompat.Type.systemGestures()
                    );
                    int statusBarHeight = systemBarsInsets.top;
                    int leftGestureInset = systemGesturesInsets.left;
                    int rightGestureInset = systemGesturesInsets.right;

                    // For example, at density 2.75 this is 44 px, so a 24 px status bar gives a
                    // top margin of 68 px.
                    int personalizedMargin = dpToPx(16);

                    ViewGroup.MarginLayoutParams params =
                        (ViewGroup.MarginLayoutParams) backButtonFloatingActionButton.getLayoutParams();
                    params.topMargin = statusBarHeight + personalizedMargin;
                    params.setMarginStart(leftGestureInset + personalizedMargin);
                    params.setMarginEnd(rightGestureInset + personalizedMargin);

                    // The params must be reassigned so that the changed margins trigger a new
                    // layout pass.
                    backButtonFloatingActionButton.setLayoutParams(params);
                }
            });
        }

        recyclerView = findViewById(R.id.recycler_view);

        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnsCount);
        // The lookup reads the adapter each time it is asked, so an adapter must be set before the
        // grid lays out. With 3 columns, a header takes a full row and the pages after it fill
        // rows of three.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = recyclerView.getAdapter().getItemViewType(position);
                return viewType == SearchDetailsAdapter.VIEW_TYPE_PAGE ?
                        1 :
                        columnsCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        // Clicks are detected by this one touch listener, not by listeners on each item view, and
        // it reports adapter positions.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), onRecycledItemClickListener)
        );

        int spacingInPixels = Utils.computeSpacingForIssueGridView(getContext());
        EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(spacingInPixels, EqualSpacingItemDecoration.GRID);
        recyclerView.addItemDecoration(itemDecoration);

        // This resets the reference to empty, which discards any callback set before inflation
        // finished. The callback must therefore be set afterwards.
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Rounds instead of truncating, so 16 dp at density 1.5 gives 24 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    public void setSearchDetailsLayoutCallback(SearchDetailsLayoutCallback searchDetailsLayoutCallback) {
        this.searchDetailsLayoutCallbackWeakReference = new WeakReference<>(searchDetailsLayoutCallback);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Returns the view at position 0 only while it is laid out. findViewByPosition returns null
     * once it has scrolled away, and the cast assumes that position holds a
     * SearchDetailsHeaderView.
     */
    public SearchDetailsHeaderView getHeaderView() {
        return (SearchDetailsHeaderView)
                recyclerView.getLayoutManager().findViewByPosition(0);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
        new RecyclerItemClickListener.OnRecycledItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (position != 0) { // The header is not clickable
                    // The raw adapter position is passed on, so index 1 is the first item after
                    // the header.
                    if (searchDetailsLayoutCallbackWeakReference.get() != null) {
                        searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
                    }
                }
            }

            // Long presses produce no callback.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        };

    /**
     * onItemClickedAtIndex never receives 0. onBackButtonPressed comes only from the floating
     * button.
     */
    public interface SearchDetailsLayoutCallback {
        void onItemClickedAtIndex(int index);
        void onBackButtonPressed();
    }
}
