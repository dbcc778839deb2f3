/*
 * Connects a ReaderSearchView to the ReaderViewController in two modes sharing these fields. A
 * paged search, active while pagedSearchKeywords is non-empty, walks pagedSearchLookupPages by
 * lookupPagePosition and highlights the keywords on each page it shows; a free search keeps
 * freeSearchKeyword and asks the controller to search the whole document with a direction. View
 * events come in through readerSearchViewCallback, and results come back through
 * searchTaskCallback, which hides the progress bar and shows or hides the step buttons. State
 * moves through a Bundle with saveSearchStateToBundle and parseSearchDataFromBundle, after which
 * launchPagedSearchIfAny or launchFreeSearchIfAny resumes it; setPageCount must come before paged
 * stepping.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.text.TextUtils;

import com.melvarex.utils.Utils;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.SearchDirection;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drives the reader search bar. A paged search (keywords and pages given by the caller) steps
 * through the given pages; a free search looks for the typed text through the whole document.
 */
public class ReaderSearchViewController {

    private static final String FREE_SEARCH_KEYWORD = "FREE_SEARCH_KEYWORD";
    private static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
    private static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";

    private final ReaderSearchView readerSearchView;
    private final ReaderViewController readerViewController;
    /**
     * Starts at 0, and goToLookupPage rejects every page not below it, so paged stepping moves
     * nowhere until setPageCount is called.
     */
    private int pageCount;
    private ArrayList<String> pagedSearchKeywords;
    private ArrayList<Integer> pagedSearchLookupPages;
    /**
     * Kept in 0 to size - 1 by goToLookupPage; not saved in the bundle.
     */
    private int lookupPagePosition;
    private String freeSearchKeyword;

    /**
     * Held here: the search view keeps only a weak reference to it.
     */
    private final ReaderSearchView.ReaderSearchViewCallback readerSearchViewCallback = new ReaderSearchView.ReaderSearchViewCallback() {
        @Override
        public void onExitButtonClicked() {
            dismissSearchView();
        }

        @Override
        public void onPreviousButtonClicked() {
            // Paged mode steps back with wrap-around; free mode searches backward, and only when a
            // keyword has been confirmed.
            if (isPagedSearch()) {
                goToLookupPage(lookupPagePosition - 1);
            } else if (!Utils.isEmptyString(freeSearchKeyword)) {
                searchInDocument(freeSearchKeyword, SearchDirection.BACKWARD);
            }
        }

        @Override
        public void onNextButtonClicked() {
            if (isPagedSearch()) {
                goToLookupPage(lookupPagePosition + 1);
            } else if (!Utils.isEmptyString(freeSearchKeyword)) {
                searchInDocument(freeSearchKeyword, SearchDirection.FORWARD);
            }
        }

        @Override
        public void onSearchConfirmed(String keyword) {
            // Typing a new text ends a paged search.
            pagedSearchKeywords = null;
            // With the paged lists cleared, isPagedSearch is false and the step buttons switch to
            // free search.
            pagedSearchLookupPages = null;
            freeSearchKeyword = keyword;
            searchInDocument(keyword, SearchDirection.NONE);
        }

        @Override
        public void onSearchTextCleared() {
            freeSearchKeyword = null;
            // Both kinds of running search are cancelled before highlights are cleared, so no late
            // result draws again.
            readerViewController.cancelEntireDocumentSearchIfRunning();
            readerViewController.cancelSinglePageSearchIfRunning();
            readerViewController.clearDisplayedSearchHighlights();
            readerSearchView.setProgressBarVisible(false);
            readerSearchView.setControlButtonsVisible(false);
        }
    };

    private final ReaderViewController.SearchTaskCallback searchTaskCallback = new ReaderViewController.SearchTaskCallback() {
        @Override
        public void onTextFound() {
            readerSearchView.setProgressBarVisible(false);
            readerSearchView.setControlButtonsVisible(true);
        }

        @Override
        public void onTextNotFound() {
            // In paged mode the step buttons stay, so other pages of the list can still be
            // reached.
            readerViewController.clearDisplayedSearchHighlights();
            readerSearchView.setProgressBarVisible(false);
            if (!isPagedSearch()) {
                readerSearchView.setControlButtonsVisible(false);
            }
        }
    };

    public ReaderSearchViewController(ReaderSearchView readerSearchView, ReaderViewController readerViewController) {
        this.readerSearchView = readerSearchView;
        this.readerViewController = readerViewController;
        readerSearchView.setReaderSearchViewCallback(readerSearchViewCallback);
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void parseSearchDataFromBundle(Bundle bundle) {
        if (bundle == null) {
            return;
        }
        pagedSearchKeywords = bundle.getStringArrayList(PAGED_SEARCH_KEYWORDS);
        pagedSearchLookupPages = bundle.getIntegerArrayList(PAGED_SEARCH_LOOKUP_PAGES);
        freeSearchKeyword = bundle.getString(FREE_SEARCH_KEYWORD);
        // The position always restarts at the first lookup page after a restore.
        lookupPagePosition = 0;
    }

    public void saveSearchStateToBundle(Bundle bundle) {
        if (pagedSearchKeywords != null) {
            bundle.putStringArrayList(PAGED_SEARCH_KEYWORDS, pagedSearchKeywords);
        }
        if (pagedSearchLookupPages != null) {
            bundle.putIntegerArrayList(PAGED_SEARCH_LOOKUP_PAGES, pagedSearchLookupPages);
        }
        // The free keyword is taken from the view's text, not from freeSearchKeyword, and only
        // while the view is visible.
        if (isSearchViewVisible() && !Utils.isEmptyString(readerSearchView.getSearchKeyword())) {
            bundle.putString(FREE_SEARCH_KEYWORD, readerSearchView.getSearchKeyword());
        }
    }

    /**
     * Highlights the caller's keywords on the displayed page. Returns false when there are none.
     */
    public boolean launchPagedSearchIfAny() {
        if (!isPagedSearch()) {
            return false;
        }
        readerSearchView.showViewAnimated();
        // Several keywords are shown joined by spaces, e.g. ["climat", "eau"] shows "climat eau".
        readerSearchView.setSearchKeyword(TextUtils.join(" ", pagedSearchKeywords));
        boolean severalPages = pagedSearchLookupPages != null && pagedSearchLookupPages.size() > 1;
        readerSearchView.setControlButtonsVisible(severalPages);
        readerSearchView.setProgressBarVisible(true);
        // Searches only the page now displayed; the page does not change.
        readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywords, searchTaskCallback);
        return true;
    }

    /**
     * A search from the index list: the keyword highlighted on its pages (document pages), the
     * search bar going from one page to the next, starting at the page at position.
     */
    public void startPagedSearch(String keyword, ArrayList<Integer> lookupPages, int position) {
        pagedSearchKeywords = new ArrayList<>(Collections.singletonList(keyword));
        pagedSearchLookupPages = lookupPages;
        // Clearing the free keyword makes the step buttons move through the lookup pages.
        freeSearchKeyword = null;
        readerSearchView.showViewAnimated();
        readerSearchView.setSearchKeyword(keyword);
        readerSearchView.setControlButtonsVisible(lookupPages.size() > 1);
        goToLookupPage(position);
    }

    public void launchFreeSearchIfAny() {
        if (Utils.isEmptyString(freeSearchKeyword)) {
            return;
        }
        String keyword = freeSearchKeyword;
        readerSearchView.showViewAnimated();
        readerSearchView.setSearchKeyword(keyword);
        freeSearchKeyword = keyword;
        searchInDocument(keyword, SearchDirection.NONE);
    }

    public void dismissSearchView() {
        readerViewController.cancelEntireDocumentSearchIfRunning();
        readerViewController.cancelSinglePageSearchIfRunning();
        readerViewController.clearDisplayedSearchHighlights();
        // With all state cleared, later launchPagedSearchIfAny and launchFreeSearchIfAny calls do
        // nothing.
        pagedSearchKeywords = null;
        pagedSearchLookupPages = null;
        freeSearchKeyword = null;
        if (readerSearchView.isReaderSearchViewVisible()) {
            readerSearchView.dismissView();
        }
    }

    public boolean isSearchViewVisible() {
        return readerSearchView.isReaderSearchViewVisible();
    }

    private boolean isPagedSearch() {
        return pagedSearchKeywords != null && !pagedSearchKeywords.isEmpty();
    }

    private void searchInDocument(String keyword, SearchDirection direction) {
        readerSearchView.setProgressBarVisible(true);
        readerViewController.searchKeywordInEntireDocumentInDirection(keyword, direction, searchTaskCallback);
    }

    /**
     * Lookup pages are document pages, like START_PAGE (flipped for right-to-left); the position
     * wraps around the list.
     */
    private void goToLookupPage(int position) {
        if (pagedSearchLookupPages == null || pagedSearchLookupPages.isEmpty()) {
            return;
        }
        int size = pagedSearchLookupPages.size();
        // Wraps any position into the list, negatives included: with 3 pages, -1 gives ((-1 % 3) +
        // 3) % 3 = 2 and 3 gives 0; a start position of -1 from indexOf therefore lands on the
        // last page.
        lookupPagePosition = ((position % size) + size) % size;
        int page = pagedSearchLookupPages.get(lookupPagePosition);
        // An out-of-range page keeps the new position but moves nowhere and starts no search.
        if (page < 0 || page >= pageCount) {
            return;
        }
        if (ReaderDataHolder.getReaderDataHolder().getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // Flips the index for right-to-left reading: with 20 pages, document page 3 becomes 20
            // - 3 - 1 = 16.
            page = pageCount - page - 1;
        }
        readerViewController.goToPage(page);
        readerSearchView.setProgressBarVisible(true);
        // The page change lays out the new page first; the search then runs on it.
        readerSearchView.post(() -> readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywords, searchTaskCallback));
    }
}
