/*
 * The abstract base of the store subscription screens. onCreate reads the rubric id and registers
 * on the EventBus. onViewCreated sets up the RecyclerView over a shared adapterList, fills it
 * through the subclass's fillAdapterList and asks the WorkerFragment for the prices of every
 * visible offer. Price results and unlock events rebuild the whole list, and billing events go to
 * OnBillingEventAction while the screen is resumed. Row buttons open the store's management page,
 * buy an offer or replace an owned one; the more-offers row opens the available-offers screen and
 * closes the host dialog.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.StoreSubscriptionRecyclerAdapter;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.views.subscription.ActionButtonCallback;
import com.melvarex.views.subscription.StoreMoreOffersView;
import com.melvarex.views.subscription.StoreSubscriptionAvailableItemView;
import com.melvarex.views.subscription.StoreSubscriptionOwnedItemView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the store subscription screens: a list of offer rows rebuilt whenever prices or
 * purchases change. Subclasses fill the rows.
 */
public abstract class StoreSubscriptionFragment extends Fragment implements ActionButtonCallback, StoreMoreOffersView.StoreMoreOffersViewCallback {

    /**
     * Arguments key for the rubric id, also reused as the UIAction parameter name in
     * onMoreOffersClicked.
     */
    protected static final String RUBRIC_ID = "rubricId";

    /**
     * Format string filled first with the product id, then with the app package name.
     */
    private static final String MANAGE_SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s";

    /**
     * Null or empty means every subscription is shown; subclasses read it in fillAdapterList.
     */
    protected String rubricId;

    /**
     * One list instance is shared with the recycler adapter for the fragment's whole life. It is
     * cleared and refilled in place, never replaced, so the adapter keeps seeing current rows.
     */
    private final List<Object> adapterList = new ArrayList<>();
    private StoreSubscriptionRecyclerAdapter storeSubscriptionRecyclerAdapter;
    private RecyclerView recyclerView;
    private OnBillingEventAction onBillingEventAction;

    /**
     * Used by the subclasses' newInstance methods, so both screens store the rubric under the same
     * key.
     */
    protected static Bundle argumentsForRubric(String rubricId) {
        Bundle bundle = new Bundle();
        bundle.putString(RUBRIC_ID, rubricId);
        return bundle;
    }

    /**
     * Fills the rows: StoreSubscriptionOwnedItemViewAdapter, StoreSubscriptionItemViewAdapter,
     * StoreMoreOffersViewAdapter or String entries.
     */
    protected abstract void fillAdapterList(List<Object> adapterList);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rubricId = getArguments() == null ? null : getArguments().getString(RUBRIC_ID);
        // Registration lasts from onCreate to onDestroy, so events can arrive while there is no
        // view; the handlers guard on the adapter or on isResumed.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_subscription_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created with the view because it needs a context.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        recyclerView = view.findViewById(R.id.store_subscription_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        storeSubscriptionRecyclerAdapter = new StoreSubscriptionRecyclerAdapter(adapterList);
        storeSubscriptionRecyclerAdapter.setActionButtonCallback(this);
        storeSubscriptionRecyclerAdapter.setStoreMoreOffersViewCallback(this);
        recyclerView.setAdapter(storeSubscriptionRecyclerAdapter);

        // The list is first filled with whatever prices are known, then prices are requested; the
        // answer arrives as a QueryPriceResultEvent that refills the list.
        refreshList();
        queryPrices();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void refreshList() {
        // Rebuilds from scratch: clear, let the subclass append, then notify that the whole
        // dataset changed, since no per-row diff is computed.
        adapterList.clear();
        fillAdapterList(adapterList);
        storeSubscriptionRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Collects the visible offers of all subscriptions, whatever the rubric. For example, offers A
     * and B visible and C hidden request [A, B]. Nothing is requested for an empty list or when no
     * WorkerFragment is available.
     */
    private void queryPrices() {
        List<String> productIds = new ArrayList<>();
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer offer : storeSubscription.getStoreSubscriptionOfferList()) {
                if (offer.visible) {
                    productIds.add(offer.productId);
                }
            }
        }
        WorkerFragment workerFragment = WorkerFragment.getWorkerFragment();
        if (!productIds.isEmpty() && workerFragment != null) {
            workerFragment.querySubscriptionsDetails(productIds);
        }
    }

    /**
     * Subclasses append this last; a null or empty info text adds no row.
     */
    protected void addConditionsText(List<Object> adapterList) {
        if (!Utils.isEmptyString(AppParameters.SUBSCRIPTION_USAGE_INFO)) {
            adapterList.add(AppParameters.SUBSCRIPTION_USAGE_INFO);
        }
    }

    /**
     * Null gives null, and any value not listed below falls to the annual label.
     */
    protected String getPeriodicityText(StoreSubscription.Periodicity periodicity) {
        if (periodicity == null) {
            return null;
        }
        switch (periodicity) {
            case WEEKLY:
                return getString(R.string.periodicity_weekly);
            case MONTHLY:
                return getString(R.string.periodicity_monthly);
            case QUARTERLY:
                return getString(R.string.periodicity_quarterly);
            case SEMI_ANNUALLY:
                return getString(R.string.periodicity_semi_annually);
            default:
                return getString(R.string.periodicity_annually);
        }
    }

    /**
     * Owned rows open the store's subscription page; other rows buy the offer, replacing the
     * owned offer of the same subscription when there is one.
     */
    @Override
    public void onActionButtonClicked(StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter adapter) {
        if (adapter instanceof StoreSubscriptionOwnedItemView.StoreSubscriptionOwnedItemViewAdapter) {
            // Owned rows only open the management page for this product and app package; no
            // purchase flow starts.
            Utils.openWebPageInBrowser(requireContext(), String.format(MANAGE_SUBSCRIPTION_URL, adapter.productId, requireContext().getPackageName()));
            return;
        }
        WorkerFragment workerFragment = WorkerFragment.getWorkerFragment();
        // Without a WorkerFragment the click is silently ignored.
        if (workerFragment == null) {
            return;
        }
        // A non-empty former product id, which the available screen sets only when the
        // subscription has a valid owned offer, turns the purchase into a replacement carrying the
        // old token.
        if (!Utils.isEmptyString(adapter.formerProductId)) {
            workerFragment.updateSubscription(adapter.productId, adapter.formerProductId, adapter.formerPurchaseToken);
        } else {
            workerFragment.purchaseSubscription(adapter.productId);
        }
    }

    @Override
    public void onMoreOffersClicked() {
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        // A null rubric is sent as an empty string.
        uiAction.addParameter(RUBRIC_ID, rubricId == null ? "" : rubricId);
        uiAction.addParameter(GenericConst.DISPLAY_AVAILABLE_SUBS, "true");
        UIActionManager.performUIAction(requireActivity(), uiAction);
        closeScreen();
    }

    private void closeScreen() {
        // The host is closed only when this fragment is nested in a DialogFragment; otherwise the
        // screen stays.
        if (getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) getParentFragment()).dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEvent(QueryPriceResultEvent queryPriceResultEvent) {
        // Skips events that arrive before onViewCreated has created the adapter.
        if (storeSubscriptionRecyclerAdapter != null) {
            refreshList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEvent(UnlockContentEvent unlockContentEvent) {
        if (storeSubscriptionRecyclerAdapter != null) {
            refreshList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Only a resumed screen handles billing events; a paused instance ignores them.
        if (isResumed()) {
            onBillingEventAction.handleBillingEvent(billingEvent, recyclerView);
        }
    }
}
