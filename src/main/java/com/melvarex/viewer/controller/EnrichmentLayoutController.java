/*
 * Builds and drives the enrichment views of a single page. placeEnrichmentOnPageAtIndex reads the
 * page from ReaderDataHolder, makes one view for each enrichment whose properties type is known,
 * positions it from its placement zone and records it in enrichmentsByView; each view is filled
 * from an adapter only after its first layout on a sized page. Button views report back through
 * one shared listener, and their clicks and checks activate or deactivate the enrichment named as
 * the button's target. Hiding, button lookup and target lookup all read the map, so it is cleared
 * together with the layout's children.
 */
package com.melvarex.viewer.controller;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.model.AudioProperties;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.MaskProperties;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.MaskView;
import com.melvarex.viewer.view.PausableMedia;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.VideoEnrichmentView;
import com.melvarex.viewer.view.WebEnrichmentView;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the enrichment views of one page on its enrichment layout and drives them.
 */
public class EnrichmentLayoutController {

    private final EnrichmentLayout enrichmentLayout;
    /**
     * Links each added view to its enrichment; only BaseEnrichmentView instances are ever put in,
     * which the casts in hideNonPermanentViews and setTargetActivated rely on.
     */
    private final Map<View, Enrichment> enrichmentsByView = new HashMap<>();

    public EnrichmentLayoutController(EnrichmentLayout enrichmentLayout) {
        this.enrichmentLayout = enrichmentLayout;
    }

    public void placeEnrichmentOnPageAtIndex(int pageIndex) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        DocumentPage documentPage = readerDataHolder.getDocumentPageAtIndex(pageIndex);
        // An index with no page adds nothing.
        if (documentPage == null) {
            return;
        }
        // Each call adds a fresh set of views; calling it twice for the same page without
        // clearAllEnrichment in between leaves both sets on the layout and in the map.
        for (Enrichment enrichment : documentPage.enrichments) {
            BaseEnrichmentView view = createViewForEnrichment(enrichment, readerDataHolder.getEnrichmentPath(), pageIndex);
            // An enrichment of unrecognised type gets no view and stays out of the map.
            if (view == null) {
                continue;
            }
            // The id in the tag is what hideNonPermanentViews tests before deactivating a view.
            view.setTag(enrichment.id);
            view.getEnrichmentLayoutZone().setFromPlacementZone(enrichment.placementZone);
            enrichmentLayout.addView(view);
            enrichmentsByView.put(view, enrichment);
            // Filled, and so shown, at its first layout on the sized page: shown before it, the view
            // would be hidden by that layout's change of width.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Layouts that happen while the page still has width 0 are ignored and the
                    // listener keeps waiting.
                    if (enrichmentLayout.getWidth() > 0) {
                        // Removed before filling so later layouts never fill the view a second
                        // time.
                        view.removeOnLayoutChangeListener(this);
                        view.fillViewFromAdapter(adapterForEnrichment(enrichment));
                    }
                }
            });
        }
    }

    private BaseEnrichmentView createViewForEnrichment(Enrichment enrichment, String enrichmentPath, int pageIndex) {
        // The properties class follows the enrichment type (Enrichment.fillObjectFromJSON).
        if (enrichment.specificProperties instanceof ButtonProperties) {
            // The image paths are the enrichment folder joined directly to the image names; no
            // separator is inserted between them.
            ButtonProperties properties = (ButtonProperties) enrichment.specificProperties;
            ButtonView buttonView = new ButtonView(enrichmentLayout.getContext());
            buttonView.setZoneShape(enrichment.placementZone.zoneShape);
            buttonView.setCheckable(properties.checkable);
            buttonView.setClickedStateImagePath(enrichmentPath + properties.clickedImageName);
            buttonView.setDefaultStateImagePath(enrichmentPath + properties.defaultImageName);
            // Every button shares one listener, which finds the button's properties again from the
            // id it reports.
            buttonView.setOnButtonViewEventListener(onButtonViewEventListener);
            return buttonView;
        }
        if (enrichment.specificProperties instanceof AudioProperties) {
            AudioProperties properties = (AudioProperties) enrichment.specificProperties;
            AudioView audioView = new AudioView(enrichmentLayout.getContext());
            // A remote resource is opened as a URL without the loop and controller settings; a
            // local one resolves under the enrichment folder and uses both.
            if (properties.isRemote) {
                audioView.initMediaPlayerWithURL(properties.resource);
            } else {
                audioView.initMediaPlayerWithLocalPath(enrichmentPath + properties.resource, properties.loop, properties.showController);
            }
            return audioView;
        }
        if (enrichment.specificProperties instanceof SlideshowProperties) {
            SlideshowView slideshowView = new SlideshowView(enrichmentLayout.getContext());
            slideshowView.setSlideshowProperties((SlideshowProperties) enrichment.specificProperties, enrichmentPath);
            return slideshowView;
        }
        if (enrichment.specificProperties instanceof WebProperties) {
            WebEnrichmentView webView = new WebEnrichmentView(enrichmentLayout.getContext());
            webView.loadSource((WebProperties) enrichment.specificProperties, enrichmentPath);
            return webView;
        }
        if (enrichment.specificProperties instanceof VideoProperties) {
            VideoEnrichmentView videoView = new VideoEnrichmentView(enrichmentLayout.getContext());
            videoView.setVideo((VideoProperties) enrichment.specificProperties, enrichmentPath);
            return videoView;
        }
        if (enrichment.specificProperties instanceof MaskProperties) {
            MaskView maskView = new MaskView(enrichmentLayout.getContext());
            // Unlike the other views, the mask also receives the placement zone and page index.
            maskView.setMask((MaskProperties) enrichment.specificProperties, enrichment.placementZone, pageIndex, enrichmentPath);
            return maskView;
        }
        // Any other properties type yields no view.
        return null;
    }

    private BaseEnrichmentView.EnrichmentViewAdapter adapterForEnrichment(Enrichment enrichment) {
        BaseEnrichmentView.EnrichmentViewAdapter adapter = new BaseEnrichmentView.EnrichmentViewAdapter();
        // Background and double-tap handling are the same for every enrichment type.
        adapter.backgroundColor = Color.TRANSPARENT;
        adapter.handlesDoubleTap = false;
        // A missing AddAfterDelay (-1) is no delay: the view adds it to RemoveAfterDelay.
        adapter.activationDelay = Math.max(0, enrichment.enrichmentLifeCycle.activationDelay);
        // The deactivation delay is passed on unchanged, with no clamping.
        adapter.deactivationDelay = enrichment.enrichmentLifeCycle.deactivationDelay;
        adapter.permanent = enrichment.isPermanent;
        adapter.animationEffectList = enrichment.animationEffectList;
        adapter.entryAnimationType = enrichment.enrichmentLifeCycle.onShowEnrichmentAnimation;
        adapter.exitAnimationType = enrichment.enrichmentLifeCycle.onHideEnrichmentAnimation;
        return adapter;
    }

    /**
     * event is in screen coordinates.
     */
    public boolean isTouchOnSlideshow(MotionEvent event) {
        // Compares raw screen coordinates with each visible slideshow's on-screen box, right and
        // bottom edges exclusive: a slideshow at (100, 200) sized 300 by 150 covers raw x 100 to
        // 399 and y 200 to 349.
        int[] location = new int[2];
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            View view = enrichmentLayout.getChildAt(i);
            if (view instanceof SlideshowView && view.getVisibility() == View.VISIBLE) {
                view.getLocationOnScreen(location);
                if (event.getRawX() >= location[0] && event.getRawX() < location[0] + view.getWidth()
                        && event.getRawY() >= location[1] && event.getRawY() < location[1] + view.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    public void pauseMediaViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            View view = enrichmentLayout.getChildAt(i);
            // Every child implementing PausableMedia is paused, permanent or not.
            if (view instanceof PausableMedia) {
                ((PausableMedia) view).pauseMedia();
            }
        }
    }

    /**
     * The view being touched has a blank tag while the hide event is delivered, and is kept.
     */
    public void hideNonPermanentViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            View view = enrichmentLayout.getChildAt(i);
            Enrichment enrichment = enrichmentsByView.get(view);
            // Views not created here and enrichments marked permanent are skipped.
            if (!(view instanceof BaseEnrichmentView) || enrichment == null || enrichment.isPermanent) {
                continue;
            }
            BaseEnrichmentView enrichmentView = (BaseEnrichmentView) view;
            // Only views still activated are deactivated, so repeated calls deactivate each view
            // at most once.
            if (view.getTag() != null && !view.getTag().toString().isEmpty() && enrichmentView.isViewActivated()) {
                enrichmentView.deactivate();
            }
        }
    }

    public void clearAllEnrichment() {
        enrichmentLayout.removeAllViews();
        // Clearing the map with the views keeps removed views from answering later button and
        // target lookups.
        enrichmentsByView.clear();
    }

    private final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
        @Override
        public void onButtonClicked(String label) {
            // The label is the button's enrichment id; an id with no matching button is ignored.
            ButtonProperties properties = buttonPropertiesWithId(label);
            if (properties == null) {
                return;
            }
            // A click opens the link and then activates the target; it never deactivates it.
            ReaderUtils.openWebPageInBrowser(enrichmentLayout.getContext(), properties.link);
            setTargetActivated(properties.target, true);
        }

        @Override
        public void onButtonChecked(String label, boolean checked) {
            ButtonProperties properties = buttonPropertiesWithId(label);
            if (properties != null) {
                // A check follows the checked state: checked activates the target, unchecked
                // deactivates it.
                setTargetActivated(properties.target, checked);
            }
        }
    };

    private ButtonProperties buttonPropertiesWithId(String id) {
        // Linear search over the page's enrichments; if two buttons share an id, whichever the
        // HashMap yields first is returned.
        for (Enrichment enrichment : enrichmentsByView.values()) {
            if (enrichment.specificProperties instanceof ButtonProperties && id.equals(enrichment.id)) {
                return (ButtonProperties) enrichment.specificProperties;
            }
        }
        return null;
    }

    /**
     * Shows or hides the enrichment of the page whose Id is the button's target.
     */
    private void setTargetActivated(String targetId, boolean activated) {
        for (Map.Entry<View, Enrichment> entry : enrichmentsByView.entrySet()) {
            // A null or empty target matches nothing; every view whose enrichment id equals the
            // target is switched, so duplicate ids switch them all.
            if (ReaderUtils.isEmptyString(targetId) || !targetId.equals(entry.getValue().id)) {
                continue;
            }
            BaseEnrichmentView view = (BaseEnrichmentView) entry.getKey();
            // activate or deactivate is called only when it would change the view's state.
            if (activated && !view.isViewActivated()) {
                view.activate();
            } else if (!activated && view.isViewActivated()) {
                view.deactivate();
            }
        }
    }
}
