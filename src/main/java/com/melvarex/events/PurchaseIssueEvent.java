/*
 * Event carrying the content id of one issue, fixed at construction.
 */
package com.melvarex.events;

public class PurchaseIssueEvent {

    private final String contentId;

    public PurchaseIssueEvent(String contentId) {
        this.contentId = contentId;
    }

    public String getContentId() {
        return contentId;
    }
}
