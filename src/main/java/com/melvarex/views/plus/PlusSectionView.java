/*
 * Shows the plus menu list and turns taps on its rows into option indices for a callback.
 * fillViewWithData keeps the row list and installs a new adapter over it. The touch listener then
 * reads that same list to skip headers and turn a tapped row position into an option rank. Taps
 * are reported only once a callback is set.
 */
package com.melvarex.views.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.PlusMenuRecyclerAdapter;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * The plus tab: a toolbar and the menu list. Taps on option rows are reported with the index
 * PlusSectionFragment counts: the rank of the menu item, headers left out.
 */
public class PlusSectionView extends CoordinatorLayout {

    private RecyclerView recyclerView;
    private List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList;
    private PlusSectionViewCallback plusSectionViewCallback;

    public PlusSectionView(@NonNull Context context) {
        super(context);
    }

    public PlusSectionView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.plus_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The detector only recognises a single tap that lifts; scrolls and flings make
        // onTouchEvent return false, so they never count as a tap.
        GestureDetector gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        recyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                // The detector is fed only events that land on a row, and returns true on the up
                // event of a single tap.
                if (child != null && gestureDetector.onTouchEvent(e)) {
                    onRowTapped(rv.getChildAdapterPosition(child));
                }
                // Returning false never intercepts, so the rows and the list's own scrolling still
                // receive every event.
                return false;
            }
        });
    }

    public void setPlusSectionViewCallback(PlusSectionViewCallback plusSectionViewCallback) {
        this.plusSectionViewCallback = plusSectionViewCallback;
    }

    public void fillViewWithData(List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdapterList) {
        this.plusOptionViewAdapterList = plusOptionViewAdapterList;
        // A new adapter on each call, over the list passed in; onRowTapped reads the same list, so
        // positions and rows stay aligned as long as the caller leaves that list unchanged.
        recyclerView.setAdapter(new PlusMenuRecyclerAdapter(plusOptionViewAdapterList));
    }

    /**
     * Option rows are reported by their rank among the option rows, as PlusSectionFragment counts
     * the menu items: the header rows before the tapped one are taken off.
     */
    private void onRowTapped(int position) {
        if (plusSectionViewCallback == null || position == RecyclerView.NO_POSITION
                || plusOptionViewAdapterList.get(position).isHeader) {
            return;
        }
        // Example: rows [header, option, option, header, option]; a tap on position 4 has two
        // headers before it, so the index is 4 - 2 = 2, the third option.
        int optionIndex = position;
        for (int i = 0; i < position; i++) {
            if (plusOptionViewAdapterList.get(i).isHeader) {
                optionIndex--;
            }
        }
        plusSectionViewCallback.onOptionSelected(optionIndex);
    }

    public interface PlusSectionViewCallback {
        /**
         * Receives the option rank computed by onRowTapped, not the adapter position.
         */
        void onOptionSelected(int position);
    }
}
