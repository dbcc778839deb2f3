/*
 * Fills a rubric preview row with at most GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW covers taken
 * from the rubric's content ids, and handles taps on that row. configureRubricPreviewView must run
 * first, since it stores the entry and view that refreshCovers, handleDownloadEvent and
 * openRubricScreen read. issueList keeps the shown issues in the same order as the covers, so an
 * index from the view maps straight into it. A cover tap goes to OnIssueAction, while the plus
 * button and the trailing shortcut cell open the rubric screen through a UIAction.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.Utils;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.melvarex.views.overview.RubricPreviewView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one RubricPreviewView with the latest covers of a rubric, like CategoryPreviewModuleDelegate
 * does for a category.
 */
public class RubricPreviewModuleDelegate extends ContextWrapper {

    /**
     * Same order as the covers in the view; rebuilt by refreshCovers.
     */
    private final List<Issue> issueList = new ArrayList<>();
    private RubricPreviewEntry rubricPreviewEntry;
    private RubricPreviewView rubricPreviewView;
    /**
     * Reloaded on every refresh; its color and issue count shape the row and the rubric screen
     * action.
     */
    private IssueRubric issueRubric;

    private final CategoryPreviewView.HorizontalCoverListCallback horizontalCoverListCallback = new CategoryPreviewView.HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked() {
            openRubricScreen();
        }

        @Override
        public void onItemClickedAtIndex(int index, String color) {
            // The shortcut cell sits after the last cover
            if (index >= issueList.size()) {
                openRubricScreen();
                return;
            }
            // The color passed by the view goes with the issue to OnIssueAction together with the
            // rubric id.
            new OnIssueAction(getBaseContext()).actionPerformedOnCover(issueList.get(index), rubricPreviewEntry.rubricId, color);
        }
    };

    public RubricPreviewModuleDelegate(Context base) {
        super(base);
    }

    /**
     * Must be called before refreshCovers or handleDownloadEvent, which read the entry and view
     * stored here.
     */
    public void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry, RubricPreviewView rubricPreviewView) {
        this.rubricPreviewEntry = rubricPreviewEntry;
        this.rubricPreviewView = rubricPreviewView;
        rubricPreviewView.setHorizontalCoverListCallback(horizontalCoverListCallback);
        refreshCovers();
    }

    /**
     * Rebuilds the row from the rubric's latest issues
     */
    public void refreshCovers() {
        issueRubric = GenericMagDataHolder.getSharedInstance().getRubricById(rubricPreviewEntry.rubricId);
        issueList.clear();
        for (String contentId : issueRubric.getContentIds()) {
            Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId);
            // Issues that resolve to nil are skipped, and once the limit is reached later ids are
            // passed over; with a limit of 5 and 8 ids, the first 5 that resolve are kept.
            if (!issue.isNil() && issueList.size() < GenericConst.ISSUES_COUNT_ON_RUBRIC_PREVIEW) {
                issueList.add(issue);
            }
        }

        CategoryPreviewView.CategoryPreviewViewAdapter categoryPreviewViewAdapter = new CategoryPreviewView.CategoryPreviewViewAdapter();
        // The entry's own title wins; an empty one falls back to the rubric name.
        categoryPreviewViewAdapter.title = Utils.isEmptyString(rubricPreviewEntry.title) ? issueRubric.getRubricName() : rubricPreviewEntry.title;
        categoryPreviewViewAdapter.mainColor = issueRubric.getColor();
        // The shortcut cell is shown when the rubric holds more issues than the row: 12 issues
        // with 5 shown gives true.
        categoryPreviewViewAdapter.isShortcutViewShown = issueRubric.getIssueCount() > issueList.size();
        categoryPreviewViewAdapter.accessibilityDescription = getString(R.string.access_category_description, categoryPreviewViewAdapter.title);
        for (Issue issue : issueList) {
            categoryPreviewViewAdapter.addCoverViewAdapter(generateIssueCoverViewAdapter(issue));
        }
        rubricPreviewView.fillViewWithData(categoryPreviewViewAdapter);
    }

    public void handleDownloadEvent(IssueDownloadEvent issueDownloadEvent) {
        // A negative index means the issue is not in this row, so the event is ignored.
        int index = issueRubric.getIssueIndexByContentId(issueList, issueDownloadEvent.getIssueContentId());
        if (index < 0) {
            return;
        }
        // The adapter at that index is rebuilt first; then, when no cover view exists there, the
        // row redraws that cover, otherwise the visitor applies the download state to the existing
        // view.
        rubricPreviewView.updateViewAdapterAtIndex(generateIssueCoverViewAdapter(issueList.get(index)), index);
        IssueCoverView issueCoverView = rubricPreviewView.getCoverViewAtIndex(index);
        if (issueCoverView == null) {
            rubricPreviewView.refreshCoverAtIndex(index);
        } else {
            new DownloadEventVisitor(issueDownloadEvent).visit(issueCoverView);
        }
    }

    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue) {
        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();
        // A color of -1 means the rubric has none, and the cover keeps the default triangle color.
        if (issueRubric.getColor() != -1) {
            issueCoverViewAdapter.triangleViewAdapter.triangleColor = issueRubric.getColor();
        }
        return issueCoverViewAdapter;
    }

    private void openRubricScreen() {
        UIAction openRubricViewAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
        openRubricViewAction.addParameter("containerId", rubricPreviewEntry.rubricId);
        // The color parameter is added only when the rubric has a color.
        if (issueRubric.getColor() != -1) {
            openRubricViewAction.addParameter("color", String.valueOf(issueRubric.getColor()));
        }
        UIActionManager.performUIAction(getBaseContext(), openRubricViewAction);
    }
}
