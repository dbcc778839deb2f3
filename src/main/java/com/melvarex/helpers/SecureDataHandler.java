/*
 * Keeps the user's purchase and subscription rights in one process-wide object and answers whether
 * an issue or an RSS article may be read. getSecureDataHandler creates the instance for the
 * current application context and fills it from an encrypted private file. Each add method then
 * updates the in-memory sets or map under the instance lock and rewrites the whole file through
 * saveData. isIssueOwned combines the free-mode flags, direct purchases, parent issues of
 * supplements, the editor subscription and the store subscriptions listed by GenericMagDataHolder.
 * Prices are only cached in memory and are never written.
 */
package com.melvarex.helpers;

import android.content.Context;

import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds what the user is entitled to: verified store purchases, store subscriptions, the editor
 * subscription and the corporate accounts, saved in one encrypted file. The same live instances
 * are returned on every call. Prices are kept in memory only.
 */
public class SecureDataHandler {

    /**
     * Name of the encrypted file in private storage; changing it makes previously saved rights
     * unreadable, since loadData would then find no data.
     */
    private static final String SECURE_DATA_FILE_NAME = "secure_data";

    /**
     * Keys of the top-level JSON object written by saveData and read by loadData; both must use
     * the same names.
     */
    private static final String EDITOR_SUBSCRIPTION = "editorSubscription";
    private static final String CORPORATE_DATA = "corporateData";
    private static final String OWNED_PRODUCTS = "products";
    private static final String OWNED_CONTENTS = "contents";
    private static final String OWNED_ARTICLES = "articles";
    private static final String SUBSCRIPTIONS = "subscriptions";

    /**
     * Shared instance, replaced by getSecureDataHandler when the application context changes.
     */
    private static SecureDataHandler secureDataHandler;

    private final EditorSubscription editorSubscription = new EditorSubscription();
    private final CorporateData corporateData = new CorporateData();
    /**
     * Store product ids of one-time purchases, matched against Issue.productId.
     */
    private final Set<String> ownedProductIds = new HashSet<>();
    /**
     * Issue content ids bought one by one, matched against Issue.contentId.
     */
    private final Set<String> ownedContentIds = new HashSet<>();
    private final Set<String> ownedArticleIds = new HashSet<>();
    /**
     * Keyed by product id, so a second offer with the same product id replaces the first.
     */
    private final Map<String, PurchasedSubscriptionOffer> purchasedSubscriptionOffers = new HashMap<>();
    /**
     * Filled from store queries and left out of the saved JSON, so it starts empty in each new
     * instance.
     */
    private final Map<String, String> prices = new HashMap<>();

    /**
     * False until the file could be read, that is once the application exists.
     */
    private boolean dataLoaded;

    /**
     * The application whose file was read: another application instance gets its own handler.
     */
    private Context loadedFor;

    private SecureDataHandler() {
    }

    public static synchronized SecureDataHandler getSecureDataHandler() {
        Context application = GenericMagDataHolder.getSharedInstance();
        // A null application keeps the current instance rather than dropping it; a different
        // application object, compared by identity, gets a fresh, empty instance.
        if (secureDataHandler == null || (application != null && secureDataHandler.loadedFor != application)) {
            secureDataHandler = new SecureDataHandler();
        }
        // When the context was null at the last try, dataLoaded stayed false, so loading is tried
        // again on each call until a context exists.
        if (!secureDataHandler.dataLoaded) {
            secureDataHandler.loadData();
        }
        return secureDataHandler;
    }

    public EditorSubscription getActiveEditorSubscription() {
        return editorSubscription;
    }

    public CorporateData getCorporateData() {
        return corporateData;
    }

    // region prices

    public synchronized String getPriceForProductId(String productId) {
        // A null id returns null without touching the map; an unknown id also gives null.
        return productId == null ? null : prices.get(productId);
    }

    public synchronized void setPriceForProductId(String productId, String price) {
        prices.put(productId, price);
    }

    // endregion

    // region ownership

    public boolean isIssueOwned(Issue issue) {
        // Free builds and free devices own everything, even a null issue.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }
        // Once the free flags are off, a null or nil issue is not owned.
        if (issue == null || issue.isNil()) {
            return false;
        }
        synchronized (this) {
            // Direct purchase by content id or, when set, by product id; an empty product id is
            // never looked up.
            if (ownedContentIds.contains(issue.contentId)
                    || (!Utils.isEmptyString(issue.productId) && ownedProductIds.contains(issue.productId))) {
                return true;
            }
        }
        // For a supplement, each catalogue issue that lists it is checked recursively, and owning
        // any such parent grants the supplement.
        if (issue.isSupplement) {
            // A supplement comes with the issue it belongs to.
            for (Issue parent : GenericMagDataHolder.getSharedInstance().getIssues()) {
                if (parent.getSupplementsList().contains(issue) && isIssueOwned(parent)) {
                    return true;
                }
            }
        }
        // An empty rubric id becomes null, which skips the date and store-subscription checks
        // below: an issue with rubricId "" and no direct purchase is owned only through content
        // the editor subscription delivers.
        String rubricId = Utils.isEmptyString(issue.rubricId) ? null : issue.rubricId;

        if (editorSubscription.isConnectedToEditor()) {
            if (editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId)) {
                return true;
            }
            // The period check needs both a rubric and a publication date.
            if (rubricId != null && !Utils.isEmptyString(issue.publicationDate)
                    && editorSubscription.isDateWithinEditorSubscriptionPeriod(rubricId, issue.publicationDate)) {
                return true;
            }
        }

        // Last resort: a still-valid store subscription covering the rubric.
        return rubricId != null && isRubricGrantedByStoreSubscription(rubricId);
    }

    public boolean isArticleOwned(RssFeedItem rssFeedItem) {
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }
        synchronized (this) {
            // A null item skips the purchased-article check but can still be granted by a
            // subscription below.
            if (rssFeedItem != null && ownedArticleIds.contains(rssFeedItem.getRssItemId())) {
                return true;
            }
        }
        // Editor access to RSS articles covers every article; otherwise any still-valid store
        // subscription does, whatever its rubric.
        if (editorSubscription.isConnectedToEditor() && editorSubscription.isRSSArticleAccessAllowed()) {
            return true;
        }
        return hasActiveStoreSubscription();
    }

    public synchronized boolean hasActiveStoreSubscription() {
        // True as soon as one stored offer is still valid; false for an empty map.
        for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers.values()) {
            if (offer.isSubscriptionStillValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never null: a nil offer when nothing was bought under this product id.
     */
    public synchronized PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(String productId) {
        // The fresh offer returned for an unknown id is not stored, so changes made to it are not
        // kept.
        PurchasedSubscriptionOffer offer = productId == null ? null : purchasedSubscriptionOffers.get(productId);
        return offer == null ? new PurchasedSubscriptionOffer() : offer;
    }

    private boolean isRubricGrantedByStoreSubscription(String rubricId) {
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // False while the holder does not exist yet.
        if (genericMagDataHolder == null) {
            return false;
        }
        // A subscription grants the rubric only if it includes it and at least one of its offers
        // resolves to a stored offer that is still valid; offers never bought resolve to fresh
        // offers.
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {
            if (!storeSubscription.subscriptionIncludesRubric(rubricId)) {
                continue;
            }
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (getPurchasedSubscriptionOfferByProductId(offer.productId).isSubscriptionStillValid()) {
                    return true;
                }
            }
        }
        return false;
    }

    // endregion

    // region writers, each one saves the file

    /**
     * A verified one-time purchase: itemId is the issue content id, productId the store product.
     */
    public synchronized void addOwnedItem(String itemId, String productId) {
        // Either id may be empty; the file is saved even when both are.
        if (!Utils.isEmptyString(itemId)) {
            ownedContentIds.add(itemId);
        }
        if (!Utils.isEmptyString(productId)) {
            ownedProductIds.add(productId);
        }
        saveData();
    }

    public synchronized void addOwnedProductIds(List<String> productIds) {
        // Duplicates collapse in the set, and the file is rewritten once for the whole list.
        ownedProductIds.addAll(productIds);
        saveData();
    }

    public synchronized void addOwnedArticleId(String articleId) {
        // An empty id changes nothing and does not save.
        if (!Utils.isEmptyString(articleId)) {
            ownedArticleIds.add(articleId);
            saveData();
        }
    }

    public synchronized void addPurchasedSubscriptionOffer(PurchasedSubscriptionOffer offer) {
        // Nil offers are ignored without saving.
        if (!offer.isNil()) {
            // An upgrade replaces the former offer.
            if (!Utils.isEmptyString(offer.getFormerProductId())) {
                // The removal comes before the put, so if the former product id equals the new one
                // the new offer still ends up stored.
                purchasedSubscriptionOffers.remove(offer.getFormerProductId());
            }
            purchasedSubscriptionOffers.put(offer.getProductId(), offer);
            saveData();
        }
    }

    // endregion

    // region storage

    public synchronized void saveData() {
        Context context = GenericMagDataHolder.getSharedInstance();
        // Saving before loadData ran would overwrite the file with empty sets, so writes made
        // before loading stay in memory only.
        if (context == null || !dataLoaded) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EDITOR_SUBSCRIPTION, editorSubscription.parseToJSON());
            jsonObject.put(CORPORATE_DATA, corporateData.parseToJSON());
            // Sets are written as JSON arrays of strings, in no fixed order.
            jsonObject.put(OWNED_PRODUCTS, new JSONArray(ownedProductIds));
            jsonObject.put(OWNED_CONTENTS, new JSONArray(ownedContentIds));
            jsonObject.put(OWNED_ARTICLES, new JSONArray(ownedArticleIds));
            JSONArray subscriptions = new JSONArray();
            for (PurchasedSubscriptionOffer offer : purchasedSubscriptionOffers.values()) {
                subscriptions.put(offer.parseToJSON());
            }
            jsonObject.put(SUBSCRIPTIONS, subscriptions);
        } catch (JSONException e) {
            // On a JSON error nothing is written, so the previous file stays in place.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            return;
        }
        // The whole object is written in one call, replacing the former content.
        GenericFileUtils.saveEncryptedDataInPrivateStorage(context, SECURE_DATA_FILE_NAME, jsonObject.toString());
    }

    private synchronized void loadData() {
        Context context = GenericMagDataHolder.getSharedInstance();
        if (context == null) {
            return;
        }
        // Marked loaded before reading, so a missing, empty or broken file still counts as loaded
        // and the next save creates the file.
        dataLoaded = true;
        // Remembered so getSecureDataHandler can tell when the application instance changed.
        loadedFor = context;
        String data = GenericFileUtils.readEncryptedFileFromInternalStorage(context, SECURE_DATA_FILE_NAME);
        if (Utils.isEmptyString(data)) {
            return;
        }
        // Sections missing from the file keep their defaults; a parse error in a later section
        // keeps what earlier sections already filled.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject editorJSONObject = jsonObject.optJSONObject(EDITOR_SUBSCRIPTION);
            if (editorJSONObject != null) {
                editorSubscription.fillObjectFromJSON(editorJSONObject);
            }
            JSONObject corporateJSONObject = jsonObject.optJSONObject(CORPORATE_DATA);
            if (corporateJSONObject != null) {
                corporateData.fillObjectFromJSON(corporateJSONObject);
            }
            fillSetFromJSON(ownedProductIds, jsonObject.optJSONArray(OWNED_PRODUCTS));
            fillSetFromJSON(ownedContentIds, jsonObject.optJSONArray(OWNED_CONTENTS));
            fillSetFromJSON(ownedArticleIds, jsonObject.optJSONArray(OWNED_ARTICLES));
            JSONArray subscriptions = jsonObject.optJSONArray(SUBSCRIPTIONS);
            if (subscriptions != null) {
                for (int i = 0; i < subscriptions.length(); i++) {
                    PurchasedSubscriptionOffer offer = new PurchasedSubscriptionOffer();
                    offer.fillObjectFromJSON(subscriptions.getJSONObject(i));
                    // Nil offers read from the file are dropped.
                    if (!offer.isNil()) {
                        purchasedSubscriptionOffers.put(offer.getProductId(), offer);
                    }
                }
            }
        } catch (JSONException e) {
            // A broken file is reported, not thrown, and the handler goes on with what was read.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    /**
     * A null array adds nothing; entries are added to the existing set, which is never cleared
     * first.
     */
    private static void fillSetFromJSON(Set<String> set, JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            set.add(jsonArray.getString(i));
        }
    }

    // endregion
}
