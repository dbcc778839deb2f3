/*
 * Shows each PlusOptionViewAdapter in the given list as one PlusOptionView row, using a single
 * view type and the list size as the item count.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.plus.PlusOptionView;
import com.tordarex.grimper.R;

import java.util.List;

public class PlusMenuRecyclerAdapter extends RecyclerView.Adapter<PlusOptionView.PlusOptionViewHolder> {

    private final List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList;

    public PlusMenuRecyclerAdapter(final List<PlusOptionView.PlusOptionViewAdapter> plusOptionViewAdaptersList) {
        this.plusOptionViewAdaptersList = plusOptionViewAdaptersList;
    }

    @NonNull
    @Override
    public PlusOptionView.PlusOptionViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // The cast needs the root of plus_option_item_layout to be a PlusOptionView. Passing
        // attachToRoot false leaves attaching the row to the RecyclerView.
        PlusOptionView plusOptionView = (PlusOptionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.plus_option_item_layout, parent, false);
        return new PlusOptionView.PlusOptionViewHolder(plusOptionView);
    }

    @Override
    public void onBindViewHolder(@NonNull final PlusOptionView.PlusOptionViewHolder holder, final int position) {
        // The list is read live on each bind, so changes the owner makes appear when rows are
        // rebound.
        holder.getPlusOptionView().fillViewWithData(plusOptionViewAdaptersList.get(position));
    }

    @Override
    public int getItemCount() {
        return plusOptionViewAdaptersList.size();
    }
}
