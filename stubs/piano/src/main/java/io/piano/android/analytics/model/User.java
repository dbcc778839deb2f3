/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics.model;

public class User {
    private final String id;
    private final String category;
    private final boolean shouldBeStored;

    public User(String id, String category, boolean shouldBeStored) {
        this.id = id;
        this.category = category;
        this.shouldBeStored = shouldBeStored;
    }
}
