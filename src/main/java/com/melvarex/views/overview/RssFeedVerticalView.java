/*
 * Lists at most MAXIMUM_ITEMS_COUNT web articles one below the other, inflating an RssFeedItemView
 * for each into a plain LinearLayout with no recycling. setFeedItemViewAdapterList rebuilds the
 * rows on every call. Row clicks and the plus button reach the owner through a weakly held
 * callback, and each row reports its index in the full list it came from.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Overview RSS module: title, plus button and the first articles one below the other
 */
public class RssFeedVerticalView extends LinearLayout {
    /**
     * Number of articles shown at most
     */
    private static final int MAXIMUM_ITEMS_COUNT = 5;

    //UI references
    private TextView titleTextView;
    /**
     * Holds only the article rows, so its child count equals the number of rows shown.
     */
    private LinearLayout itemsLayout;

    /**
     * Empty at first, so clicks before a setter call are dropped.
     */
    private WeakReference<RssFeedVerticalViewCallback> rssFeedVerticalViewCallbackWeakReference = new WeakReference<>(null);

    //Constructor
    public RssFeedVerticalView(Context context) {
        super(context);
        initView();
    }

    public RssFeedVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public RssFeedVerticalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Method used to inflate the view
     */
    private void initView() {
        setOrientation(VERTICAL);
        // Attaches the layout to this view; this must come before the lookups below.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_rss_feed_vertical_layout, this, true);
        titleTextView = findViewById(R.id.title_text_view);
        itemsLayout = findViewById(R.id.items_layout);

        findViewById(R.id.more_button).setOnClickListener(view -> {
            RssFeedVerticalViewCallback rssFeedVerticalViewCallback = rssFeedVerticalViewCallbackWeakReference.get();
            if (rssFeedVerticalViewCallback != null) {
                rssFeedVerticalViewCallback.onPlusButtonClicked();
            }
        });
    }

    //Public interface
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public void setAccessibilityDescription(String accessibilityDescription) {
        setContentDescription(accessibilityDescription);
    }

    /**
     * The callback is held weakly: the owner must keep it
     */
    public void setRssFeedViewCallback(RssFeedVerticalViewCallback rssFeedVerticalViewCallback) {
        rssFeedVerticalViewCallbackWeakReference = new WeakReference<>(rssFeedVerticalViewCallback);
    }

    /**
     * Shows the first articles of the list, audio ones are skipped. Clicks give the index in the list.
     */
    public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> feedItemViewAdapterList) {
        // Old rows are removed first, so repeated calls do not stack rows.
        itemsLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Stops at whichever comes first: the end of the list or five rows added. Only rows are
        // counted, not scanned entries, so skipped entries do not use up slots.
        for (int index = 0; index < feedItemViewAdapterList.size() && itemsLayout.getChildCount() < MAXIMUM_ITEMS_COUNT; index++) {
            RssFeedItemViewAdapter feedItemViewAdapter = feedItemViewAdapterList.get(index);
            // Only RssWebItemViewAdapter entries get a row; any other RssFeedItemViewAdapter kind
            // is passed over.
            if (!(feedItemViewAdapter instanceof RssWebItemViewAdapter)) {
                continue;
            }

            // Inflated with itemsLayout as parent for its layout params but not attached, because
            // addView below attaches it. Inflating it attached would return itemsLayout itself and
            // the cast would fail.
            RssFeedItemView rssFeedItemView = (RssFeedItemView) layoutInflater.inflate(R.layout.overview_rss_feed_vertical_item_layout, itemsLayout, false);
            rssFeedItemView.fillViewWithData((RssWebItemViewAdapter) feedItemViewAdapter);
            // Captures the list index, not the row index. Example: the list [audio, web, web]
            // gives two rows that report 1 and 2.
            final int itemIndex = index;
            rssFeedItemView.setOnClickListener(view -> {
                // Read at click time, so a callback set after this call still receives the click.
                RssFeedVerticalViewCallback rssFeedVerticalViewCallback = rssFeedVerticalViewCallbackWeakReference.get();
                if (rssFeedVerticalViewCallback != null) {
                    rssFeedVerticalViewCallback.onItemClickedAtIndex(itemIndex);
                }
            });
            itemsLayout.addView(rssFeedItemView);
        }
    }

    //Utils
    /**
     * Interface used to give clicks to the owner
     */
    public interface RssFeedVerticalViewCallback {
        void onPlusButtonClicked();

        void onItemClickedAtIndex(int index);
    }
}
