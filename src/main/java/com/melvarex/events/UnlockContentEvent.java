/*
 * Event telling subscribers to recheck unlocked content. The flag says whether a restoration
 * caused it. EditorSubscriptionManager posts it with false after every login success and logout.
 */
package com.melvarex.events;

public class UnlockContentEvent {

    private final boolean unlockedFromRestoration;

    /**
     * The no-argument form means the unlock did not come from a restoration.
     */
    public UnlockContentEvent() {
        this(false);
    }

    public UnlockContentEvent(boolean unlockedFromRestoration) {
        this.unlockedFromRestoration = unlockedFromRestoration;
    }

    public boolean isUnlockedFromRestoration() {
        return unlockedFromRestoration;
    }
}
