/*
 * Loads the application data and drives store billing for the whole app from one retained
 * fragment. onCreate first feeds GenericMagDataHolder from the cached web service answer, then
 * calls the web service again. Every answer goes through onApplicationDataLoaded, which saves the
 * contents timestamp, registers the push token again and posts AppDataLoadedEvent once and
 * DataLoadedEvent each time. A BillingManager is created on each attach and destroyed on detach;
 * its callbacks record purchases in SecureDataHandler and become BillingEvent, UnlockContentEvent
 * and QueryPriceResultEvent posts. The purchaseRequested and billingRestoring flags remember what
 * waits on the store, so an unavailable store can answer it.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.BillingClient;
import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.events.AppDataLoadedEvent;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Headless retained fragment (tag "work_fragment") that loads the application data into
 * GenericMagDataHolder and owns the BillingManager, turning its callbacks into events.
 */
public class WorkerFragment extends Fragment implements WebserviceProxy.WebserviceProxyCallback,
        BillingInventoryCallback, QueryDetailsCallback, BillingPurchaseCallback, RestorePurchaseCallback {

    /**
     * Keys in the system preferences for the last contents timestamp sent to the server and the
     * last push token received.
     */
    private static final String CONTENTS_TS_PREF_NAME = "contentTs";
    private static final String PUSH_TOKEN_PREF_NAME = "regId";

    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so an
     * older instance never clears a newer one.
     */
    private static WorkerFragment workerFragment;

    private GenericMagDataHolder genericMagDataHolder;
    private BillingManager billingManager;
    /**
     * True from restorePurchasesHistory until onRestoreSuccess or onRestoreFailure; it keeps the
     * inventory check from starting a second restore.
     */
    private boolean billingRestoring;
    /**
     * A purchase asked of the store and not answered yet.
     */
    private boolean purchaseRequested;
    /**
     * Guards AppDataLoadedEvent so the cached load and the network answer post it only once per
     * fragment instance.
     */
    private boolean appDataLoadedEventPosted;

    /**
     * The attached instance, null before MainActivity added it.
     */
    public static WorkerFragment getWorkerFragment() {
        return workerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, the fragment keeps its state across activity recreation, so onCreate and its
        // data calls run once while onAttach runs for each new activity.
        setRetainInstance(true);
        workerFragment = this;
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Registered for the push token and purchase-issue events for the fragment's whole life,
        // balanced by the unregister in onDestroy.
        EventBus.getDefault().register(this);
        // Cache first so screens have data at once; the network answer then replaces it.
        loadCachedApplicationData();
        launchDataWebServicesCalls(false, false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // BillingManager launches the purchase flow on its Activity, so it follows the activity.
        createBillingManager(requireActivity());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The manager was built on the activity being left, so it is destroyed here rather than
        // outliving it.
        if (billingManager != null) {
            billingManager.destroy();
            billingManager = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        if (workerFragment == this) {
            workerFragment = null;
        }
    }

    private void createBillingManager(FragmentActivity activity) {
        // A former manager is destroyed before being replaced, so only one store connection is
        // kept.
        if (billingManager != null) {
            billingManager.destroy();
        }
        billingManager = new BillingManager(activity);
        // Callbacks are set before startBillingSetup so that setup results, including
        // onBillingUnavailable, reach this fragment.
        billingManager.setBillingInventoryCallback(this);
        billingManager.setQueryPricesCallback(this);
        billingManager.setBillingCallback(this);
        billingManager.setRestorePurchaseCallback(this);
        billingManager.startBillingSetup();
        // Reading the held purchases at once updates owned products and, for subscriptions, may
        // start a restore.
        billingManager.queryManagedPurchasesFromCache();
        billingManager.querySubPurchasesFromCache();
    }

    // region application data

    public void launchDataWebServicesCalls(boolean applyDelayBetweenCalls, boolean fromPullToRefresh) {
        Map<String, String> parameters = new HashMap<>();
        // The timestamp of the last saved contents, 0 when none is saved, goes to the server with
        // every data call.
        parameters.put(GenericConst.CONTENTS_TS, String.valueOf(getSystemPrefs().getLong(CONTENTS_TS_PREF_NAME, 0)));
        // Consent is sent as "1" or "0".
        parameters.put(GenericConst.TRACKING_CONSENT, AppParameters.ANALYTICS_GATHERING_ACTIVATED ? "1" : "0");

        // saveToInternalStorage keeps the answer so that loadCachedApplicationData can replay it
        // on the next start.
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, getApplicationDataUrl())
                .withParameters(withCorporateToken(parameters))
                .saveToInternalStorage()
                .applyDelayBetweenCalls(applyDelayBetweenCalls)
                .fromPullToRefresh(fromPullToRefresh)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    private String getApplicationDataUrl() {
        return genericMagDataHolder.getString(R.string.application_data_url);
    }

    /**
     * A signed-in corporate reader's token goes on the data calls, so the server answers for that reader.
     */
    private Map<String, String> withCorporateToken(Map<String, String> parameters) {
        CorporateData.CorporateAccount account = SecureDataHandler.getSecureDataHandler().getCorporateData().getSignedInCorporateAccount();
        // Added only when the signed-in account is not nil and has a non-empty token; the map
        // passed in is changed and returned.
        if (!account.isNil() && !Utils.isEmptyString(account.getCorporateToken())) {
            parameters.put(GenericConst.KIOSK_USER_TOKEN, account.getCorporateToken());
        }
        return parameters;
    }

    /**
     * The last saved answer gives the app its data at once; the web service refreshes it.
     */
    private void loadCachedApplicationData() {
        try {
            // Built with the same URL but without timestamp, consent or callback, only to read the
            // saved answer; no network call is made here.
            JSONObject cachedData = new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, getApplicationDataUrl())
                    .withParameters(withCorporateToken(new HashMap<>()))
                    .build()
                    .getCachedData();
            // An empty object means nothing was cached and nothing is loaded; a JSON error is
            // ignored the same way.
            if (cachedData.length() > 0) {
                // Marks the current parameters as coming from the cache until onJSONObjectReturned
                // resets the flag.
                AppParameters.PARAMS_LOADED_FROM_CACHE = true;
                onApplicationDataLoaded(cachedData);
            }
        } catch (JSONException e) {
            // no usable cache
        }
    }

    private void onApplicationDataLoaded(JSONObject data) {
        genericMagDataHolder.loadApplicationData(data);
        long contentsTs = data.optLong(GenericConst.CONTENTS_TS, 0);
        // A missing or zero timestamp keeps the previously saved one.
        if (contentsTs > 0) {
            getSystemPrefs().edit().putLong(CONTENTS_TS_PREF_NAME, contentsTs).apply();
        }
        // From here on, onApplicationDataFailed no longer shows the network error dialog.
        genericMagDataHolder.setAppStartupCompleted(true);
        AnalyticsManager.getAnalyticsManagerInstance().initATInternet(genericMagDataHolder);

        String pushToken = getSystemPrefs().getString(PUSH_TOKEN_PREF_NAME, null);
        // The saved token is registered again on every data load, cached or fresh.
        if (!Utils.isEmptyString(pushToken)) {
            registerPushToken(pushToken);
        }

        // MainActivity shows the landing screen on this event: once per start.
        if (!appDataLoadedEventPosted) {
            appDataLoadedEventPosted = true;
            // A cached answer followed by a network answer posts AppDataLoadedEvent once and
            // DataLoadedEvent twice; the interstitial is loaded only with the first event.
            EventBus.getDefault().post(new AppDataLoadedEvent());
            FCAdManager.getInstance(genericMagDataHolder).loadInterstitial();
        }
        // Posted on every load so listeners can refresh what they show.
        EventBus.getDefault().post(new DataLoadedEvent());
    }

    /**
     * Forgets the content timestamp so the next call reloads every issue.
     */
    public void resetAllCachedIssuesTimestamps(boolean relaunchCalls) {
        // With the key gone, the next call sends 0 as the contents timestamp.
        getSystemPrefs().edit().remove(CONTENTS_TS_PREF_NAME).apply();
        if (relaunchCalls) {
            launchDataWebServicesCalls(false, false);
        }
    }

    /**
     * Loads the issues of those ids into the holder, then posts a DataLoadedEvent.
     */
    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        // With nothing to fetch or no fetch URL, DataLoadedEvent is posted at once so callers
        // waiting for it still get an answer.
        if (contentIds == null || contentIds.isEmpty() || Utils.isEmptyString(AppParameters.FETCH_CONTENT_URL)) {
            EventBus.getDefault().post(new DataLoadedEvent());
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        // Ids are sent as one comma-separated value: ["12", "40"] becomes "12,40".
        parameters.put(GenericConst.CONTENT_IDS, TextUtils.join(",", contentIds));
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_URL)
                .withParameters(withCorporateToken(parameters))
                .responseCallback(fetchContentCallback)
                .build()
                .callWebservice();
    }

    /**
     * Every outcome posts DataLoadedEvent, so a waiting screen always gets an answer; only a
     * success adds issues to the holder.
     */
    private final WebserviceProxy.WebserviceProxyCallback fetchContentCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
            // A response without an issues array adds nothing.
            JSONArray issuesArray = data.responseJsonObject.optJSONArray(GenericConst.ISSUES);
            if (issuesArray != null) {
                genericMagDataHolder.addIssues(parseIssues(issuesArray));
            }
            EventBus.getDefault().post(new DataLoadedEvent());
        }

        @Override
        public void onServiceError(WebserviceProxy.WebserviceResult result) {
            EventBus.getDefault().post(new DataLoadedEvent());
        }

        @Override
        public void onNetworkError(WebserviceProxy.WebserviceResult result) {
            EventBus.getDefault().post(new DataLoadedEvent());
        }

        @Override
        public void onRequestBlocked() {
            EventBus.getDefault().post(new DataLoadedEvent());
        }
    };

    private List<Issue> parseIssues(JSONArray issuesArray) {
        List<Issue> issues = new ArrayList<>();
        for (int i = 0; i < issuesArray.length(); i++) {
            // Entries that are not objects are skipped; an issue that fails to parse is reported
            // and left out while the rest are kept.
            JSONObject issueObject = issuesArray.optJSONObject(i);
            if (issueObject == null) {
                continue;
            }
            try {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(issueObject);
                issues.add(issue);
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
        return issues;
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
        // A live answer replaces the cached one, so the parameters are no longer marked as coming
        // from the cache.
        AppParameters.PARAMS_LOADED_FROM_CACHE = false;
        onApplicationDataLoaded(data.responseJsonObject);
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
        onApplicationDataFailed();
    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
        onApplicationDataFailed();
    }

    /**
     * Unlike the two errors above, a blocked request never shows the network error dialog.
     */
    @Override
    public void onRequestBlocked() {
        // the data in memory stays
    }

    /**
     * Without data in memory nor in cache the app cannot start: MainActivity offers to retry.
     */
    private void onApplicationDataFailed() {
        // Shown only while startup has not completed, that is when neither the cache nor an
        // earlier answer loaded data, and only under MainActivity.
        if (!genericMagDataHolder.isAppStartupCompleted() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).displayNetworkErrorDialog();
        }
    }

    private SharedPreferences getSystemPrefs() {
        return genericMagDataHolder.getSharedPreferences(GenericConst.SYSTEM_PREFS, Context.MODE_PRIVATE);
    }

    // endregion

    // region push

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent event) {
        // Saved before registering, so the token is registered again on later data loads.
        getSystemPrefs().edit().putString(PUSH_TOKEN_PREF_NAME, event.getToken()).apply();
        registerPushToken(event.getToken());
    }

    private void registerPushToken(String token) {
        // Without a register URL or a token no call is made; the answer is not handled.
        if (Utils.isEmptyString(AppParameters.REGISTER_TO_PUSH_URL) || Utils.isEmptyString(token)) {
            return;
        }
        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.REGISTRATION_ID_PARAM, token);
        new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.REGISTER_TO_PUSH_URL)
                .withParameters(parameters)
                .build()
                .callWebservice();
    }

    // endregion

    // region billing

    public void purchaseItem(String itemId, String productId, PurchaseItemType purchaseItemType) {
        if (billingManager != null) {
            // Set before the call so that a store found unavailable meanwhile reports this
            // purchase as failed; with no manager nothing happens.
            purchaseRequested = true;
            billingManager.purchaseItem(itemId, productId, purchaseItemType);
        }
    }

    public void purchaseSubscription(String productId) {
        if (prepareSubscriptionPurchase()) {
            // billingManager is not null here, since prepareSubscriptionPurchase returned true.
            billingManager.purchaseSubscription(productId);
        }
    }

    public void updateSubscription(String productId, String formerProductId, String formerPurchaseToken) {
        if (prepareSubscriptionPurchase()) {
            billingManager.updateSubscription(productId, formerProductId, formerPurchaseToken);
        }
    }

    /**
     * BillingManager checks the subscription feature before connecting, so the connection is
     * started first, by refreshing the subscriptions held: a store that cannot be set up is then
     * reported.
     */
    private boolean prepareSubscriptionPurchase() {
        // False only without a manager; when the store is not ready the purchase is still passed
        // on after setup was restarted.
        if (billingManager == null) {
            return false;
        }
        purchaseRequested = true;
        if (!billingManager.isBillingReady()) {
            billingManager.querySubPurchasesFromCache();
        }
        return true;
    }

    public void queryPriceForIssues(String productId) {
        if (billingManager != null && !Utils.isEmptyString(productId)) {
            // One product id per query; empty ids are not queried.
            billingManager.queryInAppItemsDetails(Collections.singletonList(productId));
        }
    }

    public void querySubscriptionsDetails(List<String> productIds) {
        if (billingManager != null) {
            billingManager.querySubscriptionsDetails(productIds);
        }
    }

    public void restorePurchasesHistory() {
        if (billingManager != null) {
            // Set before the query so that onBillingUnavailable can report the restore as failed.
            billingRestoring = true;
            billingManager.queryPurchaseHistory();
        }
    }

    public boolean isBillingRestoring() {
        return billingRestoring;
    }

    /**
     * The reader's preview popup asks to buy the issue being read.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPurchaseIssueEvent(PurchaseIssueEvent event) {
        // An unknown content id gives a nil issue, and nothing is bought.
        Issue issue = genericMagDataHolder.getIssueByContentId(event.getContentId());
        if (!issue.isNil()) {
            purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
        }
    }

    @Override
    public void onQueryInventoryForManagedItemsFinished(List<String> productIds) {
        // A null or empty list changes nothing and posts no event.
        if (productIds != null && !productIds.isEmpty()) {
            SecureDataHandler.getSecureDataHandler().addOwnedProductIds(productIds);
            EventBus.getDefault().post(new UnlockContentEvent(false));
        }
    }

    /**
     * A subscription the store still holds but whose period known here is over, or unknown, was
     * renewed or bought on another device: its dates are asked again through the restore service.
     */
    @Override
    public void onQueryInventoryForSubscriptionsFinished(List<String> productIds) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Stops at the first subscription without a valid known period and starts at most one
        // restore; when all are valid nothing happens.
        for (String productId : productIds) {
            if (!secureDataHandler.getPurchasedSubscriptionOfferByProductId(productId).isSubscriptionStillValid()) {
                if (!billingRestoring) {
                    restorePurchasesHistory();
                }
                return;
            }
        }
    }

    @Override
    public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> availableForPurchaseItems) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        for (AvailableForPurchaseItem item : availableForPurchaseItems) {
            // Each price is cached by product id; the event tells whether any item came back.
            secureDataHandler.setPriceForProductId(item.getProductId(), item.getPrice());
        }
        EventBus.getDefault().post(new QueryPriceResultEvent(!availableForPurchaseItems.isEmpty()));
    }

    @Override
    public void onVerificationStarted() {
        // The store has answered, so an unavailable store no longer fails this purchase.
        purchaseRequested = false;
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED));
    }

    @Override
    public void onPurchaseFailure(int errorCode) {
        // Cleared here too, so reportBillingUnavailable fails a purchase at most once.
        purchaseRequested = false;
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.PURCHASE_FAILED, errorCode));
    }

    /**
     * What waited for the store is answered: no price (the issue page then reads "unavailable"),
     * the purchase or the restore fails as "store unavailable". Nothing is unlocked. The setup may
     * fail at once, before the screen that asked is listening, so the answer is posted.
     */
    @Override
    public void onBillingUnavailable(int responseCode) {
        // Posting to the main looper runs the report later on the main thread, after the current
        // call has returned.
        new Handler(Looper.getMainLooper()).post(this::reportBillingUnavailable);
    }

    private void reportBillingUnavailable() {
        // Releases screens waiting for a price, even though none was received.
        EventBus.getDefault().post(new QueryPriceResultEvent(true));
        if (purchaseRequested) {
            // onPurchaseFailure and onRestoreFailure each clear their own flag, so each waiting
            // action is failed once.
            onPurchaseFailure(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
        if (billingRestoring) {
            onRestoreFailure(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
    }

    /**
     * A consumed item is an issue when the catalogue knows its id, else an RSS article.
     */
    @Override
    public void onConsumptionFinished(String itemId) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // An issue is recorded by content id alone, with no product id.
        if (!genericMagDataHolder.getIssueByContentId(itemId).isNil()) {
            secureDataHandler.addOwnedItem(itemId, null);
        } else {
            secureDataHandler.addOwnedArticleId(itemId);
        }
        // Consumed items end with the same events as the other purchase kinds.
        postPurchaseSuccess();
    }

    @Override
    public void onItemPurchaseSuccess(String itemId, String productId) {
        // Both ids are recorded, so other issues with the same product id count as owned too.
        SecureDataHandler.getSecureDataHandler().addOwnedItem(itemId, productId);
        postPurchaseSuccess();
    }

    @Override
    public void onSubscribedForAPeriod(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {
        // The stored offer replaces any former offer it upgrades.
        SecureDataHandler.getSecureDataHandler().addPurchasedSubscriptionOffer(purchasedSubscriptionOffer);
        postPurchaseSuccess();
    }

    private void postPurchaseSuccess() {
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.PURCHASE_SUCCESS));
        // Posted with false; a successful restore posts true instead.
        EventBus.getDefault().post(new UnlockContentEvent(false));
    }

    @Override
    public void onRestoreSuccess(int restoredInAppCount, int restoredSubsCount) {
        // Cleared on success as on failure, so a later inventory check may start a new restore.
        billingRestoring = false;
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS, restoredInAppCount, restoredSubsCount));
        EventBus.getDefault().post(new UnlockContentEvent(true));
    }

    @Override
    public void onRestoreFailure(int errorCode) {
        billingRestoring = false;
        EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.RESTORE_FAILED, errorCode));
    }

    // endregion
}
