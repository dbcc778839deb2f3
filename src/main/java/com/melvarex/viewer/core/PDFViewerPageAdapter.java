/*
 * Supplies one ReaderPageLayout per view index to a list widget, reusing recycled layouts and
 * sizing each one from PDFCore. The index count and reading direction come from ReaderDataHolder
 * rather than the core, and right-to-left reading reverses the position before anything else.
 * Sizes are cached per view index. A missing size is fetched by PDFCore.getPageSize on an
 * AsyncTask worker while the view shows a blank page and a thumbnail. New layouts share one
 * parent-sized bitmap, which is recreated when the parent size changes and freed by
 * releaseBitmaps.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.util.List;

public class PDFViewerPageAdapter extends BaseAdapter {

    private final Context mContext;
    private final PDFCore mCore;
    /**
     * Page or spread size per view index, filled by the AsyncTask in getView and emptied by
     * invalidateAdapter.
     */
    private final SparseArray<PointF> mPageSizes;
    private final ReaderDataHolder readerDataHolder;
    /**
     * One parent-sized bitmap handed to every new layout, rather than one per page.
     */
    private Bitmap mSharedHqBm;

    public PDFViewerPageAdapter(Context context, PDFCore core) {
        mContext = context;
        mCore = core;
        mPageSizes = new SparseArray<>();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Override
    public int getCount() {
        if (mCore == null) {
            return 0;
        }

        int pagesNumber = readerDataHolder.getDocumentPagesCount();

        if (readerDataHolder.getDisplayedPagesCount() == 1) {
            return pagesNumber;
        } else {
            // Both branches give pagesNumber / 2, and the extra 1 is spread 0 holding page 0
            // alone. So 5 pages make 3 spreads (0; 1-2; 3-4), and 4 pages also make 3 (0; 1-2; 3).
            int oddFix = (pagesNumber % 2 == 0) ? pagesNumber / 2 : pagesNumber / 2;
            return 1 + oddFix;
        }
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void releaseBitmaps() {
        if (mSharedHqBm != null && !mSharedHqBm.isRecycled()) {
            mSharedHqBm.recycle();
        }
        mSharedHqBm = null;
    }

    public void invalidateAdapter() {
        mPageSizes.clear();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ReaderPageLayout pageLayout;
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
            // Right-to-left lists show the last index first: with 3 items, list position 0 shows
            // index 2.
            position = getCount() - position - 1;
        }

        if (convertView == null) {
            // The shared bitmap is replaced only when the parent has a positive size, so a parent
            // not yet laid out keeps the old bitmap, or null.
            if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth() || mSharedHqBm.getHeight() != parent.getHeight()) {
                int maxWidth = Math.max(parent.getWidth(), 0);
                int maxHeight = Math.max(parent.getHeight(), 0);
                if (maxWidth > 0 && maxHeight > 0) {
                    mSharedHqBm = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
                }
            }

            pageLayout = new ReaderPageLayout(
                    mContext,
                    mCore,
                    new Point(parent.getWidth(), parent.getHeight()),
                    mSharedHqBm);
            pageLayout.getPageView().setLinksColor(readerDataHolder.getLinksColor());
        } else {
            pageLayout = (ReaderPageLayout) convertView;
        }

        PointF pageSize = mPageSizes.get(position);
        final PDFViewerPageView pageView = pageLayout.getPageView();
        if (pageSize != null) {
            pageView.setPage(position, pageSize);
            setReaderPagesSizesForIndex(position, pageLayout);

        } else {
            final int pageIndexForTask = position;
            final ReaderPageLayout readerPageLayout = pageLayout;
            new AsyncTask<Void, Void, PointF>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pageView.blank(pageIndexForTask);
                    pageView.showThumbnailAtIndex(pageIndexForTask);
                }

                @Override
                protected PointF doInBackground(Void... params) {
                    return (mCore == null) ? new PointF(1, 1) : mCore.getPageSize(pageIndexForTask);
                }

                @Override
                protected void onPostExecute(PointF result) {
                    super.onPostExecute(result);
                    mPageSizes.put(pageIndexForTask, result);
                    // The layout may have been recycled for another index while the size loaded.
                    // The result is cached either way, but it is applied only if the view still
                    // shows this index.
                    if (pageView.getPage() == pageIndexForTask) {
                        pageView.setPage(pageIndexForTask, result);
                        setReaderPagesSizesForIndex(pageIndexForTask, readerPageLayout);
                    }
                }
            }.execute((Void) null);
        }
        return pageLayout;
    }

    /**
     * Side ratios are height over width of each page in a spread, so a 612x792 page gives 1.29;
     * indexes that map to a single page set nothing.
     */
    private void setReaderPagesSizesForIndex(int index, ReaderPageLayout readerPageLayout) {
        List<Integer> pageIndexes = readerDataHolder.convertViewIndexToPageIndex(index);

        if (pageIndexes.size() == 2) {
            int leftPageIndex = pageIndexes.get(0);
            int rightPageIndex = pageIndexes.get(1);

            if (getPageSizeAtIndex(leftPageIndex) != null) {
                //change y & x in order to have height ratio
                readerPageLayout.setLeftEnrichmentLayoutSideRatio(getPageSizeAtIndex(leftPageIndex).y / getPageSizeAtIndex(leftPageIndex).x);
            }

            if (getPageSizeAtIndex(rightPageIndex) != null) {
                //change y & x in order to have height ratio
                readerPageLayout.setRightEnrichmentLayoutSideRatio(getPageSizeAtIndex(rightPageIndex).y / getPageSizeAtIndex(rightPageIndex).x);
            }
        }
    }

    private PointF getPageSizeAtIndex(int index) {
        return mCore.getSinglePageSize(index);
    }
}
