/*
 * Displays search results as a grid of covers, with an optional header row showing a count and a
 * loader row at the end, next to a central progress bar and a message. The covers live in one list
 * that this view owns and IssuesVerticalRecyclerAdapter reads. refreshAllAdaptersWithData replaces
 * the list's content, and every full change goes through notifyDataSetChangedSafely. Once
 * setHeaderText has run, adapter positions are one ahead of cover indices, and toAdapterPosition
 * and the click listener convert between the two. The owner hears about result taps and reaching
 * the bottom through a weakly held callback, and answers the latter by loading a page and showing
 * the loader.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Search results: a grid of covers with a header row (result count) and a loader row, a central
 * progress bar and a message. Indices given to and by the callback are cover indices, the header
 * row left out.
 */
public class ContentSearchView extends FrameLayout {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView searchMessageTextView;
    private GridLayoutManager gridLayoutManager;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    /**
     * Final and shared with the adapter by reference, so it is only ever emptied and refilled,
     * never replaced; a new list would leave the adapter showing the old one.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapterList = new ArrayList<>();
    /**
     * Set to true by setHeaderText and never reset by this class, so the one-position offset lasts
     * for the rest of the view's life.
     */
    private boolean headerVisible;

    /**
     * Starts as a reference to null, so events before setContentSearchViewCallback are dropped.
     * Being weak, it does not keep the owner alive; the owner must be held elsewhere for events to
     * arrive.
     */
    private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference = new WeakReference<>(null);

    public ContentSearchView(Context context) {
        super(context);
    }

    public ContentSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContentSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        recyclerView = findViewById(R.id.recycler_view);
        progressBar = findViewById(R.id.progress_bar);
        searchMessageTextView = findViewById(R.id.search_message_text_view);

        // Read from resources so the column count can differ by screen configuration; the span
        // lookup below uses the same value for full-width rows.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Header and loader rows take the whole row.
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ?
                        1 : columnsCount;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // Spacing is computed once, at inflation.
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(getContext()), EqualSpacingItemDecoration.GRID));

        // Created after the span lookup that reads it, which is fine because the lookup only runs
        // during layout, by which time this field is set.
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdapterList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        // Clicks arrive as adapter positions and are filtered and converted in
        // onRecycledItemClickListener.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        recyclerView.addOnScrollListener(onScrollListener);
    }

    public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
        contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
    }

    public void setProgressBarVisibility(boolean visible) {
        progressBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isProgressBarVisible() {
        return progressBar.getVisibility() == VISIBLE;
    }

    public void setRecyclerViewVisible(boolean visible) {
        recyclerView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSearchMessageVisibility(boolean visible) {
        searchMessageTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSearchMessage(String message) {
        searchMessageTextView.setText(message);
    }

    public void setHeaderText(String headerText) {
        headerVisible = true;
        issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);
        issuesVerticalRecyclerAdapter.setHeaderText(headerText);
        notifyDataSetChangedSafely();
    }

    public void setMoreResultsLoaderShown(boolean shown) {
        // Skipping an unchanged state avoids a full data-set refresh on repeated calls.
        if (issuesVerticalRecyclerAdapter.isProgressViewShown() == shown) {
            return;
        }
        issuesVerticalRecyclerAdapter.setProgressViewShown(shown);
        notifyDataSetChangedSafely();
    }

    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdapters) {
        // Copied first: the caller may pass the list it keeps filling.
        List<IssueCoverView.IssueCoverViewAdapter> newAdapters = new ArrayList<>(issueCoverViewAdapters);
        // Example: passing a list of 12 covers leaves exactly those 12, whatever was shown before.
        issueCoverViewAdapterList.clear();
        issueCoverViewAdapterList.addAll(newAdapters);
        notifyDataSetChangedSafely();
    }

    /**
     * Out-of-range indices are ignored. The list changes without any notify call, so the shown
     * cover stays as it was until refreshCoverAtIndex or a full refresh.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        if (index >= 0 && index < issueCoverViewAdapterList.size()) {
            issueCoverViewAdapterList.set(index, issueCoverViewAdapter);
        }
    }

    /**
     * Returns null when the cover at this index is not laid out.
     */
    public IssueCoverView getItemViewAtIndex(int index) {
        // Example: with the header shown, cover index 0 is looked up at adapter position 1.
        View view = gridLayoutManager.findViewByPosition(toAdapterPosition(index));
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int index) {
        // While layout is being computed the update is skipped, not posted, so the cover is only
        // redrawn at the next refresh.
        if (!recyclerView.isComputingLayout()) {
            issuesVerticalRecyclerAdapter.notifyItemChanged(toAdapterPosition(index));
        }
    }

    private int toAdapterPosition(int index) {
        // The header, when present, is row 0, so covers are shifted down by one.
        return headerVisible ? index + 1 : index;
    }

    private void notifyDataSetChangedSafely() {
        if (recyclerView.isComputingLayout()) {
            // RecyclerView rejects change notifications while it computes layout; posting runs the
            // refresh after the current layout pass.
            recyclerView.post(issuesVerticalRecyclerAdapter::notifyDataSetChanged);
        } else {
            issuesVerticalRecyclerAdapter.notifyDataSetChanged();
        }
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // Header and loader rows are not results.
                    if (position < 0 || position >= issuesVerticalRecyclerAdapter.getItemCount()
                            || issuesVerticalRecyclerAdapter.getItemViewType(position) != IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER) {
                        return;
                    }
                    if (contentSearchViewCallbackWeakReference.get() != null) {
                        // Converted back to a cover index, mirroring toAdapterPosition: with the
                        // header shown, adapter position 3 is reported as index 2.
                        contentSearchViewCallbackWeakReference.get().onSearchResultClickedAtIndex(headerVisible ? position - 1 : position);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Only a scroll down to the last row asks for more results, and not while the loader
            // row shows that a page is already requested.
            if (dy <= 0 || issuesVerticalRecyclerAdapter.isProgressViewShown()
                    || contentSearchViewCallbackWeakReference.get() == null) {
                return;
            }

            // Example: with a header and 20 covers there are 21 rows, so the callback fires once
            // the last visible row reaches position 20. It fires again on each further downward
            // scroll until the owner calls setMoreResultsLoaderShown(true).
            if (gridLayoutManager.findLastVisibleItemPosition() >= issuesVerticalRecyclerAdapter.getItemCount() - 1) {
                contentSearchViewCallbackWeakReference.get().onScrollBottomReached();
            }
        }
    };

    public interface ContentSearchViewCallback {
        /**
         * Receives a cover index in the list last passed to refreshAllAdaptersWithData, not an
         * adapter position.
         */
        void onSearchResultClickedAtIndex(int index);

        /**
         * Called on downward scrolls that reach the last row while the loader row is hidden; it
         * may fire several times in a row.
         */
        void onScrollBottomReached();
    }
}
