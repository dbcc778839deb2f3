/*
 * Renders a subscription store from a mixed Object list of owned subscriptions, available
 * subscriptions, a see-more-offers entry and conditions text. getItemViewType picks a type from
 * each entry's runtime class. onCreateViewHolder inflates the matching view and gives it the right
 * callback, and onBindViewHolder casts the entry back to fill the view. Every row, whatever its
 * view, is wrapped in a StoreSubscriptionItemViewHolder.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.melvarex.views.subscription.SubConditionsView;
import com.tordarex.grimper.R;

import java.util.List;

public class StoreSubscriptionRecyclerAdapter extends RecyclerView.Adapter<StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder> {

    private static final int TYPE_OWNED = 0;
    private static final int TYPE_NOT_OWNED = 1;
    private static final int TYPE_SEE_MORE_OFFERS = 2;
    private static final int TYPE_SUB_CONDITIONS = 3;

    /**
     * Entries are told apart by runtime class. Anything that is none of the three adapter types
     * counts as conditions text and must be a String for the bind cast.
     */
    private final List<Object> adapterList;
    /**
     * Both callbacks reach views only when holders are created. Views created before a setter call
     * keep the value they were given, possibly null.
     */
    private ActionButtonCallback actionButtonCallback;
    private StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback;

    public StoreSubscriptionRecyclerAdapter(final List<Object> adapterList) {
        this.adapterList = adapterList;
    }

    public void setActionButtonCallback(final ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallback = actionButtonCallback;
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersView.StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    @Override
    public int getItemViewType(final int position) {
        // Owned is tested first, so an entry that is an instance of both the owned and available
        // adapter types is shown as owned. onBindViewHolder repeats these lookups up to three
        // times per bind.
        if (adapterList.get(position) instanceof StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) {
            return TYPE_OWNED;
        } else if (adapterList.get(position) instanceof StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) {
            return TYPE_NOT_OWNED;
        } else if (adapterList.get(position) instanceof StoreMoreOffersView.StoreMoreOffersViewAdapter) {
            return TYPE_SEE_MORE_OFFERS;
        } else {
            // Fallback for every other entry, including null, since instanceof is false for null.
            return TYPE_SUB_CONDITIONS;
        }
    }

    @NonNull
    @Override
    public StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_OWNED) {
            final StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView = (StoreSubscriptionOwnedItemView) layoutInflater.inflate(R.layout.store_subscription_owned_item_layout, parent, false);
            storeSubscriptionOwnedItemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeSubscriptionOwnedItemView);
        } else if (viewType == TYPE_NOT_OWNED) {
            final StoreSubscriptionAvailableItemView storeSubscriptionAvailableItemView = (StoreSubscriptionAvailableItemView) layoutInflater.inflate(R.layout.store_subscription_available_item_layout, parent, false);
            storeSubscriptionAvailableItemView.setActionButtonCallback(actionButtonCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeSubscriptionAvailableItemView);
        } else if(viewType == TYPE_SEE_MORE_OFFERS) {
            final StoreMoreOffersView storeMoreOffersView = (StoreMoreOffersView) layoutInflater.inflate(R.layout.store_more_offers_layout, parent, false);
            // The see-more view gets only its callback. onBindViewHolder has no branch for it, so
            // nothing from its list entry is bound.
            storeMoreOffersView.setStoreMoreOffersViewCallback(storeMoreOffersViewCallback);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(storeMoreOffersView);
        } else {
            // The conditions view needs no callback; its text is set at bind.
            final SubConditionsView subConditionsView = (SubConditionsView) layoutInflater.inflate(R.layout.sub_conditions_layout, parent, false);
            return new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder(subConditionsView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewHolder holder, final int position) {
        if (getItemViewType(position) == TYPE_OWNED) {
            final StoreSubscriptionOwnedItemView storeSubscriptionOwnedItemView = (StoreSubscriptionOwnedItemView) holder.itemView;
            // Owned rows are filled with fillViewWithData, available rows with bindAdapterToView.
            // Each cast matches the instanceof test that chose the type.
            storeSubscriptionOwnedItemView.fillViewWithData((StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) adapterList.get(position));
        } else if(getItemViewType(position) == TYPE_NOT_OWNED) {
            final StoreSubscriptionAvailableItemView storeSubscriptionAvailableItemView = (StoreSubscriptionAvailableItemView) holder.itemView;
            storeSubscriptionAvailableItemView.bindAdapterToView((StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter) adapterList.get(position));
        } else if (getItemViewType(position) == TYPE_SUB_CONDITIONS) {
            final SubConditionsView subConditionsView = (SubConditionsView) holder.itemView;
            // The cast works for a null entry, which reaches setContentText as null.
            subConditionsView.setContentText((String) adapterList.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return adapterList.size();
    }
}
