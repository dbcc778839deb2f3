package com.melvarex.billing;

import java.util.List;

/**
 * Receives the product ids of the acknowledged purchases found in the store cache.
 */
public interface BillingInventoryCallback {
    void onQueryInventoryForManagedItemsFinished(List<String> productIds);

    void onQueryInventoryForSubscriptionsFinished(List<String> productIds);
}
