package com.melvarex.views.subscription;

/**
 * Action button of a store subscription row: subscribe, upgrade, or manage an owned offer.
 */
public interface ActionButtonCallback {
    void onActionButtonClicked(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter adapter);
}
