/*
 * Binds the PageView rendering and link hooks to PDFCore for the page number the view currently
 * holds, so both follow the core's single or spread mode. With no core it draws a 1 x 1 bitmap and
 * reports no links. Text blocks are always an empty list.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFViewerPageView extends PageView {
    private final PDFCore mCore;

    public PDFViewerPageView(Context context, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(context, parentSize, sharedHqBm);
        mCore = core;
    }

    @Override
    protected Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
        return (mCore == null) ? Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) :
                mCore.drawPage(pageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
    }

    @Override
    public void setPage(int page, PointF size) {
        super.setPage(page, size);
    }

    @Override
    protected LinkInfo[] getLinkInfo() {
        return (mCore == null) ? new LinkInfo[0] : mCore.getPageLinks(pageNumber);
    }

    @Override
    protected List<RectF> getTextBlocks() {
        return new ArrayList<>();
    }
}
