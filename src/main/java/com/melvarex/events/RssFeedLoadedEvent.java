package com.melvarex.events;

/**
 * The tag is the URL of the loaded feed. dataLoaded: first load of the feed, dataUpdated: the feed
 * changed since the cached copy.
 */
public class RssFeedLoadedEvent {

    private final String tag;
    private final boolean dataLoaded;
    private final boolean dataUpdated;

    public RssFeedLoadedEvent(String tag, boolean dataLoaded, boolean dataUpdated) {
        this.tag = tag;
        this.dataLoaded = dataLoaded;
        this.dataUpdated = dataUpdated;
    }

    public String getTag() {
        return tag;
    }

    public boolean areDataLoaded() {
        return dataLoaded;
    }

    public boolean areDataUpdated() {
        return dataUpdated;
    }
}
