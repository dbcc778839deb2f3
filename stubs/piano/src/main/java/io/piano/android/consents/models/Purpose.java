/*
 * Stand-in for the Piano Consents SDK (io.piano.android.consents), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.consents.models;

public enum Purpose {
    AUDIENCE_MEASUREMENT,
    CONTENT_PERSONALISATION
}
