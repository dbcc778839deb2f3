/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which is neither in
 * the tree nor served. Only the members com.melvarex.controllers.SASInterstitialHelper calls.
 */
package com.smartadserver.android.library.model;

public class SASAdPlacement {
    final long siteId;
    final String pageId;
    final long formatId;

    public SASAdPlacement(long siteId, String pageId, long formatId, String keywordTargeting) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
    }

    @Override
    public String toString() {
        return "site " + siteId + ", page " + pageId + ", format " + formatId;
    }
}
