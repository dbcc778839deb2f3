/*
 * Scrolling issue details screen built on a RecyclerView with a GridLayoutManager. The caller owns
 * the content through the live list from getViewAdaptersList: it edits the list, then calls one of
 * the notify methods, and the inner adapter picks each row's type from the class of the element at
 * that position. While isProgressShown is true, one extra loader row is counted after the list,
 * and the scroll listener asks the callback for more only while that loader is off. Cover clicks
 * and bottom-of-list events go to IssueDetailsLayoutCallback; header button clicks go to the
 * HeaderViewCallback handed to the header at each bind.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue details list: the header at row 0, then section titles (String) and covers
 * (IssueCoverViewAdapter) in one grid, with an optional loader row at the end. Indices given to
 * the callback are positions in getViewAdaptersList(). Root of issue_details_layout.
 */
public class IssueDetailsLayout extends FrameLayout {

    /**
     * LOADER is never stored in the list; it is derived for positions at or past its end.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_COVER = 1;
    private static final int VIEW_TYPE_TITLE = 2;
    private static final int VIEW_TYPE_LOADER = 3;

    private final List<Object> viewAdaptersList = new ArrayList<>();
    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private IssueDetailsAdapter issueDetailsAdapter;
    /**
     * True while the loader row is counted; it also blocks further bottom-reached events.
     */
    private boolean isProgressShown;

    private IssueDetailsLayoutCallback issueDetailsLayoutCallback;
    /**
     * Kept here and passed on in onBindViewHolder, so a new value reaches the header at its next
     * bind.
     */
    private IssueDetailsHeaderView.HeaderViewCallback headerViewCallback;

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);

        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        layoutManager = new GridLayoutManager(getContext(), columnsCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Covers take one column and every other row the full width; with 3 columns the
                // header, titles and loader each fill a row, and covers go three to a row.
                return issueDetailsAdapter.getItemViewType(position) == VIEW_TYPE_COVER ? 1 : columnsCount;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        issueDetailsAdapter = new IssueDetailsAdapter();
        recyclerView.setAdapter(issueDetailsAdapter);

        // Only covers are clickable. A click listener on each attached cover keeps the buttons of
        // the header and of the cover layers working.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                if (view instanceof IssueCoverView) {
                    // The listener is set on attach rather than on bind, and the position is
                    // looked up at click time, so it stays right after inserts above the cover.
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
                if (dy > 0 && !isProgressShown && issueDetailsLayoutCallback != null
                        && layoutManager.findLastVisibleItemPosition() >= issueDetailsAdapter.getItemCount() - 1) {
                    // Example: 20 rows and no loader give an item count of 20, so reaching
                    // position 19 fires. The caller should show the loader when it starts loading,
                    // otherwise each further downward scroll step fires again.
                    issueDetailsLayoutCallback.onScrollBottomReached();
                }
            }
        });
    }

    private void onCoverClicked(View view) {
        int position = recyclerView.getChildAdapterPosition(view);
        // NO_POSITION comes when the view is being removed or the data changed without a new
        // layout yet; positions at or past the list size belong to the loader.
        if (position == RecyclerView.NO_POSITION || position >= viewAdaptersList.size()) {
            return;
        }
        if (issueDetailsLayoutCallback != null) {
            issueDetailsLayoutCallback.onItemClickedAtIndex(position);
        }
    }

    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
        this.issueDetailsLayoutCallback = issueDetailsLayoutCallback;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    /**
     * Live list backing the rows. The caller changes it, then notifies with one of the methods
     * below.
     */
    public List<Object> getViewAdaptersList() {
        // Positions in this list equal adapter positions, since the loader row sits after the last
        // element.
        return viewAdaptersList;
    }

    public void updateAllViews() {
        // Rebinds every row; use it after changes that the narrower methods below do not describe.
        issueDetailsAdapter.notifyDataSetChanged();
    }

    /**
     * Null while row 0 is not laid out.
     */
    public IssueDetailsHeaderView getHeaderView() {
        // Also null once row 0 has scrolled out and its view is recycled, since only laid-out
        // views are found.
        View view = layoutManager.findViewByPosition(0);
        return view instanceof IssueDetailsHeaderView ? (IssueDetailsHeaderView) view : null;
    }

    public IssueCoverView getIssueCoverViewAtIndex(int index) {
        View view = layoutManager.findViewByPosition(index);
        return view instanceof IssueCoverView ? (IssueCoverView) view : null;
    }

    public void refreshCoverAtIndex(int index) {
        // Rebinds just that row, e.g. after the download state in its cover adapter changed.
        issueDetailsAdapter.notifyItemChanged(index);
    }

    /**
     * The elements must already be in the list; an itemCount of 0 or less sends nothing.
     */
    public void appendAdaptersWithData(int positionStart, int itemCount) {
        if (itemCount > 0) {
            issueDetailsAdapter.notifyItemRangeInserted(positionStart, itemCount);
        }
    }

    public void setProgressShown(boolean progressShown) {
        // A repeated call with the same value is ignored, so the loader is never inserted or
        // removed twice.
        if (progressShown == isProgressShown) {
            return;
        }
        isProgressShown = progressShown;
        if (progressShown) {
            // The loader's position is the list size, so toggle it while the list size matches
            // what the adapter last saw; with 20 elements the loader is row 20.
            issueDetailsAdapter.notifyItemInserted(viewAdaptersList.size());
        } else {
            issueDetailsAdapter.notifyItemRemoved(viewAdaptersList.size());
        }
    }

    private class IssueDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Positions past the list can only be the loader row.
            if (position >= viewAdaptersList.size()) return VIEW_TYPE_LOADER;
            Object adapter = viewAdaptersList.get(position);
            if (adapter instanceof IssueDetailsHeaderView.HeaderViewAdapter) return VIEW_TYPE_HEADER;
            if (adapter instanceof IssueCoverView.IssueCoverViewAdapter) return VIEW_TYPE_COVER;
            // Anything else, normally a String, becomes a title row; String.valueOf turns it into
            // text, and a null element shows as "null".
            return VIEW_TYPE_TITLE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view;
            if (viewType == VIEW_TYPE_HEADER) {
                view = layoutInflater.inflate(R.layout.issue_details_header_layout, parent, false);
            } else if (viewType == VIEW_TYPE_COVER) {
                IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
                // Same sizing as the issue grid: 76.4% of a column, height by the golden ratio
                int coverWidth = (int) ((parent.getMeasuredWidth() / getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100);
                issueCoverView.setMinimumWidth(coverWidth);
                issueCoverView.setMinimumHeight((int) (coverWidth * GenericConst.GOLDEN_RATIO));
                issueCoverView.setContentCentered(true);
                view = issueCoverView;
            } else if (viewType == VIEW_TYPE_TITLE) {
                view = layoutInflater.inflate(R.layout.issue_details_title_layout, parent, false);
            } else {
                view = layoutInflater.inflate(R.layout.item_loading, parent, false);
            }
            // The same holder class wraps every row type; only cover rows may use its
            // getIssueCoverView.
            return new IssueCoverView.IssueViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            int viewType = holder.getItemViewType();
            if (viewType == VIEW_TYPE_HEADER) {
                IssueDetailsHeaderView headerView = (IssueDetailsHeaderView) holder.itemView;
                // Passed on each bind, so the header always uses the current callback.
                headerView.setHeaderViewCallback(headerViewCallback);
                headerView.bindAdapterToView((IssueDetailsHeaderView.HeaderViewAdapter) viewAdaptersList.get(position));
            } else if (viewType == VIEW_TYPE_COVER) {
                IssueCoverView issueCoverView = (IssueCoverView) holder.itemView;
                issueCoverView.fillViewWithData((IssueCoverView.IssueCoverViewAdapter) viewAdaptersList.get(position));
                // The tag holds the list position as text, e.g. "5", for finding this row's layer
                // later.
                issueCoverView.setCoverLayerViewTag(String.valueOf(position));
            } else if (viewType == VIEW_TYPE_TITLE) {
                ((TextView) holder.itemView.findViewById(R.id.title_text_view)).setText(String.valueOf(viewAdaptersList.get(position)));
            }
        }

        @Override
        public int getItemCount() {
            // One more than the list size while the loader is shown.
            return viewAdaptersList.size() + (isProgressShown ? 1 : 0);
        }
    }

    public interface IssueDetailsLayoutCallback {
        void onItemClickedAtIndex(int index);

        void onScrollBottomReached();
    }
}
