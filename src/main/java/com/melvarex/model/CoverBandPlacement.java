package com.melvarex.model;

/**
 * Where the band is drawn on covers.
 */
public enum CoverBandPlacement {
    NONE,
    TOP,
    BOTTOM
}
