/*
 * Restores past purchases through a fixed chain of calls. getPurchaseHistoryQuery returns a task
 * that asks the store for in-app history, then subscription history, and converts both to JSON
 * arrays. requestRestoration posts those arrays to the restore URL. saveRestoredPurchases records
 * what the answer grants in SecureDataHandler and reports the counts to RestorePurchaseCallback. A
 * missing URL, a service error, a network error or a blocked request goes to onRestoreFailure
 * instead.
 */
package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores past purchases: the store history of one-time products and subscriptions is sent to
 * the restore web service, and what the server grants is saved in SecureDataHandler.
 * <br>
 * Answer data: {"products": [productId or {productId, contentId}],
 * "subscriptions": [{productId, purchaseToken, startDate, endDate, autoRenewing, formerProductId}]}.
 */
public class PurchaseRestoreHelper extends ContextWrapper {

    /**
     * May stay null; results are then saved but nobody is told.
     */
    private RestorePurchaseCallback restorePurchaseCallback;

    /**
     * WebserviceProxy holds its callback weakly, so the running one is kept here.
     */
    private WebserviceProxy.WebserviceProxyCallback pendingRestoreCallback;

    public PurchaseRestoreHelper(Activity activity) {
        // Only the application context is wrapped, so the helper does not hold on to the activity.
        super(activity.getApplicationContext());
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback) {
        this.restorePurchaseCallback = restorePurchaseCallback;
    }

    /**
     * The returned task must run once the client is connected.
     */
    public Runnable getPurchaseHistoryQuery(BillingClient billingClient) {
        // The subscription query starts inside the in-app callback, so requestRestoration runs
        // once with both histories.
        return () -> billingClient.queryPurchaseHistoryAsync(historyParams(BillingClient.ProductType.INAPP), (inAppResult, inAppRecords) ->
                billingClient.queryPurchaseHistoryAsync(historyParams(BillingClient.ProductType.SUBS), (subsResult, subsRecords) ->
                        requestRestoration(toJSON(inAppRecords), toJSON(subsRecords))));
    }

    private static QueryPurchaseHistoryParams historyParams(String productType) {
        return QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
    }

    /**
     * A null record list becomes an empty array, sent as "[]".
     */
    private static JSONArray toJSON(List<PurchaseHistoryRecord> records) {
        JSONArray jsonArray = new JSONArray();
        if (records == null) {
            return jsonArray;
        }
        for (PurchaseHistoryRecord record : records) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Only the first product of each record is sent; a record listing no product sends
                // "".
                jsonObject.put(GenericConst.PRODUCT_ID, record.getProducts().isEmpty() ? "" : record.getProducts().get(0));
                jsonObject.put(GenericConst.PURCHASE_TOKEN, record.getPurchaseToken());
            } catch (JSONException e) {
                // A record whose fields cannot be put is left out of the array rather than sent
                // half-filled.
                continue;
            }
            jsonArray.put(jsonObject);
        }
        return jsonArray;
    }

    private void requestRestoration(JSONArray inAppsHistory, JSONArray subsHistory) {
        // With no restore URL configured, the failure is reported at once and no request is made.
        if (Utils.isEmptyString(AppParameters.GOOGLE_PURCHASE_RESTORE_URL)) {
            reportFailure(GenericConst.BILLING_ERROR_DEFAULT);
            return;
        }

        // Each history travels as the text of its JSON array under its own parameter key.
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.IN_APP_HISTORY, inAppsHistory.toString());
        parameters.put(GenericConst.SUBS_HISTORY, subsHistory.toString());

        // Every handler clears the field first, so a finished request no longer keeps its
        // callback.
        pendingRestoreCallback = new WebserviceProxy.WebserviceProxyCallback() {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
                pendingRestoreCallback = null;
                // A success with no JSON body is treated as an empty answer and reports zero
                // restored items.
                saveRestoredPurchases(data.responseJsonObject == null ? new JSONObject() : data.responseJsonObject);
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult result) {
                pendingRestoreCallback = null;
                reportFailure(GenericConst.BILLING_ERROR_DEFAULT);
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult result) {
                pendingRestoreCallback = null;
                reportFailure(GenericConst.BILLING_NETWORK_ERROR);
            }

            @Override
            public void onRequestBlocked() {
                pendingRestoreCallback = null;
                reportFailure(GenericConst.BILLING_NETWORK_ERROR);
            }
        };

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_PURCHASE_RESTORE_URL)
                .withParameters(parameters)
                .responseCallback(pendingRestoreCallback)
                .build()
                .callWebservice();
    }

    /**
     * Handles both answer lists; a missing list simply counts as zero.
     */
    private void saveRestoredPurchases(JSONObject data) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

        int inAppCount = 0;
        JSONArray products = data.optJSONArray(GenericConst.IN_APP_PRODUCTS);
        if (products != null) {
            List<String> productIds = new ArrayList<>();
            for (int i = 0; i < products.length(); i++) {
                // An entry is either a bare product id or an object. For example ["p1",
                // {"productId":"p2","contentId":"c2"}] calls addOwnedItem("c2", "p2"), then
                // addOwnedProductIds(["p1"]), and counts 2.
                JSONObject product = products.optJSONObject(i);
                if (product == null) {
                    productIds.add(products.optString(i));
                } else {
                    secureDataHandler.addOwnedItem(product.optString("contentId"), product.optString(GenericConst.PRODUCT_ID));
                }
                // Both entry forms are counted, including bare strings that are empty.
                inAppCount++;
            }
            // Called once after the loop, even with an empty list, whenever the products array is
            // present.
            secureDataHandler.addOwnedProductIds(productIds);
        }

        int subsCount = 0;
        JSONArray subscriptions = data.optJSONArray(GenericConst.SUBSCRIPTIONS);
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.optJSONObject(i);
                if (subscription == null) {
                    continue;
                }
                PurchasedSubscriptionOffer offer = new PurchasedSubscriptionOffer();
                offer.fillObjectFromJSON(subscription);
                // Entries that are not objects or that lack a product id are neither saved nor
                // counted.
                if (!offer.isNil()) {
                    secureDataHandler.addPurchasedSubscriptionOffer(offer);
                    subsCount++;
                }
            }
        }

        // The success report carries the two counts only; the saved data is in SecureDataHandler.
        if (restorePurchaseCallback != null) {
            restorePurchaseCallback.onRestoreSuccess(inAppCount, subsCount);
        }
    }

    private void reportFailure(int errorCode) {
        if (restorePurchaseCallback != null) {
            restorePurchaseCallback.onRestoreFailure(errorCode);
        }
    }
}
