/*
 * Drives one RSS feed module view: configureRSSFeedView binds the view to an entry, tags it with
 * the entry's first feed URL and starts loading that URL. The owner forwards loaded and unlock
 * events to handleRssFeedLoadedEvent and handleUnlockContentEvent, which rebuild the view's
 * adapters from the helper's article list. Item taps index into that same list, and only the first
 * feed URL of the entry is ever loaded.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.tordarex.grimper.MainActivity;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extending ContextWrapper lets the delegate call getString and pass its base context to the
 * helpers it builds.
 */
public class RssFeedModuleDelegate extends ContextWrapper {

    private RssFeedView rssFeedView;
    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;
    private RssFeedEntry rssFeedEntry;

    /**
     * The view passed here supplies only the context and an initial reference; rssFeedEntry stays
     * null and the tag unset until configureRSSFeedView runs, so that call has to come before taps
     * or events.
     */
    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        super(rssFeedView.getContext());
        this.rssFeedView = rssFeedView;

        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeedEntry) {
        this.rssFeedView = rssFeedView;
        this.rssFeedView.setTitle(rssFeedEntry.title);
        this.rssFeedView.setAccessibilityDescription(getString(R.string.access_rss_feed_description, rssFeedEntry.title));

        // The tag is the filter handleRssFeedLoadedEvent uses to accept only this module's load
        // results.
        this.rssFeedView.setTag(rssFeedEntry.feedUrls.get(0));
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        this.rssFeedEntry = rssFeedEntry;

        rssArticleHandler.setProtectionAlgoType(rssFeedEntry.protectionAlgoType);

        rssFeedHelper.setRssTagName(rssFeedEntry.tagName);
        rssFeedHelper.loadRssFeed(rssFeedEntry.feedUrls.get(0));
    }

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {

        // The plus button casts the base context to MainActivity, so the view must live in that
        // activity.
        @Override
        public void onPlusButtonClicked() {
            ((MainActivity) getBaseContext()).showRssFragmentForName(rssFeedEntry.title);
        }

        @Override
        public void onItemClickedAtIndex(int index) {

            // The index refers to the helper's article list, the same list
            // refreshRssArticlesAdapters turns into adapters.
            RssFeedItem rssFeedItem = rssFeedHelper.getRssArticleList().get(index);

            if (!rssFeedEntry.articleFreePreviewAvailable && !rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
            } else {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            }
        }
    };

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent rssFeedLoadedEvent) {

        // Ignores events for other URLs and any event before a tag has been set.
        if (rssFeedView.getTag() == null || !TextUtils.equals(rssFeedView.getTag().toString(), rssFeedLoadedEvent.getTag())) {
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

        // The helper's list is copied before iterating.
        List<RssFeedItem> rssFeedItemList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        List<RssFeedItemViewAdapter> itemViewAdapterList = new ArrayList<>();

        for (RssFeedItem rssFeedItem : rssFeedItemList) {
            itemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }

        // If no items in the list,
        // Just do nothing, to preserve
        // The content shown before
        if (!itemViewAdapterList.isEmpty()) {
            rssFeedView.setFeedItemViewAdapterList(itemViewAdapterList);
        }
    }

}
