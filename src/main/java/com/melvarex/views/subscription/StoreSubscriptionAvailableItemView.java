/*
 * Displays one store offer that can be bought and reports clicks on its button. bindAdapterToView
 * keeps the adapter and sets the title, price, description and button text, hiding price and
 * description when Utils.isEmptyString says they are empty. The click listener set in
 * onFinishInflate passes that kept adapter to the ActionButtonCallback. The owned-offer adapter
 * extends this adapter class, so one callback type receives both kinds of offer, and the nested
 * ViewHolder wraps the view for a RecyclerView.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.tordarex.grimper.R;

/**
 * A store offer that can be bought: name, price, periodicity or trial, and the action button.
 */
public class StoreSubscriptionAvailableItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView priceTextView;
    private TextView descriptionTextView;
    private Button actionButton;

    private ActionButtonCallback actionButtonCallback;
    /**
     * The last bound adapter, null until bindAdapterToView runs. It is replaced on every bind, so
     * a recycled view reports the offer it currently shows.
     */
    private StoreSubscriptionItemViewAdapter adapter;

    public StoreSubscriptionAvailableItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.store_offer_title_text_view);
        priceTextView = findViewById(R.id.store_offer_price_text_view);
        descriptionTextView = findViewById(R.id.store_offer_description_text_view);
        actionButton = findViewById(R.id.store_offer_action_button);
        actionButton.setOnClickListener(v -> {
            // Both checks are needed: a click before binding, or before a callback is set, is
            // ignored.
            if (actionButtonCallback != null && adapter != null) {
                actionButtonCallback.onActionButtonClicked(adapter);
            }
        });
    }

    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallback = actionButtonCallback;
    }

    public void bindAdapterToView(StoreSubscriptionItemViewAdapter adapter) {
        this.adapter = adapter;
        titleTextView.setText(adapter.offerName);
        priceTextView.setText(adapter.price);
        // Visibility is set on every bind, not only when hiding. This way a recycled view that hid
        // an empty price shows it again for an offer that has one.
        priceTextView.setVisibility(Utils.isEmptyString(adapter.price) ? View.GONE : View.VISIBLE);
        descriptionTextView.setText(adapter.description);
        descriptionTextView.setVisibility(Utils.isEmptyString(adapter.description) ? View.GONE : View.VISIBLE);
        actionButton.setText(adapter.actionButtonTitle);
    }

    public static class StoreSubscriptionItemViewAdapter {
        public String productId;
        public String offerName;
        public String price;
        public String description;
        public String actionButtonTitle;
        /**
         * The owned offer of the same subscription this one replaces, if any.
         */
        public String formerProductId;
        public String formerPurchaseToken;
    }

    public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Adds nothing to RecyclerView.ViewHolder; the bound data lives in the item view's own
         * adapter field.
         */
        public StoreSubscriptionItemViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
