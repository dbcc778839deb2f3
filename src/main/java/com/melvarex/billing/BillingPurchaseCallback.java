package com.melvarex.billing;

/**
 * Error codes: 1 refused or failed, 7 already owned, 11 no network.
 */
public interface BillingPurchaseCallback {
    void onVerificationStarted();

    void onPurchaseFailure(int errorCode);

    void onConsumptionFinished(String itemId);

    void onItemPurchaseSuccess(String itemId, String productId);

    void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer);

    /**
     * The store could not be set up (its response code, e.g. 3 billing unavailable): the work
     * that waited for it is dropped.
     */
    void onBillingUnavailable(int responseCode);
}
