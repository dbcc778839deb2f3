/*
 * Works out what an issue's cover should show from the issue's metadata and the download manager's
 * live state. getAdapterForCoverLayerView checks the download queue first and local storage second
 * to pick the overlay state. getFullAdapterForCoverThumb wraps that overlay together with the
 * issue's cover and title data and a triangle adapter. Nothing is cached, so callers must ask
 * again after the download or storage state changes.
 */
package com.melvarex.helpers;

import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;

/**
 * Turns an issue and its download and storage state into the adapters of the cover views. Each
 * call returns new adapters.
 */
public class IssueBinderVisitor {

    private final Issue issue;

    public IssueBinderVisitor(Issue issue) {
        this.issue = issue;
    }

    public CoverLayerView.CoverLayerViewAdapter getAdapterForCoverLayerView() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new CoverLayerView.CoverLayerViewAdapter();
        DownloadManager downloadManager = DownloadManager.getDownloadManager();

        // The queue check comes first: it is the only call safe before the manager is created
        if (downloadManager.isIssueInDownloadQueue(issue)) {
            // Only the head of the queue has a progress value and can show as running or paused;
            // every other queued issue shows as pending, even if it is also on storage.
            if (issue.equals(downloadManager.getCurrentlyDownloadingIssue())) {
                coverLayerViewAdapter.state = downloadManager.isDownloadRunning() ?
                        CoverLayerView.CoverLayerState.DOWNLOADING : CoverLayerView.CoverLayerState.PAUSED;
                coverLayerViewAdapter.progress = downloadManager.getCurrentlyDownloadingIssueProgress();
            } else {
                coverLayerViewAdapter.state = CoverLayerView.CoverLayerState.PENDING;
            }
        } else if (LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue)) {
            coverLayerViewAdapter.state = CoverLayerView.CoverLayerState.DOWNLOADED;
        }

        return coverLayerViewAdapter;
    }

    public IssueCoverView.IssueCoverViewAdapter getFullAdapterForCoverThumb() {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueCoverView.IssueCoverViewAdapter();
        issueCoverViewAdapter.coverUrl = issue.coverURL;
        issueCoverViewAdapter.coverSpareUrl = issue.coverSpareURL;
        issueCoverViewAdapter.coverTimestamp = issue.coverTimestamp;
        issueCoverViewAdapter.title = issue.issueName;
        issueCoverViewAdapter.coverFootText = Utils.timestampToDateString(issue.publicationTimestamp);
        issueCoverViewAdapter.accessibilityDescription = issue.issueName;
        // Rebuilt on each call, so the overlay reflects the queue at the moment this thumb adapter
        // is made.
        issueCoverViewAdapter.coverLayerViewAdapter = getAdapterForCoverLayerView();
        issueCoverViewAdapter.triangleViewAdapter = new TriangleViewBinder().getTriangleViewAdapterForIssue(issue);
        return issueCoverViewAdapter;
    }
}
