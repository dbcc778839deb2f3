package com.melvarex.viewer.controller;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.model.AudioProperties;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.PausableMedia;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates the enrichment views of one page on its enrichment layout and drives them.
 */
public class EnrichmentLayoutController {

    private final EnrichmentLayout enrichmentLayout;
    private final Map<View, Enrichment> enrichmentsByView = new HashMap<>();

    public EnrichmentLayoutController(EnrichmentLayout enrichmentLayout) {
        this.enrichmentLayout = enrichmentLayout;
    }

    public void placeEnrichmentOnPageAtIndex(int pageIndex) {
        ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        DocumentPage documentPage = readerDataHolder.getDocumentPageAtIndex(pageIndex);
        if (documentPage == null) {
            return;
        }
        for (Enrichment enrichment : documentPage.enrichments) {
            BaseEnrichmentView view = createViewForEnrichment(enrichment, readerDataHolder.getEnrichmentPath());
            if (view == null) {
                continue;
            }
            view.setTag(enrichment.id);
            view.getEnrichmentLayoutZone().setFromPlacementZone(enrichment.placementZone);
            enrichmentLayout.addView(view);
            enrichmentsByView.put(view, enrichment);
            view.fillViewFromAdapter(adapterForEnrichment(enrichment));
            // Only delays of 0 and more are scheduled by the view itself.
            if (enrichment.enrichmentLifeCycle.activationDelay < 0) {
                view.activate();
            }
        }
    }

    private BaseEnrichmentView createViewForEnrichment(Enrichment enrichment, String enrichmentPath) { // GAP(reader): slideshow, web, video and mask enrichments have no view yet
        if (enrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON && enrichment.specificProperties instanceof ButtonProperties) {
            ButtonProperties properties = (ButtonProperties) enrichment.specificProperties;
            ButtonView buttonView = new ButtonView(enrichmentLayout.getContext());
            buttonView.setZoneShape(enrichment.placementZone.zoneShape);
            buttonView.setCheckable(properties.checkable);
            buttonView.setClickedStateImagePath(enrichmentPath + properties.clickedImageName);
            buttonView.setDefaultStateImagePath(enrichmentPath + properties.defaultImageName);
            buttonView.setOnButtonViewEventListener(onButtonViewEventListener);
            return buttonView;
        }
        if (enrichment.enrichmentType == Enrichment.EnrichmentType.AUDIO && enrichment.specificProperties instanceof AudioProperties) {
            AudioProperties properties = (AudioProperties) enrichment.specificProperties;
            AudioView audioView = new AudioView(enrichmentLayout.getContext());
            if (properties.isRemote) {
                audioView.initMediaPlayerWithURL(properties.resource);
            } else {
                audioView.initMediaPlayerWithLocalPath(enrichmentPath + properties.resource, properties.loop, properties.showController);
            }
            return audioView;
        }
        return null;
    }

    private BaseEnrichmentView.EnrichmentViewAdapter adapterForEnrichment(Enrichment enrichment) {
        BaseEnrichmentView.EnrichmentViewAdapter adapter = new BaseEnrichmentView.EnrichmentViewAdapter();
        adapter.backgroundColor = Color.TRANSPARENT;
        adapter.handlesDoubleTap = false;
        adapter.activationDelay = enrichment.enrichmentLifeCycle.activationDelay;
        adapter.deactivationDelay = enrichment.enrichmentLifeCycle.deactivationDelay;
        adapter.permanent = enrichment.isPermanent;
        adapter.animationEffectList = enrichment.animationEffectList;
        adapter.entryAnimationType = enrichment.enrichmentLifeCycle.onShowEnrichmentAnimation;
        adapter.exitAnimationType = enrichment.enrichmentLifeCycle.onHideEnrichmentAnimation;
        return adapter;
    }

    public boolean isTouchOnSlideshow(MotionEvent event) { // GAP(reader): no slideshow view exists yet
        return false;
    }

    public void pauseMediaViews() {
        for (int i = 0; i < enrichmentLayout.getChildCount(); i++) {
            View view = enrichmentLayout.getChildAt(i);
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
            if (!(view instanceof BaseEnrichmentView) || enrichment == null || enrichment.isPermanent) {
                continue;
            }
            BaseEnrichmentView enrichmentView = (BaseEnrichmentView) view;
            if (view.getTag() != null && !view.getTag().toString().isEmpty() && enrichmentView.isViewActivated()) {
                enrichmentView.deactivate();
            }
        }
    }

    public void clearAllEnrichment() {
        enrichmentLayout.removeAllViews();
        enrichmentsByView.clear();
    }

    private final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {
        @Override
        public void onButtonClicked(String label) { // GAP(reader): button actions (open a link, start a slideshow) are not defined yet
        }

        @Override
        public void onButtonChecked(String label, boolean checked) { // GAP(reader): button actions (open a link, start a slideshow) are not defined yet
        }
    };
}
