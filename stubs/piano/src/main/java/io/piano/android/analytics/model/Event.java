/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics.model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class Event {
    private final String name;
    private final Set<Property> properties;

    private Event(String name, Set<Property> properties) {
        this.name = name;
        this.properties = Collections.unmodifiableSet(new LinkedHashSet<>(properties));
    }

    public String getName() {
        return name;
    }

    public Set<Property> getProperties() {
        return properties;
    }

    public static class Builder {
        private final String name;
        private final Set<Property> properties;

        public Builder(String name, Set<Property> properties) {
            this.name = name;
            this.properties = properties;
        }

        public Event build() {
            return new Event(name, properties);
        }
    }
}
