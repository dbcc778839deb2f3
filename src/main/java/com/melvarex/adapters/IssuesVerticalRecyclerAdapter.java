/*
 * Feeds a RecyclerView with issue covers, optionally preceded by a header row showing headerText
 * and followed by a loading row. The isHeaderTextVisible and isProgressViewShown flags shift
 * positions: getItemCount adds one row for each, getItemViewType maps a position to header, cover
 * or loader, and onBindViewHolder removes the header offset before reading the list. The setters
 * only store the flags and call no notify method.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.tordarex.grimper.R;

import java.util.List;

public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_COVER = 1;
    private static final int VIEW_TYPE_LOADER = 2;

    /**
     * Held by reference, so changes the owner makes to this list are seen at the next bind or
     * count.
     */
    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    private boolean isHeaderTextVisible;
    private String headerText;
    private boolean isProgressViewShown;

    public IssuesVerticalRecyclerAdapter(final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setHeaderTextVisible(boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(final String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(final boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // With the header shown, position 0 is the header, covers fill 1..size and the loader sits
        // at size + 1; for example, 5 covers give header 0, covers 1–5 and loader 6. Without the
        // header, the loader sits at size. That position only exists while getItemCount counts the
        // loader.
        if(isHeaderTextVisible) {
            if(position == 0) return VIEW_TYPE_HEADER;
            else if(position == (issueCoverViewAdaptersList.size() + 1)) return VIEW_TYPE_LOADER;
            else return VIEW_TYPE_COVER;
        } else {
            if(position == issueCoverViewAdaptersList.size()) return VIEW_TYPE_LOADER;
            else return VIEW_TYPE_COVER;
        }
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Header and loader holders wrap plain inflated layouts; only covers get a computed size.
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if(viewType == VIEW_TYPE_HEADER) {
            final View viewHolder = layoutInflater.inflate(R.layout.search_count_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(viewHolder);
        } else if(viewType == VIEW_TYPE_LOADER) {
            final View viewHolder = layoutInflater.inflate(R.layout.item_loading, parent, false);
            return new IssueCoverView.IssueViewHolder(viewHolder);
        }
        IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
        // Cover takes 76.4% of a column's width; height follows the golden ratio
        final int coverHeight = (int) ((parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) * 76.4 / 100 );
        issueCoverView.setMinimumWidth(coverHeight);
        issueCoverView.setMinimumHeight((int) (coverHeight * GenericConst.GOLDEN_RATIO));
        issueCoverView.setContentCentered(true);
        return new IssueCoverView.IssueViewHolder(issueCoverView);
    }

    @Override
    public void onBindViewHolder(@NonNull final IssueCoverView.IssueViewHolder holder, final int position) {
        if(holder.getItemViewType() == VIEW_TYPE_HEADER) {
            final TextView headerTextView = holder.itemView.findViewById(R.id.count_text_view);
            // The loader type matches no branch below, so it is never bound.
            headerTextView.setText(headerText);
        } else if(holder.getItemViewType() == VIEW_TYPE_COVER) {
            int adapterPosition = position;
            if (isHeaderTextVisible) {
                // Removes the header offset so that, for example, position 3 reads list element 2.
                // The cover layer tag stores this list index, not the adapter position.
                adapterPosition--;
            }
            final IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(adapterPosition));
            issueCoverView.setCoverLayerViewTag(String.valueOf(adapterPosition));
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
