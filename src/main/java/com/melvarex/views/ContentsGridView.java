/*
 * Builds a RecyclerView grid over a list of cover adapters that this view owns and shares with
 * IssuesVerticalRecyclerAdapter. Clicks are reported by cover position through
 * ContentsListViewCallback, and so are downward scrolls that reach the last item. Every change to
 * the list is followed by the matching notify call. The loader row sits at the position equal to
 * the list size, spans every column, and is added or removed by setProgressShown.
 * updateViewAdapterAtIndex changes one entry without redrawing it; refreshCoverAtIndex then
 * redraws that entry.
 */
package com.melvarex.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of issue covers built in code, with a loader row after the last cover while more issues
 * load. Indices are positions in the list of covers.
 */
public class ContentsGridView extends FrameLayout {

    private final RecyclerView recyclerView;
    private final GridLayoutManager layoutManager;
    private final IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    /**
     * Shared by reference with the adapter, so a change to it has to be paired with a notify call.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList = new ArrayList<>();

    private ContentsListViewCallback contentsListViewCallback;

    public ContentsGridView(Context context) {
        super(context);

        recyclerView = new RecyclerView(context);
        recyclerView.setId(R.id.recycler_view);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // The column count comes from a resource and is also the span of the loader row.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        layoutManager = new GridLayoutManager(context, columnsCount);
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loader row takes the whole row
                return issuesVerticalRecyclerAdapter.getItemViewType(position) == IssuesVerticalRecyclerAdapter.VIEW_TYPE_COVER ?
                        1 : columnsCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(context), EqualSpacingItemDecoration.GRID));
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);

        // A click listener on each attached cover keeps the stop and restart buttons of the cover
        // layers working.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (view instanceof IssueCoverView) {
                    // The position is looked up at click time, not at attach time, because
                    // positions shift when covers are inserted.
                    view.setOnClickListener(v -> onCoverClicked(v));
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only a user scroll down to the last row asks for more, not a relayout
                if (dy > 0 && !issuesVerticalRecyclerAdapter.isProgressViewShown() && contentsListViewCallback != null
                        && layoutManager.findLastVisibleItemPosition() >= issuesVerticalRecyclerAdapter.getItemCount() - 1) {
                    contentsListViewCallback.onScrollBottomReached();
                }
            }
        });
    }

    private void onCoverClicked(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // RecyclerView gives NO_POSITION for a view that is being removed, or when the data
        // changed and no new layout has happened yet.
        if (position != RecyclerView.NO_POSITION && contentsListViewCallback != null) {
            contentsListViewCallback.onItemClickedAtIndex(position);
        }
    }

    public void setContentsListViewCallback(ContentsListViewCallback contentsListViewCallback) {
        this.contentsListViewCallback = contentsListViewCallback;
    }

    public void setProgressShown(boolean progressShown) {
        // A repeated call with the same state is ignored, so the loader row is never inserted or
        // removed twice.
        if (progressShown == issuesVerticalRecyclerAdapter.isProgressViewShown()) {
            return;
        }
        issuesVerticalRecyclerAdapter.setProgressViewShown(progressShown);
        if (progressShown) {
            // Example: with 12 covers, the loader row is at position 12, one past the last cover.
            issuesVerticalRecyclerAdapter.notifyItemInserted(issueCoverViewAdaptersList.size());
        } else {
            issuesVerticalRecyclerAdapter.notifyItemRemoved(issueCoverViewAdaptersList.size());
        }
    }

    /**
     * Receives the whole list each time, not only the new covers: covers past the ones shown are
     * inserted, the others rebound.
     */
    public void appendAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> adaptersList) {
        int previousCount = issueCoverViewAdaptersList.size();
        issueCoverViewAdaptersList.clear();
        issueCoverViewAdaptersList.addAll(adaptersList);

        // A shorter list cannot be expressed as insertions, so the whole grid is rebound.
        if (adaptersList.size() < previousCount) {
            issuesVerticalRecyclerAdapter.notifyDataSetChanged();
            return;
        }
        // Example: with 10 covers before and 14 now, positions 0 to 9 are rebound and 10 to 13
        // inserted. A loader row that is shown moves down with the insertion.
        issuesVerticalRecyclerAdapter.notifyItemRangeChanged(0, previousCount);
        issuesVerticalRecyclerAdapter.notifyItemRangeInserted(previousCount, adaptersList.size() - previousCount);
    }

    public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> adaptersList) {
        issueCoverViewAdaptersList.clear();
        issueCoverViewAdaptersList.addAll(adaptersList);
        issuesVerticalRecyclerAdapter.notifyDataSetChanged();
    }

    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
        if (index >= 0 && index < issueCoverViewAdaptersList.size()) {
            // Nothing is notified here; refreshCoverAtIndex makes the change visible. An index
            // outside the list is ignored.
            issueCoverViewAdaptersList.set(index, issueCoverViewAdapter);
        }
    }

    /**
     * Null while the cover at this index is not laid out.
     */
    public IssueCoverView getCoverViewAtIndex(int index) {
        // Returns null for a position that is off screen, and the type check filters out the
        // loader row.
        View view = layoutManager.findViewByPosition(index);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int index) {
        issuesVerticalRecyclerAdapter.notifyItemChanged(index);
    }

    public interface ContentsListViewCallback {
        void onItemClickedAtIndex(int index);

        void onScrollBottomReached();
    }
}
