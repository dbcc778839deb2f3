/*
 * Shows an offer the user already owns, with period and renewal texts, and passes its adapter to
 * the ActionButtonCallback when the button is clicked. fillViewWithData stores the adapter and
 * sets all four texts. Unlike the available-offer view, it hides nothing when a text is empty.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordarex.grimper.R;

/**
 * An offer the user owns: name, period, renewal, and the manage button.
 */
public class StoreSubscriptionOwnedItemView extends LinearLayout {

    private TextView titleTextView;
    private TextView periodTextView;
    private TextView renewalTextView;
    private Button actionButton;

    private ActionButtonCallback actionButtonCallback;
    /**
     * Null until fillViewWithData runs, so clicks before that are ignored.
     */
    private StoreSubscriptionOwnedItemViewAdapter adapter;

    public StoreSubscriptionOwnedItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.owned_offer_title_text_view);
        periodTextView = findViewById(R.id.owned_offer_period_text_view);
        renewalTextView = findViewById(R.id.owned_offer_renewal_text_view);
        actionButton = findViewById(R.id.owned_offer_action_button);
        actionButton.setOnClickListener(v -> {
            if (actionButtonCallback != null && adapter != null) {
                actionButtonCallback.onActionButtonClicked(adapter);
            }
        });
    }

    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallback = actionButtonCallback;
    }

    public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter adapter) {
        this.adapter = adapter;
        titleTextView.setText(adapter.offerName);
        periodTextView.setText(adapter.period);
        renewalTextView.setText(adapter.renewal);
        actionButton.setText(adapter.actionButtonTitle);
    }

    /**
     * Extending the available-offer adapter lets the same ActionButtonCallback receive owned
     * offers, with productId and the former product fields included. Period and renewal are the
     * only fields added.
     */
    public static class StoreSubscriptionOwnedItemViewAdapter extends StoreSubscriptionAvailableItemView.StoreSubscriptionItemViewAdapter {
        public String period;
        public String renewal;
    }
}
