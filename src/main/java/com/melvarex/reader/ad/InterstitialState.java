package com.melvarex.reader.ad;

/**
 * Countdown and progress of the interstitial on screen, kept across a rotation.
 */
public class InterstitialState {
    public final long countdown;
    public final int progress;
    public final boolean isCloseButtonVisible;

    public InterstitialState(long countdown, int progress, boolean isCloseButtonVisible) {
        this.countdown = countdown;
        this.progress = progress;
        this.isCloseButtonVisible = isCloseButtonVisible;
    }
}
