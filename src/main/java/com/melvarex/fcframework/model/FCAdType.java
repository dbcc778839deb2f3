package com.melvarex.fcframework.model;

/**
 * Ad formats served by the FC ad server.
 */
public enum FCAdType {
    INTERSTITIAL
}
