/*
 * Carries out an action from a push message. Opening a web article takes two steps; any other
 * action goes straight to UIActionManager. handleAction stores the feed URL, article id and
 * article URL and starts loading the feed. The caller must then pass the resulting
 * RssFeedLoadedEvent to handleRssFeedLoadedEvent. That method matches the event to the stored feed
 * URL, finds the article by id, checks access, and clears the stored strings once it has acted.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIAction.UIActionType;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.tordarex.grimper.GenericMagDataHolder;

public class PushActionDelegate extends ContextWrapper {

    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;
    /**
     * Pending-request state: set in handleAction and read when the load event arrives.
     */
    private RssFeed rssFeed;
    private String feedURL;
    private String articleId;
    private String articleURL;

    public PushActionDelegate(Context context) {
        super(context);
        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    public void handleAction(UIAction action) {
        if (action.getActionType() == UIActionType.OPEN_WEB_ARTICLE) {
            feedURL = action.getParameterValue("feedUrl");
            articleId = action.getParameterValue("articleId");
            articleURL = action.getParameterValue("articleUrl");

            // A feed URL the data holder does not know yields a nil feed, and nothing is loaded.
            if ((rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(feedURL)).isNil()) {
                return;
            }

            // Protection type and tag name are set before loadRssFeed so they apply to this load.
            rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
            rssFeedHelper.setRssTagName(rssFeed.getTagName());
            rssFeedHelper.loadRssFeed(feedURL);
        } else {
            UIActionManager.performUIAction(getBaseContext(), action);
        }
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent event) {
        // Ignore events tagged with another feed's URL, and loads that produced no articles.
        if (!TextUtils.equals(feedURL, event.getTag()) || rssFeedHelper.getRssArticleList().isEmpty()) {
            return;
        }

        RssFeedItem rssFeedItem = null;

        for (RssFeedItem item : rssFeedHelper.getRssArticleList()) {
            if (TextUtils.equals(articleId, item.getRssItemId())) {
                rssFeedItem = item;
                break;
            }
        }

        // Without a matching id the method returns before the stored strings are cleared, so a
        // later load event for the same feed can still match.
        if (rssFeedItem == null) {
            return;
        }

        if (rssFeed.isArticleFreePreviewAvailable() || rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
            // A non-empty article URL from the push replaces the item's own link before the
            // article opens.
            if (!Utils.isEmptyString(articleURL) && !TextUtils.equals(rssFeedItem.articleLink, articleURL)) {
                rssFeedItem.articleLink = articleURL;
            }
            rssArticleHandler.processSelectedRssArticle(rssFeedItem);
        } else {
            rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
        }
        // Cleared after either branch, ending the pending request.
        feedURL = "";
        articleId = "";
        articleURL = "";
    }
}
