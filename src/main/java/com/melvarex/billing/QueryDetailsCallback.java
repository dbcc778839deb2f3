/*
 * Receives the purchasable products found by a product details query.
 */
package com.melvarex.billing;

import java.util.List;

public interface QueryDetailsCallback {
    void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItems);
}
