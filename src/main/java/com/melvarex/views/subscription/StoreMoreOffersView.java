/*
 * A row holding a single button whose clicks are reported to StoreMoreOffersViewCallback. Clicks
 * are ignored while no callback is set. The button is only wired in onFinishInflate, so the row
 * must be inflated from a layout, and its nested adapter class has no fields.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

import com.tordarex.grimper.R;

/**
 * "See other offers" row under the owned offers.
 */
public class StoreMoreOffersView extends FrameLayout {

    private StoreMoreOffersViewCallback storeMoreOffersViewCallback;

    public StoreMoreOffersView(Context context) {
        super(context);
    }

    public StoreMoreOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Button moreOffersButton = findViewById(R.id.store_more_offers_button);
        // The callback field is read when the click happens, not when the listener is attached, so
        // a callback set after inflation still takes effect.
        moreOffersButton.setOnClickListener(v -> {
            if (storeMoreOffersViewCallback != null) {
                storeMoreOffersViewCallback.onMoreOffersClicked();
            }
        });
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallback = storeMoreOffersViewCallback;
    }

    public interface StoreMoreOffersViewCallback {
        void onMoreOffersClicked();
    }

    /**
     * Marks the row in the list; it binds no data.
     */
    public static class StoreMoreOffersViewAdapter {
    }
}
