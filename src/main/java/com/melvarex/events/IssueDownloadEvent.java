/*
 * Event pairing an issue's content id with a download state. Progress is its only mutable field.
 * It stays 0 unless setProgress is called after construction, and DownloadEventVisitor passes it
 * to the cover layer whatever the state.
 */
package com.melvarex.events;

public class IssueDownloadEvent {

    public enum DownloadState {
        PENDING, STARTED, RUNNING, PAUSED, SUCCESSFUL, FAILED, DOWNLOAD_CANCELLED, PENDING_CANCELLED
    }

    private final String issueContentId;
    private final DownloadState downloadState;
    /**
     * Defaults to 0; nothing here limits its range.
     */
    private int progress;

    public IssueDownloadEvent(String issueContentId, DownloadState downloadState) {
        this.issueContentId = issueContentId;
        this.downloadState = downloadState;
    }

    public String getIssueContentId() {
        return issueContentId;
    }

    public DownloadState getDownloadState() {
        return downloadState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
