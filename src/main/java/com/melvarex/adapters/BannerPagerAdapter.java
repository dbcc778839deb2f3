/*
 * Feeds banner items to BannerItemView pages, passing each banner's background and foreground
 * image URLs. A tap parses the banner's action string with UIActionParser and runs it through
 * UIActionManager. The list is held by reference.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.model.BannerEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.BannerItemView;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * Pages of a BannerView, one BannerItemView per banner. A tap runs the banner's action.
 */
public class BannerPagerAdapter extends RecyclerView.Adapter<BannerPagerAdapter.BannerViewHolder> {

    private final List<BannerEntry.BannerItem> bannerItems;

    public BannerPagerAdapter(List<BannerEntry.BannerItem> bannerItems) {
        this.bannerItems = bannerItems;
    }

    @NonNull
    @Override
    public BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast needs the root of overview_banner_item_layout to be a BannerItemView; any other
        // root throws ClassCastException here.
        BannerItemView bannerItemView = (BannerItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.overview_banner_item_layout, parent, false);
        BannerViewHolder bannerViewHolder = new BannerViewHolder(bannerItemView);
        bannerItemView.setOnClickListener(view -> {
            int position = bannerViewHolder.getBindingAdapterPosition();
            // A stale holder (NO_POSITION) or a banner with an empty action does nothing on tap.
            if (position != RecyclerView.NO_POSITION && !Utils.isEmptyString(bannerItems.get(position).action)) {
                UIActionManager.performUIAction(view.getContext(), UIActionParser.parseUIAction(bannerItems.get(position).action));
            }
        });
        return bannerViewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull BannerViewHolder holder, int position) {
        // A fresh data object is built on every bind and carries only the two image URLs.
        BannerItemView.BannerItemViewAdapter bannerItemViewAdapter = new BannerItemView.BannerItemViewAdapter();
        bannerItemViewAdapter.backgroundImageUrl = bannerItems.get(position).backgroundImageUrl;
        bannerItemViewAdapter.foregroundImageUrl = bannerItems.get(position).foregroundImageUrl;
        ((BannerItemView) holder.itemView).fillViewWithData(bannerItemViewAdapter);
    }

    @Override
    public int getItemCount() {
        return bannerItems.size();
    }

    /**
     * Holds nothing beyond itemView; onBindViewHolder casts that view back to BannerItemView.
     */
    public static class BannerViewHolder extends RecyclerView.ViewHolder {
        BannerViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
