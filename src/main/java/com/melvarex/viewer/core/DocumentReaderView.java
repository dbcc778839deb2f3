/*
 * Specialises ReaderView for document pages, where each child is a ReaderPageLayout wrapping a
 * PageView. Night mode, search results and the thumbnail fetcher are kept here, pushed to existing
 * children when they change and applied again to each child in onChildSetUp, so a child set up
 * later matches the current state. ReaderView's hooks become callback calls: page moves, taps
 * (enrichments first, then links, then the plain tap), vertical scrolling clamped to the page,
 * zoomed patch rendering and visible-area motion. Document readiness is reported once, on the
 * first page loader event after a callback is set.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.ReaderPageLayout;

/**
 * The document pager: every child is a ReaderPageLayout. Reports page changes, taps and visible
 * area moves to its callback, and hands links to the page view callback.
 */
public class DocumentReaderView extends ReaderView {

    public interface DocumentReaderViewCallback {
        void onDocInitialised();

        void onTapMainDocArea();

        void onMovedOffPageAtIndex(int viewIndex);

        void onMoveToPageAtIndex(int viewIndex);

        /**
         * visibleRectangle is in fractions (0..1) of the displayed page or spread.
         */
        void onVisibleRectangleMotion(RectF visibleRectangle, float deltaX, float zoomFactor);

        void onDocMotion();
    }

    private DocumentReaderViewCallback documentReaderViewCallback;
    private PageView.PageViewCallback pageViewCallback;
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    private SearchResult searchResult;
    private boolean nightModeActivated;
    /**
     * Only while this is set does onScrollMotion report the visible rectangle.
     */
    private boolean twinViewActivated;
    private boolean singlePageModeActivated;
    /**
     * Keeps onDocInitialised from firing more than once.
     */
    private boolean isDocInitialised;

    public DocumentReaderView(Context context) {
        super(context);
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback documentReaderViewCallback) {
        this.documentReaderViewCallback = documentReaderViewCallback;
    }

    public void setPageViewCallback(PageView.PageViewCallback pageViewCallback) {
        this.pageViewCallback = pageViewCallback;
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
        applyToChildren(view -> ((ReaderPageLayout) view).getPageView().setCachedThumbnailFetcher(cachedThumbnailFetcher));
    }

    /**
     * The first rendered page means the document is ready.
     */
    public void handlePageLoaderEvent() {
        // With no callback set the flag stays false, so the first event after one is set still
        // reports readiness.
        if (!isDocInitialised && documentReaderViewCallback != null) {
            isDocInitialised = true;
            documentReaderViewCallback.onDocInitialised();
        }
    }

    @Override
    public ReaderPageLayout getSelectedView() {
        View view = super.getSelectedView();
        // Null when nothing is selected or the selected child is not a page layout.
        return view instanceof ReaderPageLayout ? (ReaderPageLayout) view : null;
    }

    public boolean isNightModeActivated() {
        return nightModeActivated;
    }

    /**
     * Enrichments keep their own colours, so isEnrichmentEnabled changes nothing here.
     */
    public void toggleNightMode(boolean isEnabled, boolean isEnrichmentEnabled) {
        nightModeActivated = isEnabled;
        applyToChildren(view -> ((ReaderPageLayout) view).getPageView().setNightMode(nightModeActivated));
    }

    public void setTwinViewActivated(boolean twinViewActivated) {
        this.twinViewActivated = twinViewActivated;
    }

    public void setSinglePageModeActivated(boolean singlePageModeActivated) {
        this.singlePageModeActivated = singlePageModeActivated;
    }

    public void displaySearchResults(SearchResult searchResult) {
        this.searchResult = searchResult;
        applyToChildren(view -> ((ReaderPageLayout) view).getPageView().setSearchResult(this.searchResult));
    }

    @Override
    protected void onChildSetUp(View child) {
        // Each child starts at its top, with no vertical scroll carried over.
        child.scrollTo(0, 0);
        PageView pageView = ((ReaderPageLayout) child).getPageView();
        pageView.setNightMode(nightModeActivated);
        pageView.setSearchResult(searchResult);
        pageView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
    }

    @Override
    protected void onMoveToChild(int index) {
        if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onMoveToPageAtIndex(index);
        }
    }

    @Override
    protected void onMoveOffChild(int index) {
        if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onMovedOffPageAtIndex(index);
        }
    }

    @Override
    protected void onSingleTapOnChild(View child, float x, float y) {
        ReaderPageLayout readerPageLayout = (ReaderPageLayout) child;
        // Enrichments get the tap first; a link is looked up only if none took it.
        if (readerPageLayout.dispatchEnrichmentSingleTap(x, y)) {
            return;
        }
        LinkInfo linkInfo = readerPageLayout.getPageView().getLinkAt(x, y);
        if (linkInfo != null && pageViewCallback != null) {
            pageViewCallback.onLinkClicked(linkInfo);
        } else if (documentReaderViewCallback != null) {
            documentReaderViewCallback.onTapMainDocArea();
        }
    }

    @Override
    protected boolean onDoubleTapOnChild(View child, float x, float y) {
        // Only enrichments handle double taps here; the result tells ReaderView whether one did.
        return ((ReaderPageLayout) child).dispatchEnrichmentDoubleTap(x, y);
    }

    @Override
    protected void onVerticalScroll(View child, float distanceY) {
        float pageBottom = ((ReaderPageLayout) child).getPageView().getPageRect().bottom;
        // The scroll range runs from 0 to how far the page bottom lies below the child's height.
        // Example: bottom 2400.4 rounds to 2400, height 1800 gives max 600, and at scrollY 550 a
        // distance of 80 reaches 630, clamped to 600.
        int maxScroll = Math.max(0, Math.round(pageBottom) - child.getHeight());
        child.scrollTo(0, Math.max(0, Math.min(child.getScrollY() + Math.round(distanceY), maxScroll)));
    }

    @Override
    protected void onZoomSettled(View child, float zoomFactor, RectF visibleArea) {
        ((ReaderPageLayout) child).getPageView().renderZoomedPatch(zoomFactor, visibleArea);
    }

    @Override
    protected void onScrollMotion(float deltaX, RectF visibleArea, float zoomFactor) {
        if (documentReaderViewCallback == null) {
            return;
        }
        // onDocMotion fires on every scroll motion; the visible fractions follow only in twin view
        // with a selected page of non-zero size.
        documentReaderViewCallback.onDocMotion();
        ReaderPageLayout readerPageLayout = getSelectedView();
        if (!twinViewActivated || readerPageLayout == null) {
            return;
        }
        RectF pageRect = readerPageLayout.getPageView().getPageRect();
        // An empty page rect would put a zero width or height in the divisions below.
        if (pageRect.isEmpty()) {
            return;
        }
        // The visible area becomes fractions of the page rect, each clamped to 0..1. Example: page
        // from 0 to 1000 wide, visible left 250 and right 750 give 0.25 and 0.75; any part past
        // the page edge clamps to 0 or 1.
        RectF fractions = new RectF(
                clamp((visibleArea.left - pageRect.left) / pageRect.width()),
                clamp((visibleArea.top - pageRect.top) / pageRect.height()),
                clamp((visibleArea.right - pageRect.left) / pageRect.width()),
                clamp((visibleArea.bottom - pageRect.top) / pageRect.height()));
        // deltaX is passed as its absolute size, so the direction of the motion is not reported.
        documentReaderViewCallback.onVisibleRectangleMotion(fractions, Math.abs(deltaX), zoomFactor);
    }

    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
