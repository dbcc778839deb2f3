package com.melvarex.controllers;

import android.app.Activity;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;

import java.lang.ref.WeakReference;

import sasstandin.InterstitialAd;

/**
 * Counts the tab changes and decides when the interstitial may be shown, then shows it.
 */
public class SASInterstitialHelper {
    private final WeakReference<Activity> activityWeakReference;
    private int currentCount = 0;
    private InterstitialAd interstitialAd;

    public SASInterstitialHelper(Activity activity) {
        this.activityWeakReference = new WeakReference<>(activity);
    }

    public void setCurrentCount(int count) {
        this.currentCount = count;
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void incrementCount() {
        currentCount++;
    }

    /**
     * True on every SAS_INTERSTITIAL_PAGE_COUNT-th change since the last display; a page count of 0
     * or less disables the interstitial. Subscribers (store or editor) never see it when
     * SAS_HIDDEN_FOR_SUBSCRIBERS is set.
     */
    public boolean isInterstitialAllowedToDisplay() {
        if (AppParameters.SAS_INTERSTITIAL_PAGE_COUNT <= 0 || currentCount + 1 < AppParameters.SAS_INTERSTITIAL_PAGE_COUNT) {
            return false;
        }

        if (AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS) {
            SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
            return !secureDataHandler.hasActiveStoreSubscription() && !secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        }

        return true;
    }

    /**
     * Loads the interstitial of that placement, shows it once loaded and restarts the count.
     */
    public void displaySASInterstitial(int siteId, String pageId, long formatId) {
        currentCount = 0;
        Activity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        destroySASInterstitial();
        interstitialAd = new InterstitialAd(activity, siteId, pageId, formatId);
        interstitialAd.show();
    }

    public void destroySASInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.dismiss();
            interstitialAd = null;
        }
    }
}
