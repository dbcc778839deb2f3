/*
 * Opens a PDF file read-only through pdfium and answers page-size, render, link and text-search
 * requests, either for one document page per view index or for a two-page spread. In spread mode,
 * view index i pairs document pages 2i-1 and 2i, so index 0 holds page 0 alone in the right half,
 * unless readingInverted swaps the halves. gotoPage is the one place that measures pages. It fills
 * singlePageSizes, which getSinglePageSize, getPageLinks and searchTextInPage read to size and
 * offset the halves. Most query and render methods are synchronized on this object, so a
 * worker-thread caller and a UI-thread caller take turns on the same pdfium document.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PDFCore {
    private final PdfiumCore pdfiumCore;
    private final PdfDocument pdfDocument;
    /**
     * Width and height in PDF points of each document page measured so far, keyed by page index;
     * only gotoPage adds entries.
     */
    private final SparseArray<PointF> singlePageSizes;
    private final int pagesCount;
    /**
     * 1 for single pages, 2 for spreads; setDisplayPagesCount rejects any other value.
     */
    private int displayPagesCount;
    /**
     * When set, spreads put the later page in the left half and the earlier one in the right.
     */
    private boolean readingInverted;

    public PDFCore(Context context, String filepath, String password) throws IOException {
        pdfiumCore = new PdfiumCore(context);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(filepath), ParcelFileDescriptor.MODE_READ_ONLY);
        // A null or empty password opens the document without one.
        if (password != null && !password.isEmpty()) {
            pdfDocument = pdfiumCore.newDocument(fd, password);
        } else {
            pdfDocument = pdfiumCore.newDocument(fd);
        }
        singlePageSizes = new SparseArray<>();
        displayPagesCount = 1;
        // Read once, because pdfDocument is final; every later clamp and bounds check uses this
        // count.
        pagesCount = pdfiumCore.getPageCount(pdfDocument);
    }

    public void setReadingInverted(boolean readingInverted) {
        this.readingInverted = readingInverted;
    }

    public int getPageCount() {
        return pagesCount;
    }

    /**
     * Clamps page into 0..pagesCount-1, then opens it and records its size, so a request for page
     * 7 in a 5-page document measures page 4. Spread code passes indexes such as -1 here and
     * relies on this clamp.
     */
    private PointF gotoPage(int page) {
        if (page > pagesCount - 1) {
            page = pagesCount - 1;
        } else if (page < 0) {
            page = 0;
        }

        pdfiumCore.openPage(pdfDocument, page);
        int w = pdfiumCore.getPageWidthPoint(pdfDocument, page);
        int h = pdfiumCore.getPageHeightPoint(pdfDocument, page);
        PointF p = new PointF(w, h);
        singlePageSizes.put(page, p);
        return p;
    }

    /**
     * Reads only the cache, so a page that gotoPage has not yet measured comes back as 1 x 1
     * rather than its real size.
     */
    public synchronized PointF getSinglePageSize(int index) {
        PointF size = singlePageSizes.get(index);
        if (size == null) {
            return new PointF(1, 1);
        }
        return size;
    }

    /**
     * In spread mode the result is the combined box of the spread: pages at 600x800 and 620x780
     * give 1220x800. Index 0 maps leftIndex to -1, which gotoPage clamps to page 0, and its width
     * is doubled so page 0 fills one half of a two-page-wide box.
     */
    public synchronized PointF getPageSize(int index) {
        if (displayPagesCount == 1) {
            return gotoPage(index);
        }

        PointF leftPointF;
        PointF rightPointF;
        float width;
        float height;
        int leftIndex = 2 * index - 1;
        boolean isFirst = (index == 0);
        boolean isLast = (index == pagesCount - 1);
        leftPointF = gotoPage(leftIndex);
        if (!isFirst && !isLast) {
            // A right index past the last page is clamped by gotoPage to the last page, so that
            // page's width is counted twice.
            rightPointF = gotoPage(leftIndex + 1);
            width = leftPointF.x + rightPointF.x;
            height = Math.max(leftPointF.y, rightPointF.y);
        } else {
            width = 2 * leftPointF.x;
            height = leftPointF.y;
        }
        return new PointF(width, height);
    }

    public synchronized Bitmap thumbOfPageAtPosition(final int page, final int width) {
        PointF mediaBox = gotoPage(page);
        // Height follows the page aspect: a 612x792 page at width 200 gives ratio 0.773 and a
        // 258-pixel-tall thumbnail.
        float pageRatio = mediaBox.x / mediaBox.y;
        int bmHeight = (int) (width / pageRatio);
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(width, bmHeight, Bitmap.Config.ARGB_8888);
            // page is a document page in either mode, so it is rendered alone, not as a spread.
            bmp = drawSinglePage(page, width, bmHeight, 0, 0, width, bmHeight);
        } catch (OutOfMemoryError oom) {
            // If either allocation fails, the result is null, since drawSinglePage also returns
            // null on its own failure.
            oom.printStackTrace();
        }
        return bmp;
    }

    /**
     * Renders the patch at (patchX, patchY), patchW x patchH, of a view laid out at pageW x pageH
     * into a new patch-sized bitmap. Pdfium draws the whole layout shifted by -patchX, -patchY so
     * the patch lands at the bitmap origin.
     */
    public synchronized Bitmap drawPage(int page,
                                        int pageW, int pageH,
                                        int patchX, int patchY,
                                        int patchW, int patchH) {
        // Bitmap.createBitmap rejects a zero dimension, so an empty patch becomes one pixel.
        if (patchW == 0) {
            patchW = 1;
        }
        if (patchH == 0) {
            patchH = 1;
        }

        Bitmap bmp = null;
        Canvas canvas = null;
        try {
            bmp = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bmp);
            canvas.drawColor(Color.TRANSPARENT);

            int pageToDisplay;
            if (displayPagesCount == 1) {
                pageToDisplay = page;
                pdfiumCore.openPage(pdfDocument, pageToDisplay);
                pdfiumCore.renderPageBitmap(pdfDocument, bmp, pageToDisplay, -patchX, -patchY, pageW, pageH);
            } else {
                boolean isFirst = (page == 0);
                // First document page of the spread: spread 0 shows page 0, and spread 3 starts at
                // page 5.
                pageToDisplay = isFirst ? 0 : 2 * page - 1;
                // The layout splits into two halves, with the right one taking the odd pixel:
                // pageW 1001 gives 500 and 501.
                int localPageW = pageW / 2;
                int hiddenLocalPageW = pageW -localPageW;
                // How much of the patch lies in the left half, clamped to 0..localPageW; the rest
                // of patchW falls in the right half. With localPageW 500 and patchW 300, patchX
                // 400 gives 100 left and 200 right, while patchX 600 gives 0 left and 300 right.
                int localPatchPageW = Math.max(Math.min(localPageW,  localPageW - patchX), 0);
                int hiddenPatchPageW = patchW - localPatchPageW;
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);


                // A spread whose one page belongs in the right half: the first page in normal
                // order, or the last page when inverted. With a one-page document both tests hold
                // and this branch wins.
                boolean shouldGenerateDoublePageBackground = (!readingInverted && pageToDisplay == 0) || (readingInverted && pageToDisplay == pagesCount - 1);

                // A spread whose one page belongs in the left half: the last page in normal order,
                // or page 0 when inverted.
                boolean shouldInverseGenerateDoublePageBackground = (!readingInverted && pageToDisplay == pagesCount - 1)
                        || readingInverted && pageToDisplay == 0;



                if (shouldGenerateDoublePageBackground) {
                    // White fills the empty half so it is not left transparent.
                    canvas.drawColor(Color.WHITE);

                    if (hiddenPatchPageW > 0) {
                        Bitmap remainingHiddenPageBmp = Bitmap.createBitmap(hiddenPatchPageW, patchH, Bitmap.Config.ARGB_8888);
                        pdfiumCore.openPage(pdfDocument, pageToDisplay);
                        // When the patch starts inside the right half, the right page shifts left
                        // by the distance past the middle: patchX 600 over a 500-wide left half
                        // gives -100. A patch crossing the middle starts at the right page's edge,
                        // offset 0.
                        int ofx = (localPatchPageW == 0) ? localPageW - patchX : 0;
                        pdfiumCore.renderPageBitmap(pdfDocument, remainingHiddenPageBmp, pageToDisplay, ofx, -patchY, hiddenLocalPageW, pageH);
                        // Right-half pixels are placed after the left-half width of the patch.
                        canvas.drawBitmap(remainingHiddenPageBmp, localPatchPageW, 0, paint);
                        remainingHiddenPageBmp.recycle();
                    }
                } else if (shouldInverseGenerateDoublePageBackground) {
                    canvas.drawColor(Color.WHITE);

                    if (localPatchPageW > 0) {
                        Bitmap visiblePageBmp = Bitmap.createBitmap(localPatchPageW, patchH, Bitmap.Config.ARGB_8888);
                        pdfiumCore.openPage(pdfDocument, pageToDisplay);
                        pdfiumCore.renderPageBitmap(pdfDocument, visiblePageBmp, pageToDisplay, -patchX, -patchY, localPageW, pageH);
                        canvas.drawBitmap(visiblePageBmp, 0, 0, paint);
                        visiblePageBmp.recycle();
                    }
                } else {
                    if (localPatchPageW > 0) {
                        Bitmap visiblePageBmp = Bitmap.createBitmap(localPatchPageW, patchH, Bitmap.Config.ARGB_8888);
                        // The left half shows the spread's first page, or its second one when
                        // inverted.
                        int pageOffset = readingInverted ? pageToDisplay+1 : pageToDisplay;
                        pdfiumCore.openPage(pdfDocument, pageOffset);
                        pdfiumCore.renderPageBitmap(pdfDocument, visiblePageBmp, pageOffset, -patchX, -patchY, localPageW, pageH);
                        canvas.drawBitmap(visiblePageBmp, 0, 0, paint);
                        visiblePageBmp.recycle();
                    }

                    if (hiddenPatchPageW > 0) {
                        Bitmap remainingHiddenPageBmp = Bitmap.createBitmap(hiddenPatchPageW, patchH, Bitmap.Config.ARGB_8888);
                        // The right half shows the other page of the pair.
                        int pageOffset = readingInverted ? pageToDisplay : pageToDisplay+1;
                        pdfiumCore.openPage(pdfDocument, pageOffset);
                        int ofx = (localPatchPageW == 0) ? localPageW - patchX : 0;
                        pdfiumCore.renderPageBitmap(pdfDocument, remainingHiddenPageBmp, pageOffset, ofx, -patchY, hiddenLocalPageW, pageH);
                        canvas.drawBitmap(remainingHiddenPageBmp, localPatchPageW, 0, paint);
                        remainingHiddenPageBmp.recycle();
                    }
                }
            }
        } catch (OutOfMemoryError oom) {
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT);
            }
        }
        return bmp;
    }

    /**
     * Renders like drawPage with one page per screen, whatever the display mode: page is a
     * document page, never a spread.
     */
    public synchronized Bitmap drawSinglePage(int page,
                                              int pageW, int pageH,
                                              int patchX, int patchY,
                                              int patchW, int patchH) {
        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(patchW, patchH, Bitmap.Config.ARGB_8888);
            pdfiumCore.openPage(pdfDocument, page);
            pdfiumCore.renderPageBitmap(pdfDocument, bmp, page, -patchX, -patchY, pageW, pageH);
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
        }
        return bmp;
    }

    /**
     * Closes the document opened in the constructor.
     */
    public synchronized void onDestroy() {
        pdfiumCore.closeDocument(pdfDocument);
    }

    public int getDisplayedPagesCount() {
        return displayPagesCount;
    }

    public void setDisplayPagesCount(int count) throws IllegalStateException {
        // Only one page or a two-page spread per view is supported.
        if (count <= 0 || count > 2) {
            throw new IllegalStateException("PDFCore can only handle 1 or 2 pages per screen!");
        }
        displayPagesCount = count;
    }

    /**
     * Returns link areas in view coordinates with the origin at the top left. In spread mode,
     * right-half links are shifted by the left page's width so they line up with drawPage's
     * halves.
     */
    public synchronized LinkInfo[] getPageLinks(int index) {
        if (displayPagesCount == 1) {
            // Single mode does not measure the page here, so the size used below is whatever
            // gotoPage cached earlier, or 1 x 1.
            pdfiumCore.openPage(pdfDocument, index);
            List<PdfDocument.Link> linkList = pdfiumCore.getPageLinks(pdfDocument, index);
            LinkInfo[] arrayLinkInfos = new LinkInfo[linkList.size()];
            PointF pageSize = getSinglePageSize(index);
            for (int i = 0; i < linkList.size(); i++) {
                PdfDocument.Link link = linkList.get(i);
                RectF mappedRect = link.getBounds();
                // PDF link bounds count y upward from the page bottom, so subtracting from the
                // page height flips them, and min/max reorder the corners. Height 792 with top 700
                // and bottom 650 gives a rect from 92 to 142.
                float originY1 = pageSize.y - mappedRect.top;
                float originY2 = pageSize.y - mappedRect.bottom;
                mappedRect = new RectF(Math.min(mappedRect.left, mappedRect.right), Math.min(originY1, originY2),
                        Math.max(mappedRect.left, mappedRect.right), Math.max(originY1, originY2));
                Integer pageIdx = link.getDestPageIdx();
                if (pageIdx != null) {
                    arrayLinkInfos[i] = new LinkInfoInternal(
                            mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, pageIdx);
                } else {
                    String uri = link.getUri();
                    if (uri != null) {
                        arrayLinkInfos[i] = new LinkInfoExternal(
                                mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, uri);
                    } else {
                        // A link with neither a destination page nor a URI leaves a null slot,
                        // keeping the array aligned with pdfium's list.
                        arrayLinkInfos[i] = null;
                    }
                }
            }
            return arrayLinkInfos;
        } else {
            // Spread 0 gives leftIndex -1 and rightIndex 0, so page 0's links come in as the right
            // page; leftIndex is reset to 0 only for the size lookup, as a right index past the
            // last page is reset to the left one.
            int leftIndex = 2 * index - 1;
            int rightIndex = leftIndex + 1;

            List<PdfDocument.Link> leftLinkList = new ArrayList<>();
            List<PdfDocument.Link> rightLinkList = new ArrayList<>();

            // Left and right page fetching.
            if (leftIndex > -1) {
                pdfiumCore.openPage(pdfDocument, leftIndex);
                leftLinkList = pdfiumCore.getPageLinks(pdfDocument, leftIndex);
            } else {
                leftIndex = 0;
            }
            if (rightIndex < pagesCount) {
                pdfiumCore.openPage(pdfDocument, rightIndex);
                rightLinkList = pdfiumCore.getPageLinks(pdfDocument, rightIndex);
            } else {
                rightIndex = leftIndex;
            }
            // Inverted reading draws the later page in the left half, as drawPage does; a one-page
            // document's only page stays in the right half.
            if (readingInverted && pagesCount > 1) {
                List<PdfDocument.Link> leftLinks = leftLinkList;
                leftLinkList = rightLinkList;
                rightLinkList = leftLinks;
                int invertedRightIndex = leftIndex;
                leftIndex = rightIndex;
                rightIndex = invertedRightIndex;
            }

            // Map link bounds into spread coordinates.
            PointF leftPageSize = getSinglePageSize(leftIndex);
            PointF rightPageSize = getSinglePageSize(rightIndex);
            List<LinkInfo> linksList = new ArrayList<>();
            // Links without a destination page or URI are dropped here rather than kept as null.
            for (PdfDocument.Link link : leftLinkList) {
                RectF mappedRect = link.getBounds();
                float originY1 = leftPageSize.y - mappedRect.top;
                float originY2 = leftPageSize.y - mappedRect.bottom;
                mappedRect = new RectF(Math.min(mappedRect.left, mappedRect.right), Math.min(originY1, originY2),
                        Math.max(mappedRect.left, mappedRect.right), Math.max(originY1, originY2));
                Integer pageIdx = link.getDestPageIdx();
                if (pageIdx != null) {
                    linksList.add(new LinkInfoInternal(
                            mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, pageIdx));
                } else {
                    String uri = link.getUri();
                    if (uri != null) {
                        linksList.add(new LinkInfoExternal(
                                mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, uri));
                    }
                }
            }
            for (PdfDocument.Link link : rightLinkList) {
                RectF mappedRect = link.getBounds();
                float originY1 = rightPageSize.y - mappedRect.top;
                float originY2 = rightPageSize.y - mappedRect.bottom;
                // Right-page links move by the left page's width in points, so with a 600-point
                // left page a link at x 10 lands at 610.
                mappedRect = new RectF(Math.min(mappedRect.left, mappedRect.right) + leftPageSize.x, Math.min(originY1, originY2),
                        Math.max(mappedRect.left, mappedRect.right) + leftPageSize.x, Math.max(originY1, originY2));
                Integer pageIdx = link.getDestPageIdx();
                if (pageIdx != null) {
                    linksList.add(new LinkInfoInternal(
                            mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, pageIdx));
                } else {
                    String uri = link.getUri();
                    if (uri != null) {
                        linksList.add(new LinkInfoExternal(
                                mappedRect.left, mappedRect.top, mappedRect.right, mappedRect.bottom, uri));
                    }
                }
            }

            return linksList.toArray(new LinkInfo[0]);
        }
    }

    /**
     * Returns pdfium's hit rectangles. In spread mode the left-half hits come first, followed by
     * the right-half hits moved right by the left page's width.
     */
    public synchronized RectF[] searchTextInPage(int index, String text) {
        if (displayPagesCount == 1) {
            // Measures the page so its size is cached before searching.
            gotoPage(index);
            return pdfiumCore.searchTextInPage(pdfDocument, index, text);
        } else {
            int leftIndex = 2 * index - 1;
            int rightIndex = leftIndex + 1;

            RectF[] leftRects = new RectF[0];
            RectF[] rightRects = new RectF[0];

            if (leftIndex > -1) {
                gotoPage(leftIndex);
                leftRects = pdfiumCore.searchTextInPage(pdfDocument, leftIndex, text);
            } else {
                leftIndex = 0;
            }
            if (rightIndex < pagesCount) {
                gotoPage(rightIndex);
                rightRects = pdfiumCore.searchTextInPage(pdfDocument, rightIndex, text);
            } else {
                rightIndex = leftIndex;
            }
            // Inverted reading draws the later page in the left half, as drawPage does; a one-page
            // document's only page stays in the right half.
            if (readingInverted && pagesCount > 1) {
                RectF[] leftHits = leftRects;
                leftRects = rightRects;
                rightRects = leftHits;
                // Only leftIndex matters below, because it picks the width used to shift the
                // right-half hits.
                leftIndex = rightIndex;
            }

            // Offset of right rects.
            PointF leftPageSize = getSinglePageSize(leftIndex);
            for (RectF rect : rightRects) {
                // Rectangles are shifted in place in the array pdfium returned.
                rect.left += leftPageSize.x;
                rect.right += leftPageSize.x;
            }
            RectF[] rects = new RectF[leftRects.length + rightRects.length];
            System.arraycopy(leftRects, 0, rects, 0, leftRects.length);
            System.arraycopy(rightRects, 0, rects, leftRects.length, rightRects.length);
            return rects;
        }
    }
}
