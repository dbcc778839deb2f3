/*
 * Drives one vertical RSS feed module view: configureRSSFeedView binds the view to an entry, tags
 * it with the entry's first feed URL and starts loading that URL through the helper. The owner
 * forwards loaded and unlock events to handleRssFeedLoadedEvent and handleUnlockContentEvent,
 * which rebuild the view's adapters from the helper's article list. Item taps index into that same
 * list, and only the first feed URL of the entry is ever loaded.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.overview.RssFeedVerticalView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending ContextWrapper gives access to getString and a base context for the helpers.
 */
public class RssFeedVerticalModuleDelegate extends ContextWrapper {

    private RssFeedVerticalView rssFeedVerticalView;
    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;
    private RssFeedEntry rssFeedEntry;

    /**
     * rssFeedEntry stays null and the view tag unset until configureRSSFeedView runs, so that call
     * must precede any tap or forwarded event.
     */
    public RssFeedVerticalModuleDelegate(RssFeedVerticalView rssFeedVerticalView) {
        super(rssFeedVerticalView.getContext());
        this.rssFeedVerticalView = rssFeedVerticalView;

        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    public void configureRSSFeedView(RssFeedVerticalView rssFeedVerticalView, RssFeedEntry rssFeedEntry) {
        this.rssFeedVerticalView = rssFeedVerticalView;
        this.rssFeedVerticalView.setTitle(rssFeedEntry.title);
        this.rssFeedVerticalView.setAccessibilityDescription(getString(R.string.access_rss_feed_description, rssFeedEntry.title));

        // handleRssFeedLoadedEvent compares events against this tag, the entry's first URL.
        this.rssFeedVerticalView.setTag(rssFeedEntry.feedUrls.get(0));
        this.rssFeedVerticalView.setRssFeedViewCallback(rssFeedViewCallback);

        this.rssFeedEntry = rssFeedEntry;

        rssArticleHandler.setProtectionAlgoType(rssFeedEntry.protectionAlgoType);

        rssFeedHelper.setRssTagName(rssFeedEntry.tagName);
        rssFeedHelper.loadRssFeed(rssFeedEntry.feedUrls.get(0));
    }

    /**
     * The plus button opens the full RSS screen for this entry's title through MainActivity, which
     * the base context must be.
     */
    private final RssFeedVerticalView.RssFeedVerticalViewCallback rssFeedViewCallback = new RssFeedVerticalView.RssFeedVerticalViewCallback() {

        @Override
        public void onPlusButtonClicked() {
            ((MainActivity) getBaseContext()).showRssFragmentForName(rssFeedEntry.title);
        }

        @Override
        public void onItemClickedAtIndex(int index) {

            // The index refers to the helper's article list; without a free preview, an item whose
            // permission is not granted shows the locked dialog.
            RssFeedItem rssFeedItem = rssFeedHelper.getRssArticleList().get(index);

            if (!rssFeedEntry.articleFreePreviewAvailable && !rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
            } else {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            }
        }
    };

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {

        // Events for other URLs, or arriving before the tag is set, are ignored.
        if (rssFeedVerticalView.getTag() == null || !TextUtils.equals(rssFeedVerticalView.getTag().toString(), rssFeedLoadedEvent.getTag())) {
            return;
        }

        refreshRssArticlesAdapters();
    }

    public void handleUnlockContentEvent() {
        refreshRssArticlesAdapters();

        if (rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    public void refreshRssArticlesAdapters() {

        // Copies the helper's list, then builds one adapter per item in the same order, so tap
        // indices match.
        List<RssFeedItem> rssFeedItemList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> itemViewAdapterList = new ArrayList<>();

        for (RssFeedItem rssFeedItem : rssFeedItemList) {
            itemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }

        // If no items in the list,
        // Just do nothing, to preserve
        // The content shown before
        if (!itemViewAdapterList.isEmpty()) {
            // An empty result leaves the previously shown items in place.
            rssFeedVerticalView.setFeedItemViewAdapterList(itemViewAdapterList);
        }
    }
}
