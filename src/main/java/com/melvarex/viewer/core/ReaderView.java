/*
 * Horizontal pager that keeps at most three children, the current adapter index and its
 * neighbours, laid out one view width apart and shifted together by xScroll while dragging.
 * dispatchTouchEvent feeds every event to a ScaleGestureDetector and a GestureDetector; at scale 1
 * a drag changes xScroll, and on release settle animates to the nearest or flung page and then
 * calls setDisplayedViewIndex. Zoom state (scale, panX, panY) is applied only to the selected
 * child through its scale and translation, pivoted at the top left. Subclasses learn of moves,
 * taps, scrolls and settled zoom through the protected hooks, which do nothing here. Children
 * dropped from the window of three go to viewCache and are reused as convertView.
 */
package com.melvarex.viewer.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

import java.util.LinkedList;

/**
 * Horizontal pager over an adapter: the displayed view and its two neighbours are laid out side by
 * side, a swipe moves to the next or previous one, and a pinch or a double tap zooms the displayed
 * view.
 */
public abstract class ReaderView extends AdapterView<Adapter> {

    /**
     * Applied by applyToChildren to each child currently held.
     */
    public interface ViewMapper {
        void applyToView(View view);
    }

    /**
     * zoomTo clamps the scale between 1 and this.
     */
    private static final float MAX_SCALE = 4f;
    /**
     * Milliseconds for the slide after a drag.
     */
    private static final int SETTLE_DURATION = 200;
    /**
     * Horizontal fling speed threshold in pixels per second.
     */
    private static final int FLING_VELOCITY = 1000;

    private Adapter adapter;
    /**
     * Adapter index of the displayed child; refresh and setDisplayedViewIndex keep it within
     * range.
     */
    private int current;
    /**
     * Keyed by adapter index; after a layout only current - 1 to current + 1 remain.
     */
    private final SparseArray<View> childViews = new SparseArray<>();
    /**
     * Removed children awaiting reuse; refresh empties it.
     */
    private final LinkedList<View> viewCache = new LinkedList<>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /**
     * Drag offset in pixels added to every child's left edge; 0 at rest, negative toward the next
     * page.
     */
    private int xScroll;
    /**
     * A child point p is shown at p * scale + pan; scale 1 with zero pan is unzoomed.
     */
    private float scale = 1f;
    private float panX;
    private float panY;
    private boolean zoomingDisabled;
    /**
     * True between onScaleBegin and onScaleEnd; meanwhile onScroll does nothing and a release does
     * not settle.
     */
    private boolean scaling;
    /**
     * Set by onScroll; onInterceptTouchEvent then takes the gesture from the children.
     */
    private boolean dragging;
    /**
     * -1 toward the next page, +1 toward the previous, 0 none; settle reads and clears it.
     */
    private int flingDirection;
    private ValueAnimator settleAnimator;

    /**
     * Any data change rebuilds all children.
     */
    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            refresh();
        }

        @Override
        public void onInvalidated() {
            refresh();
        }
    };

    public ReaderView(Context context) {
        super(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // The old adapter is unregistered so its changes no longer trigger refresh.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        refresh();
    }

    @Override
    public View getSelectedView() {
        return childViews.get(current);
    }

    @Override
    public void setSelection(int position) {
        setDisplayedViewIndex(position);
    }

    public int getDisplayedViewIndex() {
        return current;
    }

    /**
     * Returns true when the displayed index changed; the view left and the view reached are then
     * reported, in that order.
     */
    public boolean setDisplayedViewIndex(int index) {
        // Out of range indexes clamp to the nearest end: with 10 items, 15 becomes 9, and returns
        // false if 9 is already current.
        int count = adapter == null ? 0 : adapter.getCount();
        if (count == 0) {
            return false;
        }
        index = Math.max(0, Math.min(index, count - 1));
        if (index == current) {
            return false;
        }
        int previous = current;
        // Order matters: the hook and resetZoom both still see the old index, so the old child is
        // reported at scale 1 before current changes.
        onMoveOffChild(previous);
        resetZoom();
        current = index;
        // The new current child starts at rest in place.
        xScroll = 0;
        onMoveToChild(current);
        requestLayout();
        return true;
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
        // Disabling zoom also returns to scale 1.
        if (zoomingDisabled) {
            resetZoom();
        }
    }

    /**
     * Only held children, at most three after a layout.
     */
    public void applyToChildren(ViewMapper viewMapper) {
        for (int i = 0; i < childViews.size(); i++) {
            viewMapper.applyToView(childViews.valueAt(i));
        }
    }

    protected void onMoveToChild(int index) {
    }

    protected void onMoveOffChild(int index) {
    }

    protected void onChildSetUp(View child) {
    }

    /**
     * x and y are in the child's own coordinates.
     */
    protected void onSingleTapOnChild(View child, float x, float y) {
    }

    protected boolean onDoubleTapOnChild(View child, float x, float y) {
        return false;
    }

    /**
     * visibleArea is the part of the displayed child on screen, in the child's coordinates.
     */
    protected void onScrollMotion(float deltaX, RectF visibleArea, float zoomFactor) {
    }

    /**
     * A vertical drag at zoom factor 1 (a page taller than the view scrolls).
     */
    protected void onVerticalScroll(View child, float distanceY) {
    }

    /**
     * The zoom or the pan came to rest; visibleArea is in the child's coordinates.
     */
    protected void onZoomSettled(View child, float zoomFactor, RectF visibleArea) {
    }

    /**
     * All children are dropped rather than cached, as they may show old data. With an empty
     * adapter current becomes max(0, min(current, -1)) = 0.
     */
    private void refresh() {
        for (int i = 0; i < childViews.size(); i++) {
            removeViewInLayout(childViews.valueAt(i));
        }
        childViews.clear();
        viewCache.clear();
        resetZoom();
        xScroll = 0;
        int count = adapter == null ? 0 : adapter.getCount();
        current = Math.max(0, Math.min(current, count - 1));
        requestLayout();
        invalidate();
    }

    private View getOrCreateChild(int index) {
        View child = childViews.get(index);
        if (child == null) {
            // poll gives null when the cache is empty, and the adapter then creates a new view.
            child = adapter.getView(index, viewCache.poll(), this);
            // addViewInLayout adds without requesting another layout; onLayout sets the position,
            // so the list position 0 does not matter.
            addViewInLayout(child, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT), true);
            childViews.put(index, child);
            // Called only when a child is newly obtained from the adapter.
            onChildSetUp(child);
        }
        return child;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec sizes as given; each child is measured exactly to them.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int count = adapter == null ? 0 : adapter.getCount();
        // Nothing to lay out until there is data and a width.
        if (count == 0 || width == 0) {
            return;
        }
        // Views farther than one step away go back to the cache.
        for (int i = childViews.size() - 1; i >= 0; i--) {
            int index = childViews.keyAt(i);
            if (Math.abs(index - current) > 1) {
                View child = childViews.valueAt(i);
                removeViewInLayout(child);
                childViews.removeAt(i);
                viewCache.add(child);
            }
        }
        for (int index = current - 1; index <= current + 1; index++) {
            if (index < 0 || index >= count) {
                continue;
            }
            View child = getOrCreateChild(index);
            // Re-measures only when the size differs or the child asked for layout.
            if (child.getMeasuredWidth() != width || child.getMeasuredHeight() != height || child.isLayoutRequested()) {
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
            // Example: width 1000, current 5, xScroll -300: child 4 at -1300, child 5 at -300,
            // child 6 at 700.
            int childLeft = (index - current) * width + xScroll;
            child.layout(childLeft, 0, childLeft + width, height);
            // Neighbours are reset so that only the selected child carries zoom transforms.
            if (index != current) {
                child.setScaleX(1f);
                child.setScaleY(1f);
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
        }
        // Reapplies the current zoom after positions change.
        applyZoom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Both detectors see every event before the children, so pinches and swipes register even
        // over a child that consumes touches.
        scaleGestureDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        boolean handled = super.dispatchTouchEvent(event);
        int action = event.getActionMasked();
        // On release the pager settles and the resting view area is reported; during a pinch both
        // are skipped.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (!scaling) {
                settle();
                View child = getSelectedView();
                if (child != null) {
                    onZoomSettled(child, scale, visibleAreaOfSelectedView());
                }
            }
            dragging = false;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Once a drag or pinch has started, the gesture is taken from the children.
        return dragging || scaling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the gesture so later events keep arriving here.
        return true;
    }

    private void settle() {
        // Already at rest, or no width to measure the drag against.
        if (xScroll == 0 || getWidth() == 0) {
            flingDirection = 0;
            return;
        }
        int count = adapter == null ? 0 : adapter.getCount();
        int target = current;
        // A quarter width drag or a fling picks the neighbour. Example: width 1000, xScroll -300
        // passes -250 and goes to current + 1; -200 without a fling stays.
        if ((xScroll < -getWidth() / 4 || flingDirection < 0) && current + 1 < count) {
            target = current + 1;
        } else if ((xScroll > getWidth() / 4 || flingDirection > 0) && current > 0) {
            target = current - 1;
        }
        flingDirection = 0;
        final int finalTarget = target;
        // Slides the current child fully off: -width for the next page, +width for the previous, 0
        // to return.
        int endScroll = (current - target) * getWidth();
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        settleAnimator = ValueAnimator.ofInt(xScroll, endScroll);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(animation -> {
            xScroll = (int) animation.getAnimatedValue();
            requestLayout();
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                // xScroll is 0 before the index change, so the new current lays out at 0, where
                // the animation ended; with no change, a layout puts the page back.
                xScroll = 0;
                if (!setDisplayedViewIndex(finalTarget)) {
                    requestLayout();
                }
            }
        });
        settleAnimator.start();
    }

    /**
     * Reports the selected child at scale 1 with its full area before clearing transforms.
     */
    private void resetZoom() {
        scale = 1f;
        panX = 0;
        panY = 0;
        View child = getSelectedView();
        if (child != null) {
            onZoomSettled(child, scale, visibleAreaOfSelectedView());
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setTranslationX(0);
            child.setTranslationY(0);
        }
    }

    private void applyZoom() {
        View child = getSelectedView();
        if (child == null) {
            return;
        }
        // A top left pivot matches the p * scale + pan mapping used by clampPan,
        // visibleAreaOfSelectedView and toChildX.
        child.setPivotX(0);
        child.setPivotY(0);
        child.setScaleX(scale);
        child.setScaleY(scale);
        child.setTranslationX(panX);
        child.setTranslationY(panY);
    }

    private void clampPan() {
        // Keeps the zoomed child covering the view. Example: width 1000, scale 2: panX stays
        // between -1000 and 0.
        panX = Math.max(getWidth() * (1 - scale), Math.min(panX, 0));
        panY = Math.max(getHeight() * (1 - scale), Math.min(panY, 0));
    }

    private RectF visibleAreaOfSelectedView() {
        View child = getSelectedView();
        int scrollY = child == null ? 0 : child.getScrollY();
        // Maps the screen corners back into child coordinates and adds the child's scrollY.
        // Example: scale 2, panX -500, width 1000 gives x from 250 to 750.
        return new RectF(-panX / scale, -panY / scale + scrollY, (getWidth() - panX) / scale, (getHeight() - panY) / scale + scrollY);
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        newScale = Math.max(1f, Math.min(newScale, MAX_SCALE));
        // Keeps the child point under the focus fixed. Example: scale 1, pan 0, double tap at x
        // 300 to scale 2: panX = 300 - 300 * 2 = -300, and child x 300 still shows at 300.
        panX = focusX - (focusX - panX) * newScale / scale;
        panY = focusY - (focusY - panY) * newScale / scale;
        scale = newScale;
        clampPan();
        applyZoom();
        // deltaX 0, since zooming does not move the pager.
        onScrollMotion(0, visibleAreaOfSelectedView(), scale);
    }

    /**
     * Undoes layout position, translation and scale in that order.
     */
    private float toChildX(View child, float x) {
        return (x - child.getLeft() - child.getTranslationX()) / child.getScaleX();
    }

    private float toChildY(View child, float y) {
        return (y - child.getTop() - child.getTranslationY()) / child.getScaleY() + child.getScrollY();
    }

    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a slide in progress; xScroll keeps its value, so the drag continues
            // from there.
            if (settleAnimator != null) {
                settleAnimator.cancel();
                settleAnimator = null;
            }
            flingDirection = 0;
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaling) {
                return true;
            }
            dragging = true;
            // Zoomed, a drag pans; at scale 1 it moves the pager and passes the vertical part to
            // onVerticalScroll. distance is previous minus current, hence the subtraction.
            if (scale > 1.01f) {
                panX -= distanceX;
                panY -= distanceY;
                clampPan();
                applyZoom();
            } else {
                xScroll -= (int) distanceX;
                View child = getSelectedView();
                if (child != null) {
                    onVerticalScroll(child, distanceY);
                }
                requestLayout();
            }
            onScrollMotion(distanceX, visibleAreaOfSelectedView(), scale);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Counts only at scale 1 and when mostly horizontal; a leftward fling gives -1, which
            // settle turns into current + 1.
            if (scale <= 1.01f && Math.abs(velocityX) > FLING_VELOCITY && Math.abs(velocityX) > Math.abs(velocityY)) {
                flingDirection = velocityX < 0 ? -1 : 1;
            }
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            View child = getSelectedView();
            if (child != null) {
                onSingleTapOnChild(child, toChildX(child, e.getX()), toChildY(child, e.getY()));
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            View child = getSelectedView();
            // A subclass can consume the double tap; otherwise zoom toggles between 1 and 2 at the
            // tap point.
            if (child != null && onDoubleTapOnChild(child, toChildX(child, e.getX()), toChildY(child, e.getY()))) {
                return true;
            }
            if (!zoomingDisabled) {
                zoomTo(scale > 1.01f ? 1f : 2f, e.getX(), e.getY());
            }
            return true;
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (zoomingDisabled) {
                // Returning false makes the detector ignore this pinch, so scaling stays false.
                return false;
            }
            scaling = true;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The detector's factor is relative to the previous event, so it multiplies the
            // current scale.
            zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            // A drag before the pinch may have left an offset, and no settle runs for a pinch, so
            // it is cleared here.
            xScroll = 0;
            requestLayout();
        }
    };
}
