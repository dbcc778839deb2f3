/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics.model;

public class Property {
    private final PropertyName name;
    private final Object value;

    public Property(PropertyName name, String value) {
        this.name = name;
        this.value = value;
    }

    public Property(PropertyName name, int value) {
        this.name = name;
        this.value = value;
    }

    public PropertyName getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
