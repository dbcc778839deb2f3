/*
 * Displays issue covers sized from the parent's measured height, optionally followed by one
 * shortcut cover after the last issue. getItemViewType marks position size as the shortcut.
 * onCreateViewHolder builds a ShortcutCoverView for it only while isShortcutViewShown is true, and
 * onBindViewHolder fills that view from the single shortcutCoverViewAdapter.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.model.GenericConst;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;
import com.tordarex.grimper.R;

import java.util.List;

public class RubricPreviewRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {

    private static final int TYPE_COVER = 1;
    private static final int TYPE_SHORTCUT = 2;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Shared by the one shortcut row. It stays null until set and is passed to the view as it is.
     */
    private ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter;
    private boolean isShortcutViewShown;

    public RubricPreviewRecyclerAdapter(final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setShortcutCoverViewAdapter(ShortcutCoverView.ShortcutCoverViewAdapter shortcutCoverViewAdapter) {
        this.shortcutCoverViewAdapter = shortcutCoverViewAdapter;
    }

    public void setShortcutViewShown(boolean isShortcutViewShown) {
        this.isShortcutViewShown = isShortcutViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // Position size is one past the last cover; getItemCount counts it only while the shortcut
        // is shown.
        if(position == issueCoverViewAdaptersList.size()) return TYPE_SHORTCUT;
        return TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Width derived from the parent's height by the golden ratio
        if(isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            final ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // For a parent 300 pixels tall, the minimum height is 300 and the minimum width is 300
            // / GOLDEN_RATIO, truncated to int. Issue covers below get the same sizing.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());
            return new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        }
        final IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
        issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / GenericConst.GOLDEN_RATIO));
        issueCoverView.setMinimumHeight(parent.getMeasuredHeight());
        return new IssueCoverView.IssueViewHolder(issueCoverView);
    }

    @Override
    public void onBindViewHolder(@NonNull final IssueCoverView.IssueViewHolder holder, final int position) {
        // Uses the type stored on the holder at creation, so each branch matches the view that was
        // inflated.
        if(holder.getItemViewType() == TYPE_COVER) {
            final IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(issueCoverViewAdaptersList.get(position));
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        } else if(holder.getItemViewType() == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) holder.itemView;
            shortcutCoverView.fillViewWithData(shortcutCoverViewAdapter);
        }
    }

    @Override
    public int getItemCount() {
        return issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }

}
