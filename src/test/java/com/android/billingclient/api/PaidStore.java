/*
 * Replaces the billing client in tests. Every call answers OK at once on the caller's thread,
 * except launchBillingFlow, whose purchase reaches the listener only once the main looper runs the
 * task it posted. queryProductDetailsAsync ignores its query and always returns the one product
 * built from productId, and the purchase carries the same id, so the app's purchase path meets a
 * consistent product. Both acknowledgePurchase and consumeAsync record the purchase token in
 * acknowledgedTokens for the tests to check.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A store that answers "paid", for the tests only: it sells one product and, when its purchase flow
 * is launched, reports a completed purchase of it to the app's listener, as Google Play would. It is
 * in the library's package because ProductDetails can only be built there.
 */
public class PaidStore extends BillingClient {
    private final PurchasesUpdatedListener listener;
    private final String productId;
    /**
     * Public, so tests can assert on it. Both acknowledge and consume add to it, so one check
     * covers either way the app finishes a purchase.
     */
    public final List<String> acknowledgedTokens = new ArrayList<>();

    public PaidStore(PurchasesUpdatedListener listener, String productId) {
        this.listener = listener;
        this.productId = productId;
    }

    private static BillingResult ok() {
        return BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build();
    }

    @Override public boolean isReady() { return true; }
    @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
    /**
     * Setup finishes synchronously, before startConnection returns.
     */
    @Override public void startConnection(BillingClientStateListener stateListener) { stateListener.onBillingSetupFinished(ok()); }
    @Override public void endConnection() { }
    @Override public BillingResult isFeatureSupported(String feature) { return ok(); }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        try {
            // The single product uses the constructor's productId and a one-time price block; the
            // query params are never read.
            detailsListener.onProductDetailsResponse(ok(), Collections.singletonList(new ProductDetails("{\"productId\":\"" + productId
                    + "\",\"type\":\"inapp\",\"title\":\"n\",\"name\":\"n\",\"description\":\"d\",\"oneTimePurchaseOfferDetails\":"
                    + "{\"formattedPrice\":\"4,99 €\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"EUR\"}}")));
        } catch (org.json.JSONException e) {
            // The overridden method cannot throw JSONException, so a malformed JSON string is
            // rethrown as IllegalStateException and fails the test.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // Posted rather than called directly, so launchBillingFlow returns OK first and the
        // purchase arrives later, as it would from a real store.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                // The purchase is marked unacknowledged, so an app that acknowledges purchases
                // calls acknowledgePurchase and its token lands in acknowledgedTokens.
                listener.onPurchasesUpdated(ok(), Collections.singletonList(new Purchase("{\"orderId\":\"GPA.0001\",\"productId\":\""
                        + productId + "\",\"purchaseToken\":\"jeton-achat\",\"purchaseState\":1,\"acknowledged\":false}", "signature")));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        return ok();
    }

    @Override public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        acknowledgedTokens.add(params.getPurchaseToken());
        ackListener.onAcknowledgePurchaseResponse(ok());
    }
    @Override public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        acknowledgedTokens.add(params.getPurchaseToken());
        consumeListener.onConsumeResponse(ok(), params.getPurchaseToken());
    }
    /**
     * Reports no owned purchases and no history, so restore or sync paths find nothing.
     */
    @Override public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) { purchasesListener.onQueryPurchasesResponse(ok(), new ArrayList<>()); }
    @Override public void queryPurchasesAsync(String type, PurchasesResponseListener purchasesListener) { purchasesListener.onQueryPurchasesResponse(ok(), new ArrayList<>()); }
    @Override public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener historyListener) { historyListener.onPurchaseHistoryResponse(ok(), new ArrayList<>()); }
    @Override public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener historyListener) { historyListener.onPurchaseHistoryResponse(ok(), new ArrayList<>()); }
    /**
     * The calls the tests do not expect throw, so reaching any of them fails the test.
     */
    @Override public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener skuListener) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity activity, AlternativeBillingOnlyInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity activity, ExternalOfferInformationDialogListener l) { throw new UnsupportedOperationException(); }
    @Override public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { throw new UnsupportedOperationException(); }
    @Override public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener l) { throw new UnsupportedOperationException(); }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { throw new UnsupportedOperationException(); }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { throw new UnsupportedOperationException(); }
}
