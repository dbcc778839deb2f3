package com.melvarex.views.rss;

import com.melvarex.model.RssFeedItem;

/**
 * Data shared by every RSS cell: web cells get an RssWebItemViewAdapter and audio cells an
 * RssAudioItemView.RssAudioItemViewAdapter.
 */
public class RssFeedItemViewAdapter {
    public String title;
    public String imageUrl;
    public boolean isLockVisible;
    /**
     * Formatted publication date, shown as is.
     */
    public String time;
    public RssFeedItem.FeedItemType feedItemType;
}
