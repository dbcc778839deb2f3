package com.melvarex.billing;

import android.app.Activity;
import android.content.ContextWrapper;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.StorePurchaseNotificationMode;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles payments via Google Billing Service, according with items set in webservice.<br>
 * Your webservice must be able to answer requests based on google products id.<br>
 * To perform a purchase, we follow this steps:<br>
 * <ol>
 * <li>Mag calls query inventory based on BillingItem's google product Ids you provide.</li>
 * <li>Mag prompts purchase for the needed product.</li>
 * <li>Upon successful initiated purchase, the purchase is added to a list to recompute his state later, if required.</li>
 * <li>App calls web service for the purchase verification, giving to the server some purchase details, such as orderId and purchaseToken.</li>
 * <li>Server return success, Mag signals the purchase as successful.</li>
 * <li>Mag consumes the transaction, and remove it from his purchase list.</li>
 * </ol>
 * Be aware, if consumable purchase is denied from server, the content is never unlocked, nor the one-time purchase.
 */

public class BillingManager extends ContextWrapper implements PurchasesUpdatedListener
{
    private static final String TAG = "BillingManager";

    /*The id of our local storage file to receive purchase tokens*/
    private static final String PURCHASES_DUMP_FILE_NAME = "purchases_data_dump";

    //TODO: update all "Ids" to "Id" to stay more consistant with Android standards
    //TODO: Refactor BillingItem creation to match api6

    private BillingClient billingClient;
    /**
     * Callbacks are held weakly; the caller must keep its own reference or results are silently
     * dropped.
     */
    private WeakReference<BillingInventoryCallback> billingInventoryCallbackWeakReference;
    private WeakReference<QueryDetailsCallback> queryPricesCallbackWeakReference;
    private WeakReference<BillingPurchaseCallback> billingCallbackWeakReference;

    /**
     * One mutable item is reused for every purchase and reset before each one, so only one
     * purchase is tracked at a time.
     */
    private final BillingItem activeBillingItem;
    /**
     * Mirrors the encrypted local file; every change is saved back through
     * savePurchasedItemsToLocalStorage.
     */
    private final List<BillingItem> storedBillingItemList;

    /*The purchases not yet verified.*/
    private final List<BillingItem> fallbackItemsInventory;

    private final PurchaseRestoreHelper purchaseRestoreHelper;

    /**
     * WebserviceProxy holds its callback weakly, so the running verification's one is kept here.
     */
    private WebserviceProxy.WebserviceProxyCallback runningVerificationCallback;

    /**
     * The base context is the Activity; initiatePurchaseFlowFor casts it back to launch the
     * billing flow.
     */
    public BillingManager(Activity activity)
    {
        super(activity);
        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases()
                .setListener(this)
                .build();

        purchaseRestoreHelper = new PurchaseRestoreHelper(activity);

        // Empty references let get() return null before any setter is called.
        billingInventoryCallbackWeakReference = new WeakReference<>(null);
        queryPricesCallbackWeakReference = new WeakReference<>(null);
        billingCallbackWeakReference = new WeakReference<>(null);

        activeBillingItem = BillingItem.create();
        storedBillingItemList = new ArrayList<>();
        fallbackItemsInventory = new ArrayList<>();
    }

    public void setBillingInventoryCallback(BillingInventoryCallback billingInventoryCallback)
    {
        this.billingInventoryCallbackWeakReference = new WeakReference<>(billingInventoryCallback);
    }

    public void setQueryPricesCallback(QueryDetailsCallback queryPricesCallback)
    {
        this.queryPricesCallbackWeakReference = new WeakReference<>(queryPricesCallback);
    }

    public void setBillingCallback(BillingPurchaseCallback billingCallback)
    {
        this.billingCallbackWeakReference = new WeakReference<>(billingCallback);
    }

    public void setRestorePurchaseCallback(RestorePurchaseCallback restorePurchaseCallback)
    {
        purchaseRestoreHelper.setRestorePurchaseCallback(restorePurchaseCallback);
    }

    /**
     * Call this to initiate billing setup flow.
     */
    public void startBillingSetup()
    {
        startServiceConnectionIfNeeded(null);
    }

    public boolean isBillingReady()
    {
        return billingClient != null && billingClient.isReady();
    }

    /**
     * Initiates the connection to the Google Billing service if not created or connected,
     * and execute the given runnable when ready.
     *
     * @param executeOnSuccess The runnable to run when service is ready to be used.
     */
    private void startServiceConnectionIfNeeded(final Runnable executeOnSuccess)
    {
        // A recreated client uses the base context and the same listener.
        if (billingClient == null)
        {
            billingClient = BillingClient.newBuilder(getBaseContext())
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        if (billingClient.isReady())
        {
            if (executeOnSuccess != null)
            {
                executeOnSuccess.run();
            }
        }
        else
        {
            // On a failed setup, executeOnSuccess is dropped and never retried; the billing callback
            // is told. A disconnect is only logged; the next call reconnects because isReady() is
            // then false.
            billingClient.startConnection(new BillingClientStateListener()
            {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult)
                {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                    {
                        // Each successful connection reloads the stored list from the file.
                        loadStoredBillingItemList(); // We use local file to further control purchases
                        if (executeOnSuccess != null)
                        {
                            executeOnSuccess.run();
                        }

                    }
                    else
                    {
                        Log.d(TAG, "onBillingSetupFinished() error code: " + billingResult.getResponseCode());
                        if (executeOnSuccess != null && billingCallbackWeakReference.get() != null)
                        {
                            billingCallbackWeakReference.get().onBillingUnavailable(billingResult.getResponseCode());
                        }
                    }
                }

                @Override
                public void onBillingServiceDisconnected()
                {
                    Log.d(TAG, "onBillingServiceDisconnected()");
                    //  Nothing to do
                }
            });
        }
    }

    /**
     * Get the inApp details of multiple products from Google Server.
     *
     * @param productIdList The list of the products id to ask.
     */
    public void queryInAppItemsDetails(List<String> productIdList)
    {
        queryProductDetailsAsync(BillingClient.ProductType.INAPP, productIdList);
    }

    /**
     * Get the items details of multiple subscriptions from Google Server.
     *
     * @param productIdList The list of the products id to ask.
     */
    public void querySubscriptionsDetails(List<String> productIdList)
    {
        queryProductDetailsAsync(BillingClient.ProductType.SUBS, productIdList);
    }

    /**
     * The display price queries are now asynchronous.
     * We must check if the billing service is ready, and reconnect if needed:
     * We can pass one, or multiple product ids to query for.
     *
     * @param productsId The product ids for which we request infos.
     */
    private void queryProductDetailsAsync(@NonNull String productType, List<String> productsId)
    {
        startServiceConnectionIfNeeded(() ->
        {
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            for (String productId : productsId)
            {
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build());
            }
            QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList)
                    .build();

            // Runs only after a successful connection; if setup fails, the callback is never
            // called.
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingQueryResult, productDetailsList) ->
            {
                List<AvailableForPurchaseItem> items = new ArrayList<>();

                for (ProductDetails details : productDetailsList)
                {
                    AvailableForPurchaseItem availableItem;

                    if (productType.equals(BillingClient.ProductType.SUBS))
                    {
                        // Each base plan has a null offer id and supplies the price from its first
                        // phase. Each promotional offer supplies the period of its free phase.
                        // With several of either, the last one wins; with none, both stay empty.
                        // Example: a trial phase at 0 micros for P1W gives billingPeriod "P1W".
                        String price = "";
                        String billingPeriod = "";
                        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = details.getSubscriptionOfferDetails();
                        for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOfferDetails)
                        {
                            if (offerDetails.getOfferId() != null)
                            {
                                List<ProductDetails.PricingPhase> pricingPhaseList = offerDetails.getPricingPhases().getPricingPhaseList();
                                for (ProductDetails.PricingPhase pricingPhase : pricingPhaseList)
                                {
                                    if (pricingPhase.getPriceAmountMicros() == 0)
                                    {
                                        billingPeriod = pricingPhase.getBillingPeriod();
                                    }
                                }
                            }
                            else
                            {
                                price = offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
                            }
                        }
                        availableItem = new AvailableForPurchaseItem(details.getProductId(), price, details.getProductType(), billingPeriod);
                    }
                    else
                    {
                        // Throws if an INAPP product has no one-time offer details.
                        availableItem = new AvailableForPurchaseItem(details.getProductId(), Objects.requireNonNull(details.getOneTimePurchaseOfferDetails()).getFormattedPrice(), details.getProductType());
                    }

                    items.add(availableItem);
                }
                // The query result code is ignored, so a failed query reaches the callback as an
                // empty list.
                if (queryPricesCallbackWeakReference.get() != null)
                {
                    queryPricesCallbackWeakReference.get().onQueryProductIdDetailsResponse(items);
                }
            });
        });
    }

    /**
     * We request purchases from cache, the purchase list is completely rebuild.
     * We will display everything we bought until the verification by server is done.
     * <br>
     * The result is given to callback's onQueryInventoryForManagedItemsFinished method.
     */
    public void queryManagedPurchasesFromCache()
    {
        //This means we refresh the collection
        if (!fallbackItemsInventory.isEmpty())
        {
            fallbackItemsInventory.clear();
        }

        QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        startServiceConnectionIfNeeded(() -> billingClient.queryPurchasesAsync(queryPurchasesParams,
                (billingResult, purchases) -> onQueryManagedPurchasesFinished(purchases)));
    }

    private void onQueryManagedPurchasesFinished(List<Purchase> purchases)
    {
        final List<String> purchasesAlreadyVerified = new ArrayList<>();

        for (Purchase purchase : purchases)
        {
            // Pending and other non-purchased states are skipped entirely.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            {
                continue;
            }

            // Acknowledged purchases are only reported by product id. Unacknowledged ones are kept
            // so they can be verified again.
            if (purchase.isAcknowledged())
            {
                purchasesAlreadyVerified.add(purchase.getProducts().get(0));
            }
            else // adds a BillingItem to detect that this item was bought.
            {
                boolean matchFound = false;

                // There is no break: every stored entry with this product id is refreshed and
                // added.
                for (BillingItem billingItem : storedBillingItemList)
                {
                    //We compare product ids as elements are same objects as in our stored itemList
                    if (TextUtils.equals(billingItem.getProductId(), purchase.getProducts().get(0)))
                    {
                        billingItem.setPurchase(purchase); // Refresh purchaseToken because it varies every time
                        //we only set the purchase as it's the same object as in our inventory so it will be the same a bit later when Mag do the comparison.

                        fallbackItemsInventory.add(billingItem);
                        //NO NEED TO SAVE THE DATA FILE HERE as it's the same objects as in the list, we just change one property in the object itself

                        matchFound = true;
                    }
                }

                // An item built here has no type and no item id until continueBillingIfPossible
                // fills them in.
                if (!matchFound)
                {
                    BillingItem newBillingItem = BillingItem.create()
                            .setProductId(purchase.getProducts().get(0))
                            .setPurchase(purchase);

                    fallbackItemsInventory.add(newBillingItem);
                }
            }
        }

        if (billingInventoryCallbackWeakReference.get() != null)
        {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForManagedItemsFinished(purchasesAlreadyVerified);
        }
    }

    /**
     * We request subscriptions from cache, the subscription list is completely rebuild.
     * We will display every subscription we bought until the verification by server is done.
     * <br>
     * The given result is given to callback's {@link BillingInventoryCallback#onQueryInventoryForSubscriptionsFinished(List)} method.
     */
    public void querySubPurchasesFromCache()
    {
        startServiceConnectionIfNeeded(() ->
        {
            // If subscriptions are unsupported, the inventory callback is never called.
            if(areSubscriptionsSupported())
            {
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

                billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, purchases) ->  onQuerySubsPurchasesFinished(purchases));
            }
        });
    }

    private void onQuerySubsPurchasesFinished(List<Purchase> purchases)
    {
        final List<String> purchasesAlreadyVerified = new ArrayList<>();

        for (Purchase purchase : purchases)
        {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED)
            {
                continue;
            }

            if (purchase.isAcknowledged())
            {
                purchasesAlreadyVerified.add(purchase.getProducts().get(0));
            }
            else
            {
                // Subscriptions are never stored locally, so each unacknowledged one gets a fresh
                // item.
                BillingItem billingItem = BillingItem.create()
                        .setProductId(purchase.getProducts().get(0))
                        .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION)
                        .setPurchase(purchase);

                fallbackItemsInventory.add(billingItem);
            }
        }
        if (billingInventoryCallbackWeakReference.get() != null)
        {
            billingInventoryCallbackWeakReference.get().onQueryInventoryForSubscriptionsFinished(purchasesAlreadyVerified);
        }
    }

    /**
     * Called when a purchase is about to start.
     *
     * @param itemId  The item id associated with the product.
     * @param productId    The google product id for the body to buy.
     * @param purchaseItemType The type of product to buy.
     */
    public void purchaseItem(String itemId, String productId, PurchaseItemType purchaseItemType)
    {
        activeBillingItem.reset()
                .setItemId(itemId)
                .setProductId(productId)
                .setPurchaseItemType(purchaseItemType);

        // Always uses the INAPP product type, whatever purchaseItemType is given.
        initiatePurchaseFlowFor(BillingClient.ProductType.INAPP);
    }

    private boolean areSubscriptionsSupported()
    {
        BillingResult billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Called when a subscription purchase is about to start.
     *
     * @param productId The google product id for the purchase.
     */
    public void purchaseSubscription(String productId)
    {
        // Checked before any connection is started; any answer other than OK ends the call
        // silently, with no callback.
        if(!areSubscriptionsSupported())
        {
            return;
        }

        activeBillingItem.reset()
                .setProductId(productId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        initiatePurchaseFlowFor(BillingClient.ProductType.SUBS);
    }

    /**
     * Upgrade a subscription.
     *
     * @param productId          The google product id for the subscription.
     * @param formerProductId    The google product id associated to the former subscriptions.
     * @param formerPurchaseToken The former subscription purchase token.
     */
    public void updateSubscription(String productId, String formerProductId, String formerPurchaseToken)
    {
        if(!areSubscriptionsSupported())
        {
            return;
        }

        activeBillingItem.reset()
                .setProductId(productId)
                .setPurchaseItemType(PurchaseItemType.SUBSCRIPTION);

        // Only when both the former id and the former token are non-empty is this an upgrade;
        // otherwise it is a plain subscription purchase.
        if(!Utils.isEmptyString(formerProductId) && !Utils.isEmptyString(formerPurchaseToken))
        {
            activeBillingItem.setFormerProductData(formerProductId, formerPurchaseToken);
        }

        initiatePurchaseFlowFor(BillingClient.ProductType.SUBS);
    }

    private void hasStorePurchaseNotificationAuthorisation(PurchaseDialogCallback callback)
    {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // The pending new login is cleared first, so an email typed for an earlier purchase is
        // never reused.
        secureDataHandler.getActiveEditorSubscription().setNewLogin(null);

        // Détermine si l'utilisateur doit être connecté ou bloqué si pas de compte dans l'application
        if (AppParameters.STORE_PURCHASE_NOTIFICATION_MODE == StorePurchaseNotificationMode.OPTIONAL)
        {
            // Mode OPTIONAL : popup uniquement si non connecté
            if (!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
            {
                showPurchaseDialog(false, callback);
            }
            else
            {
                // L'utilisateur est connecté, on autorise
                callback.onResult(true);
            }
        }
        else if (AppParameters.STORE_PURCHASE_NOTIFICATION_MODE == StorePurchaseNotificationMode.REQUIRED)
        {
            // Mode REQUIRED : popup uniquement si non connecté
            if (!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
            {
                showPurchaseDialog(true, callback);
            }
            else
            {
                // L'utilisateur est connecté, on autorise
                callback.onResult(true);
            }
        }
        else
        {
            callback.onResult(true);
        }
    }

    public void showPurchaseDialog(boolean isRequired, PurchaseDialogCallback callback)
    {
        // With no live current activity, the purchase is refused without showing anything.
        Activity currentActivity = GenericMagDataHolder.getCurrentActivity();

        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed())
        {
            callback.onResult(false);
            return;
        }

        currentActivity.runOnUiThread(() ->
        {
            try
            {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(currentActivity);
                alertDialogBuilder.setTitle(getString(R.string.information));

                String popupText;
                if (isRequired)
                {
                    popupText = getString(R.string.required_store_purchase_popup_text);
                }
                else
                {
                    popupText = getString(R.string.optional_store_purchase_popup_text);
                }

                // A configured text replaces the built-in string.
                if(!TextUtils.isEmpty(AppParameters.STORE_PURCHASE_NOTIFICATION_POPUP_TEXT))
                {
                    popupText = AppParameters.STORE_PURCHASE_NOTIFICATION_POPUP_TEXT;
                }

                alertDialogBuilder.setMessage(popupText);

                // Choosing login opens the editor account screen and abandons this purchase.
                alertDialogBuilder.setPositiveButton(R.string.login_action, (dialog, which) ->
                {
                    // Open the editor subscription activity
                    UIActionManager.performUIAction(currentActivity, new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));

                    callback.onResult(false);
                });

                // Creating an account defers the answer to the email prompt.
                alertDialogBuilder.setNegativeButton(R.string.create_account, (dialog, which) -> showEmailEntryPrompt(callback));

                // A required prompt can only be cancelled; an optional one can be skipped, which
                // allows the purchase.
                if (isRequired)
                {
                    alertDialogBuilder.setNeutralButton(getString(R.string.cancel), (dialog, which) ->
                    {
                        callback.onResult(false);
                    });
                }
                else
                {
                    alertDialogBuilder.setNeutralButton(getString(R.string.skip), (dialog, which) ->
                    {
                        callback.onResult(true);
                    });
                }

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Erreur lors de l'affichage du dialog", e);
                callback.onResult(false);
            }
        });
    }

    public void showEmailEntryPrompt(PurchaseDialogCallback callback)
    {
        Activity currentActivity = GenericMagDataHolder.getCurrentActivity();

        if (currentActivity == null || currentActivity.isFinishing() || currentActivity.isDestroyed())
        {
            callback.onResult(false);
            return;
        }

        currentActivity.runOnUiThread(() ->
        {
            try
            {
                MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(currentActivity);
                alertDialogBuilder.setTitle(getString(R.string.create_account));

                String popupText = getString(R.string.new_login_store_purchase_popup_text);

                // A configured text replaces the built-in string.
                if(!TextUtils.isEmpty(AppParameters.STORE_PURCHASE_NOTIFICATION_NEW_LOGIN_POPUP_TEXT))
                {
                    popupText = AppParameters.STORE_PURCHASE_NOTIFICATION_NEW_LOGIN_POPUP_TEXT;
                }

                alertDialogBuilder.setMessage(popupText);

                final EditText inputEmail = new EditText(currentActivity);
                inputEmail.setHint(getString(R.string.email));
                inputEmail.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);

                // Ajouter des marges à l'EditText
                FrameLayout container = new FrameLayout(currentActivity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                // These margins are raw pixels, so their visual size varies with screen density.
                params.leftMargin = 60;
                params.rightMargin = 60;
                inputEmail.setLayoutParams(params);
                container.addView(inputEmail);

                alertDialogBuilder.setView(container);

                alertDialogBuilder.setPositiveButton(R.string.create, (dialog, which) ->
                {
                    String email = inputEmail.getText().toString().trim();
                    if (!TextUtils.isEmpty(email) && isValidEmail(email))
                    {
                        SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().setNewLogin(email);
                        callback.onResult(true);
                    }
                    else
                    {
                        // An empty or malformed email shows a toast and reopens the same prompt.
                        Toast.makeText(currentActivity, getString(R.string.email_store_purchase_toast_text), Toast.LENGTH_SHORT).show();

                        // Relancer le dialog en cas d'email invalide
                        showEmailEntryPrompt(callback);
                    }

                    callback.onResult(false);
                });

                alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) ->
                {
                    callback.onResult(false);
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Erreur lors de l'affichage du dialog", e);
                callback.onResult(false);
            }
        });
    }

    private boolean isValidEmail(String email)
    {
        // The callers trim the email before calling, so the pattern sees no surrounding spaces.
        return email != null && !email.trim().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Common purchase flow used for every requests.
     *
     * @param billingClientProductType The type of product to buy, constants are the same as for fetching available items.
     */
    private void initiatePurchaseFlowFor(@BillingClient.ProductType String billingClientProductType)
    {
        // Without authorisation nothing happens and no failure callback is sent.
        hasStorePurchaseNotificationAuthorisation((hasAuthorisation) ->
        {
            if (hasAuthorisation)
            {
                startServiceConnectionIfNeeded(() ->
                {
                List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
                productList.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(activeBillingItem.getProductId())
                        .setProductType(billingClientProductType)
                        .build());
                QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

                billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingQueryResult, productDetailsList) ->
                {
                    // An unknown product id ends the flow silently.
                    if(productDetailsList.isEmpty())
                    {
                        return;
                    }

                    List<BillingFlowParams.ProductDetailsParams> parentParamList = new ArrayList<>();
                    //We get the first to the list, the products query provide only one result.
                    ProductDetails productDetails = productDetailsList.get(0);

                    BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails);

                    if (billingClientProductType == BillingClient.ProductType.SUBS)
                    {
                        // The first subscription offer returned is the one bought.
                        detailsBuilder.setOfferToken(productDetails.getSubscriptionOfferDetails().get(0).getOfferToken());
                    }

                    parentParamList.add(detailsBuilder.build());

                    BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder();
                    billingFlowParamsBuilder.setProductDetailsParamsList(parentParamList);

                    // An old purchase token turns this flow into a replacement of that
                    // subscription.
                    if (!Utils.isEmptyString(activeBillingItem.getFormerPurchaseToken()))
                    {
                        billingFlowParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                .setOldPurchaseToken(activeBillingItem.getFormerPurchaseToken())
                                .build());
                    }

                    BillingFlowParams billingFlowParams = billingFlowParamsBuilder.build();

                    // The base context must be an Activity; the constructor provides one.
                    billingClient.launchBillingFlow((Activity) getBaseContext(), billingFlowParams);
                });
                });
            }
        });
    }

    /**
     * Accepts new purchases if request's response code is success.<br>
     * We get the active purchase item details and check his state.
     * if the state is valid, we push the purchase to the stored list,
     * then we retrieve the subscription's expiration date if needed or proceed to verification request.<br>
     *
     * @param billingResult The result of the purchase
     * @param purchases     The list of active purchases
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases)
    {
        // Any response code other than OK and ITEM_ALREADY_OWNED, such as a user cancel, gets no
        // callback.
        switch (billingResult.getResponseCode())
        {
            case BillingClient.BillingResponseCode.OK ->
            {
                if (purchases == null)
                {
                    return;
                }

                for (Purchase purchase : purchases)
                {
                    // Only the purchase whose first product id matches the active item is handled;
                    // others in the batch are ignored here. A PENDING purchase matches, does
                    // nothing and ends the loop, so it is not verified now.
                    if (TextUtils.equals(activeBillingItem.getProductId(), purchase.getProducts().get(0)))
                    {
                        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                        {
                            activeBillingItem.setPurchase(purchase);
                            // The purchase is recorded before the server call, so it stays in the
                            // lists until acknowledgement, consumption or a server refusal removes
                            // it. A network error leaves it there for a later attempt.
                            addPurchaseToList();
                            requestTransactionVerification(activeBillingItem);
                        }
                        // TODO add a message to tell user transaction is pending if PENDING state is detected
                        break;
                    }
                }
            }
            // ITEM_ALREADY_OWNED
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
            {
                // This relies on fallbackItemsInventory having been filled by an earlier cache
                // query. If it is empty, nothing is restored and this returns false.
                boolean restored = continueBillingIfPossible();

                // A consumable that is already owned and not restored gets no failure callback.
                if (activeBillingItem.getPurchaseItemType() != PurchaseItemType.CONSUMABLE && !restored)
                {
                    if (billingCallbackWeakReference.get() != null)
                    {
                        billingCallbackWeakReference.get().onPurchaseFailure(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                    }
                }
            }
        }
    }

    /**
     * Add a new purchase to list.<br>
     * The active purchase item is set then added to stored purchases if the item is not equals to another.
     *
     * @see BillingItem#equals(Object)
     */
    private void addPurchaseToList()
    {
        // A JSON round trip gives a separate object, so a later reset() of activeBillingItem
        // leaves the stored entry unchanged. The Purchase reference is then assigned directly.
        BillingItem itemForInventory = BillingItem.create();
        itemForInventory.fillObjectFromJSON(activeBillingItem.parseToJSON()); // We clone data
        itemForInventory.setPurchase(activeBillingItem.getPurchase());

        // contains() relies on BillingItem.equals. An item equal to one already listed is not
        // added twice.
        if (!fallbackItemsInventory.contains(itemForInventory))
        {
            fallbackItemsInventory.add(itemForInventory);
        }

        //We prevent stored list from keeping duplicate entries
        if (activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION)
        {
            if (!storedBillingItemList.contains(itemForInventory))
            {
                storedBillingItemList.add(itemForInventory);
                savePurchasedItemsToLocalStorage();
            }
        }
    }

    /**
     * Try changing every item with same google product id stored as managed item.
     * The first item from fallback inventory got the same item id property as the managed item.
     *
     * @return true if a transaction verification was requested, false otherwise
     */
    private boolean continueBillingIfPossible()
    {
        // In one pass, a fallback item with no type and the active product id takes the active
        // item's type and item id. It then becomes restorable by item id. The first restorable
        // item is verified and the search stops.
        for (BillingItem item : fallbackItemsInventory)
        {
            if(item.getPurchaseItemType() == null && TextUtils.equals(item.getProductId(), activeBillingItem.getProductId()))
            {
                item.setPurchaseItemType(activeBillingItem.getPurchaseItemType()).setItemId(activeBillingItem.getItemId());
            }

            // Subscriptions match on product id. Every other type matches on item id, so two items
            // sharing a product id stay distinct.
            boolean restorable = activeBillingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION
                    && TextUtils.equals(activeBillingItem.getProductId(), item.getProductId());

            restorable = restorable || activeBillingItem.getPurchaseItemType() != PurchaseItemType.SUBSCRIPTION
                    && TextUtils.equals(activeBillingItem.getItemId(), item.getItemId());

            if (restorable)
            {
                requestTransactionVerification(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Call what you need depending on product type:
     * <br>
     * This part is designed to manage purchases when restoring a purchase or for finished current purchase.
     *
     * @param billingItem The given purchased item
     */
    private void requestTransactionVerification(BillingItem billingItem)
    {
        if (billingCallbackWeakReference.get() != null)
        {
            billingCallbackWeakReference.get().onVerificationStarted();
        }

        if (billingItem.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION)
        {
            requestDatesForSubscription(billingItem);
        }
        else
        {
            requestPurchaseVerification(billingItem);
        }
    }

    /**
     * This sets what we need to send for checking the purchase.
     * If the server accepts the transaction we acknowledge the purchase, or consume the item, before giving success flag to the caller.<br>
     * The request is sent to the billing web service.
     *
     * @param billingItem The given purchase item
     */
    private void requestPurchaseVerification(BillingItem billingItem)
    {
        final Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("orderId", billingItem.getPurchase().getOrderId());
        parameterMap.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        parameterMap.put("productId", billingItem.getPurchase().getProducts().get(0));
        // The server receives "1" for one-time purchases; requestDatesForSubscription sends "2".
        parameterMap.put("productType", String.valueOf(1));
        parameterMap.put("contentId", billingItem.getItemId());

        String newLogin = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().getNewLogin();
        // newLogin is only set by the email prompt and is cleared whenever a purchase starts, so
        // it is sent only for an account created during this purchase.
        if(newLogin != null && !newLogin.isBlank())
        {
            parameterMap.put("newLogin", newLogin);
        }

        final WebserviceProxy.WebserviceProxyCallback responseCallback = new WebserviceProxy.WebserviceProxyCallback()
        {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult)
            {
                // After the server accepts, a consumable is consumed and a managed item is
                // acknowledged. Any other type, including a missing one, gets neither and no
                // callback.
                if (billingItem.getPurchaseItemType() == PurchaseItemType.CONSUMABLE)
                {
                    consumeAsync(billingItem, () ->
                    {
                        if (billingCallbackWeakReference.get() != null)
                        {
                            billingCallbackWeakReference.get().onConsumptionFinished(billingItem.getItemId());
                        }
                    });
                }
                else if (billingItem.getPurchaseItemType() == PurchaseItemType.MANAGED)
                {
                    acknowledgePurchase(billingItem, () ->
                    {
                        if (billingCallbackWeakReference.get() != null
                                && !TextUtils.isEmpty(billingItem.getProductId()))
                        {
                            billingCallbackWeakReference.get().onItemPurchaseSuccess(billingItem.getItemId(), billingItem.getProductId());
                        }
                    });
                }

            }

            /**
             * Runs following the billingItem consumption request.
             * If the {@link Purchase} data is null, nothing is consumed.
             * @param billingItem The given purchase item to store
             * @param callback  the operation to do when purchase consumption is done
             */
            void consumeAsync(BillingItem billingItem, final Runnable callback)
            {
                final Runnable runnable = () ->
                {
                    // Without a Purchase, nothing is consumed and the callback never runs.
                    if(billingItem.getPurchase() == null)
                    {
                        return;
                    }

                    ConsumeResponseListener listener = (billingResult, purchaseToken) ->
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            removeBillingItemFromList(billingItem);

                            callback.run();
                        }
                        else
                        {
                            reportRequestFailed();
                        }
                    };

                    ConsumeParams consumeParams = ConsumeParams
                            .newBuilder()
                            .setPurchaseToken(billingItem.getPurchase().getPurchaseToken())
                            .build();

                    billingClient.consumeAsync(consumeParams, listener);
                };

                startServiceConnectionIfNeeded(runnable);
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult)
            {
                // A refused purchase is dropped from both lists and from the file, so it is not
                // retried. It also stays unacknowledged.
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null)
                {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult)
            {
                if (billingCallbackWeakReference.get() != null)
                {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            // A blocked request reports nothing to the callback.
            @Override
            public void onRequestBlocked()
            {
            }
        };

        runningVerificationCallback = responseCallback;
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(parameterMap)
                .responseCallback(responseCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    private void removeBillingItemFromList(BillingItem billingItem)
    {
        // indexOf uses equals and removes only the first match in each list. The file is rewritten
        // even when nothing was removed.
        int externalItemIndex = fallbackItemsInventory.indexOf(billingItem);

        if (externalItemIndex >= 0)
        {
            fallbackItemsInventory.remove(externalItemIndex);
        }
        int itemIndex = storedBillingItemList.indexOf(billingItem);

        if (itemIndex >= 0)
        {
            storedBillingItemList.remove(itemIndex);
        }
        savePurchasedItemsToLocalStorage();
    }

    /**
     * Call web service to get subscription expiration.<br>
     *
     * @param billingItem The given subscription item
     */
    public void requestDatesForSubscription(BillingItem billingItem)
    {
        final Map<String, String> parameterMap = new HashMap<>();
        parameterMap.put("orderId", billingItem.getPurchase().getOrderId());
        parameterMap.put("purchaseToken", billingItem.getPurchase().getPurchaseToken());
        parameterMap.put("productId", billingItem.getPurchase().getProducts().get(0));
        parameterMap.put("productType", String.valueOf(2));

        String newLogin = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription().getNewLogin();
        if(newLogin != null && !newLogin.isBlank())
        {
            parameterMap.put("newLogin", newLogin);
        }

        final WebserviceProxy.WebserviceProxyCallback responseCallback = new WebserviceProxy.WebserviceProxyCallback()
        {
            @Override
            public void onJSONObjectReturned(WebserviceProxy.WebserviceResult webserviceResult)
            {
                acknowledgePurchase(billingItem, () ->
                {
                    // The offer is keyed by the purchase's first product id, not by
                    // billingItem.getProductId().
                    PurchasedSubscriptionOffer.Builder builder = new PurchasedSubscriptionOffer.Builder(billingItem.getPurchase().getProducts().get(0));

                    if (!Utils.isEmptyString(billingItem.getFormerProductId()))
                    {
                        builder.withFormerProductId(billingItem.getFormerProductId());
                    }

                    // The token comes from the server response, not from the purchase. Fields
                    // missing from the response become "" or false, per optString and optBoolean.
                    builder.withPurchaseToken(webserviceResult.responseJsonObject.optString("purchaseToken"));
                    builder.withStartDate(webserviceResult.responseJsonObject.optString("startDate"));
                    builder.withEndDate(webserviceResult.responseJsonObject.optString("endDate"));
                    builder.isAutoRenewing(webserviceResult.responseJsonObject.optBoolean("autoRenewing"));

                    PurchasedSubscriptionOffer subscriptionOffer = builder.build();

                    if (billingCallbackWeakReference.get() != null)
                    {
                        billingCallbackWeakReference.get().onSubscribedForAPeriod(subscriptionOffer);
                    }
                });
            }

            @Override
            public void onServiceError(WebserviceProxy.WebserviceResult webserviceResult)
            {
                removeBillingItemFromList(billingItem);

                if (billingCallbackWeakReference.get() != null)
                {
                    billingCallbackWeakReference.get().onPurchaseFailure(1);
                }
            }

            @Override
            public void onNetworkError(WebserviceProxy.WebserviceResult webserviceResult)
            {
                if (billingCallbackWeakReference.get() != null)
                {
                    billingCallbackWeakReference.get().onPurchaseFailure(11);
                }
            }

            @Override
            public void onRequestBlocked()
            {
            }
        };

        runningVerificationCallback = responseCallback;
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.GOOGLE_BILLING_URL)
                .withParameters(parameterMap)
                .responseCallback(responseCallback)
                .build();

        webserviceProxy.callWebservice();
    }

    /**
     * Calls the billing client acknowledgement for finished purchases. <br>
     * The returned {@link BillingResult} response code tells us if the result is valid.
     * @param itemToAcknowledge The item to acknowledge.
     * @param callback The operation to run if purchase done successfully.
     */
    private void acknowledgePurchase(BillingItem itemToAcknowledge, Runnable callback)
    {
        Purchase purchase = itemToAcknowledge.getPurchase();
        // Without a Purchase, the item stays in the lists and the callback never runs.
        if(purchase == null)
        {
            return;
        }

        // An item acknowledged earlier skips the library call but is still removed and reported as
        // successful.
        if (purchase.isAcknowledged())
        {
            removeBillingItemFromList(itemToAcknowledge);
            callback.run();
            return;
        }

        AcknowledgePurchaseParams acknowledgePurchaseParams;
        AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
        builder.setPurchaseToken(purchase.getPurchaseToken());
        acknowledgePurchaseParams = builder.build();

        final AcknowledgePurchaseResponseListener listener = billingResult ->
        {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
            {
                removeBillingItemFromList(itemToAcknowledge);

                callback.run();
            }
            else
            {
                reportRequestFailed();
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    private void reportRequestFailed()
    {
        // 1 when the network is reachable, 11 otherwise. These are the same codes the
        // service-error and network-error paths send.
        int errorCode = Utils.isNetworkReachable(getBaseContext())
                ? 1
                : 11;

        if (billingCallbackWeakReference.get() != null)
        {
            billingCallbackWeakReference.get().onPurchaseFailure(errorCode);
        }
    }

    /**
     * Restore past inApp/subscriptions purchases, once the billing service is ready.
     */
    public void queryPurchaseHistory()
    {
        startServiceConnectionIfNeeded(purchaseRestoreHelper.getPurchaseHistoryQuery(billingClient));
    }

    // region "Local storage of stored purchase items"

    /**
     * Saves needed infos from stored purchase list in JSON array.
     */
    private void savePurchasedItemsToLocalStorage()
    {
        JSONArray itemsAsJSONArray = convertStoredBillingItemListToJSON();
        // A null callback means the write result is not checked.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME, itemsAsJSONArray.toString(), null);
    }

    /**
     * Converts active items from application List as a ready-to-save with file system JSON Array
     *
     * @return a JSON Array to be used as writing to local storage source
     * @see #savePurchasedItemsToLocalStorage()
     */

    private JSONArray convertStoredBillingItemListToJSON()
    {
        JSONArray itemsAsJSONArray = new JSONArray();

        for (BillingItem billingItem : storedBillingItemList)
        {
            // Nil items are never written.
            if (!billingItem.isNil())
            {
                itemsAsJSONArray.put(billingItem.parseToJSON());
            }
        }
        return itemsAsJSONArray;
    }

    /**
     * Reads the stored billing items dump file asynchronously, to fill internal list of purchases.
     */
    private void loadStoredBillingItemList()
    {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), PURCHASES_DUMP_FILE_NAME,
                fileContent ->
        {
            // The file contents replace the in-memory list. Text that is not valid JSON leaves the
            // list empty.
            if (!storedBillingItemList.isEmpty())
            {
                storedBillingItemList.clear();
            }

            // The callback's argument is parsed as JSON text; an empty value leaves the list
            // empty.
            if (!Utils.isEmptyString(fileContent))
            {
                try
                {
                    JSONArray itemsAsJSONArray = new JSONArray(fileContent);
                    List<BillingItem> importedBillingItems = fillStoredBillingItemListFromJSON(itemsAsJSONArray);
                    storedBillingItemList.addAll(importedBillingItems);
                }
                catch (JSONException e)
                {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
                }
            }
        });
    }

    /**
     * Fills a list with needed itemsInventory from JSON Array.
     * If an exception occurs while reading the file, we will take this opportunity to report it.
     */
    private List<BillingItem> fillStoredBillingItemListFromJSON(JSONArray JSONItemList)
    {
        List<BillingItem> importedItemList = new ArrayList<>();
        try
        {
            // A bad entry stops the import there; entries read before it are kept.
            for (int i = 0; i < JSONItemList.length(); i++)
            {
                JSONObject currentLine = JSONItemList.getJSONObject(i);
                BillingItem billingItemFromJSON = BillingItem.create();
                billingItemFromJSON.fillObjectFromJSON(currentLine);
                importedItemList.add(billingItemFromJSON);
            }
        }
        catch (JSONException e)
        {
            //We assume there is an issue with data file and we no longer care about errors found in it
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
        return importedItemList;
    }
    // endregion

    public void destroy()
    {
        //Disconnect the billing service
        if (billingClient.isReady())
        {
            // The connection is ended only when ready; the client object itself is kept.
            billingClient.endConnection();
        }
    }

    /**
     * true lets the purchase proceed; false abandons it.
     */
    public interface PurchaseDialogCallback
    {
        public void onResult(boolean agreePurchase);

    }
}
