package com.melvarex.model;

/**
 * Whether a corporate account signs in again at start.
 */
public enum CorporateAutoConnect {
    NONE,
    LAST_ACCOUNT
}
