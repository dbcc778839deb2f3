/*
 * Stacks the PDF page view with two EnrichmentLayouts. On each layout pass it fits them to the
 * page rectangle that the page view reports: one layout over the whole page, or two that meet at
 * the middle of a spread. Placement depends on the two side ratios and on the right layout's
 * visibility, and every setter requests a new layout. Taps arrive in this layout's coordinates.
 * They are tried on the right layout first, then shifted into the hit layout's own coordinates.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import android.view.ViewGroup;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageView;

/**
 * A page view with two enrichment layouts over the left and right pages of what it draws. With
 * one page, the left layout covers the whole page.
 */
public class ReaderPageLayout extends ViewGroup {

    private final PDFViewerPageView pageView;
    private final EnrichmentLayout leftEnrichmentLayout;
    private final EnrichmentLayout rightEnrichmentLayout;
    /**
     * Height over width of each page of a spread. A value of 0 or less, the starting value, falls
     * back to half the page rectangle's width.
     */
    private float leftSideRatio;
    private float rightSideRatio;

    public ReaderPageLayout(Context context, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        pageView = new PDFViewerPageView(context, core, parentSize, sharedHqBm);
        // Added first, so the enrichment layouts added after it draw above the page.
        addView(pageView);
        leftEnrichmentLayout = new EnrichmentLayout(context);
        addView(leftEnrichmentLayout);
        rightEnrichmentLayout = new EnrichmentLayout(context);
        addView(rightEnrichmentLayout);
    }

    public PDFViewerPageView getPageView() {
        return pageView;
    }

    public EnrichmentLayout getLeftEnrichmentLayout() {
        return leftEnrichmentLayout;
    }

    public EnrichmentLayout getRightEnrichmentLayout() {
        return rightEnrichmentLayout;
    }

    /**
     * Height over width of the left page of a spread.
     */
    public void setLeftEnrichmentLayoutSideRatio(float ratio) {
        // Only stores the ratio; the widths are computed in onLayout.
        leftSideRatio = ratio;
        requestLayout();
    }

    public void setRightEnrichmentLayoutSideRatio(float ratio) {
        rightSideRatio = ratio;
        requestLayout();
    }

    public void hideRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(GONE);
        requestLayout();
    }

    public void showRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(VISIBLE);
        requestLayout();
    }

    /**
     * x and y are in this layout's coordinates. Returns true when an enrichment took the tap.
     */
    public boolean dispatchEnrichmentSingleTap(float x, float y) {
        // The right layout is tried before the left. contains skips a hidden layout. If the layout
        // that was hit does not take the tap, the loop moves on to the next one.
        for (EnrichmentLayout layout : new EnrichmentLayout[]{rightEnrichmentLayout, leftEnrichmentLayout}) {
            if (contains(layout, x, y) && layout.dispatchSingleTap(x - layout.getLeft(), y - layout.getTop())) {
                return true;
            }
        }
        return false;
    }

    public boolean dispatchEnrichmentDoubleTap(float x, float y) {
        for (EnrichmentLayout layout : new EnrichmentLayout[]{rightEnrichmentLayout, leftEnrichmentLayout}) {
            if (contains(layout, x, y) && layout.dispatchDoubleTap(x - layout.getLeft(), y - layout.getTop())) {
                return true;
            }
        }
        return false;
    }

    private boolean contains(View view, float x, float y) {
        return view.getVisibility() == VISIBLE && x >= view.getLeft() && x < view.getRight() && y >= view.getTop() && y < view.getBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Only the page view is measured here. The enrichment layouts are measured in placeLayout
        // once the page rectangle is known.
        pageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        pageView.layout(0, 0, r - l, b - t);
        RectF pageRect = pageView.getPageRect();
        // With the right layout hidden, the left layout covers the whole page rectangle.
        if (rightEnrichmentLayout.getVisibility() != VISIBLE) {
            placeLayout(leftEnrichmentLayout, pageRect.left, pageRect.top, pageRect.right, pageRect.bottom);
            return;
        }
        // The two pages meet at the middle of the spread.
        float spine = pageRect.centerX();
        float halfWidth = pageRect.width() / 2;
        // The width is the page height divided by the ratio, capped at half the spread. Example: a
        // 1000px-high, 1600px-wide rectangle with ratio 1.4 gives min(800, 714.3) = 714.3, so the
        // left page runs from the spine minus 714.3 to the spine.
        float leftWidth = leftSideRatio > 0 ? Math.min(halfWidth, pageRect.height() / leftSideRatio) : halfWidth;
        float rightWidth = rightSideRatio > 0 ? Math.min(halfWidth, pageRect.height() / rightSideRatio) : halfWidth;
        placeLayout(leftEnrichmentLayout, spine - leftWidth, pageRect.top, spine, pageRect.bottom);
        placeLayout(rightEnrichmentLayout, spine, pageRect.top, spine + rightWidth, pageRect.bottom);
    }

    private void placeLayout(View layout, float left, float top, float right, float bottom) {
        int width = Math.round(right - left);
        int height = Math.round(bottom - top);
        // These children are measured here with EXACTLY specs because onMeasure skipped them. A
        // negative size is clamped to 0 for the spec.
        layout.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        // Right and bottom are built from the rounded left and top plus the rounded size, so the
        // laid-out size matches the measured size.
        layout.layout(Math.round(left), Math.round(top), Math.round(left) + width, Math.round(top) + height);
    }
}
