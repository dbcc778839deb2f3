/*
 * Presents an RSS feed as audio, small or large cells, plus an optional trailing loading row.
 * getItemViewType returns the loader type for the position just past the list and the audio type
 * for AUDIO entries; for all other entries it asks RssCellStyleHelper. That type chooses the
 * layout inflated in onCreateViewHolder and the cast and binding in onBindViewHolder. Large cells
 * get the shared comments listener together with their position.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssLargeItemView;
import com.melvarex.views.rss.RssSmallItemView;
import com.melvarex.views.rss.RssWebItemViewAdapter;
import com.tordarex.grimper.R;

import java.util.List;

public class RssFeedListVerticalAdapter extends RecyclerView.Adapter<RssFeedListVerticalAdapter.RssItemViewHolder> {

    /**
     * If the helper ever returned 3 or 4, those rows would be inflated with the audio or loader
     * layout.
     */
    private static final int VIEW_TYPE_AUDIO = 3;

    public static final int VIEW_TYPE_LOADER = 4;

    private final View.OnClickListener commentsClickListener;
    private final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters;
    /**
     * Must be set before the first layout pass, because getItemViewType dereferences it for every
     * non-audio entry.
     */
    private RssCellStyleHelper rssCellStyleHelper;
    private boolean progressViewShown;

    public RssFeedListVerticalAdapter(final List<RssFeedItemViewAdapter> rssFeedItemViewAdapters,
                                      final View.OnClickListener commentsClickListener) {
        this.rssFeedItemViewAdapters = rssFeedItemViewAdapters;
        this.commentsClickListener = commentsClickListener;
    }

    public void setRssCellStyleHelper(RssCellStyleHelper rssCellStyleHelper) {
        this.rssCellStyleHelper = rssCellStyleHelper;
    }

    public boolean isProgressViewShown() {
        return progressViewShown;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        this.progressViewShown = progressViewShown;
    }

    @Override
    public int getItemViewType(final int position) {
        // This check comes first because get(size) would be out of range. The position exists only
        // while progressViewShown adds it to getItemCount.
        if (position == rssFeedItemViewAdapters.size()) {
            return VIEW_TYPE_LOADER;
        } else if (rssFeedItemViewAdapters.get(position).feedItemType == RssFeedItem.FeedItemType.AUDIO) {
            return VIEW_TYPE_AUDIO;
        }
        // The helper receives the raw position and decides the cell type from it alone.
        return rssCellStyleHelper.resolveCellTypeForPosition(position);
    }

    @Override
    public RssItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        View rssFeedItemView;
        if (viewType == VIEW_TYPE_LOADER) {
            rssFeedItemView = layoutInflater.inflate(R.layout.item_loading, parent, false);
        } else if (viewType == VIEW_TYPE_AUDIO) {
            rssFeedItemView = layoutInflater.inflate(R.layout.rss_feed_audio_layout, parent, false);
        } else if (viewType == RssCellStyleHelper.TYPE_SMALL) {
            // small cell
            rssFeedItemView = layoutInflater.inflate(R.layout.rss_feed_small_item_layout, parent, false);
        } else {
            // Any type other than loader, audio or TYPE_SMALL gets the large layout.
            rssFeedItemView = layoutInflater.inflate(R.layout.rss_feed_large_item_layout, parent, false);
        }
        return new RssItemViewHolder(rssFeedItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull final RssItemViewHolder holder, final int position) {
        // The type is recomputed for each branch and consults the helper again. The loader row
        // matches no branch and stays unbound.
        if (getItemViewType(position) == VIEW_TYPE_AUDIO) {
            final RssAudioItemView rssAudioItemView = (RssAudioItemView) holder.itemView;
            rssAudioItemView.fillViewWithData((RssAudioItemView.RssAudioItemViewAdapter) rssFeedItemViewAdapters.get(position));
            // Stores the position as a boxed Integer under view_tag_key. It is rewritten on every
            // bind, so a recycled audio view carries its current index.
            holder.itemView.setTag(R.string.view_tag_key, position);
        } else if (getItemViewType(position) == RssCellStyleHelper.TYPE_SMALL) {
            // small cell
            final RssSmallItemView rssSmallItemView = (RssSmallItemView) holder.itemView;
            rssSmallItemView.fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        } else if (getItemViewType(position) == RssCellStyleHelper.TYPE_BIG) {
            // large cell
            final RssLargeItemView rssLargeItemView = (RssLargeItemView) holder.itemView;
            // The button is given the position and the listener passed to the constructor before
            // the data is filled.
            rssLargeItemView.setUpCommentsButton(position, commentsClickListener);
            rssLargeItemView.fillViewWithData((RssWebItemViewAdapter) rssFeedItemViewAdapters.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return rssFeedItemViewAdapters.size() + (progressViewShown ? 1 : 0);
    }

    static class RssItemViewHolder extends RecyclerView.ViewHolder {

        RssItemViewHolder(final View itemView) {
            super(itemView);
        }
    }
}
