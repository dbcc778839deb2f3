package com.melvarex.views.rss;

/**
 * Adapter of the web cells (large and small) of the RSS feed lists.
 */
public class RssWebItemViewAdapter extends RssFeedItemViewAdapter {
    public String subTitle;

    /**
     * Only the large cell has a comments button, shown when the item has a comments URL.
     */
    public boolean isCommentsButtonVisible;
}
