package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

/**
 * What a WebFragment shows: either HTML data, or the page whose protected URL the resolver builds
 * each time the page is loaded.
 */
public class WebFragmentParams {

    private final String htmlData;
    private final String guid;
    private final String title;
    private final String sharedURL;
    private final boolean unlockContentEventHandled;
    private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    private WebFragmentParams(Builder builder) {
        htmlData = builder.htmlData;
        guid = builder.guid;
        title = builder.title;
        sharedURL = builder.sharedURL;
        unlockContentEventHandled = builder.unlockContentEventHandled;
        protectedURLResolver = builder.protectedURLResolver;
    }

    public String getHtmlData() {
        return htmlData;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getSharedURL() {
        return sharedURL;
    }

    /**
     * True when the caller reopens the page itself on an UnlockContentEvent, so the fragment does
     * not reload on its own.
     */
    public boolean isUnlockContentEventHandled() {
        return unlockContentEventHandled;
    }

    public ProtectedURLHelper.ProtectedURLResolver getProtectedURLResolver() {
        return protectedURLResolver;
    }

    /**
     * A builder may be reused: build() copies the values, then forgets the HTML data, so a later
     * page without HTML never shows the previous page's.
     */
    public static class Builder {
        private String htmlData;
        private String guid;
        private String title;
        private String sharedURL;
        private boolean unlockContentEventHandled;
        private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

        public Builder withHtmlData(String htmlData) {
            this.htmlData = htmlData;
            return this;
        }

        public Builder withGuid(String guid) {
            this.guid = guid;
            return this;
        }

        public Builder withTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder withSharedURL(String sharedURL) {
            this.sharedURL = sharedURL;
            return this;
        }

        public Builder withUnlockContentEventHandled(boolean unlockContentEventHandled) {
            this.unlockContentEventHandled = unlockContentEventHandled;
            return this;
        }

        public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver) {
            this.protectedURLResolver = protectedURLResolver;
            return this;
        }

        public WebFragmentParams build() {
            WebFragmentParams webFragmentParams = new WebFragmentParams(this);
            htmlData = null;
            return webFragmentParams;
        }
    }
}
