/*
 * Process-wide singleton that schedules interstitials per page and lets only one show at a time.
 * Registration files each item under its page index and starts its preload; showing a page either
 * displays items at once or posts them after their start delay. The isInterstitialsDisplayed flag
 * blocks any further display until resetCurrentInterstitialView runs, which the fragment calls on
 * dismiss and which also cancels delayed posts and the saved view state. init must run before
 * registerInterstitial, since preloading needs the stored application context.
 */
package com.melvarex.reader.ad;

import android.content.Context;
import android.os.Handler;

import androidx.fragment.app.FragmentManager;

import com.melvarex.utils.Log;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialManager {

    private static InterstitialManager instance;
    /**
     * Pending delayed displays keyed by item, so they can be cancelled when the current
     * interstitial is reset.
     */
    private final Map<InterstitialData, Handler> delayedHandlers = new HashMap<>();
    /**
     * Items waiting to be shown, keyed by zero-based page index; an item leaves its list only once
     * it is displayed.
     */
    private final Map<Integer, List<InterstitialData>> interstitials = new HashMap<>();
    private InterstitialView currentInterstitialView = null;
    private Boolean areInterstitialsLoaded = false;
    private Boolean isInterstitialsDisplayed = false;
    private InterstitialState currentState;

    private Context context;

    private InterstitialManager() {}

    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context so the long-lived singleton does not hold on to an
        // activity.
        this.context = context.getApplicationContext();
    }

    public void setCurrentInterstitialView(InterstitialView view) {
        currentInterstitialView = view;
    }

    public InterstitialView getCurrentInterstitialView() {
        return currentInterstitialView;
    }

    public Boolean areInterstitialsLoaded() {
        return areInterstitialsLoaded;
    }

    public void interstitialsLoaded(){
        areInterstitialsLoaded = true;
    }

    public void documentClosed() {
        areInterstitialsLoaded = false;
        interstitials.clear();
        resetCurrentInterstitialView();
    }

    public void registerInterstitial(InterstitialData data, int pageIndex) {
        if (!interstitials.containsKey(pageIndex)) {
            interstitials.put(pageIndex, new ArrayList<>());
        }
        interstitials.get(pageIndex).add(data);

        data.preloadImage(context);
    }

    public void showInterstitialForPage(FragmentManager fragmentManager, int pageIndex) {
        List<InterstitialData> interstitialList = interstitials.get(pageIndex);

        if (interstitialList != null && !interstitialList.isEmpty()) {
            if (!isInterstitialsDisplayed) {
                // Iterates a copy because displayInterstitial removes the item from the live list
                // while the loop runs.
                List<InterstitialData> interstitialsCopy = new ArrayList<>(interstitialList);

                for (InterstitialData data : interstitialsCopy) {
                    // Start is in seconds: start 5 posts the display 5000 ms later on the calling
                    // thread's looper. If another interstitial is already showing when it fires,
                    // this one stays registered for the page.
                    if (data.getStart() > 0) {
                        Handler handler = new Handler();
                        delayedHandlers.put(data, handler);
                        handler.postDelayed(() -> {
                            displayInterstitial(fragmentManager, data, pageIndex);
                            delayedHandlers.remove(data);
                        }, data.getStart() * 1000L);
                    } else {
                        displayInterstitial(fragmentManager, data, pageIndex);
                    }
                }
            }
        }
    }

    private void displayInterstitial(FragmentManager fragmentManager, InterstitialData data, int pageIndex) {
        if (!isInterstitialsDisplayed) {
            // Shows the item when the network is reachable or a bitmap is already cached;
            // otherwise it stays registered and may show on a later visit to the page.
            if (data.getImageURL() == null || Utils.isNetworkReachable(context) || data.getCachedImage() != null) {
                // Set before showing, so with two immediate items on one page only the first is
                // displayed and the second remains in the list.
                isInterstitialsDisplayed = true;
                ReaderInterstitialFragment.newInstance(data).show(fragmentManager, "ReaderInterstitialFragment");

                if (interstitials.containsKey(pageIndex)) {
                    interstitials.get(pageIndex).remove(data);

                    // Empty lists are dropped so later lookups for that page return null.
                    if (interstitials.get(pageIndex).isEmpty()) {
                        interstitials.remove(pageIndex);
                    }
                }
            } else {
                Log.d("InterstitialManager", "Interstitial can't be displayed (no internet, no image cached).");
            }
        }
    }


    public void resetCurrentInterstitialView() {
        cancelPendingInterstitials();
        currentInterstitialView = null;
        currentState = null;
        isInterstitialsDisplayed = false;
    }

    public void cancelPendingInterstitials() {
        for (Handler handler : delayedHandlers.values()) {
            // A null token removes every runnable posted through that handler.
            handler.removeCallbacksAndMessages(null);
        }
        delayedHandlers.clear();
    }

    public void setCurrentInterstitialState(InterstitialState state) {
        currentState = state;
    }

    public InterstitialState getCurrentInterstitialState() {
        return currentState;
    }
}
