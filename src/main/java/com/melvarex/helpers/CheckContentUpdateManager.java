package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Checks, before an owned issue on storage opens, whether the publisher updated it since it was
 * downloaded. An update is offered for download; the callback, the only way the reader opens, is
 * called in every case where the stored issue stays as it is (no update, refused, offline, error).
 */
public class CheckContentUpdateManager extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {

    public interface IssueUpdateManagerCallback {
        void onIssueReadyToRead();
    }

    /**
     * The proxy holds its callback weakly: the running check is kept here until it is answered.
     */
    private static CheckContentUpdateManager runningCheck;

    private IssueUpdateManagerCallback issueUpdateManagerCallback;
    private Issue issue;

    public CheckContentUpdateManager(Context base) {
        super(base);
    }

    public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback issueUpdateManagerCallback) {
        this.issueUpdateManagerCallback = issueUpdateManagerCallback;
    }

    public void checkUpdateForOnDeviceIssue(Issue issue) {
        this.issue = issue;
        if (Utils.isEmptyString(AppParameters.CHECK_CONTENT_UPDATE_URL) || !Utils.isNetworkReachable(getBaseContext())) {
            reportIssueReadyToRead();
            return;
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put(GenericConst.CONTENT_ID, issue.contentId);
        parameters.put(GenericConst.CONTENTS_TS, String.valueOf(LocalStorageManager.getLocalStorageManagerSharedInstance().getDownloadTimestampForIssue(issue)));
        runningCheck = this;
        new WebserviceProxy.WebserviceProxyBuilder(getBaseContext(), AppParameters.CHECK_CONTENT_UPDATE_URL)
                .withParameters(parameters)
                .responseCallback(this)
                .build()
                .callWebservice();
    }

    @Override
    public void onJSONObjectReturned(WebserviceProxy.WebserviceResult data) {
        runningCheck = null;
        if (!data.responseJsonObject.optBoolean("updated")) {
            reportIssueReadyToRead();
            return;
        }

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.issue_update_popup_title))
                .withMessage(getString(R.string.issue_update_popup_message))
                .setPositiveButton(R.string.download, this::downloadUpdatedIssue)
                .setNegativeButton(R.string.read, this::reportIssueReadyToRead)
                .build()
                .showDialog();
    }

    /**
     * The stored copy is replaced: its folder goes and the issue as the catalogue now lists it is
     * downloaded again.
     */
    private void downloadUpdatedIssue() {
        LocalStorageManager localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        localStorageManager.deleteIssue(issue);
        localStorageManager.refreshStoredIssuesMap();
        Issue updatedIssue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(issue.contentId);
        if (updatedIssue.isNil()) {
            updatedIssue = issue;
        }
        updatedIssue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
        DownloadIssueAction.execute(getBaseContext(), updatedIssue);
    }

    @Override
    public void onServiceError(WebserviceProxy.WebserviceResult result) {
        runningCheck = null;
        reportIssueReadyToRead();
    }

    @Override
    public void onNetworkError(WebserviceProxy.WebserviceResult result) {
        runningCheck = null;
        reportIssueReadyToRead();
    }

    @Override
    public void onRequestBlocked() {
        runningCheck = null;
        reportIssueReadyToRead();
    }

    private void reportIssueReadyToRead() {
        if (issueUpdateManagerCallback != null) {
            issueUpdateManagerCallback.onIssueReadyToRead();
        }
    }
}
