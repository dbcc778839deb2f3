/*
 * Feeds a RecyclerView from a list of table-of-contents row data. Each position inflates a
 * ReaderTableOfContentsItemView from its layout, wraps it in that view's holder and fills it with
 * the entry at the same index.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarex.grimper.R;

import java.util.List;

/**
 * One row per entry of the given list, headers included.
 */
public class ReaderTableOfContentsAdapter extends RecyclerView.Adapter<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder> {

    private final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;

    public ReaderTableOfContentsAdapter(List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList) {
        // Kept by reference: the view changes this list in place.
        this.readerTableOfContentsItemViewAdapterList = readerTableOfContentsItemViewAdapterList;
    }

    @NonNull
    @Override
    public ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast holds only while the layout's root is a ReaderTableOfContentsItemView; any
        // other root throws ClassCastException here.
        ReaderTableOfContentsItemView view = (ReaderTableOfContentsItemView) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.reader_table_of_contents_item_layout, parent, false);
        return new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewHolder holder, int position) {
        // The list is read at bind time, so entries changed in the shared list show once the
        // RecyclerView is told of the change.
        holder.getReaderTableOfContentsItemView().fillViewWithData(readerTableOfContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return readerTableOfContentsItemViewAdapterList.size();
    }
}
