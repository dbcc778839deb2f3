package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import androidx.annotation.NonNull;

import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueCategory;
import com.melvarex.model.IssueRubric;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ContextWrapper to read resources for the page size. contentIds stays empty when the id
 * matches neither a rubric nor a category, so nothing is ever fetched.
 */
public class ContentsListLoader extends ContextWrapper {
    private final List<Issue> issueList = new ArrayList<>();
    private List<String> contentIds = new ArrayList<>();
    private final GenericMagDataHolder genericMagDataHolder;

    public ContentsListLoader(Context context, String containerId) {
        super(context);
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // first determine whether the containerId corresponds to a rubric...
        final IssueRubric rubric = genericMagDataHolder.getRubricById(containerId);

        if (!rubric.isNil()) {
            contentIds = rubric.getContentIds();
        } else { // ...or to a category
            final IssueCategory category = genericMagDataHolder.getCategoryById(containerId);
            if (!category.isNil())
                contentIds = category.getContentIds();
        }
    }

    public List<Issue> getIssueList() {
        return issueList;
    }

    // queries the server to get a complete first page (in case the contentIds have already been requested)
    public boolean completeFirstPageIfNeeded() {
        if (issueList.size() < getIssueCountPerPage()) {
            return loadMoreContentIfAvailable();
        }
        return false;
    }
    // queries the server to retrieve more content (if all contentIds have already been loaded, no request is sent)
    public boolean loadMoreContentIfAvailable() {
        // issueList is the in-order prefix of contentIds whose issues are loaded, so a shorter
        // list means some ids are still missing.
        if (issueList.size() < contentIds.size()) {
            List<String> contentIdsBatch = getContentIdsForFetchRequest();

            // asks server to retrieve the JSON of the issues associated to contentIds
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(contentIdsBatch);

            // wait for server to retrieve data before updating recycler view
            return true;
        }

        return false;
    }

    @NonNull
    private List<String> getContentIdsForFetchRequest() {
        // get index of the first content ID whose issue is not loaded yet...
        int index = 0;
        // If every id already has an issue, index stays 0 and the first page is requested again.
        for (int i = 0; i < contentIds.size(); i++) {
            Issue issue = genericMagDataHolder.getIssueByContentId(contentIds.get(i));
            if (issue.isNil()) {
                index = i;
                break;
            }
        }

        // ...then compute the maximum number of issues to add to complete the current page...
        final int numberOfIssuesToCompletePreviousRows;
        int contentsBatchSize;
        contentsBatchSize = getIssueCountPerPage();

        // With 3 columns in portrait, a page holds 18 issues. If the first missing id is at index
        // 20, then 20 % 18 = 2, so 16 ids are requested (indexes 20 to 35), ending on a page
        // boundary.
        numberOfIssuesToCompletePreviousRows = index % contentsBatchSize;
        if (numberOfIssuesToCompletePreviousRows > 0) {
            contentsBatchSize = contentsBatchSize - numberOfIssuesToCompletePreviousRows;
        }

        // ...finally, send server request for up to maximum number of issues to fill the page
        // ("up to" because server request must not query an issue ID outside of the actual rubric content)
        return contentIds.subList(index, Math.min(index + contentsBatchSize, contentIds.size()));
    }

    private int getIssueCountPerPage() {
        int contentsBatchSize;
        // Six rows in portrait, four in landscape, so 3 columns gives 18 or 12. It is read on each
        // call, so a rotation changes the page size.
        contentsBatchSize = getResources().getInteger(R.integer.number_of_columns_for_issues) * 6;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentsBatchSize = getResources().getInteger(R.integer.number_of_columns_for_issues) * 4;
        }
        return contentsBatchSize;
    }

    // updates (in order) the content of issueList based on the currently available issue in genericMagDataHolder
    public void updateIssueList() {
        // Update issueList based on the availability of data in genericMagDataHolder
        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        // Stops at the first missing issue so the list has no gaps. Later ids wait even if their
        // issues are already loaded.
        for (String id : contentIds) {
            final Issue issue = genericMagDataHolder.getIssueByContentId(id);
            if (!issue.isNil())
                issueList.add(issue);
            else
                break;
        }
    }
}
