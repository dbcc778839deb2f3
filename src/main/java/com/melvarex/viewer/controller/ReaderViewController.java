/*
 * Hosts a DocumentReaderView over the shared PDFCore taken from the ReaderDataHolder singleton,
 * and translates between real document page indexes and view indexes. A view shows one page, or in
 * landscape a spread of two pages. onCreate must run before onCreateView, because it fetches the
 * holder and the core that view creation, the adapter and the index conversion all read.
 * Enrichment is placed on the left and right halves of the selected page layout through two
 * EnrichmentLayoutController instances, and EventBus events delivered on the main thread refresh
 * pages or hide enrichment. Keyword searches run as background tasks that hold the view and the
 * caller's callback only weakly and report back through SearchTaskCallback.
 */
package com.melvarex.viewer.controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfoExternal;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageAdapter;
import com.melvarex.viewer.core.PageView;
import com.melvarex.viewer.core.ReaderView;
import com.melvarex.viewer.core.SearchResult;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderViewController extends Fragment {

    /**
     * Bundle key for the current page. The value saved is a real page index, not a view index, so
     * it stays meaningful when a rotation changes how many pages each view shows.
     */
    private static final String CURRENT_PAGE_INDEX = "PAGE_INDEX";

    /**
     * Read once in onCreate and may be null; onCreateView, convertRealIndexToDocIndex and both
     * search tasks check for null before using it.
     */
    private PDFCore core;
    private DocumentReaderView mDocView;
    private ReaderDataHolder readerDataHolder;
    private PDFViewerPageAdapter pdfViewerPageAdapter;
    /**
     * Null until fillSelectedPageWithEnrichment builds them, which is why every method that
     * forwards to a controller checks each one for null first.
     */
    private EnrichmentLayoutController leftEnrichmentLayoutController;
    private EnrichmentLayoutController rightEnrichmentLayoutController;
    /**
     * Kept so that starting a new search can cancel the previous task of the same kind.
     */
    private SinglePageSearchTask singlePageSearchTask;
    private EntireDocumentSearchTask entireDocumentSearchTask;
    private boolean isTwinViewEnabled;
    /**
     * Landscape-only choice of one page per view, set by toggleSinglePageMode and read by
     * setCoreNumberOfDisplayedPages.
     */
    private boolean isSinglePageInLandscapeActivated;
    private static ReaderViewController readerFragment;
    /*
     * Returns the most recently created ReaderViewController instance
     * */
    public static ReaderViewController getReaderViewControllerInstance() {
        return readerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Registration is undone in onDestroy; the subscriber methods below receive events only
        // between these two points.
        EventBus.getDefault().register(this);
        // Needs readerDataHolder from two lines above, so these steps keep this order.
        core = readerDataHolder.getPDFCore();
        readerFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDocView = new DocumentReaderView(requireActivity());

        // The page count per view is set on the core before the adapter is built from it and
        // before the saved index is converted, because convertRealIndexToDocIndex reads that
        // count.
        if (core != null) {
            setCoreNumberOfDisplayedPages();
        }

        pdfViewerPageAdapter = new PDFViewerPageAdapter(requireActivity(), core);

        mDocView.setAdapter(pdfViewerPageAdapter);
        mDocView.setPageViewCallback(pageViewCallback);

        if (savedInstanceState != null) {
            // getInt yields 0 when the key is absent. Converting here maps the saved real page to
            // the view index for the current layout; for example, with two pages per view, page 4
            // becomes view 2.
            int documentPageIndex = savedInstanceState.getInt(CURRENT_PAGE_INDEX);
            int docIndex = convertRealIndexToDocIndex(documentPageIndex);
            mDocView.setDisplayedViewIndex(docIndex);
        }

        return mDocView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The thread is started and not joined, so onViewCreated returns while the enrichment data
        // may still be loading.
        Thread thread = new Thread(() -> {
            // Fills the enrichment data from the local JSON in background
            readerDataHolder.fillEnrichmentDataFromLocalJson();
        });
        thread.start();
        // Runs on the main thread once the view is attached, so these settings apply to a live
        // view.
        mDocView.post(() -> {
            mDocView.setBackgroundColor(Color.WHITE);
            mDocView.setZoomingDisabled(readerDataHolder.isZoomingDisabled());
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // getCurrentPageIndex may store -1 when no page index maps to the displayed view.
        outState.putInt(CURRENT_PAGE_INDEX, getCurrentPageIndex());
    }

    /**
     * Chooses one page per view in portrait, when the landscape mode allows single pages only, or
     * when single page was toggled on. Otherwise it chooses two; for example, landscape with the
     * mode not SINGLE_PAGE_ONLY and no toggle gives 2.
     */
    private void setCoreNumberOfDisplayedPages() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                || readerDataHolder.getLandscapeMode() == ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY
                || isSinglePageInLandscapeActivated) {
            core.setDisplayPagesCount(1);
        } else {
            core.setDisplayPagesCount(2);
        }
    }

    /**
     * Forwards to mDocView, which exists only after onCreateView has run.
     */
    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback callback) {
        mDocView.setDocumentReaderViewCallback(callback);
    }

    /**
     * True if either half of the spread reports the touch on a slideshow; the right controller is
     * asked only when the left one does not match.
     */
    public boolean isTouchOnAnySlideshow(MotionEvent event) {
        if (leftEnrichmentLayoutController != null && leftEnrichmentLayoutController.isTouchOnSlideshow(event)) {
            return true;
        }
        return rightEnrichmentLayoutController != null && rightEnrichmentLayoutController.isTouchOnSlideshow(event);
    }

    public void pauseMediaInCurrentPage() {
        if (rightEnrichmentLayoutController != null) {
            rightEnrichmentLayoutController.pauseMediaViews();
        }
        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.pauseMediaViews();
        }
    }

    /**
     * ThreadMode.MAIN makes EventBus deliver this on the main thread, where the view may be
     * touched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pageLoadedEventReceived(PageLoadedEvent event) {
        mDocView.handlePageLoaderEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideEnrichmentEventReceived(HideEnrichmentEvent event) {
        if (rightEnrichmentLayoutController != null) {
            rightEnrichmentLayoutController.hideNonPermanentViews();
        }

        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.hideNonPermanentViews();
        }
    }

    public void clearEnrichmentInCurrentPage() {
        if (rightEnrichmentLayoutController != null) {
            rightEnrichmentLayoutController.clearAllEnrichment();
        }

        if (leftEnrichmentLayoutController != null) {
            leftEnrichmentLayoutController.clearAllEnrichment();
        }
    }

    /**
     * The indexes are real page indexes for the halves of a view, as given by
     * convertViewIndexToPageIndex, with -1 for an empty half; an empty list does nothing.
     */
    public void fillSelectedPageWithEnrichment(List<Integer> selectedIndexes) {

        if (selectedIndexes.isEmpty()) {
            return;
        }

        // Runs 300 ms later on the view's queue and does nothing if no view is selected by then; a
        // new left controller is built on every call.
        mDocView.postDelayed(() -> {
            ReaderPageLayout readerPageLayout = mDocView.getSelectedView();
            if (readerPageLayout != null) {
                leftEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getLeftEnrichmentLayout());
                // A one-item list fills only the left half and hides the right layout.
                if (selectedIndexes.size() == 1) {
                    // Case where there is one page only
                    leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(selectedIndexes.get(0));
                    readerPageLayout.hideRightEnrichmentLayout();
                } else {
                    // Case where there are two pages
                    readerPageLayout.showRightEnrichmentLayout();
                    rightEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getRightEnrichmentLayout());
                    int leftIndex = selectedIndexes.get(0);
                    int rightIndex = selectedIndexes.get(1);

                    // In right-to-left reading the first index goes on the right half: for [4, 5],
                    // page 5 fills the left layout and page 4 the right one.
                    if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                        leftIndex = selectedIndexes.get(1);
                        rightIndex = selectedIndexes.get(0);
                    }

                    // Skips a -1 half, such as the blank side next to a page shown alone.
                    if (leftIndex > -1) {
                        leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(leftIndex);
                    }
                    if (rightIndex > -1) {
                        rightEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(rightIndex);
                    }
                }
            }
        }, 300);
    }

    public boolean isNightModeActivated() {
        return mDocView.isNightModeActivated();
    }

    /**
     * Delegates to the view; isNightModeActivated reads the state back from it.
     */
    public void setNightModeActivated(boolean isEnabled, boolean isEnrichmentEnabled) {
        mDocView.toggleNightMode(isEnabled, isEnrichmentEnabled);
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    /**
     * The flag is kept here and also pushed to the view, so isTwinViewEnabled answers without
     * asking the view.
     */
    public void setTwinViewEnabled(boolean twinViewEnabled) {
        isTwinViewEnabled = twinViewEnabled;
        mDocView.setTwinViewActivated(isTwinViewEnabled);
    }

    public boolean isSinglePageModeAvailable() {
        // Not available with the aspect fit scale mode or when only double pages are allowed in landscape
        return readerDataHolder.getPageScaleMode() != ReaderDataHolder.PageScaleMode.ASPECT_FIT
                && readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY;
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    /**
     * Returns early in portrait and when no page is displayed. The real page index is read before
     * the page count changes, because the same view index points at different pages once views
     * hold one page instead of two.
     */
    public void toggleSinglePageMode(boolean refreshCallback, boolean isEnabled) {
        // The single page mode toggle is only available in landscape mode
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return;
        }

        int currentPageIndex = getCurrentPageIndex();
        if (currentPageIndex == -1) {
            return;
        }
        isSinglePageInLandscapeActivated = isEnabled;
        mDocView.setSinglePageModeActivated(isSinglePageInLandscapeActivated);
        // After the count changes, every page bitmap and the adapter's cache are dropped and the
        // adapter is invalidated, so views are rebuilt with the new layout.
        setCoreNumberOfDisplayedPages();
        destroyReaderLayout();
        pdfViewerPageAdapter.releaseBitmaps();
        pdfViewerPageAdapter.invalidateAdapter();
        pdfViewerPageAdapter.notifyDataSetInvalidated();
        // When the displayed view doesn't change, refill the enrichment of the current page
        if (refreshCallback) {
            // goToPage maps the saved real page to its view index in the new layout.
            if (!goToPage(currentPageIndex)) {
                clearEnrichmentInCurrentPage();
                fillSelectedPageWithEnrichment(
                        readerDataHolder.convertViewIndexToPageIndex(currentPageIndex));
            }
        }
    }

    // Call this method to get the real page index of the document currently displayed
    // When two pages are displayed, the first valid page index is returned
    public int getCurrentPageIndex() {
        // Example: [-1, 0] gives 0, [3, 4] gives 3, [7] gives 7 and an empty list gives -1. When
        // both halves are -1, the result is -1 too.
        List<Integer> rawDisplayedIndexes = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());
        if (rawDisplayedIndexes.isEmpty()) {
            return -1;
        }
        if (rawDisplayedIndexes.size() == 1) {
            return rawDisplayedIndexes.get(0);
        } else {
            int firstDisplayedIndex = rawDisplayedIndexes.get(0) == -1 ? 1 : 0;
            return rawDisplayedIndexes.get(firstDisplayedIndex);
        }
    }

    /**
     * Returns the same list for zero or one entries and a new list otherwise, dropping a -1 half:
     * [-1, 0] gives [0], [5, -1] gives [5] and [3, 4] gives [3, 4].
     */
    public List<Integer> getCurrentPageIndexList() {
        List<Integer> rawDisplayedIndexes = readerDataHolder.convertViewIndexToPageIndex(mDocView.getDisplayedViewIndex());
        if (rawDisplayedIndexes.isEmpty() || rawDisplayedIndexes.size() == 1) {
            return rawDisplayedIndexes;
        } else {
            List<Integer> displayedPageIndex = new ArrayList<>();
            if (rawDisplayedIndexes.get(0) == -1) {
                displayedPageIndex.add(rawDisplayedIndexes.get(1));
            } else if (rawDisplayedIndexes.get(1) == -1) {
                displayedPageIndex.add(rawDisplayedIndexes.get(0));
            } else {
                displayedPageIndex.addAll(rawDisplayedIndexes);
            }
            return displayedPageIndex;
        }
    }

    /**
     * Takes a real page index; the result is whatever setDisplayedViewIndex returns for the
     * converted view index.
     */
    public boolean goToPage(int pageIndex) {
        int docIndex = convertRealIndexToDocIndex(pageIndex);
        return mDocView.setDisplayedViewIndex(docIndex);
    }

    /**
     * Identity with one page per view or a null core. With two pages, an odd page count read right
     * to left pairs pages from 0, so pages 0 and 1 map to view 0 and pages 2 and 3 to view 1.
     * Otherwise page 0 stands alone and pairs start at 1: pages 1 and 2 map to view 1, page 3 to
     * 3/2 + 1 = 2, and page 4 to 2.
     */
    public int convertRealIndexToDocIndex(int pageIndex) {
        if (core != null && core.getDisplayedPagesCount() == 2) {
            if (readerDataHolder.getDocumentPagesCount() % 2 == 1 && readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                pageIndex = pageIndex / 2;
            } else if (pageIndex > 1) {
                pageIndex = ((pageIndex) / 2) + pageIndex % 2;
            }
        }
        return pageIndex;
    }

    /**
     * Works on view indexes. BACKWARD steps by -1, and both FORWARD and NONE step by +1. NONE
     * starts on the displayed view and the others on its neighbour; for example, from view 3 a
     * forward search starts at 4 and a backward one at 2.
     */
    public void searchKeywordInEntireDocumentInDirection(String text, SearchDirection direction, SearchTaskCallback callback) {
        cancelEntireDocumentSearchIfRunning();
        int step = direction == SearchDirection.BACKWARD ? -1 : 1;
        // The start may fall outside the range, as -1 does backward from view 0; the task wraps it
        // with a modulo.
        int startIndex = direction == SearchDirection.NONE ? mDocView.getDisplayedViewIndex() : mDocView.getDisplayedViewIndex() + step;
        // step becomes the task's increment.
        entireDocumentSearchTask = new EntireDocumentSearchTask(core, text, startIndex, step);
        entireDocumentSearchTask.setDocView(mDocView);
        entireDocumentSearchTask.setSearchTaskCallback(callback);
        entireDocumentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelEntireDocumentSearchIfRunning() {
        // Cancelling only sets the task's flag; the field is then replaced by the new task.
        if (entireDocumentSearchTask != null && entireDocumentSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            entireDocumentSearchTask.cancelSearch();
        }
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        mDocView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
    }

    /**
     * The displayed view index is passed as the page index to search, the same index space the
     * entire-document search uses.
     */
    public void searchKeywordListInDisplayedPage(List<String> text, SearchTaskCallback callback) {
        cancelSinglePageSearchIfRunning();
        singlePageSearchTask = new SinglePageSearchTask(core, text, mDocView.getDisplayedViewIndex());
        singlePageSearchTask.setDocView(mDocView);
        singlePageSearchTask.setSearchTaskCallback(callback);
        singlePageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSinglePageSearchIfRunning() {
        if (singlePageSearchTask != null && singlePageSearchTask.getStatus() == AsyncTask.Status.RUNNING) {
            singlePageSearchTask.cancelSearch();
        }
    }

    public void clearDisplayedSearchHighlights() {
        // The view is given no result to display, which removes the current highlights.
        mDocView.displaySearchResults(null);
    }

    /**
     * Releases the bitmaps of every page view currently held by the reader view
     * */
    public void destroyReaderLayout() {
        // Guards calls made before onCreateView. Every child is cast to ReaderPageLayout, so the
        // view must hold only those.
        if (mDocView != null) {
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((ReaderPageLayout) view).getPageView().releaseBitmaps();
                }
            });
        }
    }

    /**
     * Assigned as the view's page callback in onCreateView.
     */
    private final PageView.PageViewCallback pageViewCallback = pageViewHyperlinkInfo -> {
        // If the pageViewHyperlinkInfo parameter is an URL, display the link in default browser
        // Otherwise open the linked page
        if (pageViewHyperlinkInfo instanceof LinkInfoExternal) {
            String url = ((LinkInfoExternal) pageViewHyperlinkInfo).url;
            if (url.startsWith("www.")) {
                url = "http://" + url;
            }
            ReaderUtils.openWebPageInBrowser(requireContext(), url);
        } else if (pageViewHyperlinkInfo instanceof LinkInfoInternal) {
            // pageNumber is taken as a real page index and converted to a view index by goToPage.
            // Other link types are ignored.
            goToPage(((LinkInfoInternal) pageViewHyperlinkInfo).pageNumber);
        }
    };

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Single Page Search Task
    private static class SinglePageSearchTask extends com.melvarex.viewer.core.AsyncTask<Void, Void, SearchResult> {

        private final PDFCore core;
        private final List<String> keywordList;
        private final int pageIndex;
        /**
         * Weak references keep the task from holding the view or the callback alive. They start
         * empty, so get() returns null until the setters run.
         */
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private boolean isSearchCancelled;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        /**
         * A static nested class, so the task holds no reference to the fragment.
         */
        private SinglePageSearchTask(PDFCore core, List<String> keywordList, int pageIndex) {
            this.core = core;
            this.keywordList = keywordList;
            this.pageIndex = pageIndex;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            // The flag is read only in onPostExecute, to silence the not-found report; the keyword
            // loop always runs to the end.
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if (core == null) {
                return null;
            }

            // Resetting here means a cancel that arrives before the background work starts is
            // discarded.
            isSearchCancelled = false;

            SearchResult searchResult = null;
            List<RectF> resultsRectList = new ArrayList<>();
            // Rectangles for every keyword are merged, so one result can mix hits for several
            // keywords on the same page.
            for (String text : keywordList) {
                RectF[] pageResults = core.searchTextInPage(pageIndex, text);
                Collections.addAll(resultsRectList, pageResults);
            }
            // With no hit the result stays null, which onPostExecute reports as not found.
            if (!resultsRectList.isEmpty()) {
                RectF[] results = resultsRectList.toArray(new RectF[0]);
                searchResult = new SearchResult(pageIndex, results);
            }

            return searchResult;
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            // A null core also ends here as null, so it is reported as not found too.
            if (result == null) {
                // Report that the text has not been found, unless the search has been cancelled
                if (!isSearchCancelled && searchTaskCallbackWeakReference.get() != null) {
                    searchTaskCallbackWeakReference.get().onTextNotFound();
                }
                return;
            } else {

                if (docViewWeakReference.get() != null) {
                    docViewWeakReference.get().displaySearchResults(result);
                }

                // The callback is told even if the view has been collected.
                if (searchTaskCallbackWeakReference.get() != null) {
                    searchTaskCallbackWeakReference.get().onTextFound();
                }
            }
        }
    }

    // Entire Document Search Task
    private static class EntireDocumentSearchTask extends AsyncTask<Void, Void, SearchResult> {

        private final PDFCore core;
        private final String keyword;
        private final int startIndex;
        /**
         * +1 or -1, as chosen from the search direction.
         */
        private final int increment;
        /**
         * Read in the loop condition after each page, and in onPostExecute.
         */
        private boolean isSearchCancelled;
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private EntireDocumentSearchTask(PDFCore core, String keyword, int startIndex, int increment) {
            this.core = core;
            this.keyword = keyword;
            this.startIndex = startIndex;
            this.increment = increment;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback searchTaskCallback) {
            searchTaskCallbackWeakReference = new WeakReference<>(searchTaskCallback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if (core == null) {
                return null;
            }

            isSearchCancelled = false;

            int pageIndex = startIndex;
            int documentPageCount = ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount();
            // The indexes are view indexes: with two pages per view, page 0 alone and then pairs.
            if (core.getDisplayedPagesCount() == 2) {
                // For example, 10 pages give 1 + 5 = 6 views and 9 pages give 1 + 4 = 5.
                documentPageCount = 1 + documentPageCount / 2;
            }
            // The end is the view just before the start in the search direction, so the loop
            // visits each view once. With 6 views, a forward search from 4 ends at 3 and visits 4,
            // 5, 0, 1, 2, 3; a backward search from 2 ends at 3 and visits 2, 1, 0, 5, 4, 3.
            int endIndex = startIndex - increment;

            // Only a forward search from view 0 gives -1 here; the last view then becomes the end.
            if (endIndex == -1) {
                endIndex = documentPageCount - 1;
            }

            // Add the page count in case the increment is negative
            // Doing so the page index will never be negative
            int counter = startIndex + documentPageCount;

            // The cancel flag is checked after each page, so a cancel stops the scan between
            // pages and never inside one search call. The start index is always searched, even
            // when it is the only one and so also the end index.
            do {
                // Wrap the counter into the range of page indexes
                pageIndex = counter % documentPageCount;
                RectF[] tmpSearchResults = core.searchTextInPage(pageIndex, keyword);

                // Stops at the first view with a hit; later views are not searched.
                if (tmpSearchResults != null && tmpSearchResults.length > 0) {
                    return new SearchResult(pageIndex, tmpSearchResults);
                }

                counter += increment;
            } while (pageIndex != endIndex && !isSearchCancelled);

            // Reached when every view was scanned without a hit or the flag stopped the loop.
            return null;
        }

        @Override
        protected void onPostExecute(SearchResult result) {
            if (result == null) {
                // Report that the text has not been found, unless the search has been cancelled
                if (!isSearchCancelled && searchTaskCallbackWeakReference.get() != null) {
                    searchTaskCallbackWeakReference.get().onTextNotFound();
                }
            } else {
                if (docViewWeakReference.get() != null) {
                    docViewWeakReference.get().displaySearchResults(result);
                    // getPageNumber holds the index found by the loop and is passed straight to
                    // setDisplayedViewIndex.
                    docViewWeakReference.get().setDisplayedViewIndex(result.getPageNumber());
                    // Unlike in the single-page task, onTextFound is reported only when the view
                    // is still referenced.
                    if (searchTaskCallbackWeakReference.get() != null) {
                        searchTaskCallbackWeakReference.get().onTextFound();
                    }
                }
            }
        }
    }

    /**
     * Both tasks hold this callback weakly, so the caller must keep its own strong reference or
     * the callbacks are never made.
     */
    public interface SearchTaskCallback {
        void onTextFound();

        void onTextNotFound();
    }
}
