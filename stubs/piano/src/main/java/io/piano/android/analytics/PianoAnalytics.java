/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics;

import android.content.Context;

import io.piano.android.analytics.model.Event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * init ignores its context, which the Piano SDK uses to store its data, and events stay in a list
 * read back by getSentEvents.
 */
public class PianoAnalytics {
    private static PianoAnalytics instance;

    private final Configuration configuration;
    private final UserStorage userStorage = new UserStorage();
    // The events given to sendEvents, in order.
    private final List<Event> sentEvents = new ArrayList<>();

    private PianoAnalytics(Configuration configuration) {
        this.configuration = configuration;
    }

    public static PianoAnalytics init(Context context, Configuration configuration) {
        instance = new PianoAnalytics(configuration);
        return instance;
    }

    public static PianoAnalytics getInstance() {
        if (instance == null) {
            throw new IllegalStateException("PianoAnalytics.init must be called first");
        }
        return instance;
    }

    public UserStorage getUserStorage() {
        return userStorage;
    }

    public synchronized void sendEvents(Event... events) {
        sentEvents.addAll(Arrays.asList(events));
    }

    public synchronized List<Event> getSentEvents() {
        return Collections.unmodifiableList(new ArrayList<>(sentEvents));
    }
}
