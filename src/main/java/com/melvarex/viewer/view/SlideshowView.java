/*
 * Shows one slide of SlideshowProperties at a time with Glide, using a main-thread handler to
 * schedule the next slide. The properties must be set before activate, which restarts at slide 0.
 * Taps and the timer both advance through showNextSlide. deactivate and releaseResources cancel
 * any pending advance.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvarex.viewer.model.ScaleType;
import com.melvarex.viewer.model.SlideshowProperties;

import java.io.File;

/**
 * Slideshow enrichment: one image slide at a time, from the enrichment folder. A tap shows the next
 * slide; with an automatic slide time the slides follow each other, looping when asked.
 */
public class SlideshowView extends BaseEnrichmentView {
    private final ImageView imageView;
    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    private SlideshowProperties properties;
    private String folderPath;
    /**
     * Stays at -1 until a slide is shown.
     */
    private int currentSlide = -1;

    public SlideshowView(Context context) {
        super(context);
        imageView = new ImageView(context);
        addView(imageView);
    }

    public void setSlideshowProperties(SlideshowProperties properties, String folderPath) {
        this.properties = properties;
        this.folderPath = folderPath;
    }

    public int getCurrentSlide() {
        return currentSlide;
    }

    @Override
    public void activate() {
        super.activate();
        showSlide(0);
    }

    @Override
    public void deactivate() {
        slideHandler.removeCallbacksAndMessages(null);
        super.deactivate();
    }

    @Override
    void onSingleTapOccurred() {
        showNextSlide();
    }

    public void showNextSlide() {
        if (properties == null || properties.slideshowChildrenList == null) {
            return;
        }
        // Past the last slide, a slideshow without looping stays on that slide and schedules
        // nothing more; a looping one wraps to slide 0.
        int next = currentSlide + 1;
        if (next >= properties.slideshowChildrenList.size()) {
            if (!properties.loop) {
                return;
            }
            next = 0;
        }
        showSlide(next);
    }

    private void showSlide(int index) {
        // Any pending automatic advance is cancelled first, so a tap restarts the countdown
        // instead of adding a second timer.
        slideHandler.removeCallbacksAndMessages(null);
        // With no slides, or an index past the end, the current slide is left unchanged and
        // nothing is scheduled.
        if (properties == null || properties.slideshowChildrenList == null || index >= properties.slideshowChildrenList.size()) {
            return;
        }
        currentSlide = index;
        SlideshowProperties.SlideshowChild child = properties.slideshowChildrenList.get(index);
        // An ASPECT_FIT slide keeps its whole image visible; any other scale type crops it to fill
        // the view.
        imageView.setScaleType(child.scaleType == ScaleType.ASPECT_FIT ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        imageView.setContentDescription(child.legend);
        Glide.with(getContext().getApplicationContext()).load(new File(folderPath + child.resource)).into(imageView);
        if (properties.durationBeforeAutomaticSlide > 0) {
            // The duration is in seconds. Example: a value of 5 posts the next advance 5000 ms
            // later.
            slideHandler.postDelayed(this::showNextSlide, properties.durationBeforeAutomaticSlide * 1000L);
        }
    }

    @Override
    void releaseResources() {
        slideHandler.removeCallbacksAndMessages(null);
        super.releaseResources();
    }
}
