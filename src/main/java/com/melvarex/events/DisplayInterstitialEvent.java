/*
 * Event naming an ad to show: its FC format and its name, both fixed when the event is built.
 * FCAdManager posts it with INTERSTITIAL once both images are downloaded.
 */
package com.melvarex.events;

import com.melvarex.fcframework.model.FCAdType;

public class DisplayInterstitialEvent {

    private final FCAdType fcAdType;
    private final String adName;

    public DisplayInterstitialEvent(FCAdType fcAdType, String adName) {
        this.fcAdType = fcAdType;
        this.adName = adName;
    }

    public FCAdType getFcAdType() {
        return fcAdType;
    }

    public String getAdName() {
        return adName;
    }
}
