/*
 * Static helpers that animate enrichment views: entry and exit slides or fades run through
 * View.animate(), and looping effects run through ObjectAnimator. An entry starts the view
 * transparent and offset by the size of a reference view, the sidePoint, then animates it back to
 * its laid-out position at full opacity. An exit animates the view away and only then sets it GONE
 * through an end action, so the view stays visible until the animation finishes. Looping effects
 * repeat forever in reverse with a one-second period, and nothing in these helpers cancels them.
 */
package com.melvarex.viewer.utils;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;

public class AnimationHelper {

    /**
     * Start an entry animation for a given view, from its side. If the entry type is only {@code FADE_IN}, the sidePoint is not taken in consideration.
     *
     */
    public static void executeEntryAnimation(View sidePoint, final View animatedView, EnrichmentLifeCycle.EntryAnimationType entryAnimationType) {
        // One interpolator and the shared ANIMATION_DURATION serve whichever branch runs, so every
        // entry type takes the same time.
        AccelerateDecelerateInterpolator animationInterpolator = new AccelerateDecelerateInterpolator();
        int animationDuration = EnrichmentLifeCycle.ANIMATION_DURATION;

        // Alpha is cleared before the switch so that every branch, FADE_IN included, fades from
        // fully transparent up to 1.
        animatedView.setAlpha(0f);

        switch (entryAnimationType) {
            case FROM_BOTTOM:
                // The starting offset is the side point's bottom coordinate within its own parent.
                // For example, a side point whose bottom is 1200 starts the view 1200 px below its
                // final spot, and translationY then slides from 1200 back to 0.
                animatedView.setTranslationY(sidePoint.getBottom());
                animatedView.animate().setInterpolator(animationInterpolator).translationY(0).alpha(1f).setDuration(animationDuration);
                break;
            case FROM_TOP:
                animatedView.setTranslationY(-sidePoint.getBottom());
                animatedView.animate().setInterpolator(animationInterpolator).translationY(0).alpha(1f).setDuration(animationDuration);
                break;
            case FROM_LEFT:
                // A negative offset equal to the side point's right edge starts the view off to
                // the left, and translationX then returns to 0.
                animatedView.setTranslationX(-sidePoint.getRight());
                animatedView.animate().setInterpolator(animationInterpolator).translationX(0).alpha(1f).setDuration(animationDuration);
                break;
            case FROM_RIGHT:
                animatedView.setTranslationX(sidePoint.getRight());
                animatedView.animate().setInterpolator(animationInterpolator).translationX(0).alpha(1f).setDuration(animationDuration);
                break;
            case FADE_IN:
                // No translation is set, so the view fades in where it is laid out, and sidePoint
                // is not read in this branch.
                animatedView.animate().setInterpolator(animationInterpolator).alpha(1f).setDuration(animationDuration);
                break;
        }

    }

    public static void executeExitAnimation(View sidePoint, final View animatedView, EnrichmentLifeCycle.ExitAnimationType exitAnimationType) {
        AccelerateDecelerateInterpolator animationInterpolator = new AccelerateDecelerateInterpolator();
        int animationDuration = EnrichmentLifeCycle.ANIMATION_DURATION;
        // This is the shared end action: whichever exit branch runs, the view becomes GONE only
        // when its animation completes, not when it starts.
        HideViewTask hidingTask = new HideViewTask(animatedView);

        switch (exitAnimationType) {
            case TO_BOTTOM:
                // The target is the side point's bottom plus the view's measured height. For
                // example, a bottom of 1200 and a height of 300 end at translationY 1500.
                animatedView.animate().setInterpolator(animationInterpolator).translationY(sidePoint.getBottom() + animatedView.getMeasuredHeight()).alpha(1f).setDuration(animationDuration).withEndAction(hidingTask);
                break;
            case TO_TOP:
                // This moves the view up by its own measured height only, and sidePoint is not
                // read here.
                animatedView.animate().setInterpolator(animationInterpolator).translationY(-animatedView.getMeasuredHeight()).alpha(1f).setDuration(animationDuration).withEndAction(hidingTask);
                break;
            case TO_LEFT:
                animatedView.animate().setInterpolator(animationInterpolator).translationX(-animatedView.getMeasuredWidth()).alpha(1f).setDuration(animationDuration).withEndAction(hidingTask);
                break;
            case TO_RIGHT:
                animatedView.animate().setInterpolator(animationInterpolator).translationX(sidePoint.getRight() + animatedView.getMeasuredWidth()).alpha(1f).setDuration(animationDuration).withEndAction(hidingTask);
                break;
            case FADE_OUT:
                // Only opacity changes here; the translation is left untouched.
                animatedView.animate().setInterpolator(animationInterpolator).alpha(0f).setDuration(animationDuration).withEndAction(hidingTask);
                break;
        }
    }

    /**
     * ALPHA pulses opacity between 0 and 1, ROTATE swings between -15 and 15 degrees, and BUMP
     * hands off to a separate scale animator set. Each call starts a new animator, and none is
     * kept for later cancelling.
     */
    public static void startAnimationForViewWithEffect(View animatedView, Enrichment.AnimationEffect animationEffect) {
        ObjectAnimator objectAnimator = null;
        switch (animationEffect) {
            case ALPHA:
                objectAnimator = ObjectAnimator.ofFloat(animatedView, View.ALPHA, 0f, 1f);
                break;
            case BUMP:
                startBumpAnimationForView(animatedView);
                return;
            case ROTATE:
                objectAnimator = ObjectAnimator.ofFloat(animatedView, View.ROTATION, -15, 15);
                break;
        }

        // REVERSE combined with INFINITE repeats makes each 1000 ms pass run back the other way,
        // so the value oscillates instead of jumping back to its start.
        objectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        objectAnimator.setDuration(1000);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.start();
    }

    private static void startBumpAnimationForView(View animatedView) {
        // With a single target value, the animator starts from the view's current scale and grows
        // to 1.2; each reversed pass shrinks it back.
        ObjectAnimator scaleXObjectAnimator = ObjectAnimator.ofFloat(animatedView, View.SCALE_X, 1.2f);
        scaleXObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleXObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator scaleYObjectAnimator = ObjectAnimator.ofFloat(animatedView, View.SCALE_Y, 1.2f);
        scaleYObjectAnimator.setRepeatMode(ValueAnimator.REVERSE);
        scaleYObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // play(...).with(...) runs the X and Y scales together so the view grows evenly, and the
        // set's duration and interpolator apply to both child animators.
        AnimatorSet bumpAnimatorSet = new AnimatorSet();
        bumpAnimatorSet.play(scaleXObjectAnimator).with(scaleYObjectAnimator);
        bumpAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        bumpAnimatorSet.setDuration(1000);
        bumpAnimatorSet.start();
    }


    /**
     * This is the end action for exit animations; it holds the view so one Runnable can be handed
     * to withEndAction.
     */
    private static class HideViewTask implements Runnable {
        private final View animatedView;

        HideViewTask(View animatedView) {
            this.animatedView = animatedView;
        }

        @Override
        public void run() {
            animatedView.setVisibility(View.GONE);
        }
    }
}
