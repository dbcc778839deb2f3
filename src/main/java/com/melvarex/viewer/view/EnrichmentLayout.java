/*
 * Sizes and places each child from fractions of this layout's current size, and sends forwarded
 * taps to the topmost visible enrichment view under the point. onMeasure derives the child sizes
 * and onLayout derives the origins from the same zone, so both depend on the layout size that the
 * parent gives it.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Covers one rendered page and places each enrichment view by its zone fractions. Taps are given
 * to it by the reader view, since enrichment views do not keep the touch stream.
 */
public class EnrichmentLayout extends ViewGroup {

    public EnrichmentLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            EnrichmentViewZone zone = zoneOf(child);
            // Example: a width factor of 0.25 in an 800px layout measures the child at exactly
            // 200px. The 1px floor keeps a zero-sized zone measurable.
            int childWidth = Math.max(1, Math.round(width * zone.widthFactor));
            int childHeight = Math.max(1, Math.round(height * zone.heightFactor));
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            EnrichmentViewZone zone = zoneOf(child);
            // Origins come from the layout bounds and sizes from the measured values. Example: an
            // origin of 0.5 in an 800px layout starts the child at 400px.
            int left = Math.round(width * zone.originXFactor);
            int top = Math.round(height * zone.originYFactor);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
    }

    /**
     * x and y are in this layout's coordinates. Returns true when an enrichment took the tap.
     */
    boolean dispatchSingleTap(float x, float y) {
        BaseEnrichmentView enrichmentView = enrichmentViewAt(x, y);
        if (enrichmentView == null) {
            return false;
        }
        // A single tap counts as taken whenever an enrichment view is hit, whatever that view does
        // with it.
        enrichmentView.onSingleTapOccurred();
        return true;
    }

    boolean dispatchDoubleTap(float x, float y) {
        BaseEnrichmentView enrichmentView = enrichmentViewAt(x, y);
        // Unlike a single tap, a double tap is taken only when the enrichment view itself reports
        // that it consumed it.
        return enrichmentView != null && enrichmentView.onDoubleTapOccurred();
    }

    /**
     * The topmost visible enrichment view under that point, or null.
     */
    private BaseEnrichmentView enrichmentViewAt(float x, float y) {
        // Children are checked from last to first, so the one added last, which is drawn on top,
        // wins where views overlap. Right and bottom edges are exclusive.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child instanceof BaseEnrichmentView && child.getVisibility() == VISIBLE
                    && x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                return (BaseEnrichmentView) child;
            }
        }
        return null;
    }

    private EnrichmentViewZone zoneOf(View child) {
        // A child that is not a PlaceableView gets a new zone that covers the whole layout from
        // origin 0,0.
        if (child instanceof PlaceableView) {
            return ((PlaceableView) child).getEnrichmentLayoutZone();
        }
        EnrichmentViewZone zone = new EnrichmentViewZone();
        zone.widthFactor = 1;
        zone.heightFactor = 1;
        return zone;
    }
}
