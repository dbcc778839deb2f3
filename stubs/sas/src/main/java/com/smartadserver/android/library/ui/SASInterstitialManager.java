/*
 * Stand-in for the Smart AdServer display SDK (com.smartadserver.android.library), which is neither in
 * the tree nor served. Only the members com.melvarex.controllers.SASInterstitialHelper calls. No ad is
 * requested anywhere: the "loaded" ad is a plain full-screen dialog naming its placement, closed by a tap.
 */
package com.smartadserver.android.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;

public class SASInterstitialManager {
    private final Context context;
    private final SASAdPlacement adPlacement;
    private InterstitialListener interstitialListener;
    private Dialog dialog;

    public SASInterstitialManager(Context context, SASAdPlacement adPlacement) {
        this.context = context;
        this.adPlacement = adPlacement;
    }

    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void loadAd() {
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdLoaded(this, new SASAdElement());
        }
    }

    public void show() {
        TextView adView = new TextView(context);
        adView.setGravity(Gravity.CENTER);
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(Color.DKGRAY);
        adView.setText("Publicité\n(" + adPlacement + ")\n\nToucher pour fermer");
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        adView.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public interface InterstitialListener {
        void onInterstitialAdLoaded(SASInterstitialManager interstitialManager, SASAdElement adElement);
    }
}
