package com.melvarex.model;

/**
 * One item of an RSS feed, filled by RssFeedHelper from the feed XML.
 */
public class RssFeedItem {

    public enum FeedItemType {
        WEB,
        AUDIO
    }

    public String title;
    public String subtitle;
    public String articleLink;
    /**
     * Offline HTML of the article, readable by everyone.
     */
    public String articleFreeLink;
    /**
     * Offline HTML of the article, encrypted, for owners.
     */
    public String articlePaidLink;
    public String commentsURL;
    public String imageLink;
    /**
     * Audio enclosure URL of an AUDIO item.
     */
    public String mediaUrl;
    /**
     * Formatted duration of an AUDIO item, e.g. "12:34".
     */
    public String duration;
    /**
     * Formatted publication date.
     */
    public String publicationDate;
    /**
     * Access level the item requires, checked by RssFeedItemHelper; empty means free.
     */
    public String accessPermission;
    public FeedItemType rssFeedItemType = FeedItemType.WEB;

    private String rssItemId;

    public RssFeedItem() { }

    /**
     * The item's guid.
     */
    public String getRssItemId() {
        return rssItemId;
    }

    public void setRssItemId(String rssItemId) {
        this.rssItemId = rssItemId;
    }
}
