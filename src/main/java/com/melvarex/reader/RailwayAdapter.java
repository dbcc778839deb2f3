/*
 * RecyclerView adapter that shows one RailwayItemView for each entry of the list it is given,
 * binding by position. The list is kept by reference, so changes to it appear only after the
 * adapter is notified.
 */
package com.melvarex.reader;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tordarex.grimper.R;

import java.util.List;

public class RailwayAdapter extends RecyclerView.Adapter<RailwayItemView.RailwayItemViewHolder> {
    private final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;

    public RailwayAdapter(List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList) {
        this.railwayItemViewAdapterList = railwayItemViewAdapterList;
    }

    @NonNull
    @Override
    public RailwayItemView.RailwayItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires the root of reader_railway_item_layout to be a RailwayItemView.
        final RailwayItemView railwayItemView = (RailwayItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.reader_railway_item_layout, parent, false);
        // Each item is made at least as tall as the parent measured when the holder is created. If
        // the parent is not yet measured, that minimum is 0.
        railwayItemView.setMinimumHeight(parent.getMeasuredHeight());

        return new RailwayItemView.RailwayItemViewHolder(railwayItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RailwayItemView.RailwayItemViewHolder holder, int position) {
        // Position indexes straight into the list.
        holder.getRailwayItemView().fillViewWithData(railwayItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return railwayItemViewAdapterList.size();
    }
}
