/*
 * Shows one page fitted inside the view. setPage computes pageRect from the page size in points
 * and the view size, then starts a background RenderTask; its bitmap replaces the cached
 * thumbnail, which is drawn until then. Subclasses supply the bitmap and the link areas through
 * drawPage and getLinkInfo, which run on a worker thread. A finished render is accepted only while
 * pageNumber still equals the page it was started for, so a reused view ignores late results.
 * Zooming adds a patch bitmap over the page, and link areas and search boxes are mapped from page
 * points to view coordinates with pageScale and pageRect's origin.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * One page (or spread) fitted inside the view: a cached thumbnail first, then the page rendered
 * in the background. Link areas and search hits are drawn over it.
 */
public abstract class PageView extends View {

    /**
     * Lets a holder be told which link was clicked; the link under a tap can be found with
     * getLinkAt.
     */
    public interface PageViewCallback {
        void onLinkClicked(LinkInfo linkInfo);
    }

    /**
     * ARGB colour with partial alpha, so the text under a search hit stays visible.
     */
    private static final int SEARCH_BOX_COLOR = 0x66FFD600;

    /**
     * -1 means no page; render and renderZoomedPatch do nothing while it is negative.
     */
    protected int pageNumber = -1;
    /**
     * Only its width is read: loadPendingThumbnail asks for thumbnails half that wide.
     */
    private final Point parentSize;
    /**
     * Size of the page in points; null after blank, which keeps pageRect empty.
     */
    private PointF pageSize;
    /**
     * Full render at pageRect's pixel size; once set, onDraw prefers it to the thumbnail and a
     * late thumbnail is refused.
     */
    private Bitmap entireBitmap;
    private Bitmap thumbnailBitmap;
    /**
     * In page points, from the same full render as entireBitmap; null until that render arrives.
     */
    private LinkInfo[] linkInfos;
    private SearchResult searchResult;
    private final RectF pageRect = new RectF();
    /**
     * View pixels per page point; 0 while pageRect is empty, and getLinkAt checks this before
     * dividing.
     */
    private float pageScale;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint linkPaint = new Paint();
    private final Paint searchPaint = new Paint();
    /**
     * The full render and the zoom patch have separate tasks, so cancelling one leaves the other
     * running.
     */
    private RenderTask renderTask;
    private RenderTask patchTask;
    private Bitmap patchBitmap;
    /**
     * In this view's coordinates, the area the patch bitmap is stretched into.
     */
    private final RectF patchArea = new RectF();
    private CachedThumbnailFetcher cachedThumbnailFetcher;
    /**
     * Thumbnail index waiting for a fetcher; -1 when none is pending.
     */
    private int pendingThumbnailIndex = -1;

    public PageView(Context context, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        this.parentSize = parentSize;
        searchPaint.setColor(SEARCH_BOX_COLOR);
        // Alpha 0, so onDraw skips the link areas until setLinksColor gives them a colour.
        linkPaint.setColor(Color.TRANSPARENT);
    }

    /**
     * Called on a worker thread by RenderTask. sizeX by sizeY is the whole page in pixels and the
     * patch a rectangle inside it; a full render passes 0, 0, sizeX, sizeY.
     */
    protected abstract Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchW, int patchH);

    /**
     * Called on the worker thread after drawPage, for full renders only; the rectangles are in
     * page points.
     */
    protected abstract LinkInfo[] getLinkInfo();

    protected abstract List<RectF> getTextBlocks();

    /**
     * The bitmap and links are kept when the page is unchanged, so a resize shows the old image
     * stretched until the new render lands; the patch is always dropped because its area depends
     * on pageRect.
     */
    public void setPage(int page, PointF sizeInPoints) {
        cancelRender();
        if (page != pageNumber) {
            entireBitmap = null;
            linkInfos = null;
        }
        patchBitmap = null;
        pageNumber = page;
        pageSize = sizeInPoints;
        // Must come before render, which reads pageRect; with no view size yet the rect stays
        // empty, render returns, and onSizeChanged renders later.
        computePageRect();
        render();
        requestLayout();
        invalidate();
    }

    public int getPage() {
        return pageNumber;
    }

    /**
     * With pageRect emptied, onDraw draws only a thumbnail fitted to the whole view.
     */
    public void blank(int page) {
        cancelRender();
        pageNumber = page;
        pageSize = null;
        entireBitmap = null;
        thumbnailBitmap = null;
        linkInfos = null;
        pageRect.setEmpty();
        invalidate();
    }

    /**
     * The index is stored first so a request made before the fetcher exists is served by
     * setCachedThumbnailFetcher.
     */
    public void showThumbnailAtIndex(int index) {
        pendingThumbnailIndex = index;
        loadPendingThumbnail();
    }

    public void setLinksColor(int color) {
        linkPaint.setColor(color);
        // The link areas are only tinted, so the page stays readable under them.
        linkPaint.setAlpha(40);
        invalidate();
    }

    /**
     * Drops the bitmaps and the pending full render; pageRect and links are kept.
     */
    public void releaseBitmaps() {
        cancelRender();
        entireBitmap = null;
        patchBitmap = null;
        thumbnailBitmap = null;
        invalidate();
    }

    /**
     * Where the page is drawn, in this view's coordinates; empty while the size is unknown.
     */
    public RectF getPageRect() {
        return pageRect;
    }

    void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        this.cachedThumbnailFetcher = cachedThumbnailFetcher;
        loadPendingThumbnail();
    }

    /**
     * Zoomed in, the visible part of the page (visibleArea, in this view's coordinates) is rendered
     * again at the zoom factor and drawn over the page; back at factor 1 the patch is dropped.
     */
    void renderZoomedPatch(float zoomFactor, RectF visibleArea) {
        // The visible area changed, so the earlier patch is stale; cancel(false) makes its
        // onPostExecute return early.
        if (patchTask != null) {
            patchTask.cancel(false);
            patchTask = null;
        }
        patchBitmap = null;
        // Copied because intersect clips in place and the caller's rectangle must stay as passed.
        RectF area = new RectF(visibleArea);
        // The 1.01 margin treats float noise around 1 as unzoomed; intersect returns false when
        // the area misses the page.
        if (zoomFactor > 1.01f && pageNumber >= 0 && !pageRect.isEmpty() && area.intersect(pageRect)) {
            // Example: pageRect 100 to 500 by 0 to 600, zoom 2, area clipped to 200 to 300 by 0 to
            // 150: the page is 800 x 1200 pixels and the patch starts at 200, 0 with size 200 x
            // 300, drawn back into the 100 x 150 area at twice the density.
            patchTask = new RenderTask(this, pageNumber, Math.round(pageRect.width() * zoomFactor), Math.round(pageRect.height() * zoomFactor));
            patchTask.setPatch(area, Math.round((area.left - pageRect.left) * zoomFactor), Math.round((area.top - pageRect.top) * zoomFactor),
                    Math.round(area.width() * zoomFactor), Math.round(area.height() * zoomFactor));
            patchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        invalidate();
    }

    void setNightMode(boolean nightMode) {
        if (nightMode) {
            // Maps each colour channel c to 255 - c and keeps alpha; only bitmapPaint gets it, so
            // link and search tints keep their colours.
            ColorMatrix invert = new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0});
            bitmapPaint.setColorFilter(new ColorMatrixColorFilter(invert));
        } else {
            bitmapPaint.setColorFilter(null);
        }
        invalidate();
    }

    void setSearchResult(SearchResult searchResult) {
        this.searchResult = searchResult;
        invalidate();
    }

    /**
     * x and y are in this view's coordinates.
     */
    LinkInfo getLinkAt(float x, float y) {
        // pageScale 0 would divide by zero below.
        if (linkInfos == null || pageScale <= 0) {
            return null;
        }
        // Inverse of toViewRect; example: pageRect left 20, pageScale 2, x 120 gives pageX 50.
        float pageX = (x - pageRect.left) / pageScale;
        float pageY = (y - pageRect.top) / pageScale;
        // When areas overlap, the first in array order wins.
        for (LinkInfo linkInfo : linkInfos) {
            if (linkInfo != null && linkInfo.rect.contains(pageX, pageY)) {
                return linkInfo;
            }
        }
        return null;
    }

    private void loadPendingThumbnail() {
        if (cachedThumbnailFetcher == null || pendingThumbnailIndex < 0) {
            return;
        }
        final int index = pendingThumbnailIndex;
        pendingThumbnailIndex = -1;
        // Half the parent's width, or 300 while the parent has no width.
        int tileSize = parentSize.x > 0 ? parentSize.x / 2 : 300;
        // The callback can arrive late, so the bitmap is used only if this view still shows that
        // index and has no full render.
        cachedThumbnailFetcher.loadBitmapForPageAtIndex(index, tileSize, bitmap -> {
            if (bitmap != null && pageNumber == index && entireBitmap == null) {
                thumbnailBitmap = bitmap;
                invalidate();
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size means a new pageRect, so any running render is at the wrong size and is
        // restarted.
        computePageRect();
        if (pageSize != null) {
            cancelRender();
            render();
        }
    }

    /**
     * A single page in ASPECT_FILL mode fills the width: when it is taller than the view, it starts
     * at the top and the page layout scrolls it. Otherwise the page is fitted and centred.
     */
    private void computePageRect() {
        int width = getWidth();
        int height = getHeight();
        // A zero in any size would make the scale infinite or zero.
        if (pageSize == null || width == 0 || height == 0 || pageSize.x <= 0 || pageSize.y <= 0) {
            pageRect.setEmpty();
            pageScale = 0;
            return;
        }
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Fill-width applies only with one page displayed and a loaded core; otherwise the page
        // fits.
        boolean fillWidth = readerDataHolder.getPageScaleMode() == ReaderDataHolder.PageScaleMode.ASPECT_FILL
                && readerDataHolder.getPDFCore() != null && readerDataHolder.getDisplayedPagesCount() == 1;
        // Example: view 1000 x 800, page 500 x 1000 points: fitting gives min(2, 0.8) = 0.8, a 400
        // x 800 rect at left 300; fill-width gives 2, a 1000 x 2000 rect.
        pageScale = fillWidth ? width / pageSize.x : Math.min(width / pageSize.x, height / pageSize.y);
        float pageWidth = pageSize.x * pageScale;
        float pageHeight = pageSize.y * pageScale;
        // The max keeps a taller page's top at 0 rather than negative, so it starts at its top
        // edge.
        float top = Math.max(0, (height - pageHeight) / 2);
        pageRect.set((width - pageWidth) / 2, top, (width + pageWidth) / 2, top + pageHeight);
    }

    private void render() {
        if (pageRect.isEmpty() || pageNumber < 0) {
            return;
        }
        // Rendered at pageRect's pixel size, so the bitmap maps one to one onto pageRect before
        // zooming.
        renderTask = new RenderTask(this, pageNumber, Math.round(pageRect.width()), Math.round(pageRect.height()));
        renderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the full render; patchTask is cancelled in renderZoomedPatch.
     */
    private void cancelRender() {
        if (renderTask != null) {
            renderTask.cancel(false);
            renderTask = null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No page size yet: the thumbnail is fitted to the whole view, keeping its aspect.
        if (pageRect.isEmpty()) {
            if (thumbnailBitmap != null) {
                canvas.drawBitmap(thumbnailBitmap, null, fitRect(thumbnailBitmap), bitmapPaint);
            }
            return;
        }
        // Drawing order is page, patch, links, search boxes, so overlays stay on top.
        Bitmap bitmap = entireBitmap != null ? entireBitmap : thumbnailBitmap;
        // Drawing a recycled bitmap throws, so one is skipped.
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, null, pageRect, bitmapPaint);
        }
        if (patchBitmap != null) {
            canvas.drawBitmap(patchBitmap, null, patchArea, bitmapPaint);
        }
        if (linkInfos != null && linkPaint.getAlpha() > 0) {
            for (LinkInfo linkInfo : linkInfos) {
                if (linkInfo != null) {
                    canvas.drawRect(toViewRect(linkInfo.rect), linkPaint);
                }
            }
        }
        // The result may belong to another page; only this page's boxes are drawn.
        if (searchResult != null && searchResult.getPageNumber() == pageNumber && searchResult.getSearchBoxes() != null) {
            for (RectF box : searchResult.getSearchBoxes()) {
                canvas.drawRect(toViewRect(box), searchPaint);
            }
        }
    }

    /**
     * Example: pageRect left 50, pageScale 2, box left 10 right 20 gives view left 70 right 90.
     */
    private RectF toViewRect(RectF pageBox) {
        return new RectF(pageRect.left + pageBox.left * pageScale, pageRect.top + pageBox.top * pageScale,
                pageRect.left + pageBox.right * pageScale, pageRect.top + pageBox.bottom * pageScale);
    }

    private RectF fitRect(Bitmap bitmap) {
        // Example: view 600 x 800, bitmap 300 x 300: scale min(2, 2.67) = 2, giving 600 x 600 at
        // top 100.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        return new RectF((getWidth() - width) / 2, (getHeight() - height) / 2, (getWidth() + width) / 2, (getHeight() + height) / 2);
    }

    /**
     * Runs on the main thread from onPostExecute; results for a page this view no longer shows are
     * dropped.
     */
    private void onPageRendered(int page, Bitmap bitmap, LinkInfo[] links) {
        if (page != pageNumber) {
            return;
        }
        renderTask = null;
        entireBitmap = bitmap;
        linkInfos = links;
        // The thumbnail is no longer drawn once the full bitmap exists.
        thumbnailBitmap = null;
        invalidate();
        EventBus.getDefault().post(new PageLoadedEvent());
    }

    /**
     * Drops a patch for a page this view no longer shows; the area is copied into the field.
     */
    private void onPatchRendered(int page, Bitmap bitmap, RectF area) {
        if (page != pageNumber) {
            return;
        }
        patchTask = null;
        patchBitmap = bitmap;
        patchArea.set(area);
        invalidate();
    }

    /**
     * Renders the whole page at width x height, or only a patch of it when setPatch was called.
     */
    private static class RenderTask extends AsyncTask<Void, Void, Bitmap> {
        private final PageView pageView;
        private final int page;
        private final int width;
        private final int height;
        /**
         * Null for a full render; setPatch sets it, and that alone switches the task to patch
         * mode.
         */
        private RectF patchArea;
        private int patchX;
        private int patchY;
        private int patchWidth;
        private int patchHeight;
        /**
         * Written on the worker thread and read in onPostExecute, after the background step ends.
         */
        private LinkInfo[] links;

        RenderTask(PageView pageView, int page, int width, int height) {
            this.pageView = pageView;
            this.page = page;
            this.width = width;
            this.height = height;
            // The defaults make a full render a patch at 0, 0 covering the whole page.
            patchWidth = width;
            patchHeight = height;
        }

        void setPatch(RectF area, int x, int y, int patchWidth, int patchHeight) {
            patchArea = area;
            patchX = x;
            patchY = y;
            this.patchWidth = patchWidth;
            this.patchHeight = patchHeight;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs on a worker thread, so drawPage and getLinkInfo must not touch the view's
            // state.
            Bitmap bitmap = pageView.drawPage(width, height, patchX, patchY, patchWidth, patchHeight);
            if (patchArea == null) {
                links = pageView.getLinkInfo();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // cancel(false) lets doInBackground finish; this check discards its result.
            if (isCancelled()) {
                return;
            }
            if (patchArea == null) {
                pageView.onPageRendered(page, bitmap, links);
            } else {
                pageView.onPatchRendered(page, bitmap, patchArea);
            }
        }
    }
}
