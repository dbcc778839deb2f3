/*
 * Stand-in for the ad SDK behind the tab-switch interstitial (SASInterstitialHelper), which is neither in the
 * tree nor served. No ad is requested anywhere: the ad is a plain full-screen dialog naming its placement,
 * closed by a tap.
 */
package sasstandin;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class InterstitialAd {
    private final Dialog dialog;

    public InterstitialAd(Context context, long siteId, String pageId, long formatId) {
        TextView adView = new TextView(context);
        adView.setGravity(Gravity.CENTER);
        adView.setTextColor(Color.WHITE);
        adView.setBackgroundColor(Color.DKGRAY);
        adView.setText("Publicité\n(site " + siteId + ", page " + pageId + ", format " + formatId + ")\n\nToucher pour fermer");
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        adView.setOnClickListener(v -> dialog.dismiss());
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
