/*
 * Shows search details as one header row followed by page items, all taken from a single Object
 * list. Position 0 is always the header and every later position is a page. onCreateViewHolder
 * sizes each kind from the parent's measurements, and onBindViewHolder casts each list entry to
 * the adapter type its position implies.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.tordarex.grimper.R;

import java.util.List;

public class SearchDetailsAdapter extends RecyclerView.Adapter<SearchDetailsItemView.SearchDetailItemViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_PAGE = 1;

    /**
     * Element 0 must be a SearchDetailsHeaderViewAdapter and the rest
     * SearchDetailsItemViewAdapter, or the casts in onBindViewHolder throw ClassCastException. An
     * empty list shows no rows at all.
     */
    private final List<Object> adapterList;
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback;

    public SearchDetailsAdapter(final List<Object> adapterList, final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback) {
        this.adapterList = adapterList;
        this.searchDetailHeaderViewCallback = searchDetailHeaderViewCallback;
    }

    @Override
    public int getItemCount() {
        return adapterList.size();
    }

    @NonNull
    @Override
    public SearchDetailsItemView.SearchDetailItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if(viewType == VIEW_TYPE_HEADER) {
            final SearchDetailsHeaderView searchDetailsHeaderView = (SearchDetailsHeaderView) layoutInflater.inflate(R.layout.search_details_header_layout, parent, false);
            // The header is at least as tall as the parent's measured height at creation.
            searchDetailsHeaderView.setMinimumHeight(parent.getMeasuredHeight());
            return new SearchDetailsItemView.SearchDetailItemViewHolder(searchDetailsHeaderView);
        } else {
            final SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) layoutInflater.inflate(R.layout.search_details_item_layout, parent, false);
            // Item takes 76.4% of a column's width; height follows the golden ratio
            final int coverHeight = (int) ((parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100 );
            searchDetailsItemView.setMinimumWidth(coverHeight);
            searchDetailsItemView.setMinimumHeight((int) (coverHeight * GenericConst.GOLDEN_RATIO));
            return new SearchDetailsItemView.SearchDetailItemViewHolder(searchDetailsItemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final SearchDetailsItemView.SearchDetailItemViewHolder holder, final int position) {
        if(getItemViewType(position) == VIEW_TYPE_HEADER) {
            final SearchDetailsHeaderView searchDetailsHeaderView = (SearchDetailsHeaderView) holder.itemView;
            // The callback is set again on every bind, before the data, so a recycled header
            // always uses this adapter's callback.
            searchDetailsHeaderView.setSearchDetailHeaderViewCallback(searchDetailHeaderViewCallback);
            searchDetailsHeaderView.bindAdapterToView((SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter) adapterList.get(position));
        } else if(getItemViewType(position) == VIEW_TYPE_PAGE) {
            final SearchDetailsItemView searchDetailsItemView = (SearchDetailsItemView) holder.itemView;
            searchDetailsItemView.fillViewWithData((SearchDetailsItemView.SearchDetailsItemViewAdapter) adapterList.get(position));
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // The header is chosen by position alone, not by the class of the list entry.
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_PAGE;
    }
}
