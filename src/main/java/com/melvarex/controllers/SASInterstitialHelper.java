package com.melvarex.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.tordarex.grimper.R;

import java.lang.ref.WeakReference;

/**
 * Counts the tab changes and decides when a Smart AdServer interstitial may be shown. The SAS SDK
 * is not part of the app: the interstitial shown is a plain full-screen stand-in naming the
 * requested placement, closed by a tap.
 */
public class SASInterstitialHelper {
    private final WeakReference<Activity> activityWeakReference;
    private int currentCount = 0;
    private Dialog interstitialDialog;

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
     * A page count of 0 or less disables the interstitial. Subscribers (store or editor) never see
     * it when SAS_HIDDEN_FOR_SUBSCRIBERS is set.
     */
    public boolean isInterstitialAllowedToDisplay() {
        if (AppParameters.SAS_INTERSTITIAL_PAGE_COUNT <= 0 || currentCount < AppParameters.SAS_INTERSTITIAL_PAGE_COUNT) {
            return false;
        }

        if (AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS) {
            SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
            return !secureDataHandler.hasActiveStoreSubscription() && !secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        }

        return true;
    }

    /**
     * Shows the stand-in interstitial and restarts the count.
     */
    public void displaySASInterstitial(int siteId, String pageId, long formatId) {
        currentCount = 0;
        Activity activity = activityWeakReference.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        destroySASInterstitial();

        TextView adTextView = new TextView(activity);
        adTextView.setGravity(Gravity.CENTER);
        adTextView.setTextColor(ContextCompat.getColor(activity, R.color.sas_interstitial_text));
        adTextView.setBackgroundColor(ContextCompat.getColor(activity, R.color.sas_interstitial_background));
        adTextView.setText(activity.getString(R.string.sas_interstitial_stand_in, siteId, pageId, formatId));

        interstitialDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        interstitialDialog.setContentView(adTextView);
        adTextView.setOnClickListener(v -> destroySASInterstitial());
        interstitialDialog.show();
    }

    public void destroySASInterstitial() {
        if (interstitialDialog != null) {
            if (interstitialDialog.isShowing()) {
                interstitialDialog.dismiss();
            }
            interstitialDialog = null;
        }
    }
}
