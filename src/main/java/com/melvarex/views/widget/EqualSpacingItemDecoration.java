/*
 * Gives each RecyclerView item the offsets needed for equal spacing, chosen by displayMode. In
 * HORIZONTAL and VERTICAL modes every item gets spacing on its leading edge and on both cross
 * sides, and only the last item also gets it on the trailing edge, so no gap is doubled. GRID mode
 * shares the horizontal spacing across the columns of a GridLayoutManager and gives top spacing
 * only to the first row. Any other layout manager gets spacing on all four sides, and an unknown
 * mode sets nothing.
 */
package com.melvarex.views.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration giving the same spacing around every item of a list or a grid
 */
public class EqualSpacingItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int GRID = 2;

    private final int spacing;
    /**
     * Expected to be HORIZONTAL, VERTICAL or GRID; any other value falls to the default branch.
     */
    private final int displayMode;

    public EqualSpacingItemDecoration(int spacing, int displayMode) {
        this.spacing = spacing;
        this.displayMode = displayMode;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int itemCount = state.getItemCount();
        // A view with no adapter position gets no offsets set here.
        if (position == RecyclerView.NO_POSITION) {
            return;
        }

        switch (displayMode) {
            case HORIZONTAL:
                outRect.left = spacing;
                // For example, with three items and spacing 8, each item has left 8 and only item
                // 2 also has right 8, so every gap is 8 wide.
                outRect.right = position == itemCount - 1 ? spacing : 0;
                outRect.top = spacing;
                outRect.bottom = spacing;
                break;
            case VERTICAL:
                outRect.left = spacing;
                outRect.right = spacing;
                outRect.top = spacing;
                // Same scheme turned vertical: only the last item adds bottom spacing.
                outRect.bottom = position == itemCount - 1 ? spacing : 0;
                break;
            case GRID:
                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                if (layoutManager instanceof GridLayoutManager && view.getLayoutParams() instanceof GridLayoutManager.LayoutParams) {
                    GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
                    GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    int columns = gridLayoutManager.getSpanCount();
                    int spanIndex = layoutParams.getSpanIndex();
                    int spanSize = layoutParams.getSpanSize();
                    // Left and right spacing are shared between neighbours so every column keeps the same width
                    outRect.left = spacing - spanIndex * spacing / columns;
                    outRect.right = (spanIndex + spanSize) * spacing / columns;
                    // getSpanGroupIndex returns the row index. Only row 0 gets top spacing; later
                    // rows rely on the bottom spacing of the row above.
                    boolean isFirstRow = gridLayoutManager.getSpanSizeLookup().getSpanGroupIndex(position, columns) == 0;
                    outRect.top = isFirstRow ? spacing : 0;
                    outRect.bottom = spacing;
                } else {
                    // Without span information, every side gets spacing, so gaps between
                    // neighbours add up to twice the spacing.
                    outRect.set(spacing, spacing, spacing, spacing);
                }
                break;
            default:
                break;
        }
    }
}
