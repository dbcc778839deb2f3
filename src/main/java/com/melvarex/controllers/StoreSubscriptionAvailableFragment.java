/*
 * Fills the base store list with purchasable rows. For each subscription matching the rubric, it
 * first finds an owned, still-valid offer through SecureDataHandler. It then emits a row for each
 * other visible offer, priced through SecureDataHandler. A row gets a subscribe title, or a
 * change-offer title plus the owned offer's product id and purchase token; the base class's button
 * handler uses these to choose between a purchase and an update. The conditions text closes the
 * list.
 */
package com.melvarex.controllers;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.List;

/**
 * The visible offers of the subscriptions covering the rubric (all of them when no rubric is
 * given). An offer of a subscription whose other offer is owned is sold as an upgrade.
 */
public class StoreSubscriptionAvailableFragment extends StoreSubscriptionFragment {

    public static StoreSubscriptionAvailableFragment newInstance(String rubricId) {
        StoreSubscriptionAvailableFragment fragment = new StoreSubscriptionAvailableFragment();
        fragment.setArguments(argumentsForRubric(rubricId));
        return fragment;
    }

    @Override
    protected void fillAdapterList(List<Object> adapterList) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            // A null or empty rubric id keeps every subscription.
            if (!Utils.isEmptyString(rubricId) && !storeSubscription.subscriptionIncludesRubric(rubricId)) {
                continue;
            }

            // Starts as the nil offer so later checks can use isNil instead of a null test. When
            // several offers are owned and valid, the last one in list order wins.
            PurchasedSubscriptionOffer ownedOffer = new PurchasedSubscriptionOffer();
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                PurchasedSubscriptionOffer purchasedOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(offer.productId);
                if (!purchasedOffer.isNil() && purchasedOffer.isSubscriptionStillValid()) {
                    ownedOffer = purchasedOffer;
                }
            }

            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                // Hidden offers and the offer already owned get no row.
                if (!offer.visible || offer.productId.equals(ownedOffer.getProductId())) {
                    continue;
                }
                StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter adapter = new StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter();
                adapter.productId = offer.productId;
                adapter.offerName = offer.offerName;
                // The base class rebuilds the list on each QueryPriceResultEvent, so prices that
                // arrive after the first fill replace the earlier values.
                adapter.price = secureDataHandler.getPriceForProductId(offer.productId);
                adapter.description = getPeriodicityText(offer.periodicity);
                if (ownedOffer.isNil()) {
                    adapter.actionButtonTitle = getString(R.string.subscribe);
                } else {
                    adapter.actionButtonTitle = getString(R.string.change_offer);
                    // These two fields make onActionButtonClicked call updateSubscription instead
                    // of purchaseSubscription.
                    adapter.formerProductId = ownedOffer.getProductId();
                    adapter.formerPurchaseToken = ownedOffer.getPurchaseToken();
                }
                adapterList.add(adapter);
            }
        }

        addConditionsText(adapterList);
    }
}
