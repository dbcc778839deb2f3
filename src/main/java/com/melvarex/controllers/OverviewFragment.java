package com.melvarex.controllers;

import com.melvarex.events.OverviewLoadedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Home tab: the overview modules of the main entry list
 */
public class OverviewFragment extends CatalogFragment {

    public OverviewFragment() {
        // Required empty public constructor, no identifier means the main entry list
    }

    @Override
    protected String getScreenName() {
        return "ACCUEIL";
    }

    /**
     * Lets MainActivity run an action that waited for the overview
     */
    @Override
    protected void onModulesBuilt() {
        EventBus.getDefault().post(new OverviewLoadedEvent());
    }
}
