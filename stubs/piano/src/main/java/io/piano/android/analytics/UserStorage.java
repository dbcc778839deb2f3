/*
 * Stand-in for the Piano Analytics SDK (io.piano.android.analytics), which is not served.
 * Only the members com.melvarex.wrapper.PianoAnalyticsWrapper calls; nothing is sent anywhere.
 */
package io.piano.android.analytics;

import io.piano.android.analytics.model.User;

public class UserStorage {
    private User currentUser;

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User user) {
        this.currentUser = user;
    }
}
