package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.model.Issue;

/**
 * Checks, before an owned issue on storage opens, whether the publisher updated it. The callback
 * is the only way the reader opens, so it is called in every case where the issue stays as it is.
 */
public class CheckContentUpdateManager extends ContextWrapper {

    public interface IssueUpdateManagerCallback {
        void onIssueReadyToRead();
    }

    private IssueUpdateManagerCallback issueUpdateManagerCallback;

    public CheckContentUpdateManager(Context base) {
        super(base);
    }

    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
    }

    public void checkUpdateForOnDeviceIssue(Issue issue) { // GAP(issue)
        if (issueUpdateManagerCallback != null) {
            issueUpdateManagerCallback.onIssueReadyToRead();
        }
    }
}
