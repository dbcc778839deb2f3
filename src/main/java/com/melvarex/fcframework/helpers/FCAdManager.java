package com.melvarex.fcframework.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.fcframework.R;
import com.melvarex.fcframework.views.InterstitialView;

/**
 * Process-wide entry point of the FC ad framework. It shows the interstitial that is ready as an
 * InterstitialView laid over the activity's content.
 */
public class FCAdManager {
    private static FCAdManager instance;

    private final Context context;

    /**
     * Image files of the ready interstitial, or null when none is ready.
     */
    private InterstitialView.InterstitialViewAdapter readyInterstitial; // GAP(ads) nothing loads it yet: fetch from AppParameters.FCAD_SERVER_URL / FCAD_INTERSTITIAL_ID, store the images, then post DisplayInterstitialEvent(INTERSTITIAL, name)

    private FCAdManager(Context context) {
        this.context = context;
    }

    public static synchronized FCAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new FCAdManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Adds the interstitial over the activity's content. The close button removes it; a tap on the
     * ad removes it and runs onAdSelected. Does nothing when no interstitial is ready.
     */
    public void displayInterstitial(Activity activity, Runnable onAdSelected) {
        if (readyInterstitial == null || activity == null || activity.isFinishing()) {
            return;
        }

        ViewGroup contentView = activity.findViewById(android.R.id.content);
        InterstitialView interstitialView = (InterstitialView) LayoutInflater.from(activity)
                .inflate(R.layout.fc_interstitial_view, contentView, false);
        InterstitialView.InterstitialViewCallback callback = new InterstitialView.InterstitialViewCallback() {
            @Override
            public void onCloseButtonClicked() {
                contentView.removeView(interstitialView);
            }

            @Override
            public void onBackgroundClicked() {
                contentView.removeView(interstitialView);
                if (onAdSelected != null) {
                    onAdSelected.run();
                }
            }
        };
        // The view holds its callback weakly, so the view keeps it alive through its tag.
        interstitialView.setTag(callback);
        interstitialView.setInterstitialViewCallback(callback);
        contentView.addView(interstitialView);
        interstitialView.fillViewWithData(readyInterstitial);
    }
}
