/*
 * Fills the base store list with the user's current subscriptions. For each subscription matching
 * the rubric, it asks SecureDataHandler for the purchase of each offer and keeps only existing,
 * still-valid ones. Each kept offer becomes an owned row with period dates, renewal state and a
 * manage button, and the base class handles that button by opening the store's management page.
 * The more-offers row and the conditions text always follow.
 */
package com.melvarex.controllers;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * The valid offers the user owns for the rubric (all of them when no rubric is given), then the
 * "other offers" row.
 */
public class StoreSubscriptionOwnedFragment extends StoreSubscriptionFragment {

    public static StoreSubscriptionOwnedFragment newInstance(String rubricId) {
        StoreSubscriptionOwnedFragment fragment = new StoreSubscriptionOwnedFragment();
        fragment.setArguments(argumentsForRubric(rubricId));
        return fragment;
    }

    @Override
    protected void fillAdapterList(List<Object> adapterList) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            if (!Utils.isEmptyString(rubricId) && !storeSubscription.subscriptionIncludesRubric(rubricId)) {
                continue;
            }
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                // Nil purchases and expired ones are both skipped. Offer visibility is not
                // checked, so an owned offer is listed even when hidden.
                if (purchasedOffer.isNil() || !purchasedOffer.isSubscriptionStillValid()) {
                    continue;
                }
                StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter adapter = new StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter();
                adapter.productId = offer.productId;
                adapter.offerName = offer.offerName;
                adapter.description = getPeriodicityText(offer.periodicity);
                // Start and end dates are passed to the format string in that order.
                adapter.period = getString(R.string.editor_subscription_from_to, purchasedOffer.getStartDate(), purchasedOffer.getEndDate());
                // The renewal label depends only on the purchase's auto-renewing flag.
                adapter.renewal = getString(purchasedOffer.isAutoRenewing() ? R.string.subscription_auto_renewing : R.string.subscription_not_renewing);
                adapter.actionButtonTitle = getString(R.string.manage_subscription);
                adapterList.add(adapter);
            }
        }

        // Added even when no owned row precedes it, so an empty result still leads to the
        // available offers.
        adapterList.add(new StoreMoreOffersView.StoreMoreOffersViewAdapter());
        addConditionsText(adapterList);
    }
}
