package com.melvarex.model;

/**
 * Which subscription screen the app opens by default.
 */
public enum SubscriptionType {
    STORE,
    EDITOR,
    CORPORATE
}
