/*
 * Fills one horizontal category preview row with issue covers and routes taps on those covers.
 * configureCategoryPreviewView stores the entry and the view, rebuilds issueList through
 * refreshIssueList, and fills a new view adapter. It must run before refreshCovers, and
 * handleDownloadEvent does nothing until it has run. issueList is shared state: its positions
 * match the cover positions in the view, so click indexes and download-event indexes look up
 * issues in it directly. A non-empty tag list from setSelectedTag switches the row from a capped
 * slice of the category to a tag-filtered list of all its content.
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
import com.melvarex.model.AppParameters;
import com.melvarex.model.CategoryPreviewEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.TagMode;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.overview.CategoryPreviewView;
import com.tordarex.grimper.GenericMagDataHolder;
import com.tordarex.grimper.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends ContextWrapper so that getString and getBaseContext resolve against the Context passed
 * to the constructor.
 */
public class CategoryPreviewModuleDelegate extends ContextWrapper {

    /**
     * Handed to the view in configureCategoryPreviewView. Both the plus button and a tap one slot
     * past the last cover open the category screen.
     */
    private final CategoryPreviewView.HorizontalCoverListCallback horizontalCoverListCallback =
            new CategoryPreviewView.HorizontalCoverListCallback() {
        @Override
        public void onPlusButtonClicked() {

            openCategoryScreen();

        }

        @Override
        public void onItemClickedAtIndex(int index, String color) {

            // An index equal to issueList.size() is the slot after the last cover. For example,
            // with 5 covers, index 5 opens the category screen instead of reading past the list.
            if (index == issueList.size()) {

                openCategoryScreen();

                return;

            }

            Issue clickedIssue = issueList.get(index);

            OnIssueAction onIssueAction = new OnIssueAction(getBaseContext());

            // Passes the tapped issue together with this category's identifier and the color
            // string received from the view.
            onIssueAction.actionPerformedOnCover(clickedIssue, categoryPreviewEntry.identifier, color);

        }

        private void openCategoryScreen(){

            UIAction openRubricViewAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            openRubricViewAction.addParameter("containerId", categoryPreviewEntry.identifier);

            // A color of -1 means the category has no color. In that case the rubric view gets
            // only the container id.
            if (categoryPreviewEntry.color != -1) {

                openRubricViewAction.addParameter("color", String.valueOf(categoryPreviewEntry.color));

            }

            UIActionManager.performUIAction(getBaseContext(), openRubricViewAction);

        }
    };

    /**
     * Shared holder queried on every refresh, for categories by identifier and for issues by
     * content id.
     */
    private final GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

    /**
     * Final and reused: refreshIssueList clears and refills it, so the click callback and
     * handleDownloadEvent read the latest contents.
     */
    private final List<Issue> issueList = new ArrayList<>();

    private CategoryPreviewView categoryPreviewView;
    private CategoryPreviewEntry categoryPreviewEntry;
    /**
     * An empty list means no tag filter. setSelectedTag stores the caller's list itself, so later
     * changes to that list affect the next refresh.
     */
    private List<String> selectedTag = new ArrayList<>();

    public CategoryPreviewModuleDelegate(Context base) {
        super(base);
    }


    public void setSelectedTag(List<String> selectedTag) {
        this.selectedTag = selectedTag;
    }

    public void configureCategoryPreviewView(CategoryPreviewEntry categoryPreviewEntry,
                                             CategoryPreviewView categoryPreviewView,
                                             boolean isFirstCategoryPreviewView){

        this.categoryPreviewEntry = categoryPreviewEntry;
        this.categoryPreviewView = categoryPreviewView;

        // Runs first because the shortcut check below needs the count it returns.
        int displayedIssuesNumber = refreshIssueList();

        if(isFirstCategoryPreviewView) {

            categoryPreviewView.setContentDescription(getString(R.string.first_category_preview_view));

        }

        CategoryPreviewView.CategoryPreviewViewAdapter categoryPreviewViewAdapter =
                new CategoryPreviewView.CategoryPreviewViewAdapter();

        // The shortcut shows only when the category holds more issues than that count and no tag
        // is selected. For example, issueCount 12 with a display range of 8 shows it, while any
        // selected tag hides it.
        categoryPreviewViewAdapter.isShortcutViewShown =
                categoryPreviewEntry.issueCount > displayedIssuesNumber
                        && selectedTag.size() == 0;

        categoryPreviewViewAdapter.title = categoryPreviewEntry.title;
        categoryPreviewViewAdapter.iconUrl = categoryPreviewEntry.iconUrl;
        categoryPreviewViewAdapter.mainColor = categoryPreviewEntry.color;
        categoryPreviewViewAdapter.backgroundColor = categoryPreviewEntry.backgroundColor;
        categoryPreviewViewAdapter.titleFontName = categoryPreviewEntry.titleFontName;

        categoryPreviewViewAdapter.accessibilityDescription =
                getString(R.string.access_category_description, categoryPreviewEntry.title);


        // Adds one cover adapter per issue in issueList order, so adapter index i matches
        // issueList index i.
        for(Issue displayedIssue : issueList){

            categoryPreviewViewAdapter.addCoverViewAdapter
                    (generateIssueCoverViewAdapter(displayedIssue));

        }

        categoryPreviewView.setHorizontalCoverListCallback(horizontalCoverListCallback);

        categoryPreviewView.fillViewWithData(categoryPreviewViewAdapter);

    }

    //Rebuild the issue list, filtered by the selected tags if any.
    //Returns the number of matching issues when filtering, otherwise the category display range.
    private int refreshIssueList(){

        // Read once, so every issue in a pass is filtered with the same mode.
        final TagMode currentTagMode = AppParameters.TAG_MODE;

        if (!issueList.isEmpty()) {

            issueList.clear();

        }

        int displayedIssuesNumber;

        if (selectedTag.size() > 0){

            // With tags selected, all content ids of the category are scanned rather than the
            // displayed slice, and no display cap applies.
            List<String> issueIds = genericMagDataHolder.getCategoryById(categoryPreviewEntry.identifier).getContentIds();

            displayedIssuesNumber = 0;

            for (int i = 0; i < issueIds.size(); i++) {

                Issue issue = genericMagDataHolder.getIssueByContentId(issueIds.get(i));

                // Nil issues are skipped and not counted.
                if (!issue.isNil()) {

                    // In OR mode any one selected tag is enough. The break stops at the first
                    // match, so an issue is added once even when several of its tags match.
                    if (currentTagMode == TagMode.OR) {

                        for (String tag : selectedTag) {

                            if (issue.getTags().contains(tag)) {

                                issueList.add(issue);

                                displayedIssuesNumber++;

                                break;

                            }

                        }

                    } else if (currentTagMode == TagMode.AND) {

                        // In AND mode every selected tag must be present. For example, tags [a, b]
                        // match an issue tagged [a, b, c] but not one tagged [a].
                        if (issue.getTags().containsAll(selectedTag)){

                            issueList.add(issue);

                            displayedIssuesNumber++;

                        }

                    } else {

                        // Any other mode lets every non-nil issue through.
                        issueList.add(issue);

                        displayedIssuesNumber++;

                    }

                }

            }

        } else {

            // Without tags, the returned count is the category's display range, not the number of
            // issues added. For example, a range of 8 over 5 displayed ids, one of them nil, adds
            // 4 issues but returns 8.
            displayedIssuesNumber = genericMagDataHolder.getCategoryById(categoryPreviewEntry.identifier)
                    .getOverviewIssueDisplayRange();

            // Stops at whichever comes first: the end of the displayed ids or the display range.
            for (int i = 0; i < categoryPreviewEntry.getDisplayedContentIds().size()
                    && i < displayedIssuesNumber; i++) {

                Issue issue = genericMagDataHolder
                        .getIssueByContentId(categoryPreviewEntry.getDisplayedContentIds().get(i));

                if (!issue.isNil()) {

                    issueList.add(issue);

                }

            }

        }

        return displayedIssuesNumber;

    }

    public void handleDownloadEvent(IssueDownloadEvent issueDownloadEvent){

        if (categoryPreviewEntry != null) {

            // The position in issueList is the position in the view: issueList skips nil issues
            // and is capped or tag-filtered, unlike the displayed content ids.
            int issueIndex = genericMagDataHolder.getCategoryById(categoryPreviewEntry.identifier)
                    .getIssueIndexByContentId(issueList, issueDownloadEvent.getIssueContentId());

            // A negative index means the downloaded content is not in this row, so nothing is
            // updated.
            if(!issueList.isEmpty() && issueIndex >= 0) {

                Issue issue = issueList.get(issueIndex);

                // The stored adapter at this index is replaced whether or not a cover view exists
                // for it.
                categoryPreviewView.updateViewAdapterAtIndex(generateIssueCoverViewAdapter(issue), issueIndex);

                IssueCoverView issueCoverView = categoryPreviewView.getCoverViewAtIndex(issueIndex);

                // With no cover view at this index, the view refreshes that slot from the new
                // adapter instead of receiving the event.
                if(issueCoverView == null){

                    categoryPreviewView.refreshCoverAtIndex(issueIndex);

                    return;

                }


                // Otherwise the existing cover view is updated in place from the download event.
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);

                downloadEventVisitor.visit(issueCoverView);

            }

        }

    }

    /**
     * Rebuilds issueList and overwrites the view's current cover adapters in place, so
     * configureCategoryPreviewView must have run before this.
     */
    public void refreshCovers(){

        int displayedIssuesNumber = refreshIssueList();

        CategoryPreviewView.CategoryPreviewViewAdapter categoryPreviewViewAdapter =
                categoryPreviewView.getHorizontalCoverListAdapter();

        // Uses set, not add, so only existing positions are replaced. The loop is bounded by both
        // the returned count and issueList size; for example, a count of 8 with 6 issues updates
        // positions 0 to 5.
        for (int i = 0; i < displayedIssuesNumber && i < issueList.size(); i++) {

            categoryPreviewViewAdapter.getCoverViewAdaptersList().set(i, generateIssueCoverViewAdapter(issueList.get(i)));

        }

        categoryPreviewView.fillViewWithData(categoryPreviewViewAdapter);

    }

    /**
     * Builds the full thumbnail adapter from the issue and tints its triangle with the category
     * color, so categoryPreviewEntry must already be set.
     */
    private IssueCoverView.IssueCoverViewAdapter generateIssueCoverViewAdapter(Issue issue){

        IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter =
                new IssueBinderVisitor(issue).getFullAdapterForCoverThumb();

        issueCoverViewAdapter.triangleViewAdapter.triangleColor = categoryPreviewEntry.color;

        return issueCoverViewAdapter;

    }

}
