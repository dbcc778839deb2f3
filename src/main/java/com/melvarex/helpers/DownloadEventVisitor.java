/*
 * Maps an IssueDownloadEvent's state onto a cover layer state. It hands that state to the layer
 * with the event's progress. The event is fixed per visitor, so one visitor can be applied to
 * several covers.
 */
package com.melvarex.helpers;

import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Applies a download event straight to a visible cover layer, without rebinding the cover.
 */
public class DownloadEventVisitor {

    private final IssueDownloadEvent issueDownloadEvent;

    public DownloadEventVisitor(IssueDownloadEvent issueDownloadEvent) {
        this.issueDownloadEvent = issueDownloadEvent;
    }

    /**
     * A null cover is ignored; otherwise its layer gets the same treatment as a layer passed
     * directly.
     */
    public void visit(IssueCoverView issueCoverView) {
        if (issueCoverView != null) {
            visit(issueCoverView.getCoverLayerView());
        }
    }

    public void visit(CoverLayerView coverLayerView) {
        if (coverLayerView == null) {
            return;
        }

        CoverLayerView.CoverLayerState state;
        // STARTED and RUNNING share DOWNLOADING. For example, a RUNNING event with progress 40
        // becomes updateDownloadState(DOWNLOADING, 40). Any state not listed, including one added
        // to the enum later, falls to IDLE.
        switch (issueDownloadEvent.getDownloadState()) {
            case PENDING:
                state = CoverLayerView.CoverLayerState.PENDING;
                break;
            case STARTED:
            case RUNNING:
                state = CoverLayerView.CoverLayerState.DOWNLOADING;
                break;
            case PAUSED:
                state = CoverLayerView.CoverLayerState.PAUSED;
                break;
            case SUCCESSFUL:
                state = CoverLayerView.CoverLayerState.DOWNLOADED;
                break;
            default:
                // FAILED and both cancellations: back to the plain cover
                state = CoverLayerView.CoverLayerState.IDLE;
                break;
        }
        // Progress is passed unchanged for every state, so an IDLE or PENDING update still carries
        // whatever value the event holds.
        coverLayerView.updateDownloadState(state, issueDownloadEvent.getProgress());
    }
}
