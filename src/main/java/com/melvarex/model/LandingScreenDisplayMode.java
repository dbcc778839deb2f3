package com.melvarex.model;

/**
 * Who skips the landing screen.
 */
public enum LandingScreenDisplayMode {
    ALWAYS_DISPLAYED,
    SKIP_FOR_ALL_SUBSCRIBERS,
    SKIP_FOR_EDITOR_SUBSCRIBERS,
    SKIP_FOR_STORE_SUBSCRIBERS
}
