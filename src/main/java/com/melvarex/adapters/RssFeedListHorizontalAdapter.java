/*
 * Lays out RSS feed entries as RssFeedItemView cells that are at least as tall as the parent, and
 * fills only web entries with data.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.overview.RssFeedItemView;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;
import com.tordarex.grimper.R;

import java.util.List;

public class RssFeedListHorizontalAdapter extends RecyclerView.Adapter<RssFeedItemView.RssFeedItemViewHolder> {

    private final List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters;

    public RssFeedListHorizontalAdapter(final List<RssFeedItemViewAdapter> rssFeedItemsViewAdapters) {
        this.rssFeedItemsViewAdapters = rssFeedItemsViewAdapters;
    }

    @NonNull
    @Override
    public RssFeedItemView.RssFeedItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final RssFeedItemView rssFeedItemView = (RssFeedItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_rss_feed_item_layout, parent, false);
        // Uses the parent's measured height at holder creation, so every cell is at least as tall
        // as the list.
        rssFeedItemView.setMinimumHeight(parent.getMeasuredHeight());
        return new RssFeedItemView.RssFeedItemViewHolder(rssFeedItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RssFeedItemView.RssFeedItemViewHolder holder, final int position) {
        // Audio entries get no data here. Every other entry is cast to RssWebItemViewAdapter, so
        // an entry of any other type throws ClassCastException when it is bound.
        if(rssFeedItemsViewAdapters.get(position) instanceof RssAudioItemView.RssAudioItemViewAdapter) {
            return;
        } else {
            holder.getRssFeedItemView().fillViewWithData((RssWebItemViewAdapter) rssFeedItemsViewAdapters.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return rssFeedItemsViewAdapters.size();
    }
}
