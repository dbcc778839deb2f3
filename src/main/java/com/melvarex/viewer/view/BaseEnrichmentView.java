/*
 * Runs the lifecycle of an enrichment placed on a PDF page. The view starts hidden; activate shows
 * it with an optional entry animation and looping effects, and deactivate hides it either through
 * an exit animation or directly. fillViewFromAdapter must run before activate or deactivate,
 * because both read the adapter. It also schedules those two calls on timers, which are cancelled
 * when the view leaves the window. A touch down posts a HideEnrichmentEvent, and a width change
 * hides non-permanent enrichments.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;
import com.melvarex.viewer.utils.AnimationHelper;
import com.melvarex.viewer.view.widget.CenteredChildLayout;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Base container, implementing basic methods necessary for positioning views on PDF pages.
 */

public abstract class BaseEnrichmentView extends CenteredChildLayout implements PlaceableView {
    /**
     * This is read by onDoubleTapOccurred; once disableDoubleTap sets it, nothing here clears it.
     */
    protected boolean isDoubleTapDisabled;
    protected EnrichmentViewAdapter enrichmentViewAdapter;
    /**
     * Each Handler is bound to the thread that builds the view, so the delayed activate and
     * deactivate run on that thread's looper.
     */
    private final Handler activationHandler;
    private final Handler deactivationHandler;
    private final EnrichmentViewZone enrichmentLayoutZone;

    public BaseEnrichmentView(Context context) {
        super(context);
        enrichmentLayoutZone = new EnrichmentViewZone();
        // The listener is registered before any adapter exists, so it checks for a null adapter.
        addOnLayoutChangeListener(onLayoutChangeListener);
        initView();
        activationHandler = new Handler();
        deactivationHandler = new Handler();
        isDoubleTapDisabled = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children still receive the event, but false is always returned to the caller.
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            onDownOccurred();
        }
        return false;
    }

    void initView() {
        setVisibility(GONE);
    }

    public void activate() {
        setVisibility(VISIBLE);
        if (enrichmentViewAdapter.entryAnimationType != null) {
            // The parent serves as the side point, so entry offsets are measured from the parent's
            // bottom or right edge.
            AnimationHelper.executeEntryAnimation((View) getParent(), this, enrichmentViewAdapter.entryAnimationType);
        }
        // The effect list must not be null. Each effect starts its own endless animator, and
        // deactivate does not stop any of them.
        if (!enrichmentViewAdapter.animationEffectList.isEmpty()) {
            for (Enrichment.AnimationEffect animationEffect : enrichmentViewAdapter.animationEffectList) {
                AnimationHelper.startAnimationForViewWithEffect(this, animationEffect);
            }
        }
    }

    public boolean isViewActivated() {
        return getVisibility() == VISIBLE;
    }

    /**
     * With an exit animation, the view stays VISIBLE until the end action hides it, so
     * isViewActivated still returns true during the exit.
     */
    public void deactivate() {
        if (enrichmentViewAdapter.exitAnimationType != null) {
            AnimationHelper.executeExitAnimation((View) getParent(), this, enrichmentViewAdapter.exitAnimationType);
        } else {
            setVisibility(GONE);
        }
    }

    public void disableDoubleTap() {
        isDoubleTapDisabled = true;
    }

    /**
     * Views without a tag post nothing. Otherwise the tag is blanked while the event is posted, so
     * subscribers that run during the post read an empty tag. The original tag is then restored.
     */
    boolean onDownOccurred() {
        if (getTag() != null) {
            String currentEnrichmentTag = getTag().toString();
            setTag("");
            EventBus.getDefault().post(new HideEnrichmentEvent());
            setTag(currentEnrichmentTag);
        }
        return false;
    }

    /**
     * The result is the inverse of isDoubleTapDisabled.
     */
    boolean onDoubleTapOccurred() {
        return !isDoubleTapDisabled;
    }

    /**
     * This is an empty hook, overridden by ButtonView.
     */
    void onSingleTapOccurred() {
    }

    @Override
    public EnrichmentViewZone getEnrichmentLayoutZone() {
        return enrichmentLayoutZone;
    }

    public void fillViewFromAdapter(EnrichmentViewAdapter enrichmentViewAdapter) {
        this.enrichmentViewAdapter = enrichmentViewAdapter;
        setBackgroundColor(enrichmentViewAdapter.backgroundColor);
        // Delays are in seconds, and a negative value skips scheduling. For example,
        // activationDelay 2 and deactivationDelay 3 activate at 2000 ms and deactivate at 5000 ms,
        // both measured from this call; with no activation scheduled, deactivation counts from it.
        if (this.enrichmentViewAdapter.activationDelay >= 0) {
            // The view is hidden first so it cannot be seen before its delayed activation.
            setVisibility(GONE);
            activationHandler.postDelayed(activationRunnable, this.enrichmentViewAdapter.activationDelay * 1000);
        }
        if (this.enrichmentViewAdapter.deactivationDelay >= 0) {
            deactivationHandler.postDelayed(deactivationRunnable, (Math.max(0, this.enrichmentViewAdapter.activationDelay) + this.enrichmentViewAdapter.deactivationDelay) * 1000);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Only the first ShapedImageView child is raised, so it draws above the other children
        // after every layout.
        for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
            View mediaView = getChildAt(i);
            if (mediaView instanceof ShapedImageView) {
                mediaView.bringToFront();
                break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending timers are cancelled before detaching, so a delayed activate or deactivate
        // cannot run on a detached view.
        releaseResources();
        super.onDetachedFromWindow();
    }

    void releaseResources() {
        activationHandler.removeCallbacks(activationRunnable);
        deactivationHandler.removeCallbacks(deactivationRunnable);
    }

    public boolean isLayoutMaskable() {
        return true;
    }

    /**
     * These method references are kept in fields so that the same Runnable instances are both
     * posted and later passed to removeCallbacks.
     */
    private final Runnable activationRunnable = this::activate;

    private final Runnable deactivationRunnable = this::deactivate;

    /**
     * Only widths are compared, so a move or a height change keeps the view. A width going from
     * 400 to 500 hides a non-permanent enrichment at once, with no exit animation.
     */
    private final OnLayoutChangeListener onLayoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        if (enrichmentViewAdapter != null && !enrichmentViewAdapter.permanent) {
            if (right - left != oldRight - oldLeft) {
                setVisibility(GONE);
            }
        }
    };

    /**
     * This holds settings filled in by callers. Delays are in seconds, a negative value means
     * none, and animationEffectList is read without a null check.
     */
    public static class EnrichmentViewAdapter {
        public int backgroundColor;
        public boolean handlesDoubleTap;
        public int activationDelay;
        public int deactivationDelay;
        public boolean permanent;
        public List<Enrichment.AnimationEffect> animationEffectList;
        public EnrichmentLifeCycle.EntryAnimationType entryAnimationType;
        public EnrichmentLifeCycle.ExitAnimationType exitAnimationType;
    }
}
