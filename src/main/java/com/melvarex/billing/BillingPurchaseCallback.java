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
}
